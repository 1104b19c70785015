/*
 * Checks how DataLayerListenerService reacts to data items from the watch by handing its
 * onDataChanged a mocked event buffer built from a path and a DataMap. Settings on
 * /wearbatterymonitor2 land in the default shared preferences that MainActivity reads.
 * /wearbatterymonitor3 raises a charging alert and /wearbatterymonitor4 a discharging or BT and
 * Wifi alert, each gated by phone preferences and the zen_mode setting. Notifications are read
 * back through the Robolectric shadow of NotificationManager. Any sound is detected by a
 * ShadowAudioTrack listener that sets pinged.
 */
package org.telbenor.wearbatterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest extends PlayServices {
    static final long AT_14_05 = 1765721100000L; // 2025-12-14 14:05 UTC

    DataLayerListenerService service;
    SharedPreferences prefs;
    NotificationManager notifications;
    /**
     * Set by any audio written through an AudioTrack, so a test can tell whether the service
     * played its ping; each test starts with it false.
     */
    AtomicBoolean pinged = new AtomicBoolean();
    ShadowAudioTrack.OnAudioDataWrittenListener ping = (track, audio, format) -> pinged.set(true);

    @Before
    public void createService() {
        // The charging text formats AT_14_05 in the default zone, so fixing the zone to UTC makes
        // the expected 14:05 hold on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        service = Robolectric.setupService(DataLayerListenerService.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
        notifications = service.getSystemService(NotificationManager.class);
        // zen_mode 0 turns Do Not Disturb off, so sound is allowed unless a test sets it to 1.
        Settings.Global.putInt(service.getContentResolver(), "zen_mode", 0);
        // The listener is registered statically in ShadowAudioTrack, so stopListening removes it
        // to keep one test's pings out of the next.
        ShadowAudioTrack.addAudioDataListener(ping);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(ping);
    }

    /** What Play services hands the service: one event for a data item on the path. */
    static DataEventBuffer events(int type, String path, DataMap data) {
        DataItem item = mock(DataItem.class);
        // The part after the host is the path the service dispatches on, and the bytes are the
        // serialised DataMap, so the service can rebuild the map from the item.
        when(item.getUri()).thenReturn(Uri.parse("wear://watch-node" + path));
        when(item.getData()).thenReturn(data.toByteArray());
        // freeze hands back the same mock, so code that freezes the item still reads these stubs.
        when(item.freeze()).thenReturn(item);
        DataEvent event = mock(DataEvent.class);
        when(event.getType()).thenReturn(type);
        when(event.getDataItem()).thenReturn(item);
        DataEventBuffer buffer = mock(DataEventBuffer.class);
        // The stub returns one iterator object, so the buffer can be walked only once; a second
        // loop over it would see no events.
        when(buffer.iterator()).thenReturn(Arrays.asList(event).iterator());
        return buffer;
    }

    static DataMap charged(int percentage) {
        DataMap data = new DataMap();
        data.putLong("currentTime", AT_14_05);
        data.putInt("alertAtChargingPercentage", percentage);
        return data;
    }

    static DataMap alert(String text, boolean btAndWifi) {
        DataMap data = new DataMap();
        data.putString("notificationText", text);
        data.putBoolean("isBtAndWifiWarning", btAndWifi);
        return data;
    }

    String text(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // Null when no notification with that id was posted, which lets tests assert that nothing
        // was shown.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void storesTheWatchSettingsForTheSettingsScreen() {
        Intent dataChanged = new Intent("com.google.android.gms.wearable.DATA_CHANGED",
                Uri.parse("wear://watch-node/wearbatterymonitor2"));
        // This first confirms that the manifest routes DATA_CHANGED for this URI to the service;
        // without that, the watch's data would never reach it.
        List<ResolveInfo> found = service.getPackageManager().queryIntentServices(dataChanged, 0);
        assertEquals(DataLayerListenerService.class.getName(), found.get(0).serviceInfo.name);

        // The incoming map does not carry this stored 9. The assertions below show it is reset to
        // 5, and the absent disableWhenAudio to true, which MainActivityTest shows are the
        // screen's defaults.
        prefs.edit().putInt("percentagePicker", 9).commit();
        DataMap settings = new DataMap();
        settings.putInt("frequencyBatteryCheck", 6);
        settings.putInt("timePeriodInMins", 240);
        settings.putInt("alertAtChargingPercentage", 90);
        settings.putBoolean("disableWhenGps", false);
        settings.putBoolean("startOnBoot", true);
        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor2", settings));

        assertEquals(240, prefs.getInt("timePeriodInMins", -1));
        assertEquals(5, prefs.getInt("percentagePicker", -1));
        assertFalse(prefs.getBoolean("disableWhenGps", true));
        assertTrue(prefs.getBoolean("disableWhenAudio", false));

        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        // Spinner positions are restored from the stored values: frequency 6 is position 6, and
        // charging 90% is position 4, just as 80% and 85% sit at positions 2 and 3 in
        // MainActivityTest.
        assertEquals(6, ((Spinner) screen.findViewById(R.id.frequencyBatteryCheckSpinner)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) screen.findViewById(R.id.alertAtChargingPercentageSpinner)).getSelectedItemPosition());
        assertFalse(((Switch) screen.findViewById(R.id.disableWhenGpsSwitch)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.startOnBootSwitch)).isChecked());
    }

    @Test
    public void chargingAlertNotifiesAndPings() throws Exception {
        // Both phone switches are on and zen_mode is 0 from createService, so the notification and
        // the ping must both happen.
        prefs.edit().putBoolean("sendNotificationToPhoneWhenCharging", true)
                .putBoolean("playSoundOnPhoneWhenCharging", true).commit();
        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor3", charged(80)));
        assertEquals("Watch battery charged to 80% at 14:05", text(31415926));
        assertEquals("Battery charging", shadowOf(notifications).getNotification(31415926).getChannelId());
        assertTrue(waitFor(pinged::get));

        // A second alert reuses id 31415926 and replaces the text; at 100 it reads full instead of
        // giving a percentage.
        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor3", charged(100)));
        assertEquals("Watch battery full at 14:05", text(31415926));
    }

    @Test
    public void chargingAlertStaysQuietWhenSwitchedOffOrDoNotDisturb() throws Exception {
        prefs.edit().putBoolean("playSoundOnPhoneWhenCharging", true).commit();
        // In the first pass, sound is wanted but Do Not Disturb is on, and no notification switch
        // is set. In the second pass, Do Not Disturb is off but sound is switched off. Neither
        // pass may ping or notify.
        Settings.Global.putInt(service.getContentResolver(), "zen_mode", 1);
        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor3", charged(80)));
        prefs.edit().putBoolean("playSoundOnPhoneWhenCharging", false).commit();
        Settings.Global.putInt(service.getContentResolver(), "zen_mode", 0);
        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor3", charged(80)));

        // Relies on waitFor returning false when the condition never comes true.
        assertFalse(waitFor(pinged::get));
        assertNull(text(31415926));
    }

    @Test
    public void dischargingAlertShowsTheWatchTextOnItsChannel() throws Exception {
        prefs.edit().putBoolean("sendNotificationToPhoneWhenDischarging", true)
                .putBoolean("playSoundOnPhoneWhenDischarging", true).commit();
        // A deletion on the alert path and a change on an unrelated path must both be ignored.
        service.onDataChanged(events(DataEvent.TYPE_DELETED, "/wearbatterymonitor4", alert("gone", false)));
        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor5", alert("other", false)));
        assertEquals(0, shadowOf(notifications).size());

        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor4",
                alert("Battery 50%, changed by 10% in 60 mins", false)));
        assertEquals("Battery 50%, changed by 10% in 60 mins", text(31415926));
        assertEquals("Battery discharging", shadowOf(notifications).getNotification(31415926).getChannelId());
        assertTrue(waitFor(pinged::get));

        // The BT and Wifi flag sends the text to a second id and channel, leaving the drain
        // notification in place.
        service.onDataChanged(events(DataEvent.TYPE_CHANGED, "/wearbatterymonitor4", alert("BT and Wifi", true)));
        assertEquals("BT and Wifi", text(31415927));
        assertEquals("BT & Wifi", shadowOf(notifications).getNotification(31415927).getChannelId());
        assertEquals("Battery 50%, changed by 10% in 60 mins", text(31415926));
    }
}
