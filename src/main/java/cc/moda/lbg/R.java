package cc.moda.lbg;

/**
 * Resource identifiers; each number must match the packaged resource table.
 */
public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int ic_launcher_background = 2131034165;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class style {

    private style() {}

    public static int Theme_Moda = 2131624202;
  }
}
