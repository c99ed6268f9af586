/*
 * Starts the node server before each test and stops it after, then has MyService connect to it
 * with a session the page hands on through the bridge. The path is: setSession makes Android start
 * MyService, the test builds that service from the recorded start intent, the service's socket
 * sends its session to the server, and each event written through Stub either becomes a
 * notification or is dropped. Notifications are read back through the notification manager's
 * shadow.
 */
package dating.messenger.lpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The notification server's events, and opening what they post. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * One "visite" event as a JSON array; a later test renames its action and member to get an
     * event that posts nothing.
     */
    private static final String VISITE =
            "[{\"pseudo\":\"membre1\",\"action\":\"visite\",\"to\":\"m\",\"ladate\":\"2026-12-16 10:00:00\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * A new server process per test, so log lines from one test cannot satisfy another test's
     * wait.
     */
    private Stub stub;

    @Before
    public void startStub() throws Exception {
        stub = new Stub();
    }

    @After
    public void stopStub() throws Exception {
        stub.close();
    }

    /** The page hands its session on, and Android starts the service that it asks for. */
    private ServiceController<MyService> startService(String session) {
        Page.bridge(main.get()).setSession(session);
        // Building the service from the intent that setSession started proves the bridge asked for
        // MyService; start id is 1.
        return Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void serverEventsPostNotifications() throws Exception {
        // An empty session makes the service refuse with a toast, and it is destroyed at once.
        startService("").destroy();
        assertEquals("id_session inconnu", ShadowToast.getTextOfLatestToast());

        // Granting location lets the service register a location listener, which is checked before
        // and after destroy below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<MyService> service = startService("s1");
        Page.await(() -> stub.log.contains("message id_session:s1"));
        stub.emit("message", VISITE);
        Page.await(() -> notifications.size() == 1);
        Notification notification = notifications.getNotification(0);
        assertEquals(app.getString(R.string.notif_visite), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("membre1" + app.getString(R.string.notif_visite_desc),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // Posting a visit also stores the page to open, as a site-relative path, under "url" in
        // the prefs.
        assertEquals("rencontre/membre1", Page.prefs().getString("url", ""));

        // After clearing, a repeated visit, an unknown action, a chat event and text that is not
        // JSON all post nothing, and the bad JSON ends in an error toast. The reply to the later
        // "alive" serves as a barrier before counting.
        manager.cancelAll();
        stub.emit("message", VISITE);
        stub.emit("message", VISITE.replace("visite", "inconnue").replace("membre1", "membre2"));
        stub.emit("tchat", "{\"p\":\"membre3\",\"action\":\"msg\",\"from\":\"m\"}");
        stub.emit("tchat", "pas du json");
        Page.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("error message : "));
        stub.emit("alive", "");
        Page.await(() -> stub.log.contains("alive alive"));
        assertEquals(0, notifications.size());

        // once stopped, the service lets go of its receivers, the location and the socket
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Destroy unregisters the "stopService" receiver, removes the location listeners and
        // closes the socket; closing is awaited because it completes later.
        service.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("stopService")));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Page.await(() -> !service.get().monsocket.checkstate());
    }

    @Test
    public void openingANotificationOpensItsPage() throws Exception {
        startService("s1");
        // Pausing first makes the visit arrive in the background. The wait also checks the title,
        // because the background notice from pause counts as a notification too.
        main.pause();
        stub.emit("message", VISITE);
        Page.await(() -> notifications.size() == 1
                && notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE)
                        .equals(app.getString(R.string.notif_visite)));

        // Resuming loads the stored page after the site's "#", resets "url" to "" and clears every
        // notification.
        main.resume();
        assertEquals("https://letchat.example.com/#rencontre/membre1", Page.lastUrl(main.get()));
        assertEquals("", Page.prefs().getString("url", null));
        assertEquals(0, notifications.size());
    }
}
