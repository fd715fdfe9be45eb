/*
 * Tests NotificationService against shared preferences and the broadcast it sends. A posted
 * notification should set a per-package flag and broadcast a refresh; a removal should clear the
 * flag of every app listed in the saved index file. Both tests read and write HomeActivity's
 * static prefs, so a flag set in one test must not be counted on in another.
 */
package co.renrerel.home.background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import co.renrerel.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * The Robolectric application, also used for the receiver registration and the files
     * directory.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void postedNotificationFlagsPackageAndRefreshesHome() {
        final List<String> events = new ArrayList<>();
        // Records the "Adapter_event" extra of every broadcast on the listener action, so the test
        // can count and order the events.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("Adapter_event"));
            }
        }, new IntentFilter("pro.renrerel.home.NOTIFICATION_LISTENER_SERVICE"));
        NotificationService service = Robolectric.setupService(NotificationService.class);
        shadowOf(service).addActiveNotification("com.example.mail", 1, new Notification());
        // Passes the shadow's own active notification back into the service, as the system does
        // when one arrives.
        service.onNotificationPosted(service.getActiveNotifications()[0]);
        // Broadcast delivery is posted to the main looper; without idling, events would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        // The flag key is "Noti" followed by the package name, and one post sets it to 1.
        assertEquals(1, HomeActivity.prefs.getInt("Noticom.example.mail", 0));
        // Exactly one "Refresh" event means the post broadcasts once and nothing else.
        assertEquals("[Refresh]", events.toString());
    }

    @Test
    public void removalClearsFlagsOfIndexedApps() throws Exception {
        // One index row in the ";;"-separated layout, naming com.example.mail as its package.
        Files.write(new File(ctx.getFilesDir(), "index.csv").toPath(),
                "k;;Mail;;com.example.mail;;com.example.mail.Main;;0;;false;;0\n".getBytes());
        // Starts with the flag set, so the test can see it cleared.
        HomeActivity.prefsEditor.putInt("Noticom.example.mail", 1).apply();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // A null notification is passed, so clearing must not depend on which notification went
        // away; it uses the indexed apps instead.
        service.onNotificationRemoved(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, HomeActivity.prefs.getInt("Noticom.example.mail", 0));
    }
}
