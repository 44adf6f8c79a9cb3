package com.obvovel.hcf2presources;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int rp_banner_de = 2131231008;
    public static final int rp_banner_en = 2131231009;
    public static final int rp_banner_es = 2131231010;
    public static final int rp_banner_fr = 2131231011;
    public static final int rp_banner_it = 2131231012;
    public static final int rp_banner_ja = 2131231013;
    public static final int rp_banner_ko = 2131231014;
    public static final int rp_banner_pl = 2131231015;
    public static final int rp_banner_pt = 2131231016;
    public static final int rp_banner_ru = 2131231017;
  }

  public static final class style {
    private style() {}

    public static final int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131951925;
  }
}
