package com.pritezo.fitcloud.sdk;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int dv_background_none_color = 2130969034;
        public static int dv_background_scale_type = 2130969035;
        public static int dv_background_src = 2130969036;
        public static int dv_check_enabled = 2130969037;
        public static int dv_check_line_color = 2130969038;
        public static int dv_check_line_padding = 2130969039;
        public static int dv_check_line_width = 2130969040;
        public static int dv_checked = 2130969041;
        public static int dv_shape = 2130969042;
        public static int dv_shape_corners = 2130969043;
        public static int dv_shape_height = 2130969044;
        public static int dv_shape_width = 2130969045;
        public static int dv_style_base_on_width = 2130969046;
        public static int dv_style_position = 2130969047;
        public static int dv_style_src = 2130969048;

        private attr() {
        }
    }

    public static final class drawable {
        public static int fc_dial_custom_default_bg = 2131231260;
        public static int fc_dial_custom_style_black = 2131231261;
        public static int fc_dial_custom_style_gray = 2131231262;
        public static int fc_dial_custom_style_green = 2131231263;
        public static int fc_dial_custom_style_white = 2131231264;
        public static int fc_dial_custom_style_yellow = 2131231265;
        public static int img_camera_black = 2131231293;

        private drawable() {
        }
    }

    public static final class id {
        public static int auto_crop = 2131361886;
        public static int bottom = 2131361893;
        public static int center = 2131361910;
        public static int center_crop = 2131361913;
        public static int circle = 2131361922;
        public static int left = 2131362119;
        public static int rectangle = 2131362299;
        public static int right = 2131362307;
        public static int top = 2131362451;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] DialView = {2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048};
        public static int DialView_dv_background_none_color = 0;
        public static int DialView_dv_background_scale_type = 1;
        public static int DialView_dv_background_src = 2;
        public static int DialView_dv_check_enabled = 3;
        public static int DialView_dv_check_line_color = 4;
        public static int DialView_dv_check_line_padding = 5;
        public static int DialView_dv_check_line_width = 6;
        public static int DialView_dv_checked = 7;
        public static int DialView_dv_shape = 8;
        public static int DialView_dv_shape_corners = 9;
        public static int DialView_dv_shape_height = 10;
        public static int DialView_dv_shape_width = 11;
        public static int DialView_dv_style_base_on_width = 12;
        public static int DialView_dv_style_position = 13;
        public static int DialView_dv_style_src = 14;

        private styleable() {
        }
    }
}
