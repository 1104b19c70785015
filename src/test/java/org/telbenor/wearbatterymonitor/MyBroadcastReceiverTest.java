/*
 * Exercises MyBroadcastReceiver by calling its onReceive directly with package-prefixed actions,
 * or by sending the system power broadcasts. A sticky battery broadcast, the default preferences,
 * notifications, audio focus and AlarmManager make up the environment. A discharge check compares
 * the current battery with the previousBatteryPercentage and previousTime stored by the last
 * check, warns when needed, forwards the text to /wearbatterymonitor4 and re-arms itself as an
 * alarm clock. A charge check re-arms every minute until the target is reached, then hands over to
 * the discharge check.
 */
package org.telbenor.wearbatterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.wearable.DataMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest extends PlayServices {
    static final String PACKAGE = "org.telbenor.wearbatterymonitor.";
    static final long HOUR = 60 * 60 * 1000;

    Application context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    AudioManager audio = context.getSystemService(AudioManager.class);
    MyBroadcastReceiver receiver = new MyBroadcastReceiver();

    @Before
    public void monitorOn() {
        // Monitoring must be on for the receiver to act; suspendIsStoredOnlyWhileMonitoring shows
        // what happens when it is off.
        prefs.edit().putBoolean("monitorStatus", true).commit();
        Settings.Global.putInt(context.getContentResolver(), "zen_mode", 0);
    }

    void battery(int percentage) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percentage * 2).putExtra(BatteryManager.EXTRA_SCALE, 200));
    }

    /** Delivers an intent for this receiver, as its alarm clocks and SUSPEND come. */
    void receive(String action) {
        // An explicit intent to the receiver class, carrying the package-prefixed action.
        receiver.onReceive(context, new Intent(context, MyBroadcastReceiver.class).setAction(PACKAGE + action));
    }

    /** A discharge check an hour after the last one, from previous% to now%: the drain text shown. */
    String discharge(int previous, int now) {
        // Clears earlier notifications so that a null result means this check showed nothing.
        notifications.cancelAll();
        // Setting previousTime one hour and one second back makes the elapsed time round to 60
        // minutes, so a drop from 60 to 50 yields the text changed by 10% in 60 mins.
        prefs.edit().putInt("previousBatteryPercentage", previous)
                .putLong("previousTime", System.currentTimeMillis() - HOUR - 1000).commit();
        battery(now);
        receive("MONITOR_DISCHARGING");
        Notification shown = shadowOf(notifications).getNotification(31415926);
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The alarm clocks set: the action each one sends, and in how many minutes. */
    Map<String, Long> alarms() {
        Map<String, Long> alarms = new TreeMap<>();
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Every alarm must be set as an alarm clock, not as a plain alarm.
            assertNotNull(alarm.getAlarmClockInfo());
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            // Each alarm is keyed by its action without the package prefix and valued in whole
            // minutes from now.
            alarms.put(action.substring(PACKAGE.length()),
                    Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0));
        }
        return alarms;
    }

    @Test
    public void suspendIsStoredOnlyWhileMonitoring() {
        long before = System.currentTimeMillis();
        // SUSPEND is accepted from a plain action intent as well as an explicit one.
        receiver.onReceive(context, new Intent(PACKAGE + "SUSPEND").putExtra("isSuspended", true));
        assertTrue(prefs.getBoolean("isSuspended", false));
        long suspendedAt = prefs.getLong("suspendTimeStamp", 0);
        assertTrue(suspendedAt >= before);

        receiver.onReceive(context, new Intent(PACKAGE + "SUSPEND").putExtra("isSuspended", false));
        assertFalse(prefs.getBoolean("isSuspended", true));
        // Clearing the suspension keeps the timestamp of when it began.
        assertEquals(suspendedAt, prefs.getLong("suspendTimeStamp", 0));

        prefs.edit().putBoolean("monitorStatus", false).commit();
        receiver.onReceive(context, new Intent(PACKAGE + "SUSPEND").putExtra("isSuspended", true));
        // With monitoring off, the request is ignored, no discharge notification is shown and no
        // alarm is set.
        assertFalse(prefs.getBoolean("isSuspended", true));
        assertNull(discharge(60, 50));
        assertEquals(Collections.emptyMap(), alarms());
    }

    @Test
    public void dischargeCheckWarnsOfDrainForwardsItAndReArms() {
        // 30 minutes fixes the time of the next check. A drain of 10% an hour exceeds the
        // threshold set by the untouched picker, which MainActivityTest shows is 6.
        prefs.edit().putInt("timePeriodInMins", 30).putBoolean("sendNotificationToPhoneWhenDischarging", true)
                .putBoolean("playSoundOnWatchWhenDischarging", true).commit();
        assertEquals("Battery 50%, changed by 10% in 60 mins", discharge(60, 50));

        assertEquals("Battery discharging", shadowOf(notifications).getNotification(31415926).getChannelId());
        // The sound on the watch goes through an audio focus request, so a recorded request shows
        // that the sound path ran.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(50, prefs.getInt("previousBatteryPercentage", -1));
        assertTrue(System.currentTimeMillis() - prefs.getLong("previousTime", 0) < 5000);
        // Only the next discharge check is armed, 30 minutes ahead.
        assertEquals(Map.of("MONITOR_DISCHARGING", 30L), alarms());
        DataMap forwarded = putDataItem("/wearbatterymonitor4");
        assertEquals("Battery 50%, changed by 10% in 60 mins", forwarded.getString("notificationText"));
        assertFalse(forwarded.getBoolean("isBtAndWifiWarning"));

        // Under the set drain, with no low-battery warning: nothing is shown.
        assertNull(discharge(50, 45));
        // The first check only records the baseline.
        prefs.edit().remove("previousBatteryPercentage").commit();
        // With no stored previous percentage, the check only stores 20 and shows nothing.
        battery(20);
        receive("MONITOR_DISCHARGING");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(20, prefs.getInt("previousBatteryPercentage", -1));
    }

    @Test
    public void lowBatteryWarningStepsDownByTheInterval() {
        // With warning position 4 and interval 1, the drop to 21 stays quiet, 19 warns and lowers
        // lastWarnedPercentage to 3, 18 stays quiet, and 9 warns again, leaving 1.
        prefs.edit().putInt("warnAtBatteryPercentage", 4).putInt("continueToWarnAtInterval", 1).commit();
        assertNull(discharge(22, 21));
        assertEquals("Warning: battery at 19%", discharge(21, 19));
        assertEquals(3, prefs.getInt("lastWarnedPercentage", -1));
        assertNull(discharge(19, 18));
        assertEquals("Warning: battery at 9%", discharge(10, 9));
        assertEquals(1, prefs.getInt("lastWarnedPercentage", -1));

        // With no interval the warning shows once.
        prefs.edit().putInt("continueToWarnAtInterval", 0).commit();
        assertEquals("Warning: battery at 5%", discharge(6, 5));
        // A warning given with interval 0 turns showLowBatteryWarning off, so 4% shows nothing; a
        // power disconnect turns it back on.
        assertFalse(prefs.getBoolean("showLowBatteryWarning", true));
        assertNull(discharge(5, 4));
    }

    @Test
    public void dischargeCheckIsSkippedWhileSuspendedOrGpsOrAudioInUse() {
        // While suspended, the check shows nothing but still records 50 as the new baseline.
        prefs.edit().putBoolean("isSuspended", true).putLong("suspendTimeStamp", System.currentTimeMillis()).commit();
        assertNull(discharge(60, 50));
        assertEquals(50, prefs.getInt("previousBatteryPercentage", -1));
        // A suspension older than four hours no longer blocks the check.
        prefs.edit().putLong("suspendTimeStamp", System.currentTimeMillis() - 4 * HOUR - 1000).commit();
        assertEquals("Battery 50%, changed by 10% in 60 mins", discharge(60, 50));

        // Playing music blocks the check while disableWhenAudio keeps its default of on.
        shadowOf(audio).setIsMusicActive(true);
        assertNull(discharge(60, 50));
        prefs.edit().putBoolean("disableWhenAudio", false).commit();
        assertNotNull(discharge(60, 50));

        // A GPS fix from ten minutes ago, readable with the fine location permission, counts as
        // GPS in use while disableWhenGps keeps its default of on.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis() - 10 * 60 * 1000);
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertNull(discharge(60, 50));
        prefs.edit().putBoolean("disableWhenGps", false).commit();
        assertNotNull(discharge(60, 50));
    }

    @Test
    public void warnsWhenBluetoothAndWifiAreBothConnected() {
        prefs.edit().putBoolean("alertIfWifiAndBluetoothEnabled", true)
                .putBoolean("playSoundOnPhoneWhenDischarging", true).commit();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A bonded, connected device with the adapter enabled, together with Wifi enabled, is the
        // condition that raises the warning.
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(watch).setConnected(true);
        ShadowBluetoothAdapter adapter =
                shadowOf(context.getSystemService(BluetoothManager.class).getAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(Collections.singleton(watch));
        context.getSystemService(WifiManager.class).setWifiEnabled(true);

        // A 1% drop stays under the drain threshold, so only the BT and Wifi warning is raised.
        discharge(60, 59);
        Notification warning = shadowOf(notifications).getNotification(31415927);
        assertEquals("BT & Wifi", warning.getChannelId());
        assertTrue(putDataItem("/wearbatterymonitor4").getBoolean("isBtAndWifiWarning"));

        context.getSystemService(WifiManager.class).setWifiEnabled(false);
        // discharge cancels all notifications first, so null shows that the warning was not raised
        // again once Wifi was off.
        discharge(60, 59);
        assertNull(shadowOf(notifications).getNotification(31415927));
    }

    @Test
    public void powerConnectedCancelsTheDrainWarningAndChecksCharging() {
        prefs.edit().putBoolean("sendNotificationToPhoneWhenDischarging", true).commit();
        assertNotNull(discharge(60, 50));

        // A real system broadcast, delivered to the receiver registered in the manifest once the
        // looper idles.
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(31415926));
        // The charging check, one minute ahead, replaces the discharging alarm armed by the
        // earlier check.
        assertEquals(Map.of("MONITOR_CHARGING", 1L), alarms());
    }

    @Test
    public void powerDisconnectedResetsWarningsAndChecksDischarging() {
        prefs.edit().putInt("timePeriodInMins", 120).putInt("warnAtBatteryPercentage", 4)
                .putInt("lastWarnedPercentage", 1).putBoolean("showLowBatteryWarning", false).commit();
        // A pending charging alarm is set first to show that disconnecting replaces it.
        receiver.setAlarmForMonitorCharging(context);

        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("showLowBatteryWarning", false));
        // lastWarnedPercentage goes back to warnAtBatteryPercentage, so warnings start again from
        // the set position.
        assertEquals(4, prefs.getInt("lastWarnedPercentage", -1));
        assertEquals(Map.of("MONITOR_DISCHARGING", 120L), alarms());
    }

    @Test
    public void chargeCheckAlertsAtTheTargetThenChecksDischarging() {
        prefs.edit().putInt("alertAtChargingPercentage", 80).putBoolean("playSoundOnWatchWhenCharging", true)
                .putBoolean("sendNotificationToPhoneWhenCharging", true).commit();
        // 79% is below the 80% target, so the check re-arms in a minute, sends nothing and plays
        // nothing.
        battery(79);
        receive("MONITOR_CHARGING");
        assertEquals(Map.of("MONITOR_CHARGING", 1L), alarms());
        assertNull(putDataItem("/wearbatterymonitor3"));
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        battery(80);
        receive("MONITOR_CHARGING");
        assertEquals(80, putDataItem("/wearbatterymonitor3").getInt("alertAtChargingPercentage"));
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // Once the target is met, the charging check hands over to a discharging check 60 minutes
        // ahead, since no timePeriodInMins is stored.
        assertEquals(Map.of("MONITOR_DISCHARGING", 60L), alarms());
    }
}
