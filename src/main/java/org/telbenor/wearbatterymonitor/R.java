package org.telbenor.wearbatterymonitor;

public final class R {
    private R() {
    }

    public static final class array {
        public static int android_wear_capabilities = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099682;
        public static int colorAccent = 2131099695;
        public static int colorPrimary = 2131099696;
        public static int colorPrimaryDark = 2131099697;
        public static int heading_blue = 2131099755;
        public static int purple_200 = 2131099778;
        public static int purple_500 = 2131099779;
        public static int purple_700 = 2131099780;
        public static int teal_200 = 2131099796;
        public static int teal_700 = 2131099797;
        public static int white = 2131099800;

        private color() {
        }
    }

    public static final class dimen {
        public static int box_inset_layout_padding = 2131165279;
        public static int inner_frame_layout_padding = 2131165336;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230886;
        public static int ic_launcher_foreground = 2131230887;
        public static int settings_icon_48x48 = 2131230941;
        public static int splash_screen = 2131230942;
        public static int wear_battery_monitor_icon = 2131230972;
        public static int wear_battery_monitor_icon2 = 2131230973;
        public static int wear_battery_monitor_notification_icon = 2131230974;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_about = 2131296304;
        public static int action_help = 2131296315;
        public static int activityTextView = 2131361851;
        public static int alertAtChargingPercentageSpinner = 2131296328;
        public static int alertIfWifiAndBluetoothEnabledSwitch = 2131296329;
        public static int button = 2131296350;
        public static int continueToWarnAtIntervalSpinner = 2131296375;
        public static int disableWhenAudioSwitch = 2131296401;
        public static int disableWhenGpsSwitch = 2131296402;
        public static int doneButton = 2131296404;
        public static int frequencyBatteryCheckSpinner = 2131296443;
        public static int helpTextView = 2131296453;
        public static int linearLayout = 2131361926;
        public static int monitorStatusButton = 2131361932;
        public static int okButton = 2131361944;
        public static int percentagePickerSpinner = 2131296587;
        public static int playSoundOnPhoneWhenChargingSwitch = 2131296589;
        public static int playSoundOnPhoneWhenDischargingSwitch = 2131296590;
        public static int playSoundOnWatchWhenChargingSwitch = 2131296591;
        public static int playSoundOnWatchWhenDischargingSwitch = 2131296592;
        public static int remoteTextView = 2131361957;
        public static int sendNotificationToPhoneWhenChargingSwitch = 2131296632;
        public static int sendNotificationToPhoneWhenDischargingSwitch = 2131296633;
        public static int settingsImageButton = 2131361981;
        public static int startOnBootSwitch = 2131296658;
        public static int warnAtBatteryPercentageSpinner = 2131296728;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558432;
        public static int help_text_layout = 2131492908;
        public static int permissions_disclaimer = 2131558457;
        public static int settings_layout = 2131492971;
        public static int simple_dropdown_item_1line_16sp = 2131558478;
        public static int simple_dropdown_item_1line_18sp = 2131492972;
        public static int tile = 2131558489;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int android_wear_micro_apk = 2131820544;
        public static int ping_sound = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int hello_world = 2131820641;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int Theme_App = 2131886391;
        public static int Theme_App_Starting = 2131886392;

        private style() {
        }
    }

    public static final class xml {
        public static int android_wear_micro_apk = 2132082688;

        private xml() {
        }
    }
}
