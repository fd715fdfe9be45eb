/*
 * Listens to system notification events and keeps a shared-preferences flag named Noti plus the
 * package name, set to 1 while that package has an active notification. Each post or removal only
 * broadcasts a change event. The inner receiver then clears the flags of the indexed apps, sets
 * them again from the current active notifications and broadcasts a refresh request. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package co.renrerel.home.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import co.renrerel.home.icon.AppEntry;
import co.renrerel.home.util.AppIndex;

import java.util.Objects;

public class NotificationService extends NotificationListenerService {

    public SharedPreferences prefs;
    /**
     * This is the same file App opens as HomeActivity.prefs, so flags written here show up there.
     */
    public final String prefsName = "AppPref";
    public SharedPreferences.Editor prefsEditor;
    private AppIndex appIndex;
    private NotificationReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        this.prefs = this.getSharedPreferences(this.prefsName, MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.prefsEditor.apply();
        this.appIndex = new AppIndex(this);
        this.receiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("co.renrerel.home.NOTIFICATION_LISTENER_SERVICE");
        this.registerReceiver(this.receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.receiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Preferences are not touched here; NotificationReceiver does the work for both posts and
        // removals.
        Intent i = new Intent("co.renrerel.home.NOTIFICATION_LISTENER_SERVICE");
        i.putExtra("notification_event", "NotificationChanged");
        this.sendBroadcast(i);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Intent i = new Intent("co.renrerel.home.NOTIFICATION_LISTENER_SERVICE");
        i.putExtra("notification_event", "NotificationChanged");
        this.sendBroadcast(i);
    }

    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra is checked for null first, so intents without it are ignored.
            if (intent.getStringExtra("notification_event") != null) {
                if (Objects.requireNonNull(intent.getStringExtra("notification_event")).equals("NotificationChanged")) {
                    // Clearing first drops the flags of apps whose notifications are gone. Only
                    // packages in the saved index are cleared, so other packages keep any flag
                    // they had.
                    if (appIndex.loadIndex().size() != 0) {
                        for (AppEntry app : appIndex.loadIndex()) {
                            prefsEditor.remove("Noti" + app.getPackage());
                            prefsEditor.apply();
                        }

                    }
                    for (StatusBarNotification sbn : getActiveNotifications()) {

                        // Mark the package as having an active notification
                        prefsEditor.putInt("Noti" + sbn.getPackageName(), 1);
                        prefsEditor.apply();
                    }
                    // Asks for an adapter refresh once all flags are current.
                    Intent i = new Intent("pro.renrerel.home.NOTIFICATION_LISTENER_SERVICE");
                    i.putExtra("Adapter_event", "Refresh");
                    sendBroadcast(i);
                }
            }
        }
    }
}
