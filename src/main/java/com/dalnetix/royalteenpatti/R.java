package com.dalnetix.royalteenpatti;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 2131820545;
        public static int config = 2131820547;

        private xml() {
        }
    }

    public static final class string {
        public static int activity_name = 2131623963;
        public static int app_name = 2131623965;
        public static int default_web_client_id = 2131624014;
        public static int fb_app_id = 2131624015;
        public static int fb_app_name = 2131624016;
        public static int fb_client_token = 2131624017;
        public static int gcm_defaultSenderId = 2131624019;
        public static int google_api_key = 2131624020;
        public static int google_app_id = 2131624021;
        public static int google_crash_reporting_api_key = 2131624022;
        public static int google_storage_bucket = 2131624023;
        public static int launcher_name = 2131624024;
        public static int project_id = 2131624026;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 2131689746;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_action_next_item = 2131165317;
        public static int ic_action_previous_item = 2131165318;
        public static int ic_action_remove = 2131165319;
        public static int ic_cdv_splashscreen = 2131165326;

        private drawable() {
        }
    }

    public static final class color {
        public static int cdv_splashscreen_background = 2131034163;

        private color() {
        }
    }

    public static final class bool {
        public static int fb_advertiser_id_collection_enabled = 2130968578;
        public static int fb_auto_log_app_events_enabled = 2130968579;
        public static int fb_hybrid_app_events = 2130968580;

        private bool() {
        }
    }
}
