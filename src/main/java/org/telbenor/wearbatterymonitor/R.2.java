package org.telbenor.wearbatterymonitor;

public final class R {

    private R() {}

    public static final class array {
        public static int android_wear_capabilities = 0x7f030000;
        private array() {}
    }

    public static final class color {
        public static int black = 2131099682;
        public static int heading_blue = 2131099747;
        public static int purple_200 = 2131099778;
        public static int purple_500 = 2131099779;
        public static int purple_700 = 2131099780;
        public static int teal_200 = 2131099796;
        public static int teal_700 = 2131099797;
        public static int white = 2131099800;
        private color() {}
    }

    public static final class dimen {
        public static int box_inset_layout_padding = 2131165279;
        public static int inner_frame_layout_padding = 2131165336;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230920;
        public static int ic_launcher_foreground = 2131230921;
        public static int settings_icon_48x48 = 2131230941;
        public static int splash_screen = 2131230942;
        public static int wear_battery_monitor_icon = 2131230945;
        public static int wear_battery_monitor_icon2 = 2131230946;
        public static int wear_battery_monitor_notification_icon = 2131230947;
        private drawable() {}
    }

    public static final class id {
        public static int activityTextView = 2131361851;
        public static int alertAtChargingPercentageSpinner = 2131361856;
        public static int alertIfWifiAndBluetoothEnabledSwitch = 2131361857;
        public static int button = 2131361868;
        public static int continueToWarnAtIntervalSpinner = 2131361883;
        public static int disableWhenAudioSwitch = 2131361892;
        public static int disableWhenGpsSwitch = 2131361893;
        public static int frequencyBatteryCheckSpinner = 2131361907;
        public static int linearLayout = 2131361926;
        public static int monitorStatusButton = 2131361932;
        public static int okButton = 2131361944;
        public static int percentagePickerSpinner = 2131361948;
        public static int playSoundOnPhoneWhenChargingSwitch = 2131361949;
        public static int playSoundOnPhoneWhenDischargingSwitch = 2131361950;
        public static int playSoundOnWatchWhenChargingSwitch = 2131361951;
        public static int playSoundOnWatchWhenDischargingSwitch = 2131361952;
        public static int remoteTextView = 2131361957;
        public static int sendNotificationToPhoneWhenChargingSwitch = 2131361979;
        public static int sendNotificationToPhoneWhenDischargingSwitch = 2131361980;
        public static int settingsImageButton = 2131361981;
        public static int startOnBootSwitch = 2131361999;
        public static int warnAtBatteryPercentageSpinner = 2131362034;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558432;
        public static int permissions_disclaimer = 2131558457;
        public static int settings_layout = 2131558477;
        public static int simple_dropdown_item_1line_16sp = 2131558478;
        public static int tile = 2131558489;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class raw {
        public static int ping_sound = 2131755008;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int hello_world = 2131820641;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886085;
        public static int Theme_App = 2131886391;
        public static int Theme_App_Starting = 2131886392;
        private style() {}
    }
}
