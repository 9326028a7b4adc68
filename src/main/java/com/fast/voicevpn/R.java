package com.fast.voicevpn;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left = 2130772016;

    public static int slide_in_right = 2130772017;

    public static int slide_out_left = 2130772018;

    public static int slide_out_right = 2130772019;
  }

  public static final class array {
    private array() {}

    public static int publicIpAddresses = 2130903040;
  }

  public static final class color {
    private color() {}

    public static int background = 2131099698;

    public static int background_darker = 2131099699;

    public static int border_glowing = 2131099705;

    public static int btn_disabled = 2131099716;

    public static int btn_usual_bg = 2131099717;

    public static int credits_border = 2131099737;

    public static int light_glowing = 2131099786;

    public static int premium_color = 2131100675;

    public static int primary = 2131100676;

    public static int prime_light = 2131100685;

    public static int success = 2131100693;

    public static int text_color = 2131100700;

    public static int text_color_blended = 2131100701;

    public static int vpn_connected = 2131100706;

    public static int vpn_connected_glow = 2131100707;

    public static int vpn_connecting = 2131100708;

    public static int vpn_connecting_glow = 2131100709;

    public static int vpn_disconnected = 2131100710;

    public static int warning_action = 2131100711;

    public static int warning_background = 2131100712;

    public static int warning_text = 2131100713;

    public static int white = 2131100714;
  }

  public static final class dimen {
    private dimen() {}

    public static int achievement_icon_size = 2131165265;

    public static int action_button_height_primary = 2131165266;

    public static int action_button_icon_size_primary = 2131165267;

    public static int action_button_icon_size_secondary = 2131165268;

    public static int action_button_padding_secondary_horizontal = 2131165269;

    public static int action_button_padding_secondary_vertical = 2131165270;

    public static int action_button_spacer_primary = 2131165271;

    public static int blur_radius_dialog = 2131165284;

    public static int border_width = 2131165285;

    public static int button_icon_size = 2131165288;

    public static int corner_radius = 2131165300;

    public static int corner_radius_medium = 2131165301;

    public static int corner_radius_small = 2131165302;

    public static int credits_border_width = 2131165303;

    public static int credits_icon_size = 2131165304;

    public static int credits_min_width = 2131165305;

    public static int credits_padding_horizontal = 2131165306;

    public static int credits_padding_vertical = 2131165307;

    public static int credits_spacer_width = 2131165308;

    public static int elevation_medium = 2131165363;

    public static int elevation_small = 2131165364;

    public static int elevation_tiny = 2131165365;

    public static int header_min_height = 2131165369;

    public static int hero_content_spacing = 2131165370;

    public static int hero_padding_horizontal = 2131165371;

    public static int hero_padding_vertical = 2131165372;

    public static int icon_size_large = 2131165380;

    public static int icon_size_medium = 2131165381;

    public static int icon_size_small = 2131165382;

    public static int icon_size_standard = 2131165383;

    public static int icon_size_status = 2131165384;

    public static int logo_size = 2131165388;

    public static int min_text_area_height = 2131166052;

    public static int padding = 2131166265;

    public static int padding_10 = 2131166266;

    public static int padding_card = 2131166267;

    public static int padding_extra_large = 2131166268;

    public static int padding_header = 2131166269;

    public static int padding_large = 2131166270;

    public static int padding_medium = 2131166271;

    public static int padding_small = 2131166272;

    public static int padding_tiny = 2131166273;

    public static int premium_icon_size = 2131166274;

    public static int premium_text_size = 2131166275;

    public static int progress_bar_height = 2131166276;

    public static int spacer_height = 2131166277;

    public static int spacing_1dp = 2131166278;

    public static int spacing_sections = 2131166279;

    public static int spacing_small = 2131166280;

    public static int spacing_tiny = 2131166281;

    public static int width_stars_container = 2131166291;
  }

  public static final class drawable {
    private drawable() {}

    public static int baseline_adb = 2131230900;

    public static int baseline_add = 2131230901;

    public static int baseline_alt_route = 2131230902;

    public static int baseline_config = 2131230903;

    public static int baseline_content_copy = 2131230904;

    public static int baseline_delete = 2131230905;

    public static int baseline_done = 2131230906;

    public static int baseline_download = 2131230907;

    public static int baseline_edit = 2131230908;

    public static int baseline_file_open = 2131230909;

    public static int baseline_folder_open = 2131230910;

    public static int baseline_link = 2131230911;

    public static int baseline_refresh = 2131230912;

    public static int baseline_settings = 2131230913;

    public static int baseline_vpn_key = 2131230914;

    public static int baseline_vpn_lock_old = 2131230915;

    public static int bottom_sheet_bg = 2131231060;

    public static int coins1 = 2131231086;

    public static int earth = 2131231111;

    public static int ic_arrow_back_24 = 2131231377;

    public static int ic_close = 2131231378;

    public static int ic_drawer = 2131231379;

    public static int ic_launcher = 2131231132;

    public static int logo = 2131231142;

    public static int power_settings_new = 2131231371;

    public static int voicevpn_mono = 2131231375;

    public static int vpn_key = 2131231376;
  }

  public static final class id {
    private id() {}

    public static int addressEditText = 2131296338;

    public static int appContainer = 2131296352;

    public static int appIcon = 2131296353;

    public static int appName = 2131296354;

    public static int appVersion = 2131296355;

    public static int appsList = 2131296374;

    public static int appsRouting = 2131296375;

    public static int appsRoutingExcludeMode = 2131296376;

    public static int appsRoutingIncludeMode = 2131296377;

    public static int appsRoutingSave = 2131296378;

    public static int assets = 2131296381;

    public static int bootAutoStart = 2131296469;

    public static int bypassLan = 2131296486;

    public static int config = 2131296549;

    public static int configs = 2131296550;

    public static int copyLogs = 2131296561;

    public static int deleteLogs = 2131296575;

    public static int drawerLayout = 2131296601;

    public static int drawerMain = 2131296602;

    public static int enableIpV6 = 2131296614;

    public static int fromClipboard = 2131296641;

    public static int geoIpAddress = 2131296644;

    public static int geoIpDate = 2131296645;

    public static int geoIpDelete = 2131296646;

    public static int geoIpDownload = 2131296647;

    public static int geoIpFile = 2131296648;

    public static int geoIpInstalled = 2131296649;

    public static int geoIpProgress = 2131296650;

    public static int geoIpSetup = 2131296651;

    public static int geoSiteAddress = 2131296652;

    public static int geoSiteDate = 2131296653;

    public static int geoSiteDelete = 2131296654;

    public static int geoSiteDownload = 2131296655;

    public static int geoSiteFile = 2131296656;

    public static int geoSiteInstalled = 2131296657;

    public static int geoSiteProgress = 2131296658;

    public static int geoSiteSetup = 2131296659;

    public static int hotspotInterface = 2131296681;

    public static int isActiveSwitch = 2131296908;

    public static int isSelected = 2131296909;

    public static int linkCard = 2131296935;

    public static int linkDelete = 2131296936;

    public static int linkEdit = 2131296937;

    public static int linkName = 2131296938;

    public static int linkType = 2131296939;

    public static int links = 2131296940;

    public static int linksRecyclerView = 2131296941;

    public static int linksTab = 2131296942;

    public static int listRecycler = 2131296944;

    public static int logs = 2131296948;

    public static int logsScrollView = 2131296949;

    public static int logsTextView = 2131296950;

    public static int modeRadioGroup = 2131297168;

    public static int nameEditText = 2131297202;

    public static int navView = 2131297209;

    public static int newLink = 2131297223;

    public static int newProfile = 2131297224;

    public static int packageName = 2131297255;

    public static int pingAddress = 2131297268;

    public static int pingBox = 2131297269;

    public static int pingResult = 2131297270;

    public static int pingTimeout = 2131297271;

    public static int primaryDns = 2131297277;

    public static int primaryDnsV6 = 2131297278;

    public static int profilesRecyclerView = 2131297280;

    public static int refreshLinks = 2131297286;

    public static int refreshLinksInterval = 2131297287;

    public static int refreshLinksOnOpen = 2131297288;

    public static int saveConfigs = 2131297301;

    public static int saveProfile = 2131297302;

    public static int saveSettings = 2131297303;

    public static int scanQrCode = 2131297308;

    public static int search = 2131297315;

    public static int secondaryDns = 2131297327;

    public static int secondaryDnsV6 = 2131297328;

    public static int serverName = 2131297332;

    public static int serversRecyclerView = 2131297333;

    public static int settings = 2131297334;

    public static int socksAddress = 2131297351;

    public static int socksPassword = 2131297352;

    public static int socksPort = 2131297353;

    public static int socksUdp = 2131297354;

    public static int socksUsername = 2131297355;

    public static int tabLayout = 2131297386;

    public static int tetheringInterface = 2131297403;

    public static int toggleButton = 2131297426;

    public static int toolbar = 2131297427;

    public static int toolsVersion = 2131297428;

    public static int tproxyAddress = 2131297435;

    public static int tproxyAutoConnect = 2131297436;

    public static int tproxyBypassWiFi = 2131297437;

    public static int tproxyHotspot = 2131297438;

    public static int tproxyPort = 2131297439;

    public static int tproxyTethering = 2131297440;

    public static int transparentProxy = 2131297451;

    public static int tun2socks = 2131297453;

    public static int tunAddress = 2131297454;

    public static int tunAddressV6 = 2131297455;

    public static int tunMtu = 2131297456;

    public static int tunName = 2131297457;

    public static int tunPrefix = 2131297458;

    public static int tunPrefixV6 = 2131297459;

    public static int tunRoutes = 2131297460;

    public static int tunRoutesEditText = 2131297461;

    public static int typeRadioGroup = 2131297464;

    public static int userAgentEditText = 2131297470;

    public static int viewPager = 2131297473;

    public static int xrayCoreDelete = 2131297495;

    public static int xrayCoreFile = 2131297496;

    public static int xrayCoreInstalled = 2131297497;

    public static int xrayCoreSetup = 2131297498;

    public static int xrayCoreVersion = 2131297499;
  }

  public static final class layout {
    private layout() {}

    public static int activity_apps_routing = 2131492892;

    public static int activity_assets = 2131492893;

    public static int activity_configs = 2131492894;

    public static int activity_links = 2131492895;

    public static int activity_logs = 2131492896;

    public static int activity_main = 2131492897;

    public static int activity_settings = 2131492898;

    public static int fragment_servers_bottom_sheet = 2131493109;

    public static int item_recycler_exclude = 2131493112;

    public static int item_server = 2131493113;

    public static int layout_link_form = 2131493114;

    public static int layout_link_item = 2131493115;

    public static int layout_tun_routes = 2131493116;

    public static int loading_dialog = 2131493118;

    public static int tab_advanced_settings = 2131493247;

    public static int tab_basic_settings = 2131493248;

    public static int tab_config = 2131493249;
  }

  public static final class menu {
    private menu() {}

    public static int menu_apps_routing = 2131623939;

    public static int menu_configs = 2131623940;

    public static int menu_drawer = 2131623941;

    public static int menu_links = 2131623942;

    public static int menu_logs = 2131623943;

    public static int menu_main = 2131623944;

    public static int menu_profile = 2131623945;

    public static int menu_settings = 2131623946;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int banner = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int achievement_goal_label = 2131886108;

    public static int achievement_level_label = 2131886109;

    public static int achievement_progress_label = 2131886110;

    public static int achievement_progress_title = 2131886111;

    public static int achievement_reward_applied = 2131886112;

    public static int achievement_unlock_hint = 2131886113;

    public static int achievement_unlocked_body = 2131886114;

    public static int achievement_unlocked_title = 2131886115;

    public static int achievements = 2131886116;

    public static int ads_loading = 2131886117;

    public static int ads_ready_now = 2131886118;

    public static int ads_watch_explanation = 2131886119;

    public static int appIcon = 2131886121;

    public static int appName = 2131886122;

    public static int appsRouting = 2131886136;

    public static int appsRoutingExcludeMode = 2131886137;

    public static int appsRoutingIncludeMode = 2131886138;

    public static int appsRoutingSave = 2131886139;

    public static int assets = 2131886140;

    public static int automatic_server_choice = 2131886142;

    public static int balance_frozen_msg = 2131886143;

    public static int balance_unlimited_active = 2131886144;

    public static int bootAutoStart = 2131886196;

    public static int bug_report_date = 2131886202;

    public static int bug_report_helper = 2131886203;

    public static int bug_report_hint = 2131886204;

    public static int bug_report_msg_1 = 2131886205;

    public static int bug_report_msg_2 = 2131886206;

    public static int bug_report_submit = 2131886207;

    public static int bug_report_submitting = 2131886208;

    public static int bug_report_thanks = 2131886209;

    public static int bug_report_title = 2131886210;

    public static int button_free_credits = 2131886211;

    public static int button_no_ads = 2131886212;

    public static int button_watch_rewarded_ads = 2131886213;

    public static int buy_credits = 2131886214;

    public static int bypassLan = 2131886215;

    public static int cancel = 2131886226;

    public static int choose_server = 2131886238;

    public static int closeLink = 2131886240;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886243;

    public static int configs = 2131886262;

    public static int copyLogs = 2131886263;

    public static int createLink = 2131886265;

    public static int credit_earn_achievements = 2131886266;

    public static int credit_earn_games = 2131886267;

    public static int credit_earn_referral = 2131886268;

    public static int credit_free_watch_desc = 2131886269;

    public static int credit_free_watch_title = 2131886270;

    public static int credit_hero_helper = 2131886271;

    public static int credit_hero_premium_helper = 2131886272;

    public static int credit_hero_title = 2131886273;

    public static int credit_more_achievements_desc = 2131886274;

    public static int credit_more_games_desc = 2131886275;

    public static int credit_more_referral_desc = 2131886276;

    public static int credit_more_ways = 2131886277;

    public static int credit_more_ways_desc = 2131886278;

    public static int credit_paid_info_desc = 2131886279;

    public static int credit_paid_info_title = 2131886280;

    public static int credit_sub_info_desc = 2131886281;

    public static int credit_sub_info_title = 2131886282;

    public static int credit_system_explainer = 2131886283;

    public static int credit_system_info_title = 2131886284;

    public static int ct_1month_full = 2131886285;

    public static int ct_1week_full = 2131886286;

    public static int ct_24h_access = 2131886287;

    public static int ct_2_weeks_work_hours = 2131886288;

    public static int ct_3_days_work_hours = 2131886289;

    public static int ct_60_days_work_hours = 2131886290;

    public static int ct_6_months_work_hours = 2131886291;

    public static int ct_72h_access = 2131886292;

    public static int ct_annual = 2131886293;

    public static int ct_best_value = 2131886294;

    public static int ct_monthly = 2131886295;

    public static int ct_most_popular = 2131886296;

    public static int ct_no_limits = 2131886297;

    public static int ct_save_40 = 2131886298;

    public static int ct_smart_choice = 2131886299;

    public static int ct_unlimited_access = 2131886300;

    public static int deleteIcon = 2131886304;

    public static int deleteLogs = 2131886305;

    public static int disconnect = 2131886306;

    public static int disconnect_vpn_message = 2131886307;

    public static int disconnect_vpn_title = 2131886308;

    public static int downloadIcon = 2131886309;

    public static int drawerClose = 2131886310;

    public static int drawerOpen = 2131886311;

    public static int editIcon = 2131886330;

    public static int editLink = 2131886331;

    public static int editProfile = 2131886332;

    public static int email_support = 2131886333;

    public static int enableIpV6 = 2131886334;

    public static int feedback_helper = 2131886344;

    public static int feedback_hint = 2131886345;

    public static int feedback_intro = 2131886346;

    public static int feedback_prompt_later = 2131886347;

    public static int feedback_prompt_message = 2131886348;

    public static int feedback_prompt_title = 2131886349;

    public static int feedback_prompt_yes = 2131886350;

    public static int feedback_rating_title = 2131886351;

    public static int feedback_submit = 2131886352;

    public static int feedback_submitting = 2131886353;

    public static int feedback_thanks = 2131886354;

    public static int feedback_title = 2131886355;

    public static int fileOpenIcon = 2131886356;

    public static int forbiddenHttp = 2131886357;

    public static int free_credits = 2131886358;

    public static int fromClipboard = 2131886359;

    public static int games = 2131886360;

    public static int gcm_defaultSenderId = 2131886361;

    public static int geoIp = 2131886362;

    public static int geoIpAddress = 2131886363;

    public static int geoSite = 2131886364;

    public static int geoSiteAddress = 2131886365;

    public static int give_feedback = 2131886366;

    public static int google_api_key = 2131886367;

    public static int google_app_id = 2131886368;

    public static int google_crash_reporting_api_key = 2131886369;

    public static int google_storage_bucket = 2131886370;

    public static int hiw_special_conditions = 2131886372;

    public static int hiw_status = 2131886373;

    public static int hiw_unlimited_active = 2131886374;

    public static int hotspotInterface = 2131886375;

    public static int ignore = 2131886377;

    public static int info_balance_frozen = 2131886380;

    public static int info_credit_rate = 2131886381;

    public static int info_credits_keep_running = 2131886382;

    public static int info_premium_active = 2131886383;

    public static int info_stay_above_zero = 2131886384;

    public static int info_top_up_anytime = 2131886385;

    public static int info_unlimited_unlocked = 2131886386;

    public static int invalidLink = 2131886387;

    public static int invalidProfile = 2131886388;

    public static int label_subscriptions = 2131886390;

    public static int level_1_desc = 2131886391;

    public static int level_2_desc = 2131886392;

    public static int level_3_desc = 2131886393;

    public static int levels_explanation = 2131886394;

    public static int linkAddress = 2131886395;

    public static int linkIsActive = 2131886396;

    public static int linkName = 2131886397;

    public static int linkUserAgent = 2131886398;

    public static int links = 2131886399;

    public static int loading = 2131886400;

    public static int logs = 2131886401;

    public static int low_credit_1h_body = 2131886402;

    public static int low_credit_1h_title = 2131886403;

    public static int low_credit_30m_body = 2131886404;

    public static int low_credit_30m_title = 2131886405;

    public static int low_credit_body = 2131886406;

    public static int low_credit_title = 2131886407;

    public static int metric_bug_reports_sent = 2131886566;

    public static int metric_countries_used_unique = 2131886567;

    public static int metric_credits_earned_free = 2131886568;

    public static int metric_days_opened_streak = 2131886569;

    public static int metric_games_played = 2131886570;

    public static int metric_generic = 2131886571;

    public static int metric_quizzes_completed = 2131886572;

    public static int metric_rewarded_ads_watched = 2131886573;

    public static int metric_servers_used_unique = 2131886574;

    public static int metric_store_review_submitted = 2131886575;

    public static int metric_traffic_total_megabytes = 2131886576;

    public static int metric_vpn_time_total_minutes = 2131886577;

    public static int newLink = 2131886647;

    public static int newProfile = 2131886648;

    public static int noValue = 2131886649;

    public static int no_server_available = 2131886850;

    public static int note_ads_depend = 2131886651;

    public static int note_subscriptions = 2131886652;

    public static int offline_warning = 2131886653;

    public static int ok = 2131886654;

    public static int onlyHttps = 2131886655;

    public static int openJson = 2131886656;

    public static int panel_before_text = 2131886657;

    public static int panel_credit_buy = 2131886658;

    public static int panel_credit_buy_label = 2131886659;

    public static int panel_credit_connect_credits = 2131886660;

    public static int panel_credit_minus_credits = 2131886661;

    public static int panel_credit_per_30min = 2131886662;

    public static int panel_credit_plus_credits = 2131886663;

    public static int panel_credit_toggle = 2131886664;

    public static int panel_credit_watch_ad = 2131886665;

    public static int panel_title_balance = 2131886666;

    public static int panel_title_conditions = 2131886667;

    public static int panel_title_credit_system = 2131886668;

    public static int panel_title_get_free = 2131886669;

    public static int pingAddress = 2131886675;

    public static int pingConnected = 2131886676;

    public static int pingNotConnected = 2131886677;

    public static int pingTimeout = 2131886678;

    public static int primaryDns = 2131886679;

    public static int primaryDnsV6 = 2131886680;

    public static int profileConfig = 2131886681;

    public static int profileName = 2131886682;

    public static int project_id = 2131886683;

    public static int purchase_error_button = 2131886684;

    public static int purchase_error_subtitle = 2131886685;

    public static int purchase_error_title = 2131886686;

    public static int purchase_processing_subtitle = 2131886687;

    public static int purchase_processing_title = 2131886688;

    public static int purchase_success_button = 2131886689;

    public static int purchase_success_subtitle = 2131886690;

    public static int purchase_success_title = 2131886691;

    public static int quizzes = 2131886692;

    public static int reconnection_attempt = 2131886695;

    public static int refreshLinks = 2131886696;

    public static int refreshLinksInterval = 2131886697;

    public static int refreshLinksOnOpen = 2131886698;

    public static int report_bug = 2131886699;

    public static int revenuecat_api_key = 2131886700;

    public static int saveConfigs = 2131886701;

    public static int saveProfile = 2131886702;

    public static int saveSettings = 2131886703;

    public static int scanQrCode = 2131886704;

    public static int secondaryDns = 2131886709;

    public static int secondaryDnsV6 = 2131886710;

    public static int section_free = 2131886711;

    public static int section_info = 2131886712;

    public static int section_paid = 2131886713;

    public static int send_referral_link = 2131886715;

    public static int server_problem_cancel = 2131886716;

    public static int server_problem_disconnect = 2131886717;

    public static int server_problem_message = 2131886718;

    public static int server_problem_switch_now = 2131886719;

    public static int server_problem_title = 2131886720;

    public static int server_slow_message = 2131886721;

    public static int server_switched_notification_message = 2131886722;

    public static int server_switched_notification_title = 2131886723;

    public static int settings = 2131886724;

    public static int share_subject = 2131886725;

    public static int share_subtitle = 2131886726;

    public static int share_text = 2131886727;

    public static int share_title = 2131886728;

    public static int snackbar_failed_share = 2131886731;

    public static int snackbar_purchase_error = 2131886733;

    public static int snakebar_ads_unavailable_body = 2131886734;

    public static int snakebar_ads_unavailable_title = 2131886735;

    public static int socksAddress = 2131886736;

    public static int socksPassword = 2131886737;

    public static int socksPort = 2131886738;

    public static int socksUdp = 2131886739;

    public static int socksUsername = 2131886740;

    public static int stats = 2131886744;

    public static int stats_30_day_avg = 2131886745;

    public static int stats_avg_per_day = 2131886746;

    public static int stats_avg_session = 2131886747;

    public static int stats_back_cd = 2131886748;

    public static int stats_connected_generic = 2131886749;

    public static int stats_current_speed = 2131886750;

    public static int stats_download = 2131886751;

    public static int stats_duration = 2131886752;

    public static int stats_ended = 2131886753;

    public static int stats_ethernet = 2131886754;

    public static int stats_last_7_days = 2131886755;

    public static int stats_mobile = 2131886756;

    public static int stats_most_used_net = 2131886757;

    public static int stats_most_used_server = 2131886758;

    public static int stats_network = 2131886759;

    public static int stats_no_connection = 2131886760;

    public static int stats_peak_speed = 2131886761;

    public static int stats_per_day_suffix = 2131886762;

    public static int stats_section_current_session = 2131886763;

    public static int stats_section_last_session = 2131886764;

    public static int stats_section_long_term = 2131886765;

    public static int stats_section_status = 2131886766;

    public static int stats_section_usage_summary = 2131886767;

    public static int stats_server = 2131886768;

    public static int stats_started = 2131886769;

    public static int stats_status_connected = 2131886770;

    public static int stats_status_disconnected = 2131886771;

    public static int stats_this_month = 2131886772;

    public static int stats_title = 2131886773;

    public static int stats_today = 2131886774;

    public static int stats_total_suffix = 2131886775;

    public static int stats_total_traffic = 2131886776;

    public static int stats_total_vpn_time = 2131886777;

    public static int stats_unknown = 2131886778;

    public static int stats_upload = 2131886779;

    public static int stats_vpn = 2131886780;

    public static int stats_vpn_status = 2131886781;

    public static int stats_vpn_time = 2131886782;

    public static int stats_wifi = 2131886783;

    public static int subtitle_about = 2131886785;

    public static int subtitle_advanced_settings = 2131886786;

    public static int subtitle_apps_routing = 2131886787;

    public static int subtitle_contact = 2131886788;

    public static int subtitle_eula = 2131886789;

    public static int subtitle_privacy = 2131886790;

    public static int subtitle_telegram_channel = 2131886791;

    public static int subtitle_terms = 2131886792;

    public static int tap_to_connect = 2131886795;

    public static int tetheringInterface = 2131886797;

    public static int tile_currency_label = 2131886798;

    public static int time_and = 2131886799;

    public static int time_continuous_use = 2131886800;

    public static int time_day = 2131886801;

    public static int time_days = 2131886802;

    public static int time_hour = 2131886803;

    public static int time_hours = 2131886804;

    public static int time_week = 2131886805;

    public static int time_weeks = 2131886806;

    public static int time_workday_use = 2131886807;

    public static int time_working_day = 2131886808;

    public static int time_working_days = 2131886809;

    public static int title_about = 2131886810;

    public static int title_contact_us = 2131886811;

    public static int title_eula = 2131886812;

    public static int title_privacy_policy = 2131886813;

    public static int title_telegram_channel = 2131886814;

    public static int title_terms_conditions = 2131886815;

    public static int toast_game_quiz_already_rewarded = 2131886816;

    public static int toast_game_quiz_rewarded = 2131886817;

    public static int toast_no_browser_found = 2131886818;

    public static int tproxyAddress = 2131886821;

    public static int tproxyAutoConnect = 2131886822;

    public static int tproxyBypassWiFi = 2131886823;

    public static int tproxyHotspot = 2131886824;

    public static int tproxyPort = 2131886825;

    public static int tproxyTethering = 2131886826;

    public static int transparentProxy = 2131886827;

    public static int tun2socks = 2131886828;

    public static int tunAddress = 2131886829;

    public static int tunAddressV6 = 2131886830;

    public static int tunMtu = 2131886831;

    public static int tunName = 2131886832;

    public static int tunPrefix = 2131886833;

    public static int tunPrefixV6 = 2131886834;

    public static int tunRoutes = 2131886835;

    public static int updateLink = 2131886836;

    public static int url_about = 2131886837;

    public static int url_contact_us = 2131886838;

    public static int url_eula = 2131886839;

    public static int url_games = 2131886840;

    public static int url_official_website = 2131886841;

    public static int url_play_store = 2131886842;

    public static int url_privacy = 2131886843;

    public static int url_quizzes = 2131886844;

    public static int url_telegram_channel = 2131886845;

    public static int url_terms = 2131886846;

    public static int vpnStart = 2131886847;

    public static int vpnStop = 2131886848;

    public static int widget_label_credits = 2131886849;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951628;

    public static int TransparentTheme = 2131952449;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2132082694;
  }
}
