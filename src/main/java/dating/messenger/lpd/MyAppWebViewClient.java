/*
 * Turns WebView navigation and page events into app-wide broadcasts. A tel: link sends
 * "actionCall" with the number, a finished page sends "finish_activity", and a load error shows a
 * toast and sends "StopActivity".
 */
package dating.messenger.lpd;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MyAppWebViewClient extends WebViewClient {
    private Context mContext;

    MyAppWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Only tel: links are handled here. Returning false for anything else lets the WebView
            // load the URL itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent("actionCall");
                // The number is the text after the first colon, e.g. "tel:0612" gives "0612". A
                // bare "tel:" throws into the catch, which cancels the load.
                intent.putExtra("num", url.split(":")[1]);
                mContext.sendBroadcast(intent);
                return true;
            }

            return false;
        } catch (Exception e) {
            Toast.makeText(mContext, "Erreur shouldOverrideUrlLoading : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return true;
        }
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mContext.sendBroadcast(new Intent("finish_activity"));
    }

    @Override
    public void onLoadResource(WebView view, String url) {}

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
        Toast.makeText(mContext, "Erreur de connexion : "+description, Toast.LENGTH_LONG).show();
        // "StopActivity" is the same broadcast WebAppInterface.quitApp sends.
        mContext.sendBroadcast(new Intent("StopActivity"));
    }

}
