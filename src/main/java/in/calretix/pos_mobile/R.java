package in.calretix.pos_mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165299;
        public static int ic_stat_notify = 2131165300;
        public static int launch_background = 2131165301;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034180;
        public static int notification_accent = 2131034193;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int channel_owner_reports = 2131623971;
        public static int channel_owner_reports_desc = 2131623972;
        public static int gcm_defaultSenderId = 2131623998;
        public static int google_api_key = 2131623999;
        public static int google_app_id = 2131624000;
        public static int google_crash_reporting_api_key = 2131624001;
        public static int google_storage_bucket = 2131624002;
        public static int project_id = 2131624005;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;
        public static int network_security_config = 2131820548;

        private xml() {}
    }
}
