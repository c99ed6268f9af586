/*
 * Fires the WebView's client and chrome client callbacks the way page actions would, then checks
 * MainActivity's response to tel links, media permission requests, file uploads, the back key and
 * pausing. The upload tests share one path: onShowFileChooser starts a chooser for result with
 * request code 1, the test answers it through the shadow activity, and the upload callback stores
 * the chosen URIs in uploaded.
 */
package dating.messenger.lpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Phone links, media and uploads, the back key, the background notice. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = main.get();
    private final WebView webView = Page.webView(activity);
    private final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    /**
     * Starts as a one-element array holding Uri.EMPTY, so a null seen later can only come from the
     * app's callback.
     */
    private Uri[] uploaded = {Uri.EMPTY};

    @Test
    public void phoneLinks() {
        // Returning true means the app handles tel links itself instead of loading them; without
        // CALL_PHONE it first requests that permission.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0123"));
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, the same link starts ACTION_CALL with the link as its
        // data.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0123");
        shadowOf(activity.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0123"), call.getData());
    }

    @Test
    public void pageMediaIsGranted() {
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[][] granted = new String[1][];
        // The app grants exactly the resources the page asked for, here video and audio capture.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://letchat.example.com"); }
            public String[] getResources() { return asked; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() {}
        });
        assertArrayEquals(asked, granted[0]);
    }

    private void showFileChooser(String accept) {
        // Only the accept type varies between tests; the other params return defaults. The lambda
        // records whatever the app delivers, null included.
        chrome.onShowFileChooser(webView, uris -> uploaded = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    private ShadowActivity.IntentForResult chooseFile(String accept) {
        showFileChooser(accept);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(1, chooser.requestCode);
        return chooser;
    }

    private static Intent capture(ShadowActivity.IntentForResult chooser) {
        return (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoTakenIsTurnedUpright() throws Exception {
        ShadowActivity.IntentForResult chooser = chooseFile("image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture(chooser).getAction());
        // The capture intent names the file the camera writes to; the test writes a 40 by 20 JPEG
        // there itself and sets its EXIF orientation tag.
        Uri photo = capture(chooser).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // RESULT_OK with no data makes the app upload the capture file and rewrite it upright: the
        // image 40 wide and 20 high reads back 20 wide and 40 high.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, uploaded);
        Bitmap upright = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }

    @Test
    public void chosenFileOrNothing() {
        ShadowActivity.IntentForResult chooser = chooseFile("video/*");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture(chooser).getAction());
        Uri video = Uri.parse("content://media/external/video/media/7");
        // A single pick comes back as the intent's data URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[] {video}, uploaded);

        chooser = chooseFile("image/*");
        Uri[] picked = {Uri.parse("content://media/external/images/media/1"),
                Uri.parse("content://media/external/images/media/2")};
        Intent several = new Intent();
        // Several picks come back as clip data, and each item becomes one URI, in order.
        several.setClipData(new ClipData("", new String[] {"image/*"}, new ClipData.Item(picked[0])));
        several.getClipData().addItem(new ClipData.Item(picked[1]));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, several);
        assertArrayEquals(picked, uploaded);

        chooser = chooseFile("image/*");
        // A cancel hands null to the upload callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(uploaded);
    }

    @Test
    public void withoutAPhotoFolderTheChooserGivesNothing() throws Exception {
        // When the app cannot create its photo folder, it shows a toast and answers the upload
        // with null instead of starting a chooser.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // the photo folder leads where no folder can be made
        Files.createSymbolicLink(new File(pictures, "AndroidTmpFolder").toPath(), Paths.get("/proc/none"));
        showFileChooser("image/*");
        assertEquals("Répertoire inaccessible", ShadowToast.getTextOfLatestToast());
        assertNull(uploaded);
    }

    @Test
    public void backKeyGoesBackInTheWebView() {
        // Two history entries let the WebView go back; one back press, key down then key up, gives
        // exactly one goBack.
        shadowOf(webView).pushEntryToHistory(Page.lastUrl(activity));
        shadowOf(webView).pushEntryToHistory("https://letchat.example.com/#messagerie/membre1");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backgroundNoticeDisconnects() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Pausing posts a notice with the app name, the connection text and one disconnect action.
        main.pause();
        Notification notice = notifications.getNotification(0);
        assertEquals(activity.getString(R.string.app_name), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.alert_conn), notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notice.actions.length);
        assertEquals(activity.getString(R.string.alert_deco), notice.actions[0].title.toString());

        // Sending that action finishes the activity and clears the notice, as quitApp does.
        notice.actions[0].actionIntent.send();
        Page.await(activity::isFinishing);
        assertEquals(0, notifications.size());
    }
}
