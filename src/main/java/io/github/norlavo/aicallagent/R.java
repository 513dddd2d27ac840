package io.github.norlavo.aicallagent;

public final class R {
    public static final class id {
        public static final int sw_enabled = 0x7f040010;
        public static final int tv_status = 0x7f04001e;
        public static final int et_api_key = 0x7f040005;
        public static final int btn_test = 0x7f040004;
        public static final int btn_log = 0x7f040002;
        public static final int et_base_url = 0x7f040006;
        public static final int et_model = 0x7f040008;
        public static final int et_timeout = 0x7f04000a;
        public static final int sw_spam = 0x7f040015;
        public static final int et_prompt = 0x7f040009;
        public static final int sw_takeout = 0x7f040016;
        public static final int sw_delivery = 0x7f04000f;
        public static final int sw_service = 0x7f040014;
        public static final int sw_unknown = 0x7f040017;
        public static final int sw_contact = 0x7f04000e;
        public static final int et_history = 0x7f040007;
        public static final int sw_allow_thinking = 0x7f04000d;
        public static final int btn_save = 0x7f040003;
        public static final int lv_log = 0x7f04000b;
        public static final int tv_empty = 0x7f04001a;
        public static final int btn_clear = 0x7f040001;
        public static final int tv_tag = 0x7f04001f;
        public static final int tv_time = 0x7f040022;
        public static final int tv_text = 0x7f040021;
        public static final int row_opening = 0x7f04000c;
        public static final int tv_opening_summary = 0x7f04001b;
        public static final int tv_title = 0x7f040023;
        public static final int tv_takeout = 0x7f040020;
        public static final int tv_delivery = 0x7f040019;
        public static final int tv_service = 0x7f04001c;
        public static final int tv_spam = 0x7f04001d;
        public static final int tv_contact = 0x7f040018;
        public static final int tv_unknown = 0x7f040024;
        public static final int box_manual_opts = 0x7f040000;
        public static final int sw_fallback = 0x7f040011;
        public static final int sw_manual_takeover = 0x7f040013;
        public static final int sw_manual_ignore = 0x7f040012;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int module_desc = 0x7f070002;
        public static final int log_title = 0x7f070001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f080000;
        public static final int CardTitle = 0x7f080002;
        public static final int CardSub = 0x7f080001;
        public static final int FieldLabel = 0x7f080004;
        public static final int FieldInput = 0x7f080003;
    }
    public static final class drawable {
        public static final int bg_card = 0x7f030002;
        public static final int bg_input = 0x7f030003;
        public static final int bg_button = 0x7f030000;
        public static final int bg_button_ghost = 0x7f030001;
    }
    public static final class layout {
        public static final int activity_settings = 0x7f050001;
        public static final int activity_log = 0x7f050000;
        public static final int item_log = 0x7f050002;
    }
    public static final class color {
        public static final int brand = 0x7f020002;
        public static final int brand_dark = 0x7f020003;
        public static final int bg_light = 0x7f020001;
        public static final int bg_dark = 0x7f020000;
        public static final int card_light = 0x7f020005;
        public static final int card_dark = 0x7f020004;
        public static final int text_primary_light = 0x7f02000a;
        public static final int text_primary_dark = 0x7f020009;
        public static final int text_secondary_light = 0x7f02000c;
        public static final int text_secondary_dark = 0x7f02000b;
        public static final int stroke_light = 0x7f020008;
        public static final int stroke_dark = 0x7f020007;
        public static final int ok = 0x7f020006;
        public static final int warn = 0x7f02000d;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
    }
    public static final class array {
        public static final int xposedscope = 0x7f010000;
    }
}
