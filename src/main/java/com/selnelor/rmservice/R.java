package com.selnelor.rmservice;

public final class R {
    public static final class array {
        public static final int cts_test_process = 0x7f040000;
        public static final int str_feature_list = 0x7f040001;
        public static final int lightsleep_feature_list = 0x7f040002;
        public static final int lowpower_feature_list = 0x7f040003;
        public static final int pre_position_feature_list = 0x7f040004;
        public static final int str_app_whitelist = 0x7f040005;
        public static final int str_native_blacklist = 0x7f040006;
        public static final int lightsleep_app_whitelist = 0x7f040007;
        public static final int lightsleep_native_blacklist = 0x7f040008;
        public static final int lowpower_app_whitelist = 0x7f040009;
        public static final int lowpower_native_blacklist = 0x7f04000a;
    }
    public static final class attr {
    }
    public static final class layout {
        public static final int activity_black_screen = 0x7f020000;
    }
    public static final class string {
        public static final int Mhl_cancle = 0x7f050005;
        public static final int Mhl_enter_msg = 0x7f050002;
        public static final int Mhl_exit_msg = 0x7f050003;
        public static final int Mhl_ok = 0x7f050004;
        public static final int Mhl_reminder = 0x7f050001;
        public static final int accessibility_service_description = 0x7f05000a;
        public static final int app_name = 0x7f050000;
        public static final int clean_storage = 0x7f050009;
        public static final int confirm = 0x7f050008;
        public static final int low_storage_msg = 0x7f050007;
        public static final int low_storage_title = 0x7f050006;
    }
    public static final class xml {
        public static final int filter_event_service = 0x7f030000;
    }
}
