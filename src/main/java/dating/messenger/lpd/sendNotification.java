/*
 * Posts a system notification whose large icon is an image fetched from a URL. execute takes
 * title, text, image URL and small-icon resource id, all as strings. doInBackground keeps the text
 * fields and downloads the bitmap off the main thread. onPostExecute then builds the notification
 * on the main thread, with a builder chosen by Android version. Every notification uses id 0, so a
 * new one replaces the one before.
 */
package dating.messenger.lpd;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class sendNotification extends AsyncTask<String, Void, Bitmap> {
    Context ctx;
    private URL url;
    private String message, titre;
    /**
     * Small icon id parsed from params[3]; it is only used below Android O.
     */
    private Integer idIcon;

    public sendNotification(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // Title, text and icon are stored before the download, so a failed fetch still leaves
            // them for onPostExecute.
            this.titre = params[0];
            this.message = params[1];
            this.idIcon = Integer.parseInt(params[3]);

            url = new URL(params[2]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputs = connection.getInputStream();

            Bitmap bitmap = BitmapFactory.decodeStream(inputs);
            inputs.close();
            connection.disconnect();
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null after a bad URL or network error; the notification is then built with this null as
        // its large icon.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    void makeNotificationChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        try {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code comes from the current time truncated to int, which keeps each
            // notification's PendingIntent distinct. Tapping reopens MainActivity with SINGLE_TOP.
            PendingIntent intent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), notificationIntent, 0);

            Notification notification;

            // On Android O and later a channel is required, the small icon is always ic_stat_name
            // and the builder sets no sound. Older versions use idIcon and the default
            // notification sound, and only Lollipop and later set the accent color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "CHANNEL_1";
                makeNotificationChannel(CHANNEL_ID, "canal", NotificationManager.IMPORTANCE_DEFAULT);
                notification = new Notification.Builder(ctx, CHANNEL_ID)
                        .setContentTitle(this.titre)
                        .setContentText(this.message)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(result)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification = new Notification.Builder(ctx)
                        .setContentTitle(this.titre)
                        .setContentText(this.message)
                        .setSmallIcon(this.idIcon)
                        .setLargeIcon(result)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setColor(ctx.getResources().getColor(R.color.colorAccent))
                        .setContentIntent(intent)
                        .setSound(sound)
                        .setAutoCancel(true)
                        .build();
            } else {
                notification = new Notification.Builder(ctx)
                        .setContentTitle(this.titre)
                        .setContentText(this.message)
                        .setSmallIcon(this.idIcon)
                        .setLargeIcon(result)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setContentIntent(intent)
                        .setSound(sound)
                        .setAutoCancel(true)
                        .build();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(0/*same id every time*/, notification);
        } catch(Exception e){
            e.printStackTrace();
            // Failures go out as a "showToast" broadcast, which MyService's receiver shows while
            // the service is running.
            Intent i = new Intent("showToast");
            i.putExtra("toast", "Exception : "+this.url+e.getMessage());
            ctx.sendBroadcast(i);
        }
    }
}
