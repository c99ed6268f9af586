/*
 * Background service that tracks the device location, keeps a socket to the app's server and turns
 * server events into system notifications. onCreate fixes the preference file name and registers
 * two receivers. Each start then reads the session id from preferences, re-registers location
 * updates and rebuilds the socket. Fixes go to the shared preferences as latitude/longitude
 * strings, next to a "location" enabled flag that WebAppInterface reads back for the web page.
 * Incoming socket messages and alerts are parsed, checked against the last pseudo/action/date
 * stored in the same preferences, and passed to sendNotification.
 */
package dating.messenger.lpd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyService  extends Service implements LocationListener {
    protected LocationManager locationManager;
    Location location;
    public double latitude, longitude;
    /**
     * Refreshed on every getLocation call; both false means no provider is usable.
     */
    boolean isGPSEnabled=false, isNetworkEnabled=false;
    String provider;
    /**
     * Time of the last accepted fix in ms, from Location.getTime. It starts at 0, so the first fix
     * is always accepted.
     */
    long lastLocation;
    /**
     * Preference file name taken from the app_name string in onCreate. It must be set before
     * onStartCommand or any callback reads preferences.
     */
    String MY_PREFS;
    /**
     * Stays empty until onStartCommand reads the stored session. While it is empty, initSocket
     * only shows a toast.
     */
    String id_session="";
    /**
     * Replaced on every start and disconnected in onDestroy.
     */
    ClientNode monsocket = null;

    public void onCreate() {
        super.onCreate();
        // permet d'avoir une préférence privée pour l'application
        MY_PREFS = getResources().getString(R.string.app_name);
        // Both receivers live for the whole service lifetime and are unregistered in onDestroy.
        // The toast receiver lets background code (socket callbacks, sendNotification) report
        // errors by broadcasting "showToast".
        registerReceiver(showToast, new IntentFilter("showToast"));
        registerReceiver(stopService, new IntentFilter("stopService"));
    }

    // for show toast text on UI
    private BroadcastReceiver showToast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String toastText = intent.getStringExtra("toast");
            Toast.makeText(MyService.this.getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Any "stopService" broadcast stops the service, and onDestroy then releases location updates
     * and the socket.
     */
    private BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    /**
     * Runs on every startService call, e.g. each WebAppInterface.setSession, so the session is
     * re-read and location and socket are set up again. START_STICKY asks the system to restart
     * the service after it is killed. The intent argument is never read.
     */
    public int onStartCommand(Intent intent, int flags, int startid) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // search session from local
        id_session = prefs.getString("session", "");

        getLocation();
        initSocket();
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(showToast);
        unregisterReceiver(stopService);
        stopUsingGPS();
        if (monsocket != null) {
            monsocket.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes this listener from all providers. It is called before every re-registration so
     * updates are not requested twice.
     */
    public void stopUsingGPS(){
        if(locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only records that location is unavailable, by setting the "location" flag to false.
     */
    private void showActivityAlert() {
        SharedPreferences.Editor prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE).edit();
        prefs.putBoolean("location", false).apply();
    }

    /**
     * Registers for updates from each enabled provider and seeds latitude/longitude from the last
     * known fixes. These seeded values stay in the fields; only gotLocation writes coordinates to
     * preferences.
     */
    public void getLocation()
    {
        try{
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if(!isGPSEnabled && !isNetworkEnabled) {
                    showActivityAlert();
                } else {
                    // The flag becomes true as soon as either provider is enabled, even before any
                    // fix arrives.
                    SharedPreferences.Editor prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE).edit();
                    prefs.putBoolean("location", true).apply();

                    // Minimum interval 60 s and minimum distance 0 m, so only time throttles GPS
                    // updates.
                    if(isGPSEnabled) {
                        //1 minute
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);

                        if(locationManager!=null){
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if(location != null){
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                    // This runs after the GPS branch, so when both providers are on, the network's
                    // last known fix overwrites the GPS one in the fields.
                    if(isNetworkEnabled) {
                        //2 minutes
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 0, this);

                        if(locationManager!=null){
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if(location != null){
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }

                        }
                    }
                }
            }
        }
        catch(SecurityException s){
            // A missing location permission ends here and is only logged; a "location" flag
            // already written above keeps its value.
            s.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    // network fixes less than 2 minutes after the last one are ignored
    @Override
    public void onLocationChanged(Location location) {
        // Network fixes within 120000 ms of the last accepted fix are dropped. E.g. with the last
        // fix at 1000000, a network fix at 1100000 gives 980000 < 1000000 and is ignored, while
        // one at 1130000 is accepted. GPS fixes are never dropped, but they still advance
        // lastLocation and so hold off network fixes too.
        if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
            // check last location on network
            if(lastLocation > (location.getTime()-120000)) return;
        }
        lastLocation = location.getTime();
        gotLocation(location);
    }

    /**
     * Any provider change triggers a full re-registration, so the enabled flags and the "location"
     * preference follow the new state.
     */
    @Override
    public void onProviderDisabled(String provider) {
        stopUsingGPS();
        getLocation();
    }

    @Override
    public void onProviderEnabled(String provider) {
        stopUsingGPS();
        getLocation();
    }

    /**
     * Stores provider and coordinates in the fields, then saves them for
     * WebAppInterface.getPosition.
     */
    public void gotLocation(Location location){
        provider=location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // A fix with either coordinate exactly 0 updates the fields but not the preferences, so
        // getPosition keeps returning the previous pair, or "0:0" if none was stored.
        if(latitude != 0 && longitude!=0) {
            SharedPreferences.Editor prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE).edit();
            prefs.putString("latitude", String.valueOf(latitude)).apply();
            prefs.putString("longitude", String.valueOf(longitude)).apply();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Requires id_session to be loaded. It builds the server URL from the app_url string on port
     * 8333, replaces any previous socket, attaches the callbacks and connects.
     */
    private void initSocket(){

        try {
            if (id_session.length() > 0) {
                // envoyer session_id
                String url = "https://www." + getResources().getString(R.string.app_url) + ":8333";
                // Disconnecting the old instance first keeps a restart from leaving two
                // connections open.
                if (monsocket != null) {
                    monsocket.disconnect();
                }
                monsocket = new ClientNode();
                monsocket.ClientNodeInit(id_session, url);
                // onMessage and onAlerte share the pseudo/action/ladate preference keys, so an
                // event from one can suppress an identical one from the other.
                monsocket.setClientCallback(new ClientNode.ClientCallback() {
                    @Override
                    public void onMessage(String message) {
                        try {
                            SharedPreferences prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
                            // The message must be a JSON array and only its first object is used.
                            // A missing key throws into the catch below.
                            JSONArray array = new JSONArray(message);
                            JSONObject object = array.getJSONObject(0);
                            String pseudo = object.getString("pseudo");
                            String action = object.getString("action");
                            // The "to" value becomes a path segment of the photo URL, e.g. to=12
                            // and pseudo=bob give .../pseudo/96,96/12/bob.jpg.
                            String from = object.getString("to");
                            String ladate = object.getString("ladate");
                            String pseudo2 = prefs.getString("pseudo", "");
                            String ladate2 = prefs.getString("ladate", "");
                            String action2 = prefs.getString("action", "");

                            // already send
                            if (!(pseudo.equals(pseudo2) && action.equals(action2) && ladate.equals(ladate2))) {

                                // The new triple is saved before the action is checked. So an
                                // unknown action is still recorded, and an immediate repeat of it
                                // is skipped as a duplicate.
                                prefs.edit().putString("action", action).apply();
                                prefs.edit().putString("ladate", ladate).apply();
                                prefs.edit().putString("pseudo", pseudo).apply();

                                // The photo becomes the large icon that sendNotification
                                // downloads. icon is the small icon, which is only used below
                                // Android O.
                                String titre = "", texte = "", url = "https://photos."+getResources().getString(R.string.app_url)+"/pseudo/96,96/"+from+"/"+pseudo+".jpg";
                                int type = -1, icon=R.drawable.ic_collections_black_24dp;
                                // Two-step mapping: the action string picks a type number, and the
                                // type picks title, text, icon and the "url" route written to
                                // preferences. Unknown actions keep type -1.
                                switch (action){
                                    case "visite":
                                        type=0; break;
                                    case "crac":
                                        type=1; break;
                                    case "message":
                                        type=2; break;
                                    case "connexion":
                                        type=3; break;
                                    case "interets":
                                        type=4; break;
                                    case "partagea":
                                        type=5; break;
                                    case "partage":
                                        type=6; break;
                                }

                                switch (type){
                                    case 0:
                                        titre = getResources().getString(R.string.notif_visite);
                                        texte = pseudo + getResources().getString(R.string.notif_visite_desc);
                                        icon = R.drawable.ic_visibility_black_24dp;
                                        prefs.edit().putString("url", "rencontre/"+ pseudo).apply();
                                        break;
                                    case 1:
                                        titre = getResources().getString(R.string.notif_crac);
                                        texte = pseudo + getResources().getString(R.string.notif_crac_desc);
                                        icon = R.drawable.ic_favorite_black_24dp;
                                        prefs.edit().putString("url", "rencontre/"+pseudo).apply();
                                        break;
                                    case 2:
                                        titre = getResources().getString(R.string.notif_msg);
                                        texte = pseudo + getResources().getString(R.string.notif_msg_desc);
                                        icon = R.drawable.ic_mail_outline_black_24dp;
                                        prefs.edit().putString("url", "messagerie/"+pseudo).apply();
                                        break;
                                    case 3:
                                        titre = getResources().getString(R.string.notif_conn);
                                        texte = pseudo + getResources().getString(R.string.notif_conn_desc);
                                        icon = R.drawable.ic_favorite_black_24dp;
                                        prefs.edit().putString("url", "rencontre/"+pseudo).apply();
                                        break;
                                    case 4:
                                        titre = getResources().getString(R.string.notif_interet);
                                        texte = pseudo + getResources().getString(R.string.notif_interet_desc);
                                        icon = R.drawable.ic_thumb_up_black_24dp;
                                        prefs.edit().putString("url", "rencontre/"+	pseudo).apply();
                                        break;
                                    // "partagea" stores a fixed route rather than one per pseudo.
                                    // It and "partage" keep the default collections icon.
                                    case 5:
                                        titre = getResources().getString(R.string.notif_partagea);
                                        texte = pseudo + getResources().getString(R.string.notif_partagea_desc);
                                        prefs.edit().putString("url", "photos/wait/").apply();
                                        break;
                                    case 6:
                                        titre = getResources().getString(R.string.notif_partage);
                                        texte = pseudo + getResources().getString(R.string.notif_partage_desc);
                                        prefs.edit().putString("url", "rencontre/"+pseudo).apply();
                                        break;
                                    default:
                                        // Unknown actions end here without a notification.
                                        return;
                                }

                                // Arguments follow the order sendNotification reads them: title,
                                // text, image URL, icon id as a string.
                                new sendNotification(getApplicationContext()).execute(titre, texte, url, String.valueOf(icon));
                            }
                        } catch (Exception e) {
                            // Parse errors are shown through the service's own showToast receiver
                            // instead of escaping the callback.
                            Intent i = new Intent("showToast");
                            i.putExtra("toast", "error message : "+e.getMessage());
                            sendBroadcast(i);
                        }
                    }
                    @Override
                    public void onAlerte(String message) {
                        try {
                            // Alerts are a single JSON object with keys p, action and from, unlike
                            // onMessage's array.
                            JSONObject object = new JSONObject(message);
                            SharedPreferences prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
                            String pseudo = object.getString("p");
                            String action = object.getString("action");
                            String from = object.getString("from");

                            // The date is the current time in 10-second buckets. E.g. 1005000 ms
                            // and 1009999 ms both give 100, so the same alert repeated within one
                            // bucket notifies once.
                            long tsLong = System.currentTimeMillis()/10000;
                            String ladate = String.valueOf(tsLong);

                            String pseudo2 = prefs.getString("pseudo", "");
                            String ladate2 = prefs.getString("ladate", "");
                            String action2 = prefs.getString("action", "");

                            // already send
                            if (!(pseudo.equals(pseudo2) && action.equals(action2) && ladate.equals(ladate2))) {
                                boolean inSession = prefs.getBoolean("running", false);

                                prefs.edit().putString("action", action).apply();
                                prefs.edit().putString("ladate", ladate).apply();
                                prefs.edit().putString("pseudo", pseudo).apply();

                                String titre = "", texte = "", url = "https://photos."+getResources().getString(R.string.app_url)+"/pseudo/96,96/"+from+"/"+pseudo+".jpg";
                                int type = -1, icon=R.drawable.ic_chat_black_24dp;
                                switch (action){
                                    case "invitation":
                                        type=0; break;
                                    case "msg":
                                        type=1; break;
                                }

                                switch (type){
                                    case 0:
                                        titre = getResources().getString(R.string.notif_invit);
                                        texte = pseudo + getResources().getString(R.string.notif_invit_desc);
                                        prefs.edit().putString("url", "rencontre/"+	pseudo).apply();
                                        break;
                                    case 1:
                                        // Chat messages are skipped while "running" is true, but
                                        // the duplicate-check keys were already updated above.
                                        if (inSession) return;
                                        titre = getResources().getString(R.string.notif_chat);
                                        texte = pseudo + getResources().getString(R.string.notif_chat_desc);
                                        prefs.edit().putString("url", "rencontre/"+pseudo).apply();
                                        break;
                                    default:
                                        return;
                                }
                                new sendNotification(getApplicationContext()).execute(titre, texte, url, String.valueOf(icon));
                            }
                        } catch (Exception e) {
                            Intent i = new Intent("showToast");
                            i.putExtra("toast", "error message : "+e.getMessage());
                            sendBroadcast(i);
                        }
                    }

                    @Override
                    public void onConnect() {
                    }
                    @Override
                    public void onDisconnect(String message) {
                    }
                    @Override
                    public void onConnectError(String message) {
                    }
                    @Override
                    public void onPing() {
                        // Each ping is answered with pong on the same socket.
                        monsocket.pong();
                    }
                });

                monsocket.connect();
            } else {
                // Without a stored session no socket is created. A later setSession starts the
                // service again, and that start retries.
                Toast.makeText(getApplicationContext(), "id_session inconnu", Toast.LENGTH_LONG).show();
            }
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), "Error creation socket", Toast.LENGTH_LONG).show();
        }
    }
}
