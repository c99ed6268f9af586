/*
 * Drives MainActivity through Robolectric and calls the WebAppInterface its WebView exposes as
 * "Android", the same object the page's script reaches. Each call is checked by its effects:
 * toasts, dialogs, started or stopped services, permission requests and notifications. Every test
 * gets a fresh activity through setup(). Calls whose effects are posted for later are checked
 * through Page.await, which drains the main looper until the expected state appears.
 */
package dating.messenger.lpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** What the page asks of the "Android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * setup() runs create, start, resume and visible, so the WebView and its bridge already exist
     * when the next two fields read them in declaration order.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = main.get();
    /**
     * Taken from the WebView's registered JavaScript interfaces rather than built here, so the
     * test drives the very instance the page sees.
     */
    private final WebAppInterface android = Page.bridge(activity);

    @Test
    public void toastsAndQuitting() {
        android.showToast("Bonjour");
        assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());

        // Pausing posts the background notice, so quitApp has one notification to clear.
        main.pause();
        assertEquals(1, notifications.size());
        android.quitApp();
        // The activity finishes through work posted to the main looper, hence the wait instead of
        // an immediate check.
        Page.await(activity::isFinishing);
        assertEquals(0, notifications.size());
        // Quitting also stops MyService; the shadow application records stopped services in the
        // order they were stopped.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aPageThatFailsToLoadQuits() {
        // Hands the WebView client a load error for the current URL; the app shows a toast built
        // from the error description, then finishes.
        shadowOf(Page.webView(activity)).getWebViewClient()
                .onReceivedError(Page.webView(activity), -2, "net::ERR_NAME_NOT_RESOLVED", Page.lastUrl(activity));
        assertEquals("Erreur de connexion : net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        Page.await(activity::isFinishing);
    }

    @Test
    public void locationDialog() {
        android.activeLocation();
        // The dialog shows up only after the main looper runs, so the test waits for it.
        Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog no = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS configuration", shadowOf(no).getTitle().toString());
        // Declining only closes the dialog; a second activeLocation call must then build a new
        // one.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.await(() -> !no.isShowing());

        android.activeLocation();
        // Waiting for a dialog other than the declined one proves each call shows a fresh dialog.
        Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != no);
        AlertDialog yes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.await(() -> !yes.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(MainActivity.GPS_ENABLE, settings.requestCode);
        // Nothing has started yet: MyService starts only when the settings screen returns
        // RESULT_OK for request GPS_ENABLE.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(activity).receiveResult(settings.intent, MainActivity.RESULT_OK, null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void positionFromTheProviders() {
        // With fine location granted and the service running, getLocation reports true, and the
        // position reads "0:0" until a fix arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        assertTrue(android.getLocation());
        assertEquals("0:0", android.getPosition());

        long now = System.currentTimeMillis();
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.85, 2.35, now));
        // Location updates are delivered on the main looper, so idling it lets the fix reach the
        // service before the position is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("48.85:2.35", android.getPosition());

        // a network fix less than 2 minutes after the last one is ignored
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Running the start command again lets the service pick up the network provider that has
        // just been enabled.
        service.startCommand(0, 2);
        // Worked case: this network fix comes 60000 ms after the GPS fix, under two minutes, so
        // the position stays 48.85:2.35. The one at 180000 ms is past two minutes and replaces it
        // with 45.76:4.83.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.76, 4.83, now + 60000));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("48.85:2.35", android.getPosition());
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.76, 4.83, now + 180000));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("45.76:4.83", android.getPosition());
    }

    /**
     * Sets the same instant as wall-clock millis and as elapsed-realtime nanos (millis times
     * 1000000), so gaps match whichever clock is compared; 60000 ms later is also 60000000000 ns
     * later.
     */
    private static Location fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    @Test
    public void permissionsAskedByName() {
        // A name the app does not map requests nothing, while "micro" asks for RECORD_AUDIO with
        // request code 111.
        android.checkPermission("bluetooth");
        shadowOf(activity.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        android.checkPermission("micro");
        shadowOf(activity.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(111, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The result handler is called directly: code 110 with CAMERA denied yields a toast naming
        // the permission and its state.
        activity.onRequestPermissionsResult(110, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission camera DENIED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageNotification() {
        // The small icon is passed as a drawable id in string form. Title and text land in the
        // notification extras, and the notification is posted later, hence the wait.
        android.setNotif("Titre", "Texte", "https://photos.example.com/pseudo/96,96/m/membre1.jpg",
                String.valueOf(R.drawable.ic_chat_black_24dp));
        Page.await(() -> notifications.size() == 1);
        Notification notification = notifications.getNotification(0);
        assertEquals("Titre", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Texte", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
