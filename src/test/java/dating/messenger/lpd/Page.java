/*
 * Static helpers for tests. They find the WebView as the first child of the activity's content
 * view, read its bridge and last loaded URL from the Robolectric shadow, open the app's
 * preferences file, and wait on conditions while draining the main looper.
 */
package dating.messenger.lpd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What a test reaches as the site's page does: the WebView, its "Android" bridge, and the prefs. */
final class Page {
    static WebView webView(MainActivity activity) {
        // Relies on the WebView being the content view's first child; any other view placed first
        // would make this cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebAppInterface bridge(MainActivity activity) {
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The prefs file is named by the app_name string in private mode, the same file
        // MainActivity reads login, language and url from.
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    static void await(BooleanSupplier condition) {
        Stub.await(() -> {
            // Idling on every poll runs what other threads have posted, so conditions that depend
            // on main-thread work can become true.
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }
}
