package io.norrafen.sms;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_gateway = 2131034139;
        public static int ic_notification = 2131034140;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }
    public static final class style {
        private style() {}
        public static int Theme_NorrafenSms = 2131427333;
    }
}
