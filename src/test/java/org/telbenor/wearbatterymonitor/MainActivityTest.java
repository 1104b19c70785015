/*
 * Drives MainActivity under Robolectric against the default shared preferences and the Play
 * services mocks from PlayServices. Each test opens the screen and idles the main looper so posted
 * callbacks run. It then acts through views, menus, dialogs or capability callbacks. Finally it
 * checks the stored preferences, the DataMap put on /wearbatterymonitor, toasts, dialogs, or the
 * remote-intent broadcasts that offer the watch app. Spinner positions stand for values, and the
 * tests pin pairs such as frequency position 4 with 120 minutes and charging position 2 with 80%.
 */
package org.telbenor.wearbatterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PlayServices {
    SharedPreferences prefs;

    @Before
    public void openPrefs() {
        // This is the same preferences file the activity reads and writes, so tests can seed it
        // before open and check it afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Setup posts work to the main looper; idling runs it so the screen has settled before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    int selected(MainActivity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItemPosition();
    }

    boolean checked(MainActivity activity, int aSwitch) {
        return ((Switch) activity.findViewById(aSwitch)).isChecked();
    }

    @Test
    public void showsStoredSettingsAndDefaultsBelowColouredBars() {
        // Only some keys are seeded, and the rest show their defaults: percentage picker position
        // 5, low-battery warning position 0, disableWhenAudio on, and startOnBoot off.
        prefs.edit().putInt("frequencyBatteryCheck", 5).putInt("continueToWarnAtInterval", 2)
                .putInt("alertAtChargingPercentage", 85).putBoolean("disableWhenGps", false)
                .putBoolean("playSoundOnPhoneWhenCharging", true).commit();
        MainActivity activity = open();

        assertEquals(5, selected(activity, R.id.frequencyBatteryCheckSpinner));
        assertEquals(5, selected(activity, R.id.percentagePickerSpinner));
        assertEquals(0, selected(activity, R.id.warnAtBatteryPercentageSpinner));
        assertEquals(2, selected(activity, R.id.continueToWarnAtIntervalSpinner));
        assertEquals(3, selected(activity, R.id.alertAtChargingPercentageSpinner));
        assertFalse(checked(activity, R.id.disableWhenGpsSwitch));
        assertTrue(checked(activity, R.id.disableWhenAudioSwitch));
        assertTrue(checked(activity, R.id.playSoundOnPhoneWhenChargingSwitch));
        assertFalse(checked(activity, R.id.startOnBootSwitch));

        // The decor's first child is a bar coloured colorPrimaryDark, and the content view is
        // padded by exactly the bar's height so nothing sits beneath it.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int barColour = activity.getResources().getColor(R.color.colorPrimaryDark);
        assertEquals(barColour, ((ColorDrawable) decor.getChildAt(0).getBackground()).getColor());
        View content = activity.findViewById(android.R.id.content);
        assertEquals(decor.getChildAt(0).getLayoutParams().height, content.getPaddingTop());
    }

    @Test
    public void storesEachChangeAtOnce() {
        MainActivity activity = open();
        ((Spinner) activity.findViewById(R.id.frequencyBatteryCheckSpinner)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.percentagePickerSpinner)).setSelection(9);
        ((Spinner) activity.findViewById(R.id.warnAtBatteryPercentageSpinner)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.alertAtChargingPercentageSpinner)).setSelection(2);
        // The switches are toggled from their defaults: startOnBoot from off to on, and
        // disableWhenAudio from on to off.
        activity.findViewById(R.id.startOnBootSwitch).performClick();
        activity.findViewById(R.id.disableWhenAudioSwitch).performClick();
        // Spinner selection callbacks are posted, so the looper must idle before the values are
        // stored; no save button is needed.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, prefs.getInt("frequencyBatteryCheck", -1));
        // Some spinners also store a derived value: frequency position 4 gives 120 minutes, and
        // percentage picker position 9 gives a drain of 10, one more than the position.
        assertEquals(120, prefs.getInt("timePeriodInMins", -1));
        assertEquals(9, prefs.getInt("percentagePicker", -1));
        assertEquals(10, prefs.getInt("drainAmountPerHour", -1));
        // The warning spinner stores its position, while the charging spinner stores the
        // percentage, so position 2 is stored as 80.
        assertEquals(4, prefs.getInt("warnAtBatteryPercentage", -1));
        assertEquals(80, prefs.getInt("alertAtChargingPercentage", -1));
        assertTrue(prefs.getBoolean("startOnBoot", false));
        assertFalse(prefs.getBoolean("disableWhenAudio", true));
    }

    @Test
    public void saveSendsTheSettingsToTheWatch() {
        MainActivity activity = open();
        ((Spinner) activity.findViewById(R.id.frequencyBatteryCheckSpinner)).setSelection(1);
        activity.findViewById(R.id.sendNotificationToPhoneWhenChargingSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after the changes and before the save, so currentTime must come from the click
        // itself.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.button).performClick();

        assertEquals("Updated watch settings", ShadowToast.getTextOfLatestToast());
        // putDataItem gives the map that was put on that path, or null if none was.
        DataMap sent = putDataItem("/wearbatterymonitor");
        assertNotNull(sent);
        assertTrue(sent.getLong("currentTime") >= before);
        // Frequency position 1 maps to 30 minutes. The untouched picker at 5 sends a drain of 6,
        // and the untouched charging spinner sends 100.
        assertEquals(1, sent.getInt("frequencyBatteryCheck"));
        assertEquals(30, sent.getInt("timePeriodInMins"));
        assertEquals(6, sent.getInt("drainAmountPerHour"));
        assertEquals(100, sent.getInt("alertAtChargingPercentage"));
        assertTrue(sent.getBoolean("sendNotificationToPhoneWhenCharging"));
        assertTrue(sent.getBoolean("disableWhenGps"));
        assertFalse(sent.getBoolean("startOnBoot"));
        // The derived minutes are stored as well as sent.
        assertEquals(30, prefs.getInt("timePeriodInMins", -1));
    }

    @Test
    public void helpShowsTheTextAndDoneBringsTheSettingsBack() {
        MainActivity activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Help", menu.findItem(R.id.action_help).getTitle().toString());

        // Help swaps the settings layout for the help text, so the save button is gone until Done
        // is pressed.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help)));
        TextView help = activity.findViewById(R.id.helpTextView);
        assertTrue(help.getText().toString().startsWith("When battery is discharging:\nWear Battery Monitor"));
        assertNull(activity.findViewById(R.id.button));

        activity.findViewById(R.id.doneButton).performClick();
        assertNull(activity.findViewById(R.id.helpTextView));
        assertNotNull(activity.findViewById(R.id.button));
        // Done rebuilds the settings layout and fills its spinners again from the preferences.
        assertEquals(5, selected(activity, R.id.percentagePickerSpinner));
    }

    @Test
    public void aboutShowsTheVersionAndClosesItselfAfterTwoSeconds() throws Exception {
        MainActivity activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.action_about).getTitle().toString());

        long shown = System.currentTimeMillis();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about)));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Wear Battery Monitor version 1.18\n"));
        assertTrue(about.isShowing());

        assertTrue(waitFor(() -> !about.isShowing()));
        // The dialog must stay open for about two seconds; 1900 ms leaves room for timer slack.
        assertTrue(System.currentTimeMillis() - shown >= 1900);
    }

    @Test
    public void asksForNotificationsUntilConfirmedOrGranted() {
        open();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Receive notifications?", shadowOf(ask).getTitle().toString());
        // The neutral button skips: the dialog closes but no flag is stored, so the question
        // returns on the next open.
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(prefs.getBoolean("hasNotificationRequestBeenShown", false));

        // Skipped: it asks again next time; Confirm stores the flag and requests the permission.
        ShadowAlertDialog.reset();
        MainActivity activity = open();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("hasNotificationRequestBeenShown", false));
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A denial is answered with a toast rather than another dialog.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Notifications will not be shown", ShadowToast.getTextOfLatestToast());

        ShadowAlertDialog.reset();
        // The stored flag alone stops the question from being asked.
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the flag cleared, a granted permission alone also stops it.
        prefs.edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    Node node(String id) {
        Node node = Mockito.mock(Node.class);
        when(node.getId()).thenReturn(id);
        return node;
    }

    CapabilityInfo withApp(Node... nodes) {
        CapabilityInfo info = Mockito.mock(CapabilityInfo.class);
        // A capability result listing the nodes that have the watch app; called with no arguments,
        // it lists none.
        when(info.getNodes()).thenReturn(new HashSet<>(Arrays.asList(nodes)));
        return info;
    }

    /** The nodes that were sent the store listing, from the remote-intent broadcasts. */
    Set<String> offeredTo() {
        Set<String> nodes = new HashSet<>();
        // Loops over a copy of the recorded broadcasts, so intents added while the loop runs
        // cannot disturb the iteration.
        for (Intent remote : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            // Each offer is a broadcast carrying the store intent and the target node id as
            // extras; all other broadcasts are skipped.
            Intent listing = remote.getParcelableExtra("com.google.android.wearable.intent.extra.INTENT");
            if (listing != null && listing.getData().toString()
                    .equals("market://details?id=org.telbenor.wearbatterymonitor")) {
                nodes.add(remote.getStringExtra("com.google.android.wearable.intent.extra.NODE_ID"));
            }
        }
        return nodes;
    }

    @Test
    public void offersTheWatchAppToConnectedNodesWithoutIt() throws Exception {
        Node withApp = node("watch-with-app");
        Node without = node("watch-without-app");
        List<Node> connected = Arrays.asList(withApp, without);
        when(nodeClient.getConnectedNodes()).thenReturn(Tasks.forResult(connected));
        when(nodeClient.getCompanionPackageForNode(Mockito.anyString()))
                .thenReturn(Tasks.forResult("com.google.android.wearable.app"));
        CapabilityInfo capability = withApp(withApp);
        when(capabilityClient.getCapability("verify_remote_wear_app", CapabilityClient.FILTER_ALL))
                .thenReturn(Tasks.forResult(capability));

        MainActivity activity = open();
        // Waits for the first offer, then sleeps so that any offer wrongly sent to the watch with
        // the app would also have arrived before the exact check.
        assertTrue(waitFor(() -> !offeredTo().isEmpty()));
        Thread.sleep(200);
        assertEquals(Set.of("watch-without-app"), offeredTo());
        // The activity is registered for this capability, so later changes arrive in
        // onCapabilityChanged.
        verify(capabilityClient).addListener(activity, "verify_remote_wear_app");

        // While resumed: the watch with the app lost it, so both are offered it.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        CapabilityInfo lost = withApp();
        // The nodes from the first lookup are reused: since no node now has the app, both are
        // offered it.
        activity.onCapabilityChanged(lost);
        assertTrue(waitFor(() -> offeredTo().size() == 2));
    }

    @Test
    public void capabilityChangeBeforeTheNodesAreKnownOffersNothing() {
        MainActivity activity = open();
        // No connected nodes are stubbed here, so the activity has no node list and a change
        // offers nothing.
        activity.onCapabilityChanged(withApp());
        assertTrue(offeredTo().isEmpty());
    }
}
