package com.obvovel.hcf2presources;

public final class R {
    private R() {}

    public static final class drawable {

        public static int rp_banner_de = 2131231008;
        public static int rp_banner_en = 2131165611;
        public static int rp_banner_es = 2131231010;
        public static int rp_banner_fr = 2131231011;
        public static int rp_banner_it = 2131231012;
        public static int rp_banner_ja = 2131231013;
        public static int rp_banner_ko = 2131231014;
        public static int rp_banner_pl = 2131231015;
        public static int rp_banner_pt = 2131231016;
        public static int rp_banner_ru = 2131231017;

        private drawable() {}
    }

    public static final class style {

        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131820858;

        private style() {}
    }

    public static final class string {

        public static int facebook_app_id = 2131755146;
        public static int facebook_client_token = 2131755147;
        public static int fb_login_protocol_scheme = 2131755151;
        public static int google_server_client_id = 2131755159;

        private string() {}
    }


}
