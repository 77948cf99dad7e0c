package app.evdatix.weather;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f05006b;

    public static int purple_200 = 0x7f050304;

    public static int purple_500 = 0x7f050305;

    public static int purple_700 = 0x7f050306;

    public static int teal_200 = 0x7f050313;

    public static int teal_700 = 0x7f050314;

    public static int white = 0x7f050319;

    private color() {}
  }

  public static final class drawable {
    public static int alibabacloud = 0x7f070077;

    public static int anthropic = 0x7f070078;

    public static int deepseek = 0x7f070096;

    public static int github = 0x7f07009c;

    public static int google = 0x7f07009d;

    public static int ic_launcher_background = 0x7f0700aa;

    public static int ic_launcher_foreground = 0x7f0700ab;

    public static int ic_launcher_monochrome = 0x7f0700ac;

    public static int openai = 0x7f0700fe;

    public static int openrouter = 0x7f0700ff;

    public static int zhipu = 0x7f070103;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int about_datasource_statement = 0x7f0f001b;

    public static int about_privacy_statement = 0x7f0f001c;

    public static int action_export_card = 0x7f0f001d;

    public static int ai_advice_car_wash = 0x7f0f001e;

    public static int ai_advice_clothing = 0x7f0f001f;

    public static int ai_advice_outdoor = 0x7f0f0020;

    public static int ai_advice_sun = 0x7f0f0021;

    public static int ai_advice_umbrella = 0x7f0f0022;

    public static int ai_base_url_hint = 0x7f0f0023;

    public static int ai_disclaimer = 0x7f0f0024;

    public static int ai_error_analysis_failed = 0x7f0f0025;

    public static int ai_error_connection_failed = 0x7f0f0026;

    public static int ai_error_missing_api_key = 0x7f0f0027;

    public static int ai_error_title = 0x7f0f0028;

    public static int ai_error_unparseable = 0x7f0f0029;

    public static int ai_flame_service_notice = 0x7f0f002a;

    public static int ai_label_base_url = 0x7f0f002b;

    public static int ai_label_model = 0x7f0f002c;

    public static int ai_label_provider = 0x7f0f002d;

    public static int ai_model_hint = 0x7f0f002e;

    public static int ai_privacy_guarantee = 0x7f0f002f;

    public static int ai_provider_anthropic = 0x7f0f0030;

    public static int ai_provider_custom = 0x7f0f0031;

    public static int ai_provider_deepseek = 0x7f0f0032;

    public static int ai_provider_gemini = 0x7f0f0033;

    public static int ai_provider_openai = 0x7f0f0034;

    public static int ai_provider_openrouter = 0x7f0f0035;

    public static int ai_provider_qwen = 0x7f0f0036;

    public static int ai_provider_zhipu = 0x7f0f0037;

    public static int ai_retrying_status = 0x7f0f0038;

    public static int ai_run_analysis = 0x7f0f0039;

    public static int ai_running = 0x7f0f003a;

    public static int ai_section_title = 0x7f0f003b;

    public static int ai_streaming_status = 0x7f0f003c;

    public static int ai_test_connection = 0x7f0f003d;

    public static int ai_test_failed = 0x7f0f003e;

    public static int ai_test_latency = 0x7f0f003f;

    public static int app_desc = 0x7f0f0041;

    public static int app_name = 0x7f0f0042;

    public static int btn_apply = 0x7f0f004a;

    public static int btn_cancel = 0x7f0f004b;

    public static int btn_close = 0x7f0f004c;

    public static int btn_confirm = 0x7f0f004d;

    public static int btn_save_apply = 0x7f0f004e;

    public static int card_copyright = 0x7f0f0056;

    public static int card_scan_hint = 0x7f0f0057;

    public static int card_updated = 0x7f0f0058;

    public static int check_updates = 0x7f0f005c;

    public static int color_blue = 0x7f0f0060;

    public static int color_dynamic = 0x7f0f0061;

    public static int color_green = 0x7f0f0062;

    public static int color_red = 0x7f0f0063;

    public static int color_style_soft = 0x7f0f0064;

    public static int color_style_vivid = 0x7f0f0065;

    public static int credits_ai_support = 0x7f0f0078;

    public static int credits_gemini = 0x7f0f0079;

    public static int credits_github = 0x7f0f007a;

    public static int credits_websites = 0x7f0f007b;

    public static int custom_api = 0x7f0f007c;

    public static int default_geocoding_cascade = 0x7f0f007e;

    public static int default_map_cascade = 0x7f0f007f;

    public static int device_time = 0x7f0f0081;

    public static int dialog_custom_color = 0x7f0f0082;

    public static int endpoint_fallback_notice = 0x7f0f0084;

    public static int endpoint_geocoding_title = 0x7f0f0085;

    public static int endpoint_map_tile = 0x7f0f0086;

    public static int endpoint_map_tile_title = 0x7f0f0087;

    public static int endpoint_reset = 0x7f0f0088;

    public static int endpoint_weather = 0x7f0f0089;

    public static int endpoint_weather_title = 0x7f0f008a;

    public static int export_screenshot = 0x7f0f008d;

    public static int export_toast_failed = 0x7f0f008e;

    public static int forecast_daily = 0x7f0f0092;

    public static int forecast_hourly = 0x7f0f0093;

    public static int humidity = 0x7f0f0095;

    public static int label_api_key = 0x7f0f009a;

    public static int label_api_key_replace = 0x7f0f009b;

    public static int label_location_format = 0x7f0f009c;

    public static int label_user_agent = 0x7f0f009d;

    public static int lang_en = 0x7f0f009e;

    public static int lang_es = 0x7f0f009f;

    public static int lang_ja = 0x7f0f00a0;

    public static int lang_ko = 0x7f0f00a1;

    public static int lang_ru = 0x7f0f00a2;

    public static int lang_system = 0x7f0f00a3;

    public static int lang_zh_hans = 0x7f0f00a4;

    public static int lang_zh_hant = 0x7f0f00a5;

    public static int link_main_site = 0x7f0f00a6;

    public static int link_short_url = 0x7f0f00a7;

    public static int link_web_app = 0x7f0f00a8;

    public static int local_time = 0x7f0f00a9;

    public static int locate_button = 0x7f0f00aa;

    public static int map_close = 0x7f0f00f4;

    public static int map_data = 0x7f0f00f5;

    public static int map_tap_hint = 0x7f0f00f6;

    public static int map_title = 0x7f0f00f7;

    public static int mode_dark = 0x7f0f010e;

    public static int mode_light = 0x7f0f010f;

    public static int mode_system = 0x7f0f0110;

    public static int my_location = 0x7f0f014f;

    public static int nav_ai = 0x7f0f0150;

    public static int nav_settings = 0x7f0f0151;

    public static int nav_weather = 0x7f0f0152;

    public static int palette_custom = 0x7f0f0155;

    public static int palette_lavender = 0x7f0f0156;

    public static int palette_marigold = 0x7f0f0157;

    public static int palette_matcha = 0x7f0f0158;

    public static int palette_mint = 0x7f0f0159;

    public static int palette_rose = 0x7f0f015a;

    public static int precipitation = 0x7f0f0160;

    public static int preset_cartodb = 0x7f0f0161;

    public static int preset_flame_default = 0x7f0f0162;

    public static int preset_gaode_sat = 0x7f0f0163;

    public static int preset_google_sat = 0x7f0f0164;

    public static int preset_met_norway = 0x7f0f0165;

    public static int preset_nominatim = 0x7f0f0166;

    public static int preset_open_meteo = 0x7f0f0167;

    public static int preset_osm = 0x7f0f0168;

    public static int preset_photon = 0x7f0f0169;

    public static int pressure = 0x7f0f016a;

    public static int provider_gaode = 0x7f0f016b;

    public static int provider_google_maps = 0x7f0f016c;

    public static int provider_osm = 0x7f0f016d;

    public static int retry = 0x7f0f0170;

    public static int search_hint = 0x7f0f0171;

    public static int settings_about = 0x7f0f0177;

    public static int settings_appearance = 0x7f0f0178;

    public static int settings_dark_mode = 0x7f0f0179;

    public static int settings_endpoints = 0x7f0f017a;

    public static int settings_endpoints_collapse = 0x7f0f017b;

    public static int settings_endpoints_expand = 0x7f0f017c;

    public static int settings_language = 0x7f0f017d;

    public static int settings_palette = 0x7f0f017e;

    public static int settings_pure_black = 0x7f0f017f;

    public static int settings_theme_mode = 0x7f0f0180;

    public static int status_empty_search = 0x7f0f0187;

    public static int status_fetch_failed = 0x7f0f0188;

    public static int status_loading = 0x7f0f0189;

    public static int status_locating = 0x7f0f018a;

    public static int status_location_denied = 0x7f0f018b;

    public static int status_no_weather_info = 0x7f0f018c;

    public static int today = 0x7f0f0190;

    public static int unit_celsius = 0x7f0f0193;

    public static int unit_fahrenheit = 0x7f0f0194;

    public static int update_available = 0x7f0f0195;

    public static int update_failed = 0x7f0f0196;

    public static int update_latest = 0x7f0f0197;

    public static int update_none = 0x7f0f0198;

    public static int updated_at = 0x7f0f0199;

    public static int url_template_hint = 0x7f0f019a;

    public static int url_zxy_hint = 0x7f0f019b;

    public static int wind = 0x7f0f019c;

    public static int wx_clear_day = 0x7f0f019d;

    public static int wx_clear_night = 0x7f0f019e;

    public static int wx_cloudy = 0x7f0f019f;

    public static int wx_fog = 0x7f0f01a0;

    public static int wx_hail = 0x7f0f01a1;

    public static int wx_partly_day = 0x7f0f01a2;

    public static int wx_partly_night = 0x7f0f01a3;

    public static int wx_rain = 0x7f0f01a4;

    public static int wx_sleet = 0x7f0f01a5;

    public static int wx_snow = 0x7f0f01a6;

    public static int wx_thunder = 0x7f0f01a7;

    public static int action_api_url = 0x7f0f01a8;

    public static int action_user_agent = 0x7f0f01a9;

    public static int settings_advanced_alpha_badge = 0x7f0f01aa;

    public static int settings_advanced_reset_defaults = 0x7f0f01ab;

    public static int endpoint_weather_api_url = 0x7f0f01ac;

    public static int endpoint_geocoding_url = 0x7f0f01ad;

    public static int endpoint_map_tile_url = 0x7f0f01ae;

    public static int endpoint_user_agent_optional = 0x7f0f01af;

    public static int endpoint_api_key_optional = 0x7f0f01b0;

    private string() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int file_paths = 0x7f120002;

    private xml() {}
  }
}
