package com.obvovel.adsystem;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f100022;
    }
}
