package com.obvovel.hcf2presources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int rp_banner_en = 2131165607;
    }

    public static final class string {
        private string() {}

        public static int facebook_app_id = 2131689594;
        public static int facebook_client_token = 2131689595;
        public static int fb_login_protocol_scheme = 2131689599;
        public static int google_server_client_id = 2131689607;
    }

    public static final class style {
        private style() {}

        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131755323;
    }
}
