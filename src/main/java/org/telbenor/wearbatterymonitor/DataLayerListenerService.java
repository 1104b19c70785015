/*
 * Receives data items synced from the watch and acts on each one by its URI path. The
 * /wearbatterymonitor2 item carries the user's settings, which are copied into the default shared
 * preferences. The /wearbatterymonitor3 and /wearbatterymonitor4 items carry charging alerts and
 * discharging or Bluetooth-and-Wi-Fi alerts. The alert branches read their phone-side flags back
 * from those stored preferences, so a settings item must already have arrived for the phone to
 * react. Each alert may play the bundled ping sound through a short-lived ExoPlayer, and may post
 * a high-priority notification after createNotificationChannel registers the channel it targets.
 */
package org.telbenor.wearbatterymonitor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;

// Listen for data layer changes sent by the watch app
public class DataLayerListenerService extends WearableListenerService {

    // This method is called when any data layer item sent from the watch changes
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Get the changes data
        for (DataEvent event : dataEvents) {

            // Each event is tested against three independent path checks. Because the paths are
            // distinct, an item triggers at most one branch, and events of any other type, such as
            // deletions, match none of them.
            Uri uri = event.getDataItem().getUri();

            // Check the URI path and the event type to decide what to do with the data
            if (uri.getPath().equals("/wearbatterymonitor2") && event.getType() == DataEvent.TYPE_CHANGED) {
                // Settings sent from the watch: store them in the shared preferences
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                // Every key is read with a fallback, so an item that lacks a key stores the
                // default instead; for example, a map without frequencyBatteryCheck stores 3, and
                // one without timePeriodInMins stores 60.
                DataMap dataMap = dataMapItem.getDataMap();
                long currentTime = dataMap.getLong("currentTime", 0);

                int frequencyBatteryCheck = dataMap.getInt("frequencyBatteryCheck", 3);
                int percentagePicker = dataMap.getInt("percentagePicker", 5);
                int warnAtBatteryPercentage = dataMap.getInt("warnAtBatteryPercentage", 0);
                int continueToWarnAtInterval = dataMap.getInt("continueToWarnAtInterval", 0);
                int drainAmountPerHour = dataMap.getInt("drainAmountPerHour", 6);
                int timePeriodInMins = dataMap.getInt("timePeriodInMins", 60);
                boolean alertIfWifiAndBluetoothEnabled = dataMap.getBoolean("alertIfWifiAndBluetoothEnabled", false);
                boolean playSoundOnWatchWhenDischarging = dataMap.getBoolean("playSoundOnWatchWhenDischarging", false);
                boolean playSoundOnPhoneWhenDischarging = dataMap.getBoolean("playSoundOnPhoneWhenDischarging", false);
                boolean sendNotificationToPhoneWhenDischarging = dataMap.getBoolean("sendNotificationToPhoneWhenDischarging", false);

                // These two default to true, unlike the other flags, so a missing key leaves GPS
                // and audio disabling switched on.
                boolean disableWhenGps = dataMap.getBoolean("disableWhenGps", true);
                boolean disableWhenAudio = dataMap.getBoolean("disableWhenAudio", true);
                boolean startOnBoot = dataMap.getBoolean("startOnBoot", false);

                // charging stuff
                int alertAtChargingPercentage = dataMap.getInt("alertAtChargingPercentage", 100);
                boolean playSoundOnWatchWhenCharging = dataMap.getBoolean("playSoundOnWatchWhenCharging", false);
                boolean playSoundOnPhoneWhenCharging = dataMap.getBoolean("playSoundOnPhoneWhenCharging", false);
                boolean sendNotificationToPhoneWhenCharging = dataMap.getBoolean("sendNotificationToPhoneWhenCharging", false);



                // The keys written here match the keys read from the map, and they are the same
                // names the alert branches below look up.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = mPrefs.edit();

                editor.putInt("frequencyBatteryCheck", frequencyBatteryCheck);
                editor.putInt("percentagePicker", percentagePicker);
                editor.putInt("warnAtBatteryPercentage", warnAtBatteryPercentage);
                editor.putInt("continueToWarnAtInterval", continueToWarnAtInterval);
                editor.putInt("drainAmountPerHour", drainAmountPerHour);
                editor.putInt("timePeriodInMins", timePeriodInMins);
                editor.putBoolean("alertIfWifiAndBluetoothEnabled", alertIfWifiAndBluetoothEnabled);
                editor.putBoolean("playSoundOnWatchWhenDischarging", playSoundOnWatchWhenDischarging);
                editor.putBoolean("playSoundOnPhoneWhenDischarging", playSoundOnPhoneWhenDischarging);
                editor.putBoolean("sendNotificationToPhoneWhenDischarging", sendNotificationToPhoneWhenDischarging);
                editor.putBoolean("disableWhenGps", disableWhenGps);
                editor.putBoolean("disableWhenAudio", disableWhenAudio);
                editor.putBoolean("startOnBoot", startOnBoot);

                // charging stuff
                editor.putInt("alertAtChargingPercentage", alertAtChargingPercentage);
                editor.putBoolean("playSoundOnWatchWhenCharging", playSoundOnWatchWhenCharging);
                editor.putBoolean("playSoundOnPhoneWhenCharging", playSoundOnPhoneWhenCharging);
                editor.putBoolean("sendNotificationToPhoneWhenCharging", sendNotificationToPhoneWhenCharging);



                // commit writes to storage before returning, and its boolean result is not
                // checked. The stored values persist after this callback ends, which is how later
                // alert events find the phone flags.
                editor.commit();
            }

            if (uri.getPath().equals("/wearbatterymonitor3") && event.getType() == DataEvent.TYPE_CHANGED) {
                // Charging alert from the watch
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                DataMap dataMap = dataMapItem.getDataMap();

                // Defaults to 0 when absent, which formats as the epoch in the phone's time zone;
                // for example, a phone set to UTC shows 00:00.
                long currentTime = dataMap.getLong("currentTime", 0);

                // A value under 100 puts the percentage in the notification text, while 100, the
                // default, is reported as full.
                int alertAtChargingPercentage = dataMap.getInt("alertAtChargingPercentage", 100);


                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                // Whether to play a sound or post a notification is decided only by the phone's
                // stored settings, not by anything in this alert item.
                boolean playSoundOnPhoneWhenCharging = prefs.getBoolean("playSoundOnPhoneWhenCharging", false);
                boolean sendNotificationToPhoneWhenCharging = prefs.getBoolean("sendNotificationToPhoneWhenCharging", false);


                if (playSoundOnPhoneWhenCharging) {
                    try {
                        // The Settings.Global key zen_mode is read directly, and the sound plays
                        // only when it reads 0; any other value skips it. A missing setting throws
                        // SettingNotFoundException, which is logged and ends the sound step
                        // without affecting the notification step.
                        int currentInterruptionFilter = Settings.Global.getInt(getApplicationContext().getContentResolver(), "zen_mode");
                        if (currentInterruptionFilter == 0) {
                            // A new player is built for each alert and is not kept in a field;
                            // after this method returns, only the listener below holds it.
                            ExoPlayer mediaPlayer = new ExoPlayer.Builder(this).build();
                            // The android.resource URI addresses the bundled ping_sound raw
                            // resource by package name and resource id.
                            MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.ping_sound));
                            mediaPlayer.setMediaItem(mediaItem);

                            mediaPlayer.prepare();
                            // Playback starts from the listener rather than right after prepare.
                            // The player is started once it reports STATE_READY and released once
                            // it reports STATE_ENDED, which frees it after a single run of the
                            // sound.
                            mediaPlayer.addListener(new Player.Listener() {
                                @Override
                                public void onPlaybackStateChanged(int playbackState) {
                                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                                    if (playbackState == ExoPlayer.STATE_ENDED) {
                                        mediaPlayer.release();
                                    }
                                    if(playbackState == ExoPlayer.STATE_READY) {
                                        mediaPlayer.play();
                                    }
                                }
                            });
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (sendNotificationToPhoneWhenCharging) {
                    // HH:mm gives a 24-hour clock in the default time zone; for example, with
                    // alertAtChargingPercentage 80 and a local time of 14:05, the text reads
                    // "Watch battery charged to 80% at 14:05".
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date resultdate = new Date(currentTime);

                    String notificationText = "";
                    if (alertAtChargingPercentage < 100) {
                        notificationText = "Watch battery charged to " + alertAtChargingPercentage + "% at " + sdf.format(resultdate);
                    } else {
                        notificationText = "Watch battery full at " + sdf.format(resultdate);
                    }


                    String channelId = "Battery charging";
                    // Because the id is fixed, each new charging alert replaces the previous one
                    // rather than stacking beside it.
                    int notificationId = 31415926;

                    // The channel is registered again before every post, so it exists on API 26
                    // and above even on first use; registering an existing id again leaves the
                    // importance it was first given.
                    createNotificationChannel(getApplicationContext(), channelId);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    // If the user has blocked this app's notifications, the alert is dropped
                    // without a retry or fallback.
                    if (notificationManager.areNotificationsEnabled()) {

                        // BigTextStyle shows the full text when the notification is expanded,
                        // while setContentText supplies the single collapsed line.
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notificationText);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setSmallIcon(R.drawable.wear_battery_monitor_notification_icon)
                                .setContentTitle("Wear Battery Monitor")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentText(notificationText)
                                .setAutoCancel(true)
                                .setStyle(bigTextStyle);
                        notificationManager.notify(notificationId, builder.build());

                    }

                }
            }

            if (uri.getPath().equals("/wearbatterymonitor4") && event.getType() == DataEvent.TYPE_CHANGED) {
                // Discharging or BT & Wifi alert from the watch
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                DataMap dataMap = dataMapItem.getDataMap();

                // Unlike the charging branch, a missing time falls back to the current clock.
                long currentTime = dataMap.getLong("currentTime", System.currentTimeMillis());

                // The watch composes the whole message here, so an absent key yields an empty
                // notification body.
                String notificationText = dataMap.getString("notificationText", "");
                // This flag selects between the discharging channel and a separate channel for the
                // Bluetooth and Wi-Fi warning.
                boolean isBtAndWifiWarning = dataMap.getBoolean("isBtAndWifiWarning", false);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                boolean playSoundOnPhoneWhenDischarging = prefs.getBoolean("playSoundOnPhoneWhenDischarging", false);
                boolean sendNotificationToPhoneWhenDischarging = prefs.getBoolean("sendNotificationToPhoneWhenDischarging", false);


                if (playSoundOnPhoneWhenDischarging) {
                    try {
                        int currentInterruptionFilter = Settings.Global.getInt(getApplicationContext().getContentResolver(), "zen_mode");
                        if (currentInterruptionFilter == 0) {
                            ExoPlayer mediaPlayer = new ExoPlayer.Builder(this).build();
                            MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.ping_sound));
                            mediaPlayer.setMediaItem(mediaItem);

                            mediaPlayer.prepare();
                            mediaPlayer.addListener(new Player.Listener() {
                                @Override
                                public void onPlaybackStateChanged(int playbackState) {
                                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                                    if (playbackState == ExoPlayer.STATE_ENDED) {
                                        mediaPlayer.release();
                                    }
                                    if(playbackState == ExoPlayer.STATE_READY) {
                                        mediaPlayer.play();
                                    }
                                }
                            });
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (sendNotificationToPhoneWhenDischarging) {
                    String channelId = "Battery discharging";
                    // This is the same id the charging notification uses, so a discharging alert
                    // replaces an outstanding charging alert and the reverse. The Bluetooth and
                    // Wi-Fi warning switches to 31415927 so it can sit beside them.
                    int notificationId = 31415926;

                    if (isBtAndWifiWarning) {
                        channelId = "BT & Wifi";
                        notificationId = 31415927;
                    }

                    createNotificationChannel(getApplicationContext(), channelId);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    if (notificationManager.areNotificationsEnabled()) {

                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notificationText);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setSmallIcon(R.drawable.wear_battery_monitor_notification_icon)
                                .setContentTitle("Wear Battery Monitor")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentText(notificationText)
                                .setAutoCancel(true)
                                .setStyle(bigTextStyle);
                        notificationManager.notify(notificationId, builder.build());

                    }

                }
            }

        }
    }

    /**
     * Registers channelId at high importance under the display name Wear Battery Monitor, so all
     * three channel ids used above appear under that same name in the system settings. Below API
     * 26 it does nothing, and NotificationCompat ignores the channel id on those versions.
     */
    private void createNotificationChannel(Context context, String channelId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, "Wear Battery Monitor", importance);
            channel.setDescription("Wear Battery Monitor notification");
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
