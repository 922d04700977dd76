package com.syriza.tarjuman;

/** Application-wide resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name               = 0x7f0f001e;
        public static int accessibility_label    = 0x7f0f001c;
        public static int accessibility_description = 0x7f0f001b;
        public static int keyboard_label         = 0x7f0f004b;
        public static int process_text_label     = 0x7f0f00b5;
    }

    public static final class color {
        private color() {}
        public static int brand      = 0x7f050022;
        public static int brand_dark = 0x7f050023;
        public static int brand_light = 0x7f050024;
        public static int accent     = 0x7f050019;
        public static int card_background = 0x7f05002f;
        public static int card_text  = 0x7f050030;
        public static int kb_background = 0x7f050070;
        public static int kb_key     = 0x7f050071;
        public static int kb_key_pressed = 0x7f050072;
        public static int kb_key_special = 0x7f050073;
        public static int kb_text    = 0x7f050074;
        public static int kb_text_dim = 0x7f050075;
        public static int pick_outline = 0x7f050307;
        public static int pick_fill = 0x7f050306;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher         = 0x7f0700a5;
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int ic_translate        = 0x7f0700b0;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tarjuman       = 0x7f100274;
        public static int Theme_Tarjuman_Dialog = 0x7f100275;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f120000;
        public static int input_method         = 0x7f120001;
    }
}
