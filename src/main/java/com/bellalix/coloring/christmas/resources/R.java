package com.bellalix.coloring.christmas.resources;

public final class R {

  private R() {
    // Forbid instantiation
  }

  public static final class drawable {

    private drawable() {
      // Forbid instantiation
    }

    public static final int notif_icon_small = 2131034121;
    public static final int dinocoloring = 2131034119;
    public static final int animatedkids = 2131034113;
    public static final int animatedrobots = 2131034114;
    public static final int animatedunicorn = 2131034115;
    public static final int animatedforadults = 2131034112;
    public static final int unicorncoloring = 2131034136;
    public static final int animecoloring = 2131034116;
    public static final int robotscoloring = 2131034135;
    public static final int antistressforadults = 2131034118;
    public static final int animemanga = 2131034117;
    public static final int princesscoloring = 2131034134;
    public static final int kidscoloring = 2131034120;
  }

  public static final class xml {

    private xml() {
      // Forbid instantiation
    }

    public static final int file_paths = 2131558400;
  }
}
