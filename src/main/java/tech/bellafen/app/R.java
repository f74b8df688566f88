package tech.bellafen.app;

public final class R {
  private R() {}

  public static final class color {
    public static int brand = 2131034145;
    public static int page = 2131034187;

    private color() {}
  }

  public static final class drawable {
    public static int ic_mark = 2131165279;
    public static int ic_mono = 2131165280;
    public static int ic_stat_mark = 2131165281;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int custom_url_scheme = 2131558437;
    public static int package_name = 2131558442;
    public static int save_failed = 2131558443;
    public static int saved_to_downloads = 2131558444;
    public static int title_activity_main = 2131558447;
    public static int update_body = 2131558448;
    public static int update_later = 2131558449;
    public static int update_now = 2131558450;
    public static int update_required_body = 2131558451;
    public static int update_title = 2131558452;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int AppTheme_NoActionBarLaunch = 2131623943;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131755008;
    public static int file_paths = 2131755009;

    private xml() {}
  }
}
