package com.branotix.ax17pro;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ax_error = 0x7f020002;

    public static int ax_primary = 0x7f020003;

    public static int ax_secondary = 0x7f020004;

    public static int ax_warning = 0x7f020005;

    public static int black = 0x7f020006;

    public static int white = 0x7f02000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ble = 0x7f040001;

    public static int control_hero = 0x7f040002;

    public static int ecble = 0x7f040003;

    public static int ic_launcher_background = 0x7f04000a;

    public static int ic_launcher_foreground = 0x7f04000b;

    public static int ic_launcher_image = 0x7f04000c;

    public static int ic_launcher_monochrome = 0x7f04000d;

    public static int ic_launcher_transparent_foreground = 0x7f04000e;

    public static int s1 = 0x7f04001c;

    public static int s2 = 0x7f04001d;

    public static int s3 = 0x7f04001e;

    public static int s4 = 0x7f04001f;

    public static int s5 = 0x7f040020;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int ant_adj = 0x7f090001;

    public static int ant_type_style = 0x7f090002;

    public static int antenna_type = 0x7f090003;

    public static int app_name = 0x7f090004;

    public static int atas_120a = 0x7f090005;

    public static int back = 0x7f090006;

    public static int ble_connected_style = 0x7f090007;

    public static int ble_disconnected_style = 0x7f090008;

    public static int bluetooth_connection_failed = 0x7f090009;

    public static int bluetooth_not_connected = 0x7f09000a;

    public static int bluetooth_powered_off = 0x7f09000b;

    public static int bluetooth_reconnect_failed = 0x7f09000c;

    public static int bluetooth_scan_failed = 0x7f09000d;

    public static int cancel = 0x7f090015;

    public static int connect = 0x7f090018;

    public static int connected = 0x7f090019;

    public static int connecting = 0x7f09001a;

    public static int connection_state = 0x7f09001b;

    public static int connection_timeout = 0x7f09001c;

    public static int control_title = 0x7f09001d;

    public static int disconnected = 0x7f090020;

    public static int fail = 0x7f090021;

    public static int gbk_encoding_failed = 0x7f090022;

    public static int general = 0x7f090023;

    public static int horizontal = 0x7f090024;

    public static int initializing = 0x7f090027;

    public static int last_command = 0x7f090028;

    public static int last_command_format = 0x7f090029;

    public static int location_powered_off = 0x7f09002a;

    public static int move_dn = 0x7f090064;

    public static int move_up = 0x7f090065;

    public static int none = 0x7f090067;

    public static int ok = 0x7f090068;

    public static int one_key_tu = 0x7f090069;

    public static int one_key_tu_style = 0x7f09006a;

    public static int open_settings = 0x7f09006b;

    public static int others = 0x7f09006c;

    public static int position = 0x7f09006d;

    public static int reconnecting = 0x7f090070;

    public static int retry = 0x7f090071;

    public static int scan_empty = 0x7f090072;

    public static int scan_permission_denied = 0x7f090073;

    public static int scan_permission_required = 0x7f090074;

    public static int scan_refresh = 0x7f090075;

    public static int scan_subtitle = 0x7f090076;

    public static int scan_title = 0x7f090077;

    public static int scanning = 0x7f090078;

    public static int sd_330 = 0x7f090079;

    public static int send_failed = 0x7f09007b;

    public static int tap_to_connect = 0x7f090082;

    public static int tune = 0x7f090086;

    public static int tune_mode = 0x7f090087;

    public static int tune_mode_style = 0x7f090088;

    public static int uv_ant = 0x7f090089;

    public static int vertical = 0x7f09008a;
  }

  public static final class style {
    private style() {}

    public static int Theme_AX17Pro = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;
  }
}
