/*
 * Builds MainActivity up to resumed as a launch would, then prints the URL its WebView loaded and
 * the class of the first activity it started on top. It asserts nothing.
 */
package dating.messenger.lpd;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host as the launcher does, and prints what it shows: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println("WebView: " + Page.lastUrl(activity));
        System.out.println("Over it: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
