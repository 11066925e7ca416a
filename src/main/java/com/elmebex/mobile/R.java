package com.elmebex.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f04000f;
    public static int logo_blue = 0x7f040010;
    public static int logo_dark = 0x7f040011;
    public static int logo_gold = 0x7f040012;
    public static int logo_purple = 0x7f040013;
    public static int logo_teal = 0x7f040014;
  }

  public static final class drawable {
    private drawable() {}

    public static int home_square_logo = 0x7f060015;
    public static int ic_launcher_foreground = 0x7f06001c;
    public static int elmebex_logo = 0x7f06001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
    public static int firebase_database_url = 0x7f0c0021;
    public static int gcm_defaultSenderId = 0x7f0c0022;
    public static int google_api_key = 0x7f0c0023;
    public static int google_app_id = 0x7f0c0024;
    public static int google_crash_reporting_api_key = 0x7f0c0025;
    public static int google_storage_bucket = 0x7f0c0026;
    public static int project_id = 0x7f0c0065;
  }

  public static final class style {
    private style() {}

    public static int Theme_ElmeBexAttendance = 0x7f0d0008;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0f0000;
  }
}
