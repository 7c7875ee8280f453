package com.talreren.wifipowersaver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        /** Values for Notification click related settings
         */
        public static final int enable_wifi_on_notification_click_labels=0x7f050002;
        public static final int enable_wifi_on_notification_click_values=0x7f050003;
        /** Values for wifiTimeout
         */
        public static final int wifi_timeout_labels=0x7f050000;
        public static final int wifi_timeout_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int notification_icon=0x7f020001;
    }
    public static final class id {
        /** AdView with specific id
         */
        public static final int adView=0x7f070000;
    }
    public static final class layout {
        public static final int config_layout=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int wifi_power_saver_preferences=0x7f040000;
    }
}
