/*
 * Runs a web messenger inside a full-screen WebView and logs in on launch using the credentials
 * and options stored in shared preferences. Receivers registered in onCreate turn broadcasts with
 * fixed action names into native actions: phone calls, permission prompts, toasts, a GPS settings
 * dialog, reopening the loader screen, and shutdown. A "running" preference flag records whether
 * the activity is in front. onResume sets it, while onPause, finish and onDestroy clear it, and
 * onPause also posts notification 0 with a disconnect action that fires the StopActivity
 * broadcast. File uploads from the page go out through openImageChooser and come back through
 * onActivityResult, which answers whichever upload callback the WebChromeClient stored.
 */
package dating.messenger.lpd;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the location settings screen opened by showSettingsAlert; when that screen
     * returns, onActivityResult starts MyService.
     */
    public static final int GPS_ENABLE = 29;

    /**
     * Request code that makeCall passes when it asks for CALL_PHONE.
     */
    private static final int REQUEST_CALL = 112;

    /**
     * Set in onCreate to the app_name string and used both as the preferences file name and as the
     * notification title; it is never assigned when onCreate finishes early because there is no
     * connection.
     */
    String MY_PREFS;

    private WebView myWebView;

    /**
     * Single-Uri upload callback from the openFileChooser overloads; onActivityResult serves it
     * before mUploadMessages, and each callback is nulled once it has been answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;

    /**
     * Request code for the chooser started by openImageChooser, which also passes it straight to
     * onActivityResult when the picture folder cannot be created.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * File Uri where the camera is told to write its photo; the upload handlers return it when the
     * result intent is null, treating that case as a camera capture.
     */
    private Uri mCapturedImageURI = null;

    /**
     * Fired by the disconnect action on the notification built in onPause; it tears down in this
     * order: notification, MyService, the "stopService" broadcast, then the overridden finish.
     */
    private BroadcastReceiver StopActivity = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Id 0 is the same id onPause uses in nm.notify, so this removes that notification.
            NotificationManager nm = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
            if(nm != null)
                nm.cancel(0);

            stopService(new Intent(MainActivity.this, MyService.class));

            sendBroadcast(new Intent("stopService"));

            finish();
        }
    };

    /**
     * Forwards the "num" extra to makeCall, which takes care of the CALL_PHONE permission.
     */
    private BroadcastReceiver actionCall = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            makeCall(intent.getStringExtra("num"));
        }
    };

    /**
     * Maps the "name" extra to one runtime permission and requests it only when it is missing,
     * each with its own request code; onRequestPermissionsResult acts only on 110, the camera
     * code.
     */
    private BroadcastReceiver checkPermission = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			// The extra must be present, because switching on a null String throws
			// NullPointerException; unknown names fall to default and do nothing.
			switch(intent.getStringExtra("name"))
			{
				case "camera" :
				{
					String[] CAMERA_PERMS = {Manifest.permission.CAMERA};
					if(!hasPermissions(getApplicationContext(), CAMERA_PERMS))
					{
						ActivityCompat.requestPermissions(MainActivity.this, CAMERA_PERMS, 110);
					}
					break;
				}
				case "micro" :
				{
					String[] MICRO_PERMS = {Manifest.permission.RECORD_AUDIO};
					if(!hasPermissions(getApplicationContext(), MICRO_PERMS))
					{
						ActivityCompat.requestPermissions(MainActivity.this, MICRO_PERMS, 111);
					}
					break;
				}
				case "write" :
				{
					String[] WRITE_PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if(!hasPermissions(getApplicationContext(), WRITE_PERMS))
					{
						ActivityCompat.requestPermissions(MainActivity.this, WRITE_PERMS, 112);
					}
					break;
				}
				case "gps" :
				{
					String[] GPS_PERMS = {Manifest.permission.ACCESS_FINE_LOCATION};
					if(!hasPermissions(getApplicationContext(), GPS_PERMS))
					{
						ActivityCompat.requestPermissions(MainActivity.this, GPS_PERMS, 113);
					}
					break;
				}
				default : break;
			}
        }
    };
    /**
     * Brings FrontpageActivity back over this activity with the same fade that onCreate uses at
     * startup.
     */
    private BroadcastReceiver showLoader = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startActivity(new Intent(getApplicationContext(), FrontpageActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    private BroadcastReceiver alertProvider = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            showSettingsAlert();
        }
    };

    /**
     * Shows the "toast" extra as a long toast.
     */
    private BroadcastReceiver showToast = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getStringExtra("toast");
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any exception in the setup below, including one from URLEncoder, ends in a short toast;
		// the activity is left as far as setup got.
		try
		{
			super.onCreate(savedInstanceState);

            // FrontpageActivity is started before the WebView is built, so it covers the screen
            // while the page loads.
            startActivity(new Intent(getApplicationContext(), FrontpageActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            // Without Wi-Fi or mobile data the activity finishes at once, and no receivers or
            // WebView are created.
            if (!internetStatus())
            {
                Toast.makeText
                (
                    getApplicationContext(),
                    "Vous devez être connectés à Internet pour utiliser l'application",
                    Toast.LENGTH_LONG
                ).show();
                this.finish();
            }
            else
            {
                // The preferences file is named after app_name; onResume, finish and onDestroy
                // look up the same name again rather than reading MY_PREFS.
                MY_PREFS = getResources().getString(R.string.app_name);
                SharedPreferences prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);

                // Missing entries default to an empty login and password, and "0" for autolog and
                // saveid.
                String login = prefs.getString("login", "");
                String pass = prefs.getString("pass", "");
                String autolog = prefs.getString("autolog", "0");
                String saveid = prefs.getString("saveid", "0");

                // With no stored language, the device's language code (for example "fr") goes into
                // the lang parameter.
                String lang = prefs.getString
                (
                    "language",
                    Locale.getDefault().getLanguage()
                );

                SharedPreferences.Editor editor = prefs.edit();
                // The flag starts as false here; onResume sets it to true right after onCreate.
                editor.putBoolean("running", false).apply();

                // If the package lookup fails, version stays empty and the URL carries "version="
                // with no value.
                String version = "";
                try
                {
                    PackageInfo pInfo = getPackageManager().getPackageInfo
                    (
                        getPackageName(),
                        0
                    );
                    version = pInfo.versionName;
                }
                catch(PackageManager.NameNotFoundException ignored)
                {}
            /*
                configuration de la WebView
             */
                //pour capter le son des vidéos WebView
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                //force PORTRAIT
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                //FLAG_KEEP_SCREEN_ON
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


                //broadcasts
                registerAppReceiver
                (
                    StopActivity,
                    new IntentFilter("StopActivity")
                );

                registerAppReceiver
                (
                    actionCall,
                    new IntentFilter("actionCall")
                );

                registerAppReceiver
                (
                    checkPermission,
                    new IntentFilter("checkPermission")
                );

                registerAppReceiver
                (
                    showLoader,
                    new IntentFilter("showLoader")
                );

                registerAppReceiver
                (
                    alertProvider,
                    new IntentFilter("alertProvider")
                );

                registerAppReceiver
                (
                    showToast,
                    new IntentFilter("showToast")
                );


                // The WebView is built in code and becomes the whole content view, with no layout
                // file.
                myWebView = new WebView(this);
                setContentView
                (
                    myWebView
                );

                // onDestroy calls pauseTimers, which pauses timers for every WebView in the
                // process, so a recreated activity must resume them here.
                myWebView.resumeTimers();

                /*
                    javascript et navigation WebView
                 */

                myWebView.setWebViewClient
                (
                    new MyAppWebViewClient
                    (
                        this
                    )
                );

                myWebView.setWebChromeClient
                (
                    getChromeClient()
                );

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {//KitKat and above
                    myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                else
                {    // Pre-KitKat
                    myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                // With LOAD_NO_CACHE, every load goes to the network instead of using cached
                // copies.
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                myWebView.setBackgroundColor(getResources().getColor(R.color.colorTheme));
                myWebView.getSettings().setLoadsImagesAutomatically(true);

                //JAVASCRIPT
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.getSettings().setAllowFileAccess(true);
                myWebView.getSettings().setAllowContentAccess(true);
                myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
                myWebView.getSettings().setDomStorageEnabled(true);
                // This lets page media start playing without a tap.
                myWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);


                String userAgent = myWebView.getSettings().getUserAgentString();
                // The server receives the WebView's default agent string followed by this suffix.
                myWebView.getSettings().setUserAgentString(userAgent + ";android messenger");

                //interface javascript
                myWebView.addJavascriptInterface(new WebAppInterface
                (
                    MainActivity.this),
                    "Android"
                );

                //***********************************************************************
                String url = "https://letchat." + getResources().getString(R.string.app_url) + "/login.asp?android=1&version=" + version + "&lang=" + lang + "&pseudo=" + URLEncoder.encode(login, "UTF-8") + "&pass=" + (("0".equals(saveid)) ? "" : URLEncoder.encode(pass, "UTF-8")) + "&autolog=" + autolog + "&saveid=" + saveid;

                // In the login URL built above, the pseudo is always URL-encoded, but the password
                // is sent only when saveid is not "0"; a pending url is appended as is and then
                // cleared, so the next launch does not reopen it.
                String url_recue = prefs.getString("url", "");

                if(!"".equals(url_recue))
                {
                    url += "&url=" + url_recue;
                    editor.putString("url", "").apply();//RAZ pour prochaine ouverture
                }
                //*****************************************************************************

                myWebView.loadUrl
                (
                    url
                );
            }

		}
		catch(Exception e)
		{
			Toast.makeText(MainActivity.this, "onCreate Exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This is the same preferences file that onCreate opened through MY_PREFS.
        SharedPreferences prefs = getSharedPreferences
        (
                getResources().getString
                (
                    R.string.app_name
                ),
                MODE_PRIVATE
        );


        /*
            Si une url a été reçue, envoie sinon pas d'envoi si "string vide".
         */
        String url_recue = prefs.getString("url", "");
        // onCreate has already taken and cleared any pending url on first start, so this branch
        // fires only for a url stored while the activity already existed; that url is loaded as a
        // fragment on the site root.
        if(!"".equals(url_recue))
        {
            myWebView.loadUrl("https://letchat." + getResources().getString(R.string.app_url) + "/#" + url_recue);
            prefs.edit().putString("url", "").apply();//RAZ pour prochaine ouverture
        }

        // The flag stays true only between onResume and the next onPause, finish or onDestroy.
        prefs.edit().putBoolean("running", true).apply();

        //au retour au premier plan
        NotificationManager nm = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
        // Returning to the foreground removes the background notification (id 0) that onPause
        // posted.
        if(nm != null)
            nm.cancel(0);
    }

    /*
        création du système d'alertes : canal dédié au service de connexion sur fond d'écran
     */

    void makeNotificationChannel(String id, String name, int importance)
    {
        // Requires API 26, and is called only inside the Build.VERSION_CODES.O branch of onPause;
        // the channel is silent with badges on, and recreating a channel with an existing id does
        // not create a second channel.
        NotificationChannel channel = new NotificationChannel
        (
            id,
            name,
            importance
        );
        channel.setSound(null, null);
        channel.setShowBadge(true);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }

    /**
     * Every move to the background posts notification 0, which offers a way back to the app and a
     * disconnect action.
     */
    @Override
	protected void onPause()
	{
		super.onPause();

		// Any failure while building or posting the notification is swallowed, and no notification
		// appears.
		try
		{

			getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE).edit().putBoolean("running", false).apply();

			Intent intentdeco = new Intent("StopActivity");
			// Pressing the disconnect action broadcasts "StopActivity", which the StopActivity
			// receiver handles.
			PendingIntent pendingIntentdeco = PendingIntent.getBroadcast(getApplicationContext(), 0, intentdeco, 0);

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// SINGLE_TOP brings back the existing instance instead of stacking a new one; the
			// request code comes from the current time truncated to int, so each pause creates a
			// new PendingIntent instead of reusing an earlier one.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), intent, 0);

			Notification notification;

			// All three branches set the same title, text, icons, disconnect action, content
			// intent and auto-cancel; only O and later attach the channel, and only Lollipop and
			// later set an accent color.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
                makeNotificationChannel
                (
                    "CHANNEL_0",
                    "canal",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                notification = new Notification.Builder
                (
                    getApplicationContext(),
                    "CHANNEL_0"
                )

                .setContentTitle(MY_PREFS)
                .setContentText(getResources().getString(R.string.alert_conn))

                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))

                .setTicker(getResources().getString(R.string.alert_conn_ticker))
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pendingIntentdeco)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
			}
			else
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				notification = new Notification.Builder(getApplicationContext())
					.setContentTitle(MY_PREFS)
					.setContentText(getResources().getString(R.string.alert_conn))

					.setSmallIcon(R.drawable.ic_stat_name)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))

					.setTicker(getResources().getString(R.string.alert_conn_ticker))
					.setColor(getResources().getColor(R.color.colorAccent))
					.addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pendingIntentdeco)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.build();
			}
			else
			{
				//notification normale
				notification = new Notification.Builder(getApplicationContext())
					.setContentTitle(MY_PREFS)
					.setContentText(getResources().getString(R.string.alert_conn))

					.setSmallIcon(R.drawable.ic_stat_name)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))

					.setTicker(getResources().getString(R.string.alert_conn_ticker))
					.addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pendingIntentdeco)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.build();
				//fin notification normale
			}

			// Looks up the platform's "right_icon" view id and, when it exists and the
			// notification has legacy RemoteViews, hides it in both the collapsed and expanded
			// layouts.
			int rightIconId = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
			if(rightIconId != 0)
			{
				if (notification.contentView != null)
				{
					notification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
					notification.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
				}
			}

			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			if(nm != null)
				nm.notify(0, notification);
		}
		catch(Exception ignored)
		{}
	}

	/**
	 * Clears the running flag; on Lollipop and later it also removes the task, so the app leaves
	 * the recents list too.
	 */
	@Override
	public void finish()
	{
		getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("running", false).apply();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			super.finishAndRemoveTask();
		}
		else
		{
			super.finish();
		}
	}

    /**
     * Called when the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("running", false).apply();

        //ciblage par action pour fermeture automatique interface messagerie
        sendBroadcast(new Intent("finish_activity"));

        // Teardown order matters: the page is replaced with about:blank and the view paused before
        // destroy, and the field is nulled so later calls see no WebView.
        if(myWebView != null)
        {
            myWebView.removeAllViews();
            myWebView.clearHistory();
            myWebView.clearCache(true);
            myWebView.loadUrl("about:blank");
            myWebView.onPause();
            myWebView.removeAllViews();
            myWebView.destroyDrawingCache();

            // NOTE: pauseTimers() pauses JavaScript execution for ALL WebViews,
            // do not use if you have other WebViews still alive.
            // If you create another WebView after calling this,
            // make sure to call resumeTimers().

            myWebView.freeMemory();
            myWebView.pauseTimers();
            myWebView.destroy();
            myWebView = null;
        }
        NotificationManager nm = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
        if(nm != null)
            nm.cancel(0);
    }

    /**
     * Navigate back in Web View history if there's a back history.
     */
    @Override
    public void onBackPressed()
    {
        // With no back history the key does nothing, so back never closes this activity.
        if (myWebView.canGoBack())
        {
            myWebView.goBack();
        }
    }

    /**
     * Check network availability.
     *
     * @return - true if network is available, false otherwise.
     */
    public boolean internetStatus()
    {
		// A missing ConnectivityManager counts as offline; only Wi-Fi and mobile are checked, so
		// Wi-Fi down with mobile connected gives true, while a connection on any other network
		// type gives false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null)
		{
			return false;
		}
		else
		{
			NetworkInfo networkInfo_w = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo networkInfo_t = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// a device may lack one of the two network types
			return (networkInfo_w != null && networkInfo_w.getState() == NetworkInfo.State.CONNECTED)
					|| (networkInfo_t != null && networkInfo_t.getState() == NetworkInfo.State.CONNECTED);
		}
    }

    /**
     * ACTION_CALL dials without showing the dialer. On M and later, if CALL_PHONE is missing it
     * only requests the permission and places no call, so the caller has to send the number again.
     */
    public void makeCall(String num)
    {
        try
        {
		    // start an Intent for calling directly
		    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    {

			    String[] CALL_PERMS = {Manifest.permission.CALL_PHONE};
			    if (!hasPermissions(getApplicationContext(), CALL_PERMS)) {
				    ActivityCompat.requestPermissions(MainActivity.this, CALL_PERMS, REQUEST_CALL);
			    } else {
				    startActivity(intent);
			    }
		    }
		    else
		    {
			    startActivity(intent);
		    }
        }
        catch(SecurityException e)
        {
            Toast.makeText(getApplicationContext(), "makeCall SecurityException : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), "Erreur création appel : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Returns true below M (permissions are granted at install), and also when the context or
	 * array is null; otherwise the first permission that is not granted makes it return false.
	 */
	private static boolean hasPermissions(Context context, String... permissions)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
		{
			for (String permission : permissions)
			{
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * On API 33 and later the receiver is registered as not exported. Earlier versions instead
	 * require senders to hold a permission named after the package.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

    //***************************************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case 110 :
            {
               // After the camera is granted, an alarm relaunches MainActivity 100 ms later and
               // System.exit ends the process, so the WebView restarts with the new permission;
               // FLAG_CANCEL_CURRENT replaces any earlier pending restart with the same request
               // code.
               if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
                   // restart the application once the camera permission is granted
                   Intent mStartActivity = new Intent(this, MainActivity.class);
                   int mPendingIntentId = 123456;
                   PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                   AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                   mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                   System.exit(0);
               }
               else
               {
                   Toast.makeText(getApplicationContext(), "Permission camera DENIED", Toast.LENGTH_SHORT).show();
               }
               break;
            }
            default : break;
        }
    }

/*
    affiche la boîte de dialogue des paramètres GPS
 */
	public void showSettingsAlert()
	{
		try
		{
			// "Oui" opens the location settings screen under GPS_ENABLE, and onActivityResult
			// starts MyService on return whether or not location was turned on; "Non" only closes
			// the dialog.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

			// Setting Dialog Title
			alertDialog.setTitle("GPS configuration");

			// Setting Dialog Message
			alertDialog.setMessage("Le GPS est désactivé. Activer la localisation ?");

			// On pressing Settings button
			alertDialog.setPositiveButton("Oui", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					MainActivity.this.startActivityForResult(intent, GPS_ENABLE);
					dialog.cancel();
				}
			});

			// on clicking cancel button
			alertDialog.setNegativeButton("Non", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});

			// Showing Alert Message
			alertDialog.show();
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "showSettingsAlert ERROR : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private WebChromeClient getChromeClient()
    {
        return new WebChromeClient()
        {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
				// Grants every resource the page asks for; the page can still use the camera or
				// microphone only if the app itself holds those runtime permissions, which the
				// checkPermission receiver requests.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					request.grant(request.getResources());
				}
            }

            // These openFileChooser methods do not override WebChromeClient; older WebView
            // releases look them up by name, so their signatures must stay as they are. The one-
            // and three-argument forms funnel into this one.
            private void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
            {
                mUploadMessage = uploadMsg;
                openImageChooser(acceptType);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                mUploadMessages = filePathCallback;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    openImageChooser(fileChooserParams.getAcceptTypes()[0]);
                }
                else
                {
                    openImageChooser("*/*");
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                mUploadMessage = uploadMsg;
                openFileChooser(uploadMsg, "*/*");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                mUploadMessage = uploadMsg;
                openFileChooser(uploadMsg, acceptType);
            }
        };
    }

    //Open File Manager  for a result
    private void openImageChooser(String accept)
    {
        // Creates a folder under the public Pictures directory for camera output; if that fails,
        // it shows a toast and feeds RESULT_CANCELED to onActivityResult, so the pending callback
        // gets null and the page can try again.
        try
        {
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "AndroidTmpFolder");

            boolean go_on = true;
            if (!imageStorageDir.exists())
            {
                go_on = imageStorageDir.mkdirs();
            }

            if (go_on)
            {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(accept);

                Intent chooserIntent;
                Intent captureIntent;
                if(accept.equals("video/*"))
                {
                    captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    chooserIntent = Intent.createChooser(i, "Sélectionner une vidéo");
                }
                else
                {
                    File file = new File
                    (
                            imageStorageDir
                            + File.separator
                            +
                            "IMG_"
                            + System.currentTimeMillis()
                            + ".jpg"
                    );
                    captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    mCapturedImageURI = Uri.fromFile(file); // save for usage in result
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    chooserIntent = Intent.createChooser(i, "Sélectionner une image");
                }

                Intent[] intentArray = new Intent[]{captureIntent};
                // EXTRA_INITIAL_INTENTS adds the capture option to the same chooser as the content
                // pickers.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            }
            else
            {
                Toast.makeText
                (
                    getApplicationContext(), "Répertoire inaccessible",
                    Toast.LENGTH_LONG
                ).show();
                onActivityResult(FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
            }
        }
        catch(Exception e)
        {
            // An exception here is only printed to the log.
            e.printStackTrace();
        }

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		super.onActivityResult(requestCode, resultCode, intent);
        try
		{
            if(requestCode == GPS_ENABLE)
            {
				// MyService starts when the settings screen returns, whatever the result code is.
				startService(new Intent(MainActivity.this, MyService.class));
            }
            else
            if(requestCode == FILECHOOSER_RESULTCODE)
            {
                // With no stored callback there is nothing to answer, so the result is dropped.
                if (null == mUploadMessage && null == mUploadMessages)
                {
                    return;
                }

                if(null != mUploadMessage)
                {
					handleUploadMessage(requestCode, resultCode, intent);
                }
                else
                {
					handleUploadMessages(requestCode, resultCode, intent);
                }
            }
		}
		catch(Exception e)
        {
			// The request code and message are joined with no separator; for example, code 1 with
			// a null message gives "Error onActivityResult 1null".
			Toast.makeText(getApplicationContext(), "Error onActivityResult " + requestCode + e.getMessage(), Toast.LENGTH_LONG).show();
        }

	}

    /**
     * Cancellation or an exception leaves result null, which tells the WebView no file was chosen;
     * the callback is then answered and cleared in every case.
     */
    private void handleUploadMessage(final int requestCode, final int resultCode, final Intent intent)
    {
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK)
            {
                try
                {
                    if(intent == null)
                    {
                        result = mCapturedImageURI;//préférence mCapturedImageURI
                    }
                    else
                    {
                        result = intent.getData();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }


    /**
     * There are three outcomes. A null intent means a camera shot, which gets rotated. A single
     * pick without ClipData is returned directly. A multi-pick is returned directly unless its
     * first Uri has the file scheme, in which case that first file is rotated.
     */
    private void handleUploadMessages(final int requestCode, final int resultCode, final Intent intent)
    {
		if (requestCode == FILECHOOSER_RESULTCODE)
        {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK)
            {
            	try
				{
					if (intent == null)
					{
						//Camera pics
						results = new Uri[]{ mCapturedImageURI };//préférence mCapturedImageURI
					}
					else
					{
						ClipData clipData = intent.getClipData();
						if (clipData == null)
						{//simple image
							results = new Uri[]{intent.getData()};
							mUploadMessages.onReceiveValue(results);
							mUploadMessages = null;
							return;
						}
						else
						{
							// Every item's Uri is copied, but only results[0] drives the scheme
							// check and the rotation.
							results = new Uri[clipData.getItemCount()];
							for (int i = 0; i < clipData.getItemCount(); i++)
							{
									ClipData.Item item = clipData.getItemAt(i);
									results[i] = item.getUri();
							}
							if (!"file".equals(results[0].getScheme()))
							{//images de la galerie : pas de fichier à tourner
								mUploadMessages.onReceiveValue(results);
								mUploadMessages = null;
								return;
							}
						}
					}

					//traitement de la rotation de photo
					try
					{
						// getPath gives a usable filesystem path only for file Uris, which is why
						// content Uris returned earlier.
						String path = results[0].getPath();
						ExifInterface exif = new ExifInterface(path);
						String smart_rotation = exif.getAttribute
						(
							ExifInterface.TAG_ORIENTATION
						);
						// A missing tag keeps alpha at 0. Tag 6 (ROTATE_90) gives 90 degrees, 3
						// gives 180 and 8 gives 270; flipped or transposed values also stay at 0.
						// A non-numeric tag throws NumberFormatException, which the outer catch
						// turns into a null result.
						int rotation = ExifInterface.ORIENTATION_NORMAL;
						int alpha = 0;
						if (smart_rotation != null)
						{
							rotation = Integer.parseInt
							(
								smart_rotation
							);
						}

						Matrix matrix = new Matrix();
						switch (rotation)
						{
							case ExifInterface.ORIENTATION_ROTATE_90:
								alpha = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								alpha = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								alpha = 270;
								break;
						}

						File f = new File(path);
						FileInputStream fis = new FileInputStream(f);
						// The whole image is decoded into memory; if decoding fails, b is null,
						// and b.getWidth throws a NullPointerException that the catch below
						// handles.
						Bitmap b = BitmapFactory.decodeStream(fis, null, null);
						fis.close();
						matrix.setRotate
						(
							alpha,
							b.getWidth() / 2f,
							b.getHeight() / 2f
						);

						// Because a matrix is passed, the output takes the rotated bounds, so 90
						// or 270 degrees swap the sides, for example 4000x3000 becomes 3000x4000.
						Bitmap tempBitmap = Bitmap.createBitmap
						(
							b,
							0,
							0,
							b.getWidth(),
							b.getHeight(),
							matrix,
							true
						);


						File file = new File(path);
						OutputStream outStream = new FileOutputStream(file);
						// The original file is overwritten at quality 100 even when alpha is 0.
						// Bitmap.compress writes no EXIF, so the orientation tag disappears and a
						// later pass would not rotate the image again.
						tempBitmap.compress
						(
							Bitmap.CompressFormat.JPEG,
							100,
							outStream
						);
						outStream.flush();
						outStream.close();
					}
					catch (NullPointerException e)
					{
						Toast.makeText
						(
							getApplicationContext(),
							"traitement exception : " + e.getMessage(),
							Toast.LENGTH_LONG
						).show();
						// A null result tells the page that no file was chosen; IO and parsing
						// errors go to the outer catch, which does the same.
						results = null;
					}
				}
				catch(Exception e)
				{
					Toast.makeText
					(
						getApplicationContext(),
						"Exception handleUploadMessages : " + e.getMessage(),
						Toast.LENGTH_LONG
					).show();
					e.printStackTrace();
					results = null;
				}
            }

            // Reached after any rotation or failure, so the callback is answered and then cleared
            // on this path.
            mUploadMessages.onReceiveValue(results);
            mUploadMessages = null;
        }
    }
}
