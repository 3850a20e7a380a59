package com.lannodor.watch_user;

/** Application-specific resources. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int white = 2131034901;
    }

    public static final class dimen {
        private dimen() {}

        public static int app_bar_height = 2131099729;
        public static int fab_margin = 2131099793;
        public static int text_margin = 2131100445;
    }

    public static final class drawable {
        private drawable() {}

        public static int bluetooth_off = 2131165306;
        public static int border = 2131165307;
        public static int circular_button_background = 2131165316;
        public static int circular_image_background = 2131165317;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_stat_name = 2131165364;
        public static int no_internet = 2131165425;
        public static int settings = 2131165439;
    }

    public static final class id {
        private id() {}

        public static int about_button = 2131230734;
        public static int action_settings = 2131230789;
        public static int alert_button = 2131230797;
        public static int alert_name = 2131230798;
        public static int buttonGoToNetworkSettings = 2131230827;
        public static int buttonGoToSettings = 2131230828;
        public static int imageViewWarning = 2131230966;
        public static int linearLayout = 2131230986;
        public static int login = 2131230989;
        public static int main = 2131230991;
        public static int nestedScrollView = 2131231058;
        public static int pass = 2131231096;
        public static int profile_button = 2131231106;
        public static int resident_alert = 2131231113;
        public static int resident_image = 2131231114;
        public static int resident_image_name = 2131231115;
        public static int resident_name = 2131231116;
        public static int simpleProgressBar = 2131231153;
        public static int username = 2131231240;
        public static int webviewid = 2131231251;
    }

    public static final class layout {
        private layout() {}

        public static int activity_alert = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int activity_webview = 2131427359;
        public static int alert_item = 2131427360;
        public static int content_scrolling = 2131427361;
        public static int dialog_bluetooth_off = 2131427379;
        public static int dialog_network_off = 2131427380;
        public static int resident_item = 2131427440;
    }

    public static final class menu {
        private menu() {}

        public static int menu_alert = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int HostUrl = 2131820544;
        public static int JavaScriptInterface = 2131820545;
        public static int Nottification_settings = 2131820546;
        public static int action_settings = 2131820574;
        public static int allow = 2131820575;
        public static int allow_bluetooth = 2131820576;
        public static int androidId = 2131820577;
        public static int androidImei = 2131820578;
        public static int app_name = 2131820580;
        public static int channel_description = 2131820595;
        public static int channel_name = 2131820596;
        public static int china = 2131820600;
        public static int default_notification_channel_id = 2131820620;
        public static int default_web_client_id = 2131820621;
        public static int dialog_action_negative = 2131820622;
        public static int domain_error_msg = 2131820623;
        public static int domain_error_title = 2131820624;
        public static int domain_name_china = 2131820625;
        public static int domain_name_int = 2131820626;
        public static int firebase_database_url = 2131820633;
        public static int gcm_defaultSenderId = 2131820634;
        public static int google_api_key = 2131820635;
        public static int google_app_id = 2131820636;
        public static int google_crash_reporting_api_key = 2131820637;
        public static int google_storage_bucket = 2131820638;
        public static int hostKey = 2131820640;
        public static int hostLink = 2131820641;
        public static int in_order_to_update_please_allow_lannodor_to_install_unknown_apps = 2131820643;
        public static int isDevelop = 2131820644;
        public static int isFromStore = 2131820645;
        public static int loggedIn = 2131820647;
        public static int no_internet = 2131820748;
        public static int notification_message = 2131820749;
        public static int notification_title = 2131820750;
        public static int notifications_channel_id = 2131820751;
        public static int notifications_group = 2131820752;
        public static int project_id = 2131820758;
        public static int tagLocation = 2131820766;
        public static int title_activity_alert = 2131820767;
        public static int token = 2131820768;
        public static int token_type = 2131820769;
        public static int token_type_firebase = 2131820770;
        public static int token_type_tpns = 2131820771;
        public static int user_tag = 2131820772;
        public static int version = 2131820773;
        public static int version_update_fails = 2131820774;
        public static int lannodor_application_update = 2131820775;
        public static int lannodor_is_running = 2131820776;
        public static int webClientCurrentVersion = 2131820777;
        public static int webClientVersion = 2131820778;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Lannodor = 2131886200;
        public static int Theme_Lannodor = 2131886710;
        public static int Theme_Lannodor_AppBarOverlay = 2131886711;
        public static int Theme_Lannodor_NoActionBar = 2131886712;
        public static int Theme_Lannodor_PopupOverlay = 2131886713;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int provider_paths = 2132017154;
    }
}
