package io.fenrovik.resources;

public final class R {

  private R() {} // prevent instantiation

  public static final class mipmap {

    private mipmap(){}
    public static final int ic_launcher = 2131492866;
  }

  public static final class drawable {

    private drawable(){}
    public static final int ic_stat_gamepot_small = 2131165331;
  }

}
