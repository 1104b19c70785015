/*
 * Watches the battery through one-shot alarm-clock broadcasts, and only while the "monitorStatus"
 * preference is true. On battery, each MONITOR_DISCHARGING run compares the current level with the
 * level and time saved by the previous run in default SharedPreferences. It can warn about fast
 * drain, low battery, or Bluetooth and Wi-Fi being on together, by notification, a tone and a
 * Wearable data item. It then saves the new baseline and arms the next check. Plugging in swaps
 * the discharge alarm for a one-minute MONITOR_CHARGING loop, which runs until the charge
 * threshold is reached and then switches back. The fields hold the ExoPlayer and audio focus
 * shared by playTone and releasePlayer.
 */
package org.telbenor.wearbatterymonitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.lang.reflect.Method;
import java.util.Set;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Player for the current tone; playTone replaces it and releasePlayer releases it and sets it
     * to null.
     */
    private ExoPlayer exoPlayer;
    /**
     * Kept so that releasePlayer can give up the same audio focus that playTone requested.
     */
    private AudioManager audioManager;
    /**
     * Focus request from API 26 and up; it is held here so releasePlayer can abandon that exact
     * request.
     */
    private AudioFocusRequest audioFocusRequest;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every branch below reads or writes this same default preferences file, so settings
        // written elsewhere and state from earlier runs meet here.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean monitorStatus = sharedPreferences.getBoolean("monitorStatus", false);

        if(monitorStatus == false)
        {
            //monitoring is turned off, don't do anything.
            return;
        }

        // The action checks are separate ifs, but each compares against a different string, so at
        // most one branch runs per broadcast.
        if (intent.getAction().equals("org.telbenor.wearbatterymonitor.SUSPEND")) {
            // A false extra, or a missing one, clears the suspension; only true stamps a new start
            // time.
            boolean isSuspended = intent.getBooleanExtra("isSuspended", false);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isSuspended", isSuspended);
            if(isSuspended == true)
            {
                editor.putLong("suspendTimeStamp", System.currentTimeMillis());
            }
            // commit writes synchronously, so the next alarm-driven run already sees the new flag.
            editor.commit();
        }

        if (intent.getAction().equals("org.telbenor.wearbatterymonitor.MONITOR_DISCHARGING")) {

            PowerManager  pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on so the notification
            // and tone are noticed.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "org.telbenor.wearbatterymonitor:awake");
            // The 15-second timeout releases the lock even if an exception skips the release at
            // the end of this branch.
            wakeLock.acquire(15*1000L /*15 seconds*/);

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Drain threshold in percent per hour; a rate at or above it triggers the warning.
            int drainAmountPerHour = sharedPref.getInt("drainAmountPerHour", 6);//6%
            int timePeriodInMins = sharedPref.getInt("timePeriodInMins", 60);//1 hour
            int warnAtBatteryPercentage = sharedPref.getInt("warnAtBatteryPercentage", 0);
            int continueToWarnAtInterval = sharedPref.getInt("continueToWarnAtInterval", 0);
            // With nothing stored, the low-battery step starts at warnAtBatteryPercentage; it is
            // reset to that value whenever power is disconnected.
            int lastWarnedPercentage = sharedPref.getInt("lastWarnedPercentage", warnAtBatteryPercentage);
            boolean alertIfWifiAndBluetoothEnabled = sharedPref.getBoolean("alertIfWifiAndBluetoothEnabled", false);
            boolean playSoundOnWatchWhenDischarging = sharedPref.getBoolean("playSoundOnWatchWhenDischarging", false);
            boolean playSoundOnPhoneWhenDischarging = sharedPref.getBoolean("playSoundOnPhoneWhenDischarging", false);
            boolean sendNotificationToPhoneWhenDischarging = sharedPref.getBoolean("sendNotificationToPhoneWhenDischarging", false);

            //true to skip drain warnings when GPS was used recently.
            boolean disableWhenGps = sharedPref.getBoolean("disableWhenGps", true);
            //true to skip drain warnings when the device is playing audio.
            boolean disableWhenAudio = sharedPref.getBoolean("disableWhenAudio", true);

            // -1 marks "no baseline yet"; the first run after that only stores a reading and does
            // not compare.
            int previousBatteryPercentage = sharedPref.getInt("previousBatteryPercentage", -1);
            long previousTime = sharedPref.getLong("previousTime", 0);
            boolean isSuspended = sharedPref.getBoolean("isSuspended", false);
            // A stamp of 0 (never suspended) makes the 4-hour test below true, so the flag reads
            // as not suspended.
            long suspendTimeStamp = sharedPref.getLong("suspendTimeStamp", 0);

            //do not suspend for more than 4 hours.
            if(System.currentTimeMillis() > suspendTimeStamp + 1000*60*60*4)
            {
                // Only this local copy is cleared; the stored "isSuspended" value changes only on
                // the next SUSPEND broadcast.
                isSuspended = false;
            }

            boolean showLowBatteryWarning = sharedPref.getBoolean("showLowBatteryWarning", true);

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED just returns the
            // last battery intent without subscribing.
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Integer percentage, e.g. level 146 on scale 200 gives 146*100/200 = 73; the
            // multiplication comes first so the division does not truncate to 0.
            int batteryPercentage = (level * 100 / scale);
            // Set when the Bluetooth and Wi-Fi warning already played a tone, so the drain warning
            // below does not play a second one in the same run.
            boolean playedPingForBtWifi = false;
            // The Bluetooth and Wi-Fi check runs only at 95% or lower, and only with
            // BLUETOOTH_CONNECT granted.
            if(alertIfWifiAndBluetoothEnabled && batteryPercentage <= 95) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter.isEnabled()) {
                        boolean isBtConnected = false;
                        // Any single bonded device that reports connected is enough to set the
                        // flag.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            // isConnected falls back to false on any reflection failure, so a
                            // device it cannot query does not count as connected.
                            boolean connected = isConnected(device);
                            if (connected) {
                                //we have a connected bluetooth device
                                isBtConnected = true;
                            }
                        }

                        //a connected headset profile cancels the BT & Wifi warning
                        if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_CONNECTED) {
                            isBtConnected = false;
                        }

                        // Wi-Fi merely being enabled counts here; whether Wi-Fi is actually
                        // connected is not checked.
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (isBtConnected == true && wifiManager.isWifiEnabled() == true) {

                            try {
                                // The global zen_mode setting must read 0 (Do Not Disturb off) for
                                // the tone; if the setting is missing, the exception skips the
                                // tone but the notification still goes out.
                                if(playSoundOnWatchWhenDischarging == true && Settings.Global.getInt(context.getContentResolver(), "zen_mode") == 0)
                                {
                                    playedPingForBtWifi = true;
                                    playTone(context);
                                }
                            } catch (Settings.SettingNotFoundException e) {
                                e.printStackTrace();
                           }

                            // Create a NotificationChannel
                            createNotificationChannel(context, "BT & Wifi");

                            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                            String notificationTxt = "Warning: both BT and Wifi are connected. This will increase battery drain. Normally Wifi only connects if your phone & watch are out of BT range. If Wifi isn't needed right now, restarting your watch might help.";
                            // Create the notification.
                            Notification notification =
                                    new NotificationCompat.Builder(context, "BT & Wifi")
                                            .setSmallIcon(R.drawable.wear_battery_monitor_notification_icon)
                                            .setContentTitle("Wear Battery Monitor")
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setContentText(notificationTxt)
                                            .setAutoCancel(true)
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationTxt))
                                            .build();

                            // A separate id from the drain notification (31415926), so each can
                            // replace only its own earlier copy; plugging in cancels only the
                            // drain one.
                            int bluetoothId = 31415927;
                            notificationManagerCompat.notify(bluetoothId, notification);

                            // Either phone option sends the same item; the receiving side decides
                            // whether to show text, play a sound or both.
                            if (sendNotificationToPhoneWhenDischarging || playSoundOnPhoneWhenDischarging)
                            {
                                // Setup the data item
                                PutDataMapRequest dataMap = PutDataMapRequest.create("/wearbatterymonitor4"); // Data item path
                                // The timestamp makes every put differ from the previous one on
                                // this path, so a repeated warning with identical text still
                                // counts as a change.
                                dataMap.getDataMap().putLong("currentTime", System.currentTimeMillis());
                                dataMap.getDataMap().putString("notificationText", notificationTxt);
                                // This flag lets the receiver tell this warning apart from drain
                                // warnings, which use the same path.
                                dataMap.getDataMap().putBoolean("isBtAndWifiWarning", true);
                                PutDataRequest request = dataMap.asPutDataRequest();
                                request.setUrgent(); // Make sure it's sent immediately

                                // Send the data item
                                Wearable.getDataClient(context).putDataItem(request);
                            }
                        }
                    }
                }
            }

            if (previousBatteryPercentage >= 0) {
                //found a previous battery percentage. Compute drain and
                //display notification.

                LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean GPSEnabled = false;
                try {
                    // Throws SecurityException without location permission; that case counts as
                    // "no GPS" below.
                    Location gpsLoc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    //if we have a recently known GPS location (in the last monitoring time period)
                    //then we know that the user is probably using gps.
                    if (gpsLoc != null && Math.abs(System.currentTimeMillis() - gpsLoc.getTime()) < 60 * 1000 * timePeriodInMins) {
                        GPSEnabled = true;
                    }
                }catch(SecurityException se)
                {
                    GPSEnabled = false;
                }

                // The drain check is skipped while suspended, after a recent GPS fix when
                // disableWhenGps is set, or while music plays when disableWhenAudio is set. The
                // baseline is still overwritten after this block, so a skipped period is never
                // counted by the next check.
                if(isSuspended == false && (!disableWhenGps || GPSEnabled == false) && (!disableWhenAudio || am.isMusicActive() == false)){
                    //not suspended, and no recent gps or audio (where configured),
                    //perform standard battery drain calculations

                long timeDiffInMs = System.currentTimeMillis() - previousTime;
                // Whole minutes, truncated; a run less than a minute after the last one gives 0,
                // and the check is skipped to avoid dividing by zero.
                int timeInMins = (int) (timeDiffInMs / (1000 * 60));
                // Positive means the battery dropped; after a charge it is negative, so the rate
                // cannot reach a positive threshold.
                int batteryDiff = previousBatteryPercentage - batteryPercentage;
                boolean showWarning = false;
                if (timeInMins > 0) {
                    // Drop scaled to one hour, truncated, e.g. 80% to 74% in 45 minutes: 6*60/45 =
                    // 8, which meets the default threshold of 6.
                    int batteryDiffRatePerHour = batteryDiff * 60 / timeInMins;
                    if (batteryDiffRatePerHour >= drainAmountPerHour) {
                        showWarning = true;
                    }else if (batteryPercentage <= (lastWarnedPercentage*5) && showLowBatteryWarning == true)//low battery. Alert user.
                    {
                        showWarning = true;
                    }

                    if (showWarning) {

                        try {
                            //avoid playing low battery alert/sound
                            //if bt & wifi is also playing a ping & a notif.
                            //don't play again, user will get two sounds close together
                            //increasing annoyance.
                            if(playSoundOnWatchWhenDischarging == true && playedPingForBtWifi == false && Settings.Global.getInt(context.getContentResolver(), "zen_mode") == 0)
                            {
                                playTone(context);
                            }
                        } catch (Settings.SettingNotFoundException e) {
                        }

                        // Default text reports the drain; it is replaced below when the
                        // low-battery condition also holds.
                        String notificationTxt = "Battery " + batteryPercentage + "%, changed by " + batteryDiff + "% in " + timeInMins + " mins";
                        // This test is made again on its own, so a fast drain that is also below
                        // the low mark gets the low-battery text and moves the mark down.
                        if(batteryPercentage <= lastWarnedPercentage*5 && showLowBatteryWarning == true) {
                            notificationTxt = "Warning: battery at " + batteryPercentage + "%";
                            if(continueToWarnAtInterval > 0)
                            {
                                // Steps the mark down until it is below the current level, e.g.
                                // mark 3, interval 1, battery 14%: 14 <= 15 gives mark 2, 14 <= 10
                                // fails, so the next warning is at 10%. A mark that goes negative
                                // ends the loop even at 0%.
                                while (batteryPercentage <= lastWarnedPercentage * 5)
                                {
                                    lastWarnedPercentage = lastWarnedPercentage - continueToWarnAtInterval;
                                }
                            }else{
                                // With no interval set, low-battery warnings stop after this one,
                                // until disconnecting power sets the flag back to true.
                                showLowBatteryWarning = false;
                            }
                        }

                        // Create a NotificationChannel
                        createNotificationChannel(context, "Battery discharging");

                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

                        // Create the notification.
                        Notification notification =
                                new NotificationCompat.Builder(context, "Battery discharging")
                                        .setSmallIcon(R.drawable.wear_battery_monitor_notification_icon)
                                        .setContentTitle("Wear Battery Monitor")
                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setContentText(notificationTxt)
                                        .setAutoCancel(true)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationTxt))
                                        .build();

                        // A fixed id, so each drain warning replaces the previous one instead of
                        // stacking.
                        notificationManagerCompat.notify(31415926, notification);

                        if (sendNotificationToPhoneWhenDischarging || playSoundOnPhoneWhenDischarging)
                        {
                            // Setup the data item
                            PutDataMapRequest dataMap = PutDataMapRequest.create("/wearbatterymonitor4"); // Data item path
                            dataMap.getDataMap().putLong("currentTime", System.currentTimeMillis());
                            dataMap.getDataMap().putString("notificationText", notificationTxt);
                            // false marks this item as a drain or low-battery warning for the
                            // receiving side.
                            dataMap.getDataMap().putBoolean("isBtAndWifiWarning", false);
                            PutDataRequest request = dataMap.asPutDataRequest();
                            request.setUrgent(); // Make sure it's sent immediately

                            // Send the data item
                            Wearable.getDataClient(context).putDataItem(request);
                        }
                    }
                }
              }
            }

            long currentTime = System.currentTimeMillis();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Written on every discharge run, warned or not, so the next rate covers only the
            // interval since this run.
            editor.putInt("previousBatteryPercentage", batteryPercentage);
            editor.putLong("previousTime", currentTime);
            // Saves the possibly lowered mark and the flag so the step-down carries over to later
            // runs.
            editor.putInt("lastWarnedPercentage", lastWarnedPercentage);
            editor.putBoolean("showLowBatteryWarning", showLowBatteryWarning);
            editor.commit();

            // Alarm clocks fire once, so each discharge run must arm the next one; this keeps the
            // loop going.
            setAlarmForMonitorDischarging(context, timePeriodInMins);

            // Releases the lock early; the timeout covers any path that does not reach this line.
            wakeLock.release();
        }

        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            //charger plugged in, clear low battery warning, set up alarms for charging.

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Only the drain notification is cleared; the Bluetooth and Wi-Fi one (31415927)
            // stays.
            notificationManagerCompat.cancel(31415926);

            // While charging, the discharge loop stops and is replaced by one-minute charge
            // checks.
            cancelAlarmForMonitorDischarging(context);
            setAlarmForMonitorCharging(context);
        }

        if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {

            cancelAlarmForMonitorCharging(context);

            //reset low battery warnings
            int timePeriodInMins = sharedPreferences.getInt("timePeriodInMins", 60);//1 hour
            int warnAtBatteryPercentage = sharedPreferences.getInt("warnAtBatteryPercentage", 0);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Re-enables low-battery warnings and restores the first mark for the next discharge
            // cycle.
            editor.putBoolean("showLowBatteryWarning", true);
            editor.putInt("lastWarnedPercentage", warnAtBatteryPercentage);
            editor.commit();

            //re-set alarm for checking discharge.
            setAlarmForMonitorDischarging(context, timePeriodInMins);
        }

        if (intent.getAction().equals("org.telbenor.wearbatterymonitor.MONITOR_CHARGING")) {

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int batteryPercentage = (level * 100 / scale);//73% for example

            boolean playSoundOnWatchWhenCharging = sharedPreferences.getBoolean("playSoundOnWatchWhenCharging", false);
            // Default 100 means the alert fires only at a full charge.
            int alertAtChargingPercentage = sharedPreferences.getInt("alertAtChargingPercentage", 100);//100% => full charge

            // Below the threshold the wake lock and alerts are skipped, and the check just re-arms
            // for the next minute.
            if(batteryPercentage >= alertAtChargingPercentage) {

                PowerManager  pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "org.telbenor.wearbatterymonitor:awake");
                wakeLock.acquire(15*1000L /*15 seconds*/);

                try {
                    if (Settings.Global.getInt(context.getContentResolver(), "zen_mode") == 0) {
                        if (playSoundOnWatchWhenCharging) {
                            playTone(context);
                        }
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }

                boolean sendNotificationToPhoneWhenCharging = sharedPreferences.getBoolean("sendNotificationToPhoneWhenCharging", false);
                boolean playSoundOnPhoneWhenCharging = sharedPreferences.getBoolean("playSoundOnPhoneWhenCharging", false);
                // Uses its own path, separate from the discharge warnings, and carries the
                // threshold so the receiving side can report it.
                if (sendNotificationToPhoneWhenCharging || playSoundOnPhoneWhenCharging)
                {
                    // Setup the data item
                    PutDataMapRequest dataMap = PutDataMapRequest.create("/wearbatterymonitor3"); // Data item path
                    dataMap.getDataMap().putLong("currentTime", System.currentTimeMillis());
                    dataMap.getDataMap().putInt("alertAtChargingPercentage", alertAtChargingPercentage);
                    PutDataRequest request = dataMap.asPutDataRequest();
                    request.setUrgent(); // Make sure it's sent immediately

                    // Send the data item
                    Wearable.getDataClient(context).putDataItem(request);
                }

                // Stops the one-minute loop; the alarm that fired is already spent, so this guards
                // against one armed elsewhere.
                cancelAlarmForMonitorCharging(context);

                //switch back to checking discharge.
                int timePeriodInMins = sharedPreferences.getInt("timePeriodInMins", 60);//1 hour
                setAlarmForMonitorDischarging(context, timePeriodInMins);

                wakeLock.release();

            }else
            {
                // Re-arms for one minute later; the loop ends only at the threshold or on power
                // disconnect.
                setAlarmForMonitorCharging(context);
            }
        }
    }

    /**
     * Stores the current level and time as a fresh baseline, in the same keys and format the
     * discharge branch reads.
     */
    void updateBatteryPercentageAndTime(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Same integer percentage as in onReceive, e.g. level 73 on scale 100 gives 73.
        int batteryPercentage = (level * 100 / scale);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("previousBatteryPercentage", batteryPercentage);
        editor.putLong("previousTime", System.currentTimeMillis());
        editor.commit();
    }

    @SuppressLint("MissingPermission")
    public void setAlarmForMonitorDischarging(Context context, int timePeriodInMins) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, MyBroadcastReceiver.class);
        myIntent.setAction("org.telbenor.wearbatterymonitor.MONITOR_DISCHARGING");
        // An explicit intent with this action and request code 0 identifies the alarm;
        // FLAG_UPDATE_CURRENT reuses it, so re-arming replaces any pending discharge alarm instead
        // of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // 60000L makes the multiplication long, e.g. 60 minutes gives 3,600,000 ms ahead.
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + timePeriodInMins * 60000L, null);
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
    }

    /**
     * Builds an intent equal to the one in setAlarmForMonitorDischarging (same component and
     * action) so the PendingIntent matches and cancel removes that alarm.
     */
    public void cancelAlarmForMonitorDischarging(Context context) {
        Intent myIntent = new Intent(context, MyBroadcastReceiver.class);
        myIntent.setAction("org.telbenor.wearbatterymonitor.MONITOR_DISCHARGING");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @SuppressLint("MissingPermission")
    public void setAlarmForMonitorCharging(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, MyBroadcastReceiver.class);
        myIntent.setAction("org.telbenor.wearbatterymonitor.MONITOR_CHARGING");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A fixed one minute ahead; the charging branch re-arms it each time until the threshold
        // is met.
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 1000 * 60, null); //check every min
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
    }

    /**
     * Must build the same action as setAlarmForMonitorCharging, or the cancel would not match the
     * armed alarm.
     */
    public void cancelAlarmForMonitorCharging(Context context) {
        Intent myIntent = new Intent(context, MyBroadcastReceiver.class);
        myIntent.setAction("org.telbenor.wearbatterymonitor.MONITOR_CHARGING");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Calls a no-argument "isConnected" method on the device by reflection; a missing method,
     * denied access, an invocation error or any other exception gives false.
     */
    public static boolean isConnected(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("isConnected", (Class[]) null);
            return (boolean) m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plays the bundled ping once on the alarm stream, first releasing any tone still playing so
     * only one player and one focus request exist at a time.
     */
    public void playTone(Context context){
        audioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));

        releasePlayer();

        exoPlayer = new ExoPlayer.Builder(context).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The listener frees the player and the focus as soon as playback ends or fails,
                // so a finished tone holds neither.
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                if(playbackState == Player.STATE_ENDED)
                {
                    releasePlayer();
                }
            }
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                releasePlayer();
            }
        });

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_ALARM)
                .setContentType(C.AUDIO_CONTENT_TYPE_SONIFICATION)
                .build();

        // false tells ExoPlayer not to manage focus itself, because focus is requested by hand
        // below and given up in releasePlayer.
        exoPlayer.setAudioAttributes(audioAttributes, false);

        // Builds an android.resource URI from the package name and the raw resource id, so
        // ExoPlayer can load the bundled file.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ping_sound));

        exoPlayer.setMediaItem(mediaItem);

        int res;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.media.AudioAttributes audioAttributesAudio = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // Transient, may-duck focus lets other audio lower its volume briefly rather than
            // stop; the empty listener ignores later focus changes.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(audioAttributesAudio)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusChange -> {

                    })
                    .build();
            res = audioManager.requestAudioFocus(audioFocusRequest);
        }else
        {
            // Before API 26 focus is requested with a null listener, and releasePlayer abandons it
            // with the same null.
            res = audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        // Playback starts only if focus was granted; otherwise the new player is released right
        // away.
        if(res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            exoPlayer.prepare();
            exoPlayer.play();
        }else {
            releasePlayer();
        }
    }

    /**
     * Safe to call repeatedly: the fields are set to null after release, so a second call finds
     * nothing to release.
     */
    private void releasePlayer(){


        if (audioManager != null) {
            // The API level decides which abandon call matches how playTone requested focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                    audioFocusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(null);
            }
        }
        if(exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Called before every post, because a channel must exist on API 26 and up; creating one with
     * an id that already exists keeps its settings.
     */
    private void createNotificationChannel(Context context, String channelId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Wear Battery Monitor";
            String description = "Wear Battery Monitor notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Both channel ids get the same visible name and description, so they are told apart
            // only by id.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
