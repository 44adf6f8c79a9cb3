package com.qualarel.unity;

public final class R {
    private R() {}

    public static final class id {

        public static int native_share_app_icon = 2131296842;
        public static int native_share_app_name = 2131296843;
        public static int native_share_grid_view_holder = 2131296844;

        private id() {}
    }

    public static final class layout {

        public static int native_share_custom_dialog_holder = 2131493004;
        public static int native_share_grid_element = 2131493005;
        public static int native_share_grid_view = 2131493006;

        private layout() {}
    }

    public static final class style {

        public static int Theme_NativeShareTransparent = 2131820863;

        private style() {}
    }

}
