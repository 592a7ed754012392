package com.tordenia.rfpush;

public final class R {
    private R() {}

    public static final class drawable {
        public static int rf_notification = 2131230862;

        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131689544;
        public static int google_api_key = 2131689549;
        public static int google_app_id = 2131689550;
        public static int project_id = 2131689551;

        private string() {}
    }
}
