package fr.obmeto.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131165279;
        public static int splash = 2131165294;
        public static int splash_icon = 2131165295;
        public static int splash_logo = 2131165296;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class color {
        private color() {}

        public static int blanc = 2131034145;
        public static int bleu_nuit = 2131034146;
        public static int colorAccent = 2131034157;
        public static int colorPrimary = 2131034158;
        public static int colorPrimaryDark = 2131034159;
        public static int creme = 2131034160;
        public static int icon_bg = 2131034171;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623972;
        public static int notif_channel_desc = 2131623974;
        public static int notif_channel_name = 2131623975;
        public static int notif_more_title = 2131623976;
        public static int notif_relogin_body = 2131623977;
        public static int notif_relogin_title = 2131623978;
        public static int package_name = 2131623979;
        public static int title_activity_main = 2131623982;
    }

    public static final class plurals {
        private plurals() {}

        public static int notif_more_body = 2131558400;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;
        public static int config = 2131820545;
        public static int data_extraction_rules = 2131820546;
        public static int file_paths = 2131820547;
        public static int network_security_config = 2131820548;
    }
}
