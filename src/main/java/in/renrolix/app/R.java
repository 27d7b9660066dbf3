package in.renrolix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099720;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230839;

    public static int ic_launcher_foreground = 2131230840;

    public static int ic_stat_tracking = 2131230845;

    public static int splash = 2131230860;

    public static int splash_icon = 2131230861;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_round = 2131558403;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689502;

    public static int custom_url_scheme = 2131689530;

    public static int default_web_client_id = 2131689532;

    public static int gcm_defaultSenderId = 2131689544;

    public static int google_api_key = 2131689548;

    public static int google_app_id = 2131689549;

    public static int google_crash_reporting_api_key = 2131689550;

    public static int google_storage_bucket = 2131689551;

    public static int package_name = 2131689556;

    public static int project_id = 2131689557;

    public static int title_activity_main = 2131689560;

    public static int tracking_alerts_channel = 2131689561;

    public static int tracking_channel = 2131689562;

    public static int tracking_channel_desc = 2131689563;

    public static int tracking_location_off = 2131689564;

    public static int tracking_open = 2131689565;

    public static int tracking_paused_title = 2131689566;

    public static int tracking_permission_off = 2131689567;

    public static int tracking_sharing_with = 2131689568;

    public static int tracking_stopped_cancelled = 2131689569;

    public static int tracking_stopped_closed = 2131689570;

    public static int tracking_stopped_delivered = 2131689571;

    public static int tracking_stopped_reassigned = 2131689572;

    public static int tracking_stopped_removed = 2131689573;

    public static int tracking_stopped_title = 2131689574;

    public static int tracking_tap_to_resume = 2131689575;

    public static int tracking_trip = 2131689576;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755013;

    public static int AppTheme_NoActionBar = 2131755014;

    public static int AppTheme_NoActionBarLaunch = 2131755015;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;

    private xml() {}
  }
}
