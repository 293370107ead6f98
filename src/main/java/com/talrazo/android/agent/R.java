package com.talrazo.android.agent;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int slidingPaneMasterBackground = 2130969669;
    public static int slidingPaneShadowResource = 2130969670;
  }
  public static final class bool {
    private bool() {}

    public static int preference_poller_enabled_default = 2131034118;
  }
  public static final class color {
    private color() {}

    public static int appTheme = 2131099678;
    public static int black = 2131099714;
    public static int desc_color = 2131099748;
    public static int green = 2131099795;
    public static int grey = 2131099796;
    public static int header_color = 2131099797;
    public static int line_color = 2131099805;
    public static int list_bg = 2131099806;
    public static int name_color = 2131100634;
    public static int orange = 2131100638;
    public static int red = 2131100651;
    public static int slide_1_color = 2131100660;
    public static int slide_2_color = 2131100661;
    public static int slide_3_color = 2131100662;
    public static int slide_4_color = 2131100663;
    public static int stroke_color = 2131100692;
    public static int white = 2131100704;
  }
  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 2131165265;
    public static int content = 2131165280;
    public static int element_margin = 2131165334;
    public static int header = 2131165339;
    public static int sliding_pane_detail_width = 2131166217;
    public static int sliding_pane_master_width = 2131166218;
    public static int sliding_pane_parallax_distance = 2131166219;
    public static int sliding_pane_shadow_width = 2131166220;
  }
  public static final class drawable {
    private drawable() {}

    public static int app_icon = 2131230839;
    public static int available = 2131230843;
    public static int discovery = 2131230888;
    public static int ic_cn = 2131230905;
    public static int ic_com = 2131230906;
    public static int ic_eu = 2131230907;
    public static int ic_in = 2131230910;
    public static int ic_launcher_background = 2131230912;
    public static int ic_menu_refresh = 2131230917;
    public static int ic_slide_1 = 2131230929;
    public static int ic_slide_1_img = 2131230930;
    public static int ic_slide_2 = 2131230931;
    public static int ic_slide_2_img = 2131230932;
    public static int ic_slide_3 = 2131230933;
    public static int ic_slide_3_img = 2131230934;
    public static int ic_slide_4 = 2131230935;
    public static int ic_slide_4_img = 2131230936;
    public static int notification_icon_small = 2131231006;
    public static int round_bg = 2131231019;
    public static int rounded_corners = 2131231021;
    public static int site24x7_intro_screen_bg = 2131231026;
    public static int sliding_pane_shadow_light = 2131231027;
    public static int unavailable = 2131231037;
  }
  public static final class id {
    private id() {}

    public static int border = 2131361900;
    public static int buttons = 2131361915;
    public static int buttonslide = 2131361916;
    public static int content = 2131361952;
    public static int content_frame = 2131361954;
    public static int customer_list = 2131361968;
    public static int customer_name = 2131361969;
    public static int domain_image = 2131361998;
    public static int domain_switch_image = 2131361999;
    public static int header = 2131362062;
    public static int indication = 2131362083;
    public static int login_button = 2131362110;
    public static int login_webview = 2131362111;
    public static int monitors_action_logout = 2131362146;
    public static int monitors_action_privacy = 2131362147;
    public static int monitors_action_reconcile = 2131362148;
    public static int monitors_action_refresh = 2131362149;
    public static int monitors_details_container = 2131362150;
    public static int monitors_list_container = 2131362151;
    public static int monitors_sliding_pane_layout = 2131362152;
    public static int pg_bar = 2131362242;
    public static int progress_bar = 2131362250;
    public static int recyclerview_customer_list = 2131362262;
    public static int register_error_textview = 2131362263;
    public static int register_loading_container = 2131362264;
    public static int register_retry_button = 2131362265;
    public static int register_retry_container = 2131362266;
    public static int rl_root = 2131362279;
    public static int signup_button = 2131362328;
    public static int slide = 2131362332;
    public static int slideImage = 2131362333;
    public static int url_monitor_details_label_textview = 2131362432;
    public static int url_monitor_details_last_polled_textview = 2131362433;
    public static int url_monitor_details_last_polled_title_textview = 2131362434;
    public static int url_monitor_details_response_time_textview = 2131362435;
    public static int url_monitor_details_response_time_title_textview = 2131362436;
    public static int url_monitor_details_url_textview = 2131362437;
    public static int url_monitor_details_url_title_textview = 2131362438;
    public static int viewpager = 2131362449;
  }
  public static final class integer {
    private integer() {}

    public static int preference_monitor_threads_default = 2131427399;
  }
  public static final class layout {
    private layout() {}

    public static int activity_monitors = 2131558435;
    public static int activity_msp_customer_selection_screen = 2131558436;
    public static int fragment_login = 2131558464;
    public static int fragment_monitors_default = 2131558466;
    public static int fragment_register = 2131558467;
    public static int fragment_url_monitor_details = 2131558468;
    public static int intro_fragment_layout = 2131558471;
    public static int layout_launcher = 2131558472;
    public static int layout_login_activity = 2131558473;
    public static int layout_spinner_imageview = 2131558474;
    public static int msp_customer_list_item_single = 2131558496;
  }
  public static final class menu {
    private menu() {}

    public static int monitors = 2131689472;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    public static int ic_launcher_round = 2131755010;
  }
  public static final class string {
    private string() {}

    public static int agent_service_monitoring = 2131886108;
    public static int app_name = 2131886130;
    public static int authorization = 2131886155;
    public static int c_id = 2131886162;
    public static int data = 2131886207;
    public static int device_key = 2131886211;
    public static int error_please_try_again = 2131886215;
    public static int iam_server_url = 2131886233;
    public static int loading_please_wait = 2131886238;
    public static int log_in = 2131886239;
    public static int login_activity_title = 2131886240;
    public static int monitors_action_logout = 2131886346;
    public static int monitors_action_privacy = 2131886347;
    public static int monitors_action_reconcile = 2131886348;
    public static int monitors_action_refresh = 2131886349;
    public static int monitors_activity_title = 2131886350;
    public static int monitors_default_select_a_monitor = 2131886351;
    public static int monitors_dialog_logout_message = 2131886352;
    public static int monitors_dialog_logout_negative = 2131886353;
    public static int monitors_navigation_url_monitors = 2131886354;
    public static int name = 2131886421;
    public static int no_network = 2131886425;
    public static int ok = 2131886427;
    public static int poller_app_name = 2131886433;
    public static int preference_agent_key = 2131886434;
    public static int preference_api_key = 2131886435;
    public static int preference_monitor_threads = 2131886436;
    public static int preference_poller_enabled = 2131886437;
    public static int redirect_url = 2131886442;
    public static int register_action_retry = 2131886443;
    public static int register_error_api_key = 2131886444;
    public static int register_error_connection = 2131886445;
    public static int register_error_registration = 2131886446;
    public static int register_error_server = 2131886447;
    public static int register_registering = 2131886448;
    public static int select_account_to_register_poller = 2131886453;
    public static int server_change_key = 2131886455;
    public static int sign_up = 2131886459;
    public static int slide_1_content = 2131886460;
    public static int slide_1_header = 2131886461;
    public static int slide_2_content = 2131886462;
    public static int slide_2_header = 2131886463;
    public static int slide_3_content = 2131886464;
    public static int slide_3_header = 2131886465;
    public static int slide_4_content = 2131886466;
    public static int slide_4_header = 2131886467;
    public static int url_monitor_details_not_applicable = 2131886478;
    public static int url_monitor_details_not_yet_polled = 2131886479;
    public static int url_monitor_details_title_last_polled = 2131886480;
    public static int url_monitor_details_title_response_time = 2131886481;
    public static int url_monitor_details_title_url = 2131886482;
    public static int url_monitor_list_empty = 2131886483;
    public static int version_name = 2131886484;
  }
  public static final class style {
    private style() {}

    public static int MyTheme_MyActionBar_TitleTextStyle = 2131951946;
    public static int appActionBar = 2131952876;
    public static int appTheme = 2131952877;
    public static int app_base_theme_light = 2131952878;
    public static int app_theme_light = 2131952879;
    public static int register_retry_container = 2131952880;
  }
}
