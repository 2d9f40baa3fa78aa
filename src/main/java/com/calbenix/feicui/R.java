package com.calbenix.feicui;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e003e;
  }

  public static final class style {
    private style() {}
    public static int Theme_Feicui = 0x7f0f0120;
  }

  public static final class color {
    private color() {}
    public static int boot_bg = 0x7f050032;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f110003;
  }
}
