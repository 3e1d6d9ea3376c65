package com.selnera.memberapp;

public final class R {

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int bg_page = 2131034147;
        public static int black = 2131034148;
        public static int brand_green = 2131034149;
        public static int brand_green_bg = 2131034150;
        public static int brand_green_dark = 2131034151;
        public static int brand_orange = 2131034152;
        public static int divider = 2131034209;
        public static int primary = 2131034872;
        public static int primary_dark = 2131034873;
        public static int surface = 2131034888;
        public static int text_hint = 2131034895;
        public static int text_primary = 2131034896;
        public static int text_secondary = 2131034897;
        public static int white = 2131034900;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnRetry = 2131230818;
        public static int errorView = 2131230900;
        public static int progress = 2131231078;
        public static int swipe = 2131231153;
        public static int tvErrorTip = 2131231203;
        public static int web = 2131231218;
        public static int webRoot = 2131231219;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_web = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BxzhMember = 2131755553;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }

    private R() {
    }
}
