/*
 * Ties the loader screen's close signal to its own lifetime: the receiver is registered in
 * onCreate and unregistered in onDestroy, so any "finish_activity" broadcast sent meanwhile
 * finishes this activity.
 */
package dating.messenger.lpd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/*
    écran de chargement affiché au-dessus de la WebView, fermé par "finish_activity"
 */
public class FrontpageActivity extends AppCompatActivity {

    /**
     * One receiver instance is kept in a field so onDestroy can unregister the same object that
     * onCreate registered.
     */
    private BroadcastReceiver finishActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frontpage);
        registerReceiver(finishActivity, new IntentFilter("finish_activity"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishActivity);
    }
}
