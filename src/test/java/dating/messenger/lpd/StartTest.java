/*
 * Seeds or leaves the app's prefs, builds MainActivity and checks the login URL it loads: lang,
 * pseudo, pass, autolog and saveid are appended, and url too when one is stored. Other tests
 * follow the finish path taken without a network, and the loader activity, which MainActivity
 * starts and then closes on page load, on the bridge's hideLoader, or on its own destruction.
 */
package dating.messenger.lpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The login page, the loader screen, the remembered login and language. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Base of every login URL; parameters from the prefs follow it, each joined with &.
     */
    private static final String LOGIN = "https://letchat.example.com/login.asp?android=1&version=1.0";

    @Test
    public void loginPageCarriesSavedPrefs() {
        Page.prefs().edit().putString("login", "membre1").putString("pass", "secret").putString("autolog", "1")
                .putString("saveid", "1").putString("language", "es").putString("url", "rencontre/membre2").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With saveid "1" the stored password is sent, and the stored url is passed on and then
        // reset to "" once read.
        assertEquals(LOGIN + "&lang=es&pseudo=membre1&pass=secret&autolog=1&saveid=1&url=rencontre/membre2",
                Page.lastUrl(activity));
        assertEquals("", Page.prefs().getString("url", null));

        // With saveid "0" the password goes out empty, and url is left off because the previous
        // start reset it to "".
        Page.prefs().edit().putString("saveid", "0").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LOGIN + "&lang=es&pseudo=membre1&pass=&autolog=1&saveid=0", Page.lastUrl(activity));
    }

    @Test
    public void withoutNetworkTheAppFinishes() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both wifi and mobile network info leaves the app seeing no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Only create runs: the app shows its toast and finishes from onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Vous devez être connectés à Internet pour utiliser l'application",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loaderShowsAndCloses() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        FrontpageActivity loader = startedLoader(activity);
        // Finishing the first page load closes the loader started at launch.
        shadowOf(Page.webView(activity)).getWebViewClient().onPageFinished(Page.webView(activity), Page.lastUrl(activity));
        Page.await(loader::isFinishing);

        // The loader is started later rather than at once, so the test waits until it appears
        // before building it.
        Page.bridge(activity).showLoader("");
        Page.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        loader = startedLoader(activity);
        Page.bridge(activity).hideLoader("");
        Page.await(loader::isFinishing);

        // A loader built on its own still closes when MainActivity is destroyed, since any open
        // loader hears the close broadcast.
        loader = Robolectric.buildActivity(FrontpageActivity.class).setup().get();
        main.destroy();
        Page.await(loader::isFinishing);
    }

    /**
     * Takes the next started intent, checks that it targets FrontpageActivity, and builds the
     * activity from it so the test can watch it finish.
     */
    private static FrontpageActivity startedLoader(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FrontpageActivity.class.getName(), started.getComponent().getClassName());
        FrontpageActivity loader = Robolectric.buildActivity(FrontpageActivity.class, started).setup().get();
        assertFalse(loader.isFinishing());
        return loader;
    }

    @Test
    public void savedLoginAndLanguageGoToTheNextStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page.bridge(activity).saveUID("membre 1", "a&b#c+d", "1", "1");
        Page.bridge(activity).setLanguage("de");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Values saved through the bridge are URL-encoded on the next start: the space becomes +,
        // while &, # and + become %26, %23 and %2B.
        assertEquals(LOGIN + "&lang=de&pseudo=membre+1&pass=a%26b%23c%2Bd&autolog=1&saveid=1", Page.lastUrl(activity));
    }
}
