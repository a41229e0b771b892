package in.brivira.disable_battery_optimization;

public final class R {
  private R() {
    // prevent instantiation
  }

  public static final class attr {
    private attr() {
    }

    public static int md_background_color = 0x7f040376;
    public static int md_btn_negative_selector = 0x7f040377;
    public static int md_btn_neutral_selector = 0x7f040378;
    public static int md_btn_positive_selector = 0x7f040379;
    public static int md_btn_ripple_color = 0x7f04037a;
    public static int md_btn_stacked_selector = 0x7f04037b;
    public static int md_btnstacked_gravity = 0x7f04037c;
    public static int md_buttons_gravity = 0x7f04037d;
    public static int md_content_color = 0x7f04037e;
    public static int md_content_gravity = 0x7f04037f;
    public static int md_dark_theme = 0x7f040380;
    public static int md_divider = 0x7f040381;
    public static int md_divider_color = 0x7f040382;
    public static int md_icon = 0x7f040383;
    public static int md_icon_limit_icon_to_default_size = 0x7f040384;
    public static int md_icon_max_size = 0x7f040385;
    public static int md_item_color = 0x7f040386;
    public static int md_items_gravity = 0x7f040387;
    public static int md_link_color = 0x7f040388;
    public static int md_list_selector = 0x7f040389;
    public static int md_medium_font = 0x7f04038a;
    public static int md_negative_color = 0x7f04038b;
    public static int md_neutral_color = 0x7f04038c;
    public static int md_positive_color = 0x7f04038d;
    public static int md_reduce_padding_no_title_no_buttons = 0x7f04038e;
    public static int md_regular_font = 0x7f04038f;
    public static int md_title_color = 0x7f040390;
    public static int md_title_gravity = 0x7f040391;
    public static int md_widget_color = 0x7f040392;
  }

  public static final class color {
    private color() {
    }

    public static int md_btn_selected = 0x7f0602d0;
    public static int md_btn_selected_dark = 0x7f0602d1;
    public static int md_divider_black = 0x7f0602d2;
    public static int md_divider_white = 0x7f0602d3;
    public static int md_edittext_error = 0x7f0602d4;
    public static int md_material_blue_600 = 0x7f0602d5;
    public static int md_material_blue_800 = 0x7f0602d6;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int circular_progress_border = 0x7f070057;
    public static int md_action_corner_radius = 0x7f07026e;
    public static int md_bg_corner_radius = 0x7f07026f;
    public static int md_button_frame_vertical_padding = 0x7f070270;
    public static int md_button_height = 0x7f070271;
    public static int md_button_inset_horizontal = 0x7f070272;
    public static int md_button_inset_vertical = 0x7f070273;
    public static int md_button_min_width = 0x7f070274;
    public static int md_button_padding_frame_side = 0x7f070275;
    public static int md_button_padding_horizontal = 0x7f070276;
    public static int md_button_padding_horizontal_internalexternal = 0x7f070277;
    public static int md_button_padding_vertical = 0x7f070278;
    public static int md_button_textpadding_horizontal = 0x7f070279;
    public static int md_button_textsize = 0x7f07027a;
    public static int md_content_padding_bottom = 0x7f07027c;
    public static int md_content_padding_top = 0x7f07027d;
    public static int md_content_textsize = 0x7f07027e;
    public static int md_dialog_frame_margin = 0x7f07027f;
    public static int md_dialog_horizontal_margin = 0x7f070280;
    public static int md_dialog_max_width = 0x7f070281;
    public static int md_dialog_vertical_margin = 0x7f070282;
    public static int md_divider_height = 0x7f070283;
    public static int md_icon_margin = 0x7f070284;
    public static int md_icon_max_size = 0x7f070285;
    public static int md_listitem_control_margin = 0x7f070286;
    public static int md_listitem_height = 0x7f070287;
    public static int md_listitem_margin_left = 0x7f070288;
    public static int md_listitem_textsize = 0x7f070289;
    public static int md_listitem_vertical_margin = 0x7f07028a;
    public static int md_listitem_vertical_margin_choice = 0x7f07028b;
    public static int md_neutral_button_margin = 0x7f07028c;
    public static int md_notitle_vertical_padding = 0x7f07028d;
    public static int md_notitle_vertical_padding_more = 0x7f07028e;
    public static int md_simplelistitem_padding_top = 0x7f070294;
    public static int md_title_frame_margin_bottom = 0x7f070295;
    public static int md_title_frame_margin_bottom_less = 0x7f070296;
    public static int md_title_textsize = 0x7f070297;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int asus_autostart = 0x7f0801a4;
    public static int asus_notification = 0x7f0801a5;
    public static int huawei_autostart = 0x7f080225;
    public static int huawei_powersaving = 0x7f080226;
    public static int samsung = 0x7f080297;
    public static int vivo_auto_start = 0x7f0803e1;
    public static int vivo_power_save = 0x7f0803e2;
    public static int xiaomi = 0x7f0803e4;
  }

  public static final class id {
    private id() {
    }

    public static int center = 0x7f0a0076;
    public static int end = 0x7f0a00c6;
    public static int md_content = 0x7f0a017e;
    public static int md_contentScrollView = 0x7f0a0181;
    public static int md_imageView = 0x7f0a0187;
    public static int md_promptCheckbox = 0x7f0a018a;
    public static int start = 0x7f0a0251;
  }

  public static final class layout {
    private layout() {
    }

    public static int md_dialog_custom_view = 0x7f0d005f;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f13001c;
    public static int dialog_button = 0x7f130047;
    public static int dialog_do_not_show_again = 0x7f130048;
    public static int dialog_huawei_notification = 0x7f130049;
    public static int dialog_title_notification = 0x7f13004a;
    public static int remind_me_again = 0x7f13011c;
    public static int requesting_permissions = 0x7f13011d;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 0x7f14000c;
  }

  public static final class styleable {
    private styleable() {
    }

    public static int[] MDRootLayout = {
      0x7f04038e
    };
    public static int MDRootLayout_md_reduce_padding_no_title_no_buttons = 0;
  }
}
