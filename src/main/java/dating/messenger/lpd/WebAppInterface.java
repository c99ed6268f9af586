/*
 * Methods exposed to JavaScript in the WebView, linking the web page to the native app. Most calls
 * either send a broadcast (loader, quit, permission, location prompt) or read and write the
 * private preferences shared with MyService. setSession stores the socket session and starts
 * MyService, and setNotif posts a notification directly through sendNotification.
 */
package dating.messenger.lpd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    private Context mContext;
    private String MY_PREFS;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
        // The preference file name is the app_name string, the same file MyService uses.
        MY_PREFS = c.getResources().getString(R.string.app_name);
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        // pour afficher un message en toast
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The couleur argument is ignored; a bare "showLoader" broadcast is sent.
     */
    @JavascriptInterface
    public void showLoader(String couleur) {
        // pour afficher un loader
        Intent i = new Intent("showLoader");
        mContext.sendBroadcast(i);
    }

    /**
     * Sends "finish_activity", the same broadcast MyAppWebViewClient sends when a page finishes
     * loading; couleur is ignored.
     */
    @JavascriptInterface
    public void hideLoader(String couleur) {
        // pour cacher un loader
        Intent i = new Intent("finish_activity");
        mContext.sendBroadcast(i);
    }

    @JavascriptInterface
    public void saveUID(String login, String password, String autolog, String saveid) {
        // prefs privée
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // modifier la préféance
        prefs.edit().putString("login", login).apply();
        prefs.edit().putString("pass", password).apply();
        prefs.edit().putString("autolog", autolog).apply();
        prefs.edit().putString("saveid", saveid).apply();
        // Also clears the stored "url" route that MyService writes for notifications.
        prefs.edit().putString("url", "").apply();
    }

    @JavascriptInterface
    public void quitApp() {
        // pour quitter l'application
        Intent i = new Intent("StopActivity");
        mContext.sendBroadcast(i);
    }

    @JavascriptInterface
    public void activeLocation() {
        // demander l'activation de la localisation
        Intent i = new Intent("alertProvider");
        mContext.sendBroadcast(i);
    }

    @JavascriptInterface
    public Boolean getLocation() {
        // localisation activée ?
        // prefs privée
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // Returns the flag MyService.getLocation writes, which stays false until the service has
        // run once.
        return prefs.getBoolean("location", false);
    }

    @JavascriptInterface
    public void checkPermission(String name) {
        // demander l'autorisation
        Intent i = new Intent("checkPermission").putExtra("name", name);
        mContext.sendBroadcast(i);
    }

    @JavascriptInterface
    public String getPosition() {
        // Recup position
        // prefs privée
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        String lat = prefs.getString("latitude", "0");
        String longt = prefs.getString("longitude", "0");
        // Returns "latitude:longitude" as last stored by MyService.gotLocation, or "0:0" when
        // nothing is stored.
        return lat+":"+longt;
    }

    @JavascriptInterface
    public void setLanguage(String language) {
        // prefs privée
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // modifier la préféance
        prefs.edit().putString("language", language).apply();
    }

    @JavascriptInterface
    public void setSession(String session) {
        //id de session pour le socket
        // prefs privée
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // modifier la préféance
        prefs.edit().putString("session", session).apply();
        // The session is written before startService, so the service's onStartCommand reads the
        // new value; apply updates the in-memory preferences at once.
        mContext.startService(new Intent(mContext, MyService.class));
    }
    @JavascriptInterface
    public void setNotif(String titre, String texte, String url, String icon) {
        // icon must be an integer resource id in string form, because sendNotification parses it.
        new sendNotification(mContext).execute(titre, texte, url, icon);
    }
}
