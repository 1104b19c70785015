/*
 * Settings screen of a phone app that configures battery monitoring on paired Wear OS watches.
 * onResume reads the settings from default SharedPreferences into fields and builds spinners and
 * switches whose listeners commit every change straight back to preferences. The button then packs
 * all fields into one Wear Data Layer item at a fixed path. Separately, onCreate asks the Wearable
 * node and capability clients which connected nodes lack the watch app and opens the store page on
 * those, and onCapabilityChanged repeats that check while the screen is in front. It also asks
 * once for notification permission on newer Android, shows help and about screens from the menu,
 * and pads content around the system bars on the newest Android.
 */
package org.telbenor.wearbatterymonitor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnCapabilityChangedListener so it can register itself in onResume and remove itself
 * in onPause. The fields below are touched by view listeners and by Task completion callbacks,
 * which the Play services Task API runs on the main thread by default.
 */
public class MainActivity extends AppCompatActivity implements CapabilityClient.OnCapabilityChangedListener {

    /**
     * Shown only in the about dialog text.
     */
    String version = "1.18";
    CapabilityClient capabilityClient;
    NodeClient nodeClient;
    /**
     * Connected nodes from the last successful getConnectedNodes query; null until that query
     * succeeds.
     */
    List<Node> allConnectedNodes;
    /**
     * Nodes advertising CAPABILITY_WEAR_APP, replaced wholesale by each capability query result or
     * change callback.
     */
    Set<Node> wearNodesWithApp;
    /**
     * Capability name used both for the one-off query and for the change listener, so a node
     * counts as having the app only if it advertises exactly this string.
     */
    String CAPABILITY_WEAR_APP = "verify_remote_wear_app";
    /**
     * Store page opened remotely on each connected node found without the app.
     */
    String ANDROID_MARKET_APP_URI = "market://details?id=org.telbenor.wearbatterymonitor";
    /**
     * Assigned in onCreate and read by onResume and every listener; the activity lifecycle runs
     * onCreate first, so it is set before any of them use it.
     */
    SharedPreferences _prefs;
    /**
     * A position in the period spinner, not minutes; default 3 selects "1 hour", matching
     * timePeriodInMins 60 below.
     */
    int frequencyBatteryCheck = 3;
    /**
     * A position in the drain spinner; default 5 selects "6%", matching drainAmountPerHour 6
     * because drain = position + 1.
     */
    int percentagePicker = 5;
    /**
     * A position in the warn-at list, where 0 is "Off" and position i is labelled 5×i percent;
     * continueToWarnAtInterval uses the same scheme over a five-entry list.
     */
    int warnAtBatteryPercentage = 0;
    int continueToWarnAtInterval = 0;
    /**
     * This and timePeriodInMins are derived values that onResume does not load from preferences;
     * they change only in the two spinner listeners and otherwise keep these initial values.
     */
    int drainAmountPerHour = 6;
    int timePeriodInMins = 60;
    /**
     * An actual percent, not a position: 70 to 100 in steps of 5, converted to a spinner position
     * by (percent - 70) / 5.
     */
    int alertAtChargingPercentage = 100;
    boolean alertIfWifiAndBluetoothEnabled = false;
    boolean playSoundOnWatchWhenDischarging = false;
    boolean playSoundOnPhoneWhenDischarging = false;
    boolean playSoundOnWatchWhenCharging = false;
    boolean playSoundOnPhoneWhenCharging = false;
    boolean disableWhenGps = true;
    boolean disableWhenAudio = true;
    boolean startOnBoot = false;
    boolean sendNotificationToPhoneWhenDischarging = false;
    boolean sendNotificationToPhoneWhenCharging = false;
    /**
     * Set only when the user presses Confirm in the permission dialog, and persisted so the dialog
     * is not offered again.
     */
    boolean hasNotificationRequestBeenShown = false;
    // The strips behind the status and navigation bars, replaced on each insets dispatch.
    View topView;
    View bottomView;
    // One thread for every remote Play Store launch, kept for the life of the process.
    static final ExecutorService remoteActivityExecutor = Executors.newSingleThreadExecutor();

    // onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView; its insets listener sits on the content container, which
        // setContentView here, in onResume and in showHelp refills with new children without
        // replacing, so the padding keeps applying across layout swaps.
        bypassEdgeToEdge();
        setContentView(R.layout.settings_layout);

        // Both clients must exist before findAllWearDevices, whose callback chains into
        // checkIfWatchesHaveApp using capabilityClient.
        capabilityClient = Wearable.getCapabilityClient(this);
        nodeClient = Wearable.getNodeClient(this);

            // try to get a list of the wear devices associated with this phone
            findAllWearDevices();

            //get the preferences (or defaults if none yet set)
            _prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Placed after the preferences lookup because it reads and writes _prefs; on Android
            // below API 33 it returns at once.
            askForNotificationPermissionIfNeeded();
    }

    // onResume
    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered here and removed in onPause, so capability changes reach onCapabilityChanged
        // only while the screen is in front; both calls pass the same listener and capability
        // name.
        Wearable.getCapabilityClient(this).addListener(this, CAPABILITY_WEAR_APP);

        // Rebuilds the settings views on each resume. showHelp depends on this: its Done button
        // calls onResume to swap the help layout back out, and every control below is recreated
        // from the stored preferences.
        setContentView(R.layout.settings_layout);

        //update internal settings from pref file
        frequencyBatteryCheck = _prefs.getInt("frequencyBatteryCheck",3);
        percentagePicker = _prefs.getInt("percentagePicker",5);
        warnAtBatteryPercentage = _prefs.getInt("warnAtBatteryPercentage",0);
        continueToWarnAtInterval = _prefs.getInt("continueToWarnAtInterval",0);
        alertIfWifiAndBluetoothEnabled = _prefs.getBoolean("alertIfWifiAndBluetoothEnabled",false);
        playSoundOnWatchWhenDischarging = _prefs.getBoolean("playSoundOnWatchWhenDischarging",false);
        playSoundOnPhoneWhenDischarging = _prefs.getBoolean("playSoundOnPhoneWhenDischarging",false);
        disableWhenGps = _prefs.getBoolean("disableWhenGps",true);
        disableWhenAudio = _prefs.getBoolean("disableWhenAudio",true);
        startOnBoot = _prefs.getBoolean("startOnBoot",false);
        alertAtChargingPercentage = _prefs.getInt("alertAtChargingPercentage",100);
        playSoundOnWatchWhenCharging = _prefs.getBoolean("playSoundOnWatchWhenCharging",false);
        playSoundOnPhoneWhenCharging = _prefs.getBoolean("playSoundOnPhoneWhenCharging",false);
        sendNotificationToPhoneWhenDischarging = _prefs.getBoolean("sendNotificationToPhoneWhenDischarging",false);
        sendNotificationToPhoneWhenCharging = _prefs.getBoolean("sendNotificationToPhoneWhenCharging",false);

        //code for choose time period spinner
        List periodSpinnerArray =  new ArrayList<String>();

        // The order of these labels is what the switch in the listener relies on: position 0 is 15
        // minutes through position 8, 6 hours.
        periodSpinnerArray.add("15 minutes");
        periodSpinnerArray.add("30 minutes");
        periodSpinnerArray.add("45 minutes");
        periodSpinnerArray.add("1 hour");
        periodSpinnerArray.add("2 hours");
        periodSpinnerArray.add("3 hours");
        periodSpinnerArray.add("4 hours");
        periodSpinnerArray.add("5 hours");
        periodSpinnerArray.add("6 hours");

        //populate the pick frequency spinner
        ArrayAdapter periodSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_dropdown_item_1line_18sp, periodSpinnerArray);
        Spinner periodSpinner = findViewById(R.id.frequencyBatteryCheckSpinner);
        periodSpinner.setAdapter(periodSpinnerAdapter);
        // Restores the saved position; a Spinner also reports its initial selection to the
        // listener attached below once it is laid out, which recomputes timePeriodInMins from that
        // position.
        periodSpinner.setSelection(frequencyBatteryCheck);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                // Maps the position to minutes, e.g. position 4 ("2 hours") gives 120; the default
                // branch falls back to 60 for any position outside 0 to 8.
                frequencyBatteryCheck = pos;
                switch (frequencyBatteryCheck)
                {
                    case 0: timePeriodInMins = 15;
                        break;
                    case 1: timePeriodInMins = 30;
                        break;
                    case 2: timePeriodInMins = 45;
                        break;
                    case 3: timePeriodInMins = 60;
                        break;
                    case 4: timePeriodInMins = 120;
                        break;
                    case 5: timePeriodInMins = 180;
                        break;
                    case 6: timePeriodInMins = 240;
                        break;
                    case 7: timePeriodInMins = 300;
                        break;
                    case 8: timePeriodInMins = 360;
                        break;
                    default: timePeriodInMins = 60;
                }
                // Both the position, used to restore the spinner, and the derived minutes are
                // saved; commit writes synchronously, so the values are stored before the listener
                // returns.
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putInt("frequencyBatteryCheck",frequencyBatteryCheck);
                editor.putInt("timePeriodInMins",timePeriodInMins);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //code for percentage drain per hour spinner
        List percentageSpinnerArray =  new ArrayList<String>();

        // Twenty labels where position p means p + 1 percent, from "1%" at 0 to "20%" at 19.
        percentageSpinnerArray.add("1%");
        percentageSpinnerArray.add("2%");
        percentageSpinnerArray.add("3%");
        percentageSpinnerArray.add("4%");
        percentageSpinnerArray.add("5%");
        percentageSpinnerArray.add("6%");
        percentageSpinnerArray.add("7%");
        percentageSpinnerArray.add("8%");
        percentageSpinnerArray.add("9%");
        percentageSpinnerArray.add("10%");
        percentageSpinnerArray.add("11%");
        percentageSpinnerArray.add("12%");
        percentageSpinnerArray.add("13%");
        percentageSpinnerArray.add("14%");
        percentageSpinnerArray.add("15%");
        percentageSpinnerArray.add("16%");
        percentageSpinnerArray.add("17%");
        percentageSpinnerArray.add("18%");
        percentageSpinnerArray.add("19%");
        percentageSpinnerArray.add("20%");

        //populate the percentage drain per hour spinner
        ArrayAdapter percentageSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_dropdown_item_1line_18sp, percentageSpinnerArray);
        Spinner percentageSpinner = findViewById(R.id.percentagePickerSpinner);
        percentageSpinner.setAdapter(percentageSpinnerAdapter);
        percentageSpinner.setSelection(percentagePicker);

        percentageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                percentagePicker = pos;
                drainAmountPerHour = 1 + percentagePicker; //percentage picker starts at 0
                // Position and derived drain are stored together, e.g. position 5 ("6%") saves
                // percentagePicker 5 and drainAmountPerHour 6.
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putInt("percentagePicker",percentagePicker);
                editor.putInt("drainAmountPerHour",drainAmountPerHour);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //code for Warn at battery percentage spinner
        List warnAtBatteryPercentageSpinnerArray =  new ArrayList<String>();

        // Position 0 is "Off"; position i is labelled 5×i percent, e.g. 4 is "20%".
        warnAtBatteryPercentageSpinnerArray.add("Off");
        warnAtBatteryPercentageSpinnerArray.add("5%");
        warnAtBatteryPercentageSpinnerArray.add("10%");
        warnAtBatteryPercentageSpinnerArray.add("15%");
        warnAtBatteryPercentageSpinnerArray.add("20%");
        warnAtBatteryPercentageSpinnerArray.add("25%");
        warnAtBatteryPercentageSpinnerArray.add("30%");
        warnAtBatteryPercentageSpinnerArray.add("35%");
        warnAtBatteryPercentageSpinnerArray.add("40%");
        warnAtBatteryPercentageSpinnerArray.add("45%");
        warnAtBatteryPercentageSpinnerArray.add("50%");
        warnAtBatteryPercentageSpinnerArray.add("55%");
        warnAtBatteryPercentageSpinnerArray.add("60%");
        warnAtBatteryPercentageSpinnerArray.add("65%");
        warnAtBatteryPercentageSpinnerArray.add("70%");
        warnAtBatteryPercentageSpinnerArray.add("75%");
        warnAtBatteryPercentageSpinnerArray.add("80%");

        //populate the Warn at battery percentage spinner
        ArrayAdapter warnAtBatteryPercentageSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_dropdown_item_1line_18sp, warnAtBatteryPercentageSpinnerArray);
        Spinner warnAtBatteryPercentageSpinner = findViewById(R.id.warnAtBatteryPercentageSpinner);
        warnAtBatteryPercentageSpinner.setAdapter(warnAtBatteryPercentageSpinnerAdapter);
        warnAtBatteryPercentageSpinner.setSelection(warnAtBatteryPercentage);

        warnAtBatteryPercentageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                // The raw position is stored and later sent, not the percentage shown in the
                // label.
                warnAtBatteryPercentage = pos;
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putInt("warnAtBatteryPercentage", warnAtBatteryPercentage);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //code for continue to warn at interval spinner
        List continueSpinnerArray =  new ArrayList<String>();

        // Five entries: "Off", then 5 to 20 percent in steps of 5; again only the position is
        // kept.
        continueSpinnerArray.add("Off");
        continueSpinnerArray.add("5%");
        continueSpinnerArray.add("10%");
        continueSpinnerArray.add("15%");
        continueSpinnerArray.add("20%");

        //populate the continue to warn at interval spinner
        ArrayAdapter continueSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_dropdown_item_1line_18sp, continueSpinnerArray);
        Spinner continueSpinner = findViewById(R.id.continueToWarnAtIntervalSpinner);
        continueSpinner.setAdapter(continueSpinnerAdapter);
        continueSpinner.setSelection(continueToWarnAtInterval);

        continueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                continueToWarnAtInterval = pos;
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putInt("continueToWarnAtInterval",continueToWarnAtInterval);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //code for wifi/bluetooth switch
        final Switch alertIfWifiAndBluetoothEnabledSwitch = findViewById(R.id.alertIfWifiAndBluetoothEnabledSwitch);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // trigger a write back to preferences.
        alertIfWifiAndBluetoothEnabledSwitch.setChecked(alertIfWifiAndBluetoothEnabled);
        alertIfWifiAndBluetoothEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Copies isChecked into the field so the save button sends the current state; the
                // commit below persists it under the same key onResume reads.
                if (isChecked)
                    alertIfWifiAndBluetoothEnabled = true;
                else
                    alertIfWifiAndBluetoothEnabled = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("alertIfWifiAndBluetoothEnabled",alertIfWifiAndBluetoothEnabled);
                editor.commit();
            }
        });

        //code for playSound switch
        final Switch playSoundOnWatchWhenDischargingSwitch = findViewById(R.id.playSoundOnWatchWhenDischargingSwitch);
        // Same pattern as above: restore the field, then persist each toggle under the matching
        // key.
        playSoundOnWatchWhenDischargingSwitch.setChecked(playSoundOnWatchWhenDischarging);
        playSoundOnWatchWhenDischargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    playSoundOnWatchWhenDischarging = true;
                else
                    playSoundOnWatchWhenDischarging = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("playSoundOnWatchWhenDischarging",playSoundOnWatchWhenDischarging);
                editor.commit();
            }
        });

        //code for playSound switch
        final Switch playSoundOnPhoneWhenDischargingSwitch = findViewById(R.id.playSoundOnPhoneWhenDischargingSwitch);
        playSoundOnPhoneWhenDischargingSwitch.setChecked(playSoundOnPhoneWhenDischarging);
        playSoundOnPhoneWhenDischargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    playSoundOnPhoneWhenDischarging = true;
                else
                    playSoundOnPhoneWhenDischarging = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("playSoundOnPhoneWhenDischarging",playSoundOnPhoneWhenDischarging);
                editor.commit();
            }
        });

        //code for sendNotificationToPhoneWhenDischarging switch
        final Switch sendNotificationToPhoneWhenDischargingSwitch = findViewById(R.id.sendNotificationToPhoneWhenDischargingSwitch);
        // Uses the same preference key that the save button puts into the data map, so stored and
        // sent names stay aligned.
        sendNotificationToPhoneWhenDischargingSwitch.setChecked(sendNotificationToPhoneWhenDischarging);
        sendNotificationToPhoneWhenDischargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    sendNotificationToPhoneWhenDischarging = true;
                else
                    sendNotificationToPhoneWhenDischarging = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("sendNotificationToPhoneWhenDischarging",sendNotificationToPhoneWhenDischarging);
                editor.commit();
            }
        });

        //code for disableWhenGps switch
        final Switch disableWhenGpsSwitch = findViewById(R.id.disableWhenGpsSwitch);
        // This switch and disableWhenAudio default to true, unlike the others, matching the true
        // defaults used when reading them in onResume.
        disableWhenGpsSwitch.setChecked(disableWhenGps);
        disableWhenGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    disableWhenGps = true;
                else
                    disableWhenGps = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("disableWhenGps",disableWhenGps);
                editor.commit();
            }
        });

        //code for disableWhenAudio switch
        final Switch disableWhenAudioSwitch = findViewById(R.id.disableWhenAudioSwitch);
        disableWhenAudioSwitch.setChecked(disableWhenAudio);
        disableWhenAudioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked)
                disableWhenAudio = true;
            else
                disableWhenAudio = false;

            SharedPreferences.Editor editor = _prefs.edit();
            editor.putBoolean("disableWhenAudio",disableWhenAudio);
            editor.commit();
            }
        });

        //code for startOnBoot switch
        final Switch startOnBootSwitch = findViewById(R.id.startOnBootSwitch);
        // Restored from the field and committed on each toggle, like the other switches.
        startOnBootSwitch.setChecked(startOnBoot);
        startOnBootSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    startOnBoot = true;
                else
                    startOnBoot = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("startOnBoot",startOnBoot);
                editor.commit();
            }
        });

        //code for Alert at charging spinner
        List alertAtChargingPercentageSpinnerArray =  new ArrayList<String>();

        // Seven labels from 70% to 100%, so position = (percent - 70) / 5.
        alertAtChargingPercentageSpinnerArray.add("70%");
        alertAtChargingPercentageSpinnerArray.add("75%");
        alertAtChargingPercentageSpinnerArray.add("80%");
        alertAtChargingPercentageSpinnerArray.add("85%");
        alertAtChargingPercentageSpinnerArray.add("90%");
        alertAtChargingPercentageSpinnerArray.add("95%");
        alertAtChargingPercentageSpinnerArray.add("100%");

        //populate the Alert at percentage spinner
        ArrayAdapter alertAtChargingPercentageSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_dropdown_item_1line_18sp, alertAtChargingPercentageSpinnerArray);
        Spinner alertAtChargingPercentageSpinner = findViewById(R.id.alertAtChargingPercentageSpinner);
        alertAtChargingPercentageSpinner.setAdapter(alertAtChargingPercentageSpinnerAdapter);
        // Converts the stored percent to a position: 100 gives (100 - 70) / 5 = 6, the last entry;
        // 85 gives 3.
        alertAtChargingPercentageSpinner.setSelection((alertAtChargingPercentage-70)/5);

        alertAtChargingPercentageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Inverse of the mapping above: position 2 gives 70 + 2×5 = 80.
                alertAtChargingPercentage = 70 + (pos*5); //array starts at 70%
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putInt("alertAtChargingPercentage",alertAtChargingPercentage);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //code for playSound switch
        final Switch playSoundOnWatchWhenChargingSwitch = findViewById(R.id.playSoundOnWatchWhenChargingSwitch);
        playSoundOnWatchWhenChargingSwitch.setChecked(playSoundOnWatchWhenCharging);
        playSoundOnWatchWhenChargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    playSoundOnWatchWhenCharging = true;
                else
                    playSoundOnWatchWhenCharging = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("playSoundOnWatchWhenCharging",playSoundOnWatchWhenCharging);
                editor.commit();
            }
        });

        //code for playSound switch
        final Switch playSoundOnPhoneWhenChargingSwitch = findViewById(R.id.playSoundOnPhoneWhenChargingSwitch);
        playSoundOnPhoneWhenChargingSwitch.setChecked(playSoundOnPhoneWhenCharging);
        playSoundOnPhoneWhenChargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    playSoundOnPhoneWhenCharging = true;
                else
                    playSoundOnPhoneWhenCharging = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("playSoundOnPhoneWhenCharging",playSoundOnPhoneWhenCharging);
                editor.commit();
            }
        });

        //code for sendNotificationToPhoneWhenCharging switch
        final Switch sendNotificationToPhoneWhenChargingSwitch = findViewById(R.id.sendNotificationToPhoneWhenChargingSwitch);
        sendNotificationToPhoneWhenChargingSwitch.setChecked(sendNotificationToPhoneWhenCharging);
        sendNotificationToPhoneWhenChargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    sendNotificationToPhoneWhenCharging = true;
                else
                    sendNotificationToPhoneWhenCharging = false;

                SharedPreferences.Editor editor = _prefs.edit();
                editor.putBoolean("sendNotificationToPhoneWhenCharging",sendNotificationToPhoneWhenCharging);
                editor.commit();
            }
        });


        // Pressing this button is what pushes settings to watches; toggling a control alone only
        // updates preferences.
        Button saveSettingsButton = findViewById(R.id.button);

        //when the button is pressed, save the new settings and send them to the watch
        saveSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //save the settings
                SharedPreferences.Editor editor = _prefs.edit();
                // Re-saves the two derived values, which the spinner listeners also commit, so
                // preferences match what is about to be sent.
                editor.putInt("drainAmountPerHour", drainAmountPerHour);
                editor.putInt("timePeriodInMins", timePeriodInMins);
                editor.commit();

                // All settings go into one data item at this fixed path, so each press overwrites
                // the previous item instead of adding another.
                PutDataMapRequest dataMap = PutDataMapRequest.create("/wearbatterymonitor");
                // The timestamp makes the item's contents differ on every press; the Data Layer
                // reports a change only when contents change, so resending identical settings
                // would otherwise not be seen as an update.
                dataMap.getDataMap().putLong("currentTime",System.currentTimeMillis());
                // Keys match the preference keys; spinner positions are sent as positions, while
                // alertAtChargingPercentage is sent as a percent.
                dataMap.getDataMap().putInt("frequencyBatteryCheck",frequencyBatteryCheck);
                dataMap.getDataMap().putInt("percentagePicker",percentagePicker);
                dataMap.getDataMap().putInt("warnAtBatteryPercentage",warnAtBatteryPercentage);
                dataMap.getDataMap().putInt("continueToWarnAtInterval",continueToWarnAtInterval);
                dataMap.getDataMap().putInt("drainAmountPerHour",drainAmountPerHour);
                dataMap.getDataMap().putInt("timePeriodInMins",timePeriodInMins);
                dataMap.getDataMap().putBoolean("alertIfWifiAndBluetoothEnabled",alertIfWifiAndBluetoothEnabled);
                dataMap.getDataMap().putBoolean("playSoundOnWatchWhenDischarging",playSoundOnWatchWhenDischarging);
                dataMap.getDataMap().putBoolean("playSoundOnPhoneWhenDischarging",playSoundOnPhoneWhenDischarging);
                dataMap.getDataMap().putBoolean("sendNotificationToPhoneWhenDischarging",sendNotificationToPhoneWhenDischarging);
                dataMap.getDataMap().putBoolean("disableWhenGps",disableWhenGps);
                dataMap.getDataMap().putBoolean("disableWhenAudio",disableWhenAudio);
                dataMap.getDataMap().putBoolean("startOnBoot",startOnBoot);
                dataMap.getDataMap().putInt("alertAtChargingPercentage",alertAtChargingPercentage);
                dataMap.getDataMap().putBoolean("playSoundOnWatchWhenCharging",playSoundOnWatchWhenCharging);
                dataMap.getDataMap().putBoolean("playSoundOnPhoneWhenCharging",playSoundOnPhoneWhenCharging);
                dataMap.getDataMap().putBoolean("sendNotificationToPhoneWhenCharging",sendNotificationToPhoneWhenCharging);


                PutDataRequest putDataReq = dataMap.asPutDataRequest();
                // Asks the Data Layer to sync this item right away instead of using its default
                // delayed batching.
                putDataReq.setUrgent();
                // The Task returned by putDataItem is not awaited, so the toast below appears as
                // soon as the request is handed over.
                Wearable.getDataClient(getApplicationContext()).putDataItem(putDataReq);

                Toast.makeText(MainActivity.this, "Updated watch settings", Toast.LENGTH_LONG).show();

            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Mirror of the registration in onResume, with the same listener and capability name.
        Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_WEAR_APP);
    }

    /**
     * Starts the install check: fetches connected nodes asynchronously, stores them, then chains
     * into checkIfWatchesHaveApp so the node list exists before the capability comparison runs.
     */
    void findAllWearDevices() {
        // Exceptions thrown while starting the query are swallowed here; a failure reported
        // through the Task just skips the callback body, leaving allConnectedNodes unchanged.
        try {
            // Use NodeClient to discover all connected nodes
            Task<List<Node>> nodeListTask =
                    nodeClient.getConnectedNodes();

            // Asynchronously handle result of fetching connected nodes
            nodeListTask.addOnCompleteListener(new OnCompleteListener<List<Node>>() {
                @Override
                public void onComplete(Task<List<Node>> task) {
                    if (task.isSuccessful()) {
                        // Stored before the capability query starts, so that query's callback, and
                        // later onCapabilityChanged, can compare against it.
                        allConnectedNodes = task.getResult();

                        checkIfWatchesHaveApp();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Queries the nodes advertising the watch-app capability; FILTER_ALL includes nodes not
     * currently reachable, unlike FILTER_REACHABLE.
     */
    void checkIfWatchesHaveApp(){
        try {
            Task<CapabilityInfo> capabilityTask =
                    capabilityClient.getCapability(
                            CAPABILITY_WEAR_APP, CapabilityClient.FILTER_ALL);

            // Asynchronously handle result of fetching capability info
            capabilityTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                @Override
                public void onComplete(Task<CapabilityInfo> task) {
                    if (task.isSuccessful()) {
                        CapabilityInfo capabilityInfo = task.getResult();

                        wearNodesWithApp = capabilityInfo.getNodes();

                        // Only counts are compared here: with 2 connected watches and 1
                        // advertising the app, 1 < 2, so the per-node matching in
                        // openPlayStoreOnWearDevicesWithoutApp runs and opens the store on the
                        // other watch.
                        if (wearNodesWithApp.size() < allConnectedNodes.size()) {
                            openPlayStoreOnWearDevicesWithoutApp();
                        }
                    }
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Walks every connected node and launches the store page on each one whose id is absent from
     * wearNodesWithApp; nodes from the two queries are matched by id string, not by object.
     */
    void openPlayStoreOnWearDevicesWithoutApp() {

        for (int i=0; i<allConnectedNodes.size(); i++) {
            Node node = allConnectedNodes.get(i);

            // With no node advertising the app, every connected node gets the store page without
            // searching the set.
            if (wearNodesWithApp.size() == 0) {
                launchPlayStoreOnRemoteDevice(node.getId());
            } else {
                boolean containsNodeId = false;
                // Example: nodes A and B connected with set {A}; A finds a match and is skipped, B
                // finds none and gets a launch.
                for (Node wearNodeWithApp : wearNodesWithApp) {
                    if (wearNodeWithApp.getId().equals(node.getId())) {
                        containsNodeId = true;
                    }
                }

                if (!containsNodeId) {
                    launchPlayStoreOnRemoteDevice(node.getId());
                }
            }
        }
    }

    /**
     * Builds a browsable VIEW intent for the store URI and asks RemoteActivityHelper to open it on
     * the node with the given id.
     */
    void launchPlayStoreOnRemoteDevice(String nodeID) {
        final Intent intent =
                new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(ANDROID_MARKET_APP_URI));

        try {
            // All calls share one single-thread executor. Only exceptions thrown while
            // starting are caught; the returned future is not observed, so a remote failure goes
            // unnoticed.
            new RemoteActivityHelper(this, remoteActivityExecutor)
                    .startRemoteActivity(intent, nodeID);
        } catch (Exception e) {

        }

    }

    /**
     * Shows an explanation dialog before the runtime POST_NOTIFICATIONS request, a permission that
     * exists only from API 33 (TIRAMISU), hence the early return. No dialog appears when the flag
     * says it was confirmed before or the permission is already granted.
     */
    void askForNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return;

        // Read from preferences on each call; only Confirm sets it, so after Skip the dialog is
        // offered again on the next onCreate.
        hasNotificationRequestBeenShown = _prefs.getBoolean("hasNotificationRequestBeenShown", false);
        if (hasNotificationRequestBeenShown) {
        } else {
            int grantedInt = ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (grantedInt == PackageManager.PERMISSION_GRANTED) {
            } else {
                // Explain to the user in dialog box why we need to have
                // POST_NOTIFICATIONS permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Receive notifications?");
                builder.setMessage("\nThis app can send a notification showing the watch battery discharge rate or when watch battery is full. Tap 'Confirm' if you are OK with this.\n");

                // Skip just closes the dialog.
                builder.setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

                // The flag is committed before the system request, so the dialog is not repeated
                // even if the user then denies permission. Request code 0 is what
                // onRequestPermissionsResult matches.
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = _prefs.edit();
                        hasNotificationRequestBeenShown = true;
                        editor.putBoolean("hasNotificationRequestBeenShown", true);
                        editor.commit();

                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                0);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // Night mode is read from the UI_MODE_NIGHT bits of the current configuration.
                boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                if (isDarkMode) {
                    // The buttons are styled after show() because AlertDialog creates them only
                    // when shown; before that getButton returns null.
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.GREEN);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the request made with code 0; a denial, or an empty grantResults as when the
        // request is interrupted, both lead to the toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: //POST_NOTIFICATIONS
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Notifications will not be shown", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Swaps the whole content view for the help layout and fills its text view by appending bold
     * headings parsed from HTML and plain paragraphs in order; the settings controls are gone
     * until Done rebuilds them.
     */
    void showHelp() {
        setContentView(R.layout.help_text_layout);
        TextView helpTV = findViewById(R.id.helpTextView);
        helpTV.append(HtmlCompat.fromHtml("<b>When battery is discharging:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        helpTV.append("\nWear Battery Monitor (WBM) checks the battery usage of your watch at regular intervals that you specify. If the battery use is abnormally high, WBM will alert you with a high priority notification.\n");

        helpTV.append("\nOn the main screen in the phone app you can set the frequency for battery checks and the percentage drain per hour. For example, I might want my watch to last (at least) from 8am to 10pm with some battery to spare. I can set the frequency to 1 hour and the percentage drain per hour to 6%. If my watch uses 6% or less per hour over 14 hours, that's 84% in total and it will get me through the day. If the battery use is more than 6% per hour, WBM will notify me so I can investigate the reason.\n");

        helpTV.append("\nUsing GPS and playing audio are high battery activities. By default, WBM will suspend battery checks during these activities. If you wish, you can change this in the settings on the main screen. There is an option to play a sound when WBM posts a notification. You can choose to have WBM automatically start on boot, this is not enabled by default.\n\n");

        helpTV.append(HtmlCompat.fromHtml("<b>Possible causes & solutions for high battery drain:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        helpTV.append("\nIt is hard to list all the possible reasons why you may experience high battery drain on your watch. Sometimes a background process appears to get into a loop, causing high battery drain. Or an app may inadvertently enable wifi and forget to turn it off afterwards. An app or watch complication maybe constantly polling the network for updates. Whatever the reason, the first step is normally to restart the watch and in most cases normal battery use will resume.\n\n");

        helpTV.append(HtmlCompat.fromHtml("<b>When battery is charging:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        helpTV.append("\nWBM can optionally play a sound and send a notification to your phone when the watch reaches a desired level of charge.\n\n");

        helpTV.append(HtmlCompat.fromHtml("<b>Installing the watch app:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        helpTV.append("\nOn your watch, open the Play Store and locate WBM in the 'Apps on your phone' section\n\n");

        helpTV.append(HtmlCompat.fromHtml("<b>Operation:</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        helpTV.append("\nStart the WBM watch app and turn on monitoring from the main screen. A tile is also available to toggle WBM on and off.\n");

        Button doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns to settings by calling onResume directly, which inflates the settings
                // layout again and reloads every control from preferences; no settings are lost
                // because each change was already committed.
                onResume();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_help)
        {
            showHelp();
            // true marks the press as handled so it is not passed on.
            return true;
        }

        if (item.getItemId() == R.id.action_about)
        {
            // About dialog, cancelable with back or an outside tap, and also closed automatically
            // after two seconds by the timer below.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Wear Battery Monitor version " + version +
                    "\n(c) Jane Doe & Example Apps 2021-2025\njane@apps.example");
            alertDialog.setCancelable(true);
            final AlertDialog dialog = alertDialog.create();
            dialog.show();

            // A new Timer per dialog; the task cancels its own timer, so the timer thread ends
            // after the single run.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                public void run() {
                    dialog.dismiss(); // close the dialog when the task runs
                    t.cancel(); // also stop the timer thread
                }
            }, 2000); // after 2 seconds
            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Replaces the stored set with the nodes now advertising the capability.
        wearNodesWithApp = capabilityInfo.getNodes();

        // Same check as in checkIfWatchesHaveApp. It reads allConnectedNodes, which is filled by
        // findAllWearDevices, and is still null until that query has succeeded.
        if (allConnectedNodes != null && wearNodesWithApp.size() < allConnectedNodes.size()) {
            openPlayStoreOnWearDevicesWithoutApp();
        }
    }

    /**
     * On API 35 (VANILLA_ICE_CREAM) and later, where apps are laid out edge to edge, lets content
     * draw behind the system bars and pads it back inside them, with coloured strips filling the
     * status and navigation bar areas. Earlier versions return at once and keep the default window
     * fitting.
     */
    private void bypassEdgeToEdge() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;

        // The window no longer fits content inside the bars, so the listener below receives the
        // full bar sizes and applies the padding itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Insets may be dispatched more than once, so this listener can run several times for one
        // window; the strips of an earlier run are removed before new ones are added.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
                (v, insets) -> {
                    // The strips go into the decor root, outside the content container, so they
                    // sit behind the bars rather than inside the padded content.
                    ViewGroup decorRoot = (ViewGroup) getWindow().getDecorView().getRootView();
                    decorRoot.removeView(topView);
                    decorRoot.removeView(bottomView);

                    // Cutout insets are merged with the bar insets, so a notch deeper than the
                    // status bar enlarges both the top strip and the top padding.
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout());

                    // colour the areas behind the status bar and navigation bar
                    topView = new View(getApplicationContext());
                    // Example: a top inset of 80 px gives a full-width strip 80 px tall pinned to
                    // the top edge.
                    final FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,systemBars.top);
                    params.gravity = Gravity.TOP;
                    topView.setLayoutParams(params);
                    topView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    // Index 0 places the strip beneath the decor root's other children in drawing
                    // order.
                    decorRoot.addView(topView,0);

                    bottomView = new View(getApplicationContext());
                    final FrameLayout.LayoutParams params2 =
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,systemBars.bottom);
                    params2.gravity = Gravity.BOTTOM;
                    bottomView.setLayoutParams(params2);
                    bottomView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    // Appended last, at the bottom edge, with the bottom inset as its height, e.g.
                    // 48 px for a 48 px navigation bar.
                    decorRoot.addView(bottomView);

                    // Pads the content by all four insets, e.g. top 80 and bottom 48 keep the
                    // controls clear of both strips.
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

                    // Consuming the insets stops them from reaching child views, so no child
                    // applies the same padding a second time.
                    return WindowInsetsCompat.CONSUMED;
                });
    }
}
