/*
 * Measures the time between battery level changes and stores it in shared preferences, separately
 * for charging and for every other state. Up to 200 intervals per state are kept under Charge0 to
 * Charge199 and disCharge0 to disCharge199, where zero means an empty slot. onCreate reloads them,
 * and each level change appends the interval since the previous change and rewrites ChargeRate or
 * DisChargeRate as the average in milliseconds. On Android O and later the service runs in the
 * foreground with a silent notification. It stops itself on a battery broadcast where both stored
 * counts read 200.
 */
package co.renrerel.home.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;

/**
 * This is kind of a special "service" which measures how fast the battery
 * level changes while charging and discharging.
 */
public class ServiceBatteryUpdate extends Service {

    /**
     * This is the same preferences file the rest of the launcher uses.
     */
    public final String PREFS_NAME = "AppPref";
    public SharedPreferences prefs;
    /**
     * lastLevel and previousTime both start at 0, so the first level change only records its time
     * and stores no interval.
     */
    public int lastLevel, previousTime, currentTime;
    /**
     * Intervals are in milliseconds, and each index matches its preference key suffix; 0 marks a
     * free slot.
     */
    public int[] chargeSamples = new int[200], dischargeSamples = new int[200];
    /**
     * The receiver sets this from prefs.edit() before each write.
     */
    public SharedPreferences.Editor prefsEditor;

    public ServiceBatteryUpdate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        for (int i = 0; i < chargeSamples.length; i++) {
            chargeSamples[i] = prefs.getInt("Charge" + i, 0);
        }
        for (int i = 0; i < dischargeSamples.length; i++) {
            dischargeSamples[i] = prefs.getInt("disCharge" + i, 0);
        }

        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once.
        // That first call sets lastLevel and previousTime.
        registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        // Stop the background service.
        unregisterReceiver(batteryReceiver);

        // Only on O and later does onStartCommand move the service to the foreground, so only then
        // is there anything to stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A channel with importance none and secret lock-screen visibility keeps the required
        // foreground notification out of sight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "co.renrerel.home";
            String channelName = "Battery Calibration";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.enableLights(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(chan);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle("Calibration is running")
                    .setContentText("Battery usage is being calculated")
                    .setSmallIcon(R.mipmap.noti_icon)
                    .setColor(Color.parseColor("#FF000000"))
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("This notification will be removed automatically after the calibration process is finished")
                            .setBigContentTitle("Battery usage is being calculated"));

            Intent notificationIntent = new Intent(getApplicationContext(), HomeActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification brings HomeActivity to the front and reuses an existing
            // instance.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);
            startForeground(1, notificationBuilder.build());
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Measuring stops when the user removes the task.
        stopSelf();
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only BATTERY_STATUS_CHARGING counts as charging. Full, discharging, not charging and
            // a missing status (-1) all go to the discharge samples.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging =
                    status == BatteryManager.BATTERY_STATUS_CHARGING;

            // The counts are read before this update, so the stop check at the end sees the values
            // written by earlier broadcasts.
            int counterCharge = prefs.getInt("ChargeCount", 0);
            int counterDischarge = prefs.getInt("DischargeCount", 0);


            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            if (level != lastLevel) {
                // Milliseconds since boot, including sleep, narrowed to int.
                int time = (int) SystemClock.elapsedRealtime();
                currentTime = time;

                if (previousTime != 0) {
                    // slot of the new sample; the last slot when all slots are taken
                    int sampleIndex = 199;
                    if (isCharging) {
                        // The first zero slot takes the interval, and its index plus one becomes
                        // ChargeCount.
                        for (int i = 0; i < chargeSamples.length; i++) {

                            if (chargeSamples[i] == 0) {
                                chargeSamples[i] = time - previousTime;
                                prefsEditor = prefs.edit();
                                prefsEditor.putInt("Charge" + i, time - previousTime);
                                prefsEditor.putInt("ChargeCount", i + 1);
                                prefsEditor.apply();
                                sampleIndex = i;
                                break;
                            }
                        }


                        // Sums every nonzero sample, both the ones loaded at start and the new
                        // one.
                        int sum = 0;
                        for (int num : chargeSamples) {
                            if (num != 0) {
                                sum += num;
                            }
                        }

                        // Divides by the slot just filled plus one. For example, slots 0 and 1
                        // holding 60000 and 90000 give 150000 / 2 = 75000 ms per level step. When
                        // all 200 slots are full, nothing new is stored and the total is divided
                        // by 200.
                        int average = sum / (sampleIndex + 1);
                        prefsEditor = prefs.edit();
                        prefsEditor.putInt("ChargeRate", average);
                        prefsEditor.apply();
                    }
                    else
                    {
                        // Uses the same slot scheme as charging, under disCharge keys and
                        // DischargeCount.
                        for (int i = 0; i < dischargeSamples.length; i++) {
                            if (dischargeSamples[i] == 0) {
                                dischargeSamples[i] = time - previousTime;
                                prefsEditor = prefs.edit();
                                prefsEditor.putInt("disCharge" + i, time - previousTime);
                                prefsEditor.putInt("DischargeCount", i + 1);
                                prefsEditor.apply();
                                sampleIndex = i;
                                break;
                            }
                        }


                        int sum = 0;
                        for (int num : dischargeSamples) {
                            if (num != 0) {
                                sum += num;
                            }
                        }
                        // Stored under DisChargeRate, whose casing differs from the DischargeCount
                        // key.
                        int average = sum / (sampleIndex + 1);
                        prefsEditor = prefs.edit();
                        prefsEditor.putInt("DisChargeRate", average);
                        prefsEditor.apply();
                    }

                }

                // Updated on every level change, charging or not, so after a state switch the next
                // interval is measured from here.
                previousTime = time;
                lastLevel = level;

            }
            // Both counts reach 200 only after each array has filled, so a device that only ever
            // charges keeps the service running.
            if (counterCharge == 200 && counterDischarge == 200) {
                try {
                    stopSelf();
                } catch (Exception e) {
                }
            }
        }
    };
}
