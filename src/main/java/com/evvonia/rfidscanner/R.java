package com.evvonia.rfidscanner;

public final class R {
    private R() {}

    public static final class id {
        public static int btnClear = 2131230818;
        public static int etHidCapture = 2131230899;
        public static int lvTags = 2131230960;
        public static int scrollLog = 2131231080;
        public static int tvLog = 2131231194;
        public static int tvStatus = 2131231195;
        public static int tvTagCount = 2131231196;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static int Theme_RFIDScanner = 2131690088;
        private style() {}
    }
}
