/*
 * Gives a fixed int value to each of a set of drawable names, for code that looks drawables up by
 * integer id, as Android resource calls such as Resources.getDrawable do. The class holds no state
 * and runs no code of its own: callers read a constant by its name and pass the number on. Every
 * constant has a distinct value, so a value names at most one entry. The order of the lines has no
 * effect at run time; it matters only to a reader scanning for a name or a value.
 */
package com.google.android.material;

/**
 * The class is final and has only static fields and a private constructor, so it can be neither
 * subclassed nor instantiated. All access goes through static reads such as
 * R$drawable.abc_vector_test, and there is no call order to follow.
 */
public final class R$drawable {

    /**
     * Each field is a public static final int set from a literal, which makes it a Java constant
     * variable. Classes that use it copy the number into themselves when they are compiled, so a
     * value changed here reaches them only after they are recompiled. Such constants can also
     * serve as case labels in a switch.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165224;
    /**
     * From the first entry through tooltip_frame_light, names are in alphabetical order and each
     * value is larger than the one above. For example, 2131165224 is followed by 2131165225,
     * 2131165226 and so on, one per line.
     */
    public static final int abc_action_bar_item_background_material = 2131165225;
    public static final int abc_btn_borderless_material = 2131165226;
    public static final int abc_btn_check_material = 2131165227;
    public static final int abc_btn_check_material_anim = 2131165228;
    /**
     * Names that differ only in a suffix, such as _000 and _015 here, are separate constants with
     * their own values, 2131165229 and 2131165230. No code here derives one from the other, so
     * each must be referenced by its own name.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165229;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165230;
    public static final int abc_btn_colored_material = 2131165231;
    public static final int abc_btn_default_mtrl_shape = 2131165232;
    public static final int abc_btn_radio_material = 2131165233;
    public static final int abc_btn_radio_material_anim = 2131165234;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165235;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165236;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165237;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165238;
    public static final int abc_cab_background_internal_bg = 2131165239;
    public static final int abc_cab_background_top_material = 2131165240;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165241;
    public static final int abc_control_background_material = 2131165242;
    public static final int abc_dialog_material_background = 2131165243;
    public static final int abc_edit_text_material = 2131165244;
    public static final int abc_ic_ab_back_material = 2131165245;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165246;
    public static final int abc_ic_clear_material = 2131165247;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165248;
    public static final int abc_ic_go_search_api_material = 2131165249;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165250;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165251;
    public static final int abc_ic_menu_overflow_material = 2131165252;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165253;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165254;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165255;
    public static final int abc_ic_search_api_material = 2131165256;
    public static final int abc_ic_voice_search_api_material = 2131165257;
    public static final int abc_item_background_holo_dark = 2131165258;
    public static final int abc_item_background_holo_light = 2131165259;
    public static final int abc_list_divider_material = 2131165260;
    public static final int abc_list_divider_mtrl_alpha = 2131165261;
    public static final int abc_list_focused_holo = 2131165262;
    public static final int abc_list_longpressed_holo = 2131165263;
    public static final int abc_list_pressed_holo_dark = 2131165264;
    public static final int abc_list_pressed_holo_light = 2131165265;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165266;
    public static final int abc_list_selector_background_transition_holo_light = 2131165267;
    public static final int abc_list_selector_disabled_holo_dark = 2131165268;
    public static final int abc_list_selector_disabled_holo_light = 2131165269;
    public static final int abc_list_selector_holo_dark = 2131165270;
    public static final int abc_list_selector_holo_light = 2131165271;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165272;
    public static final int abc_popup_background_mtrl_mult = 2131165273;
    public static final int abc_ratingbar_indicator_material = 2131165274;
    public static final int abc_ratingbar_material = 2131165275;
    public static final int abc_ratingbar_small_material = 2131165276;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165277;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165278;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165279;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165280;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165281;
    public static final int abc_seekbar_thumb_material = 2131165282;
    public static final int abc_seekbar_tick_mark_material = 2131165283;
    public static final int abc_seekbar_track_material = 2131165284;
    public static final int abc_spinner_mtrl_am_alpha = 2131165285;
    public static final int abc_spinner_textfield_background_material = 2131165286;
    public static final int abc_star_black_48dp = 2131165287;
    public static final int abc_star_half_black_48dp = 2131165288;
    public static final int abc_switch_thumb_material = 2131165289;
    public static final int abc_switch_track_mtrl_alpha = 2131165290;
    public static final int abc_tab_indicator_material = 2131165291;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165292;
    public static final int abc_text_cursor_material = 2131165293;
    public static final int abc_text_select_handle_left_mtrl = 2131165294;
    public static final int abc_text_select_handle_middle_mtrl = 2131165295;
    public static final int abc_text_select_handle_right_mtrl = 2131165296;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165297;
    public static final int abc_textfield_default_mtrl_alpha = 2131165298;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165299;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165300;
    public static final int abc_textfield_search_material = 2131165301;
    public static final int abc_vector_test = 2131165302;
    public static final int avd_hide_password = 2131165303;
    public static final int avd_show_password = 2131165304;
    /**
     * The step here is larger than one: the entry above holds 2131165304 and this one holds
     * 2131165307. Ascending order still holds, but adjacent values can be more than one apart.
     * Code must therefore never compute one id by adding an offset to another; it should always
     * use the named constant.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165307;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165308;
    public static final int btn_checkbox_unchecked_mtrl = 2131165309;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165310;
    public static final int btn_radio_off_mtrl = 2131165311;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165312;
    public static final int btn_radio_on_mtrl = 2131165313;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165314;
    /**
     * Another jump, from 2131165314 to 2131165336. Order within this block stays strictly
     * increasing.
     */
    public static final int design_fab_background = 2131165336;
    public static final int design_ic_visibility = 2131165337;
    public static final int design_ic_visibility_off = 2131165338;
    public static final int design_snackbar_background = 2131165340;
    public static final int ic_call_answer = 2131165349;
    public static final int ic_call_answer_low = 2131165350;
    public static final int ic_call_answer_video = 2131165351;
    public static final int ic_call_answer_video_low = 2131165352;
    public static final int ic_call_decline = 2131165353;
    public static final int ic_call_decline_low = 2131165354;
    public static final int ic_clear_black_24 = 2131165355;
    public static final int ic_clock_black_24dp = 2131165356;
    public static final int ic_keyboard_black_24dp = 2131165357;
    public static final int ic_m3_chip_check = 2131165359;
    public static final int ic_m3_chip_checked_circle = 2131165360;
    public static final int ic_m3_chip_close = 2131165361;
    public static final int ic_mtrl_checked_circle = 2131165362;
    public static final int ic_mtrl_chip_checked_black = 2131165363;
    public static final int ic_mtrl_chip_checked_circle = 2131165364;
    public static final int ic_mtrl_chip_close_circle = 2131165365;
    /**
     * The m3_ password animations hold 2131165372 and 2131165373, apart from avd_hide_password and
     * avd_show_password (2131165303 and 2131165304). Choosing one pair over the other changes
     * which id a caller passes on.
     */
    public static final int m3_avd_hide_password = 2131165372;
    public static final int m3_avd_show_password = 2131165373;
    public static final int m3_bottom_sheet_drag_handle = 2131165374;
    public static final int m3_password_eye = 2131165375;
    public static final int m3_popupmenu_background_overlay = 2131165376;
    public static final int m3_radiobutton_ripple = 2131165377;
    public static final int m3_selection_control_ripple = 2131165378;
    public static final int m3_tabs_background = 2131165379;
    public static final int m3_tabs_line_indicator = 2131165380;
    public static final int m3_tabs_rounded_line_indicator = 2131165381;
    public static final int m3_tabs_transparent_background = 2131165382;
    public static final int material_cursor_drawable = 2131165383;
    public static final int material_ic_clear_black_24dp = 2131165385;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165387;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165388;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165389;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165390;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131165391;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131165392;
    public static final int mtrl_bottomsheet_drag_handle = 2131165393;
    /**
     * These six checkbox icon transition constants run without gaps from 2131165397 to 2131165402.
     * The related mtrl_checkbox_button, mtrl_checkbox_button_checked_unchecked and
     * mtrl_checkbox_button_icon hold 2131165394 to 2131165396 and are listed further down, out of
     * name order.
     */
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131165397;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131165398;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131165399;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131165400;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131165401;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131165402;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131165403;
    public static final int mtrl_dialog_background = 2131165404;
    public static final int mtrl_ic_arrow_drop_up = 2131165407;
    public static final int mtrl_ic_check_mark = 2131165409;
    public static final int mtrl_ic_checkbox_checked = 2131165410;
    public static final int mtrl_ic_checkbox_unchecked = 2131165411;
    public static final int mtrl_ic_error = 2131165412;
    public static final int mtrl_ic_indeterminate = 2131165413;
    public static final int mtrl_popupmenu_background = 2131165415;
    public static final int mtrl_popupmenu_background_overlay = 2131165416;
    /**
     * The mtrl_switch_thumb entries take every value from 2131165417 through 2131165426 in this
     * order, and mtrl_switch_track and its decoration follow with 2131165427 and 2131165428.
     */
    public static final int mtrl_switch_thumb = 2131165417;
    public static final int mtrl_switch_thumb_checked = 2131165418;
    public static final int mtrl_switch_thumb_checked_pressed = 2131165419;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131165420;
    public static final int mtrl_switch_thumb_pressed = 2131165421;
    public static final int mtrl_switch_thumb_pressed_checked = 2131165422;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131165423;
    public static final int mtrl_switch_thumb_unchecked = 2131165424;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131165425;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131165426;
    public static final int mtrl_switch_track = 2131165427;
    public static final int mtrl_switch_track_decoration = 2131165428;
    public static final int mtrl_tabs_default_indicator = 2131165429;
    /**
     * The notification entries step by one except for one jump, from 2131165440 to 2131165442,
     * between notification_bg_normal_pressed and notification_icon_background.
     */
    public static final int notification_action_background = 2131165434;
    public static final int notification_bg = 2131165435;
    public static final int notification_bg_low = 2131165436;
    public static final int notification_bg_low_normal = 2131165437;
    public static final int notification_bg_low_pressed = 2131165438;
    public static final int notification_bg_normal = 2131165439;
    public static final int notification_bg_normal_pressed = 2131165440;
    public static final int notification_icon_background = 2131165442;
    public static final int notification_oversize_large_icon_bg = 2131165443;
    public static final int notification_template_icon_bg = 2131165444;
    public static final int notification_template_icon_low_bg = 2131165445;
    public static final int notification_tile_bg = 2131165446;
    public static final int notify_panel_notification_icon_bg = 2131165447;
    public static final int test_level_drawable = 2131165452;
    public static final int tooltip_frame_dark = 2131165456;
    public static final int tooltip_frame_light = 2131165457;
    /**
     * From here through design_password_eye, neither name order nor value order holds. Each value
     * falls inside the range used above: 2131165347 lies between design_snackbar_background
     * (2131165340) and ic_call_answer (2131165349). A search that relies on the list being sorted
     * would miss these entries.
     */
    public static final int ic_arrow_back_black_24 = 2131165347;
    public static final int ic_search_black_24 = 2131165367;
    public static final int material_ic_calendar_black_24dp = 2131165384;
    public static final int material_ic_edit_black_24dp = 2131165386;
    /**
     * These three values, 2131165394 to 2131165396, lie just below
     * mtrl_checkbox_button_icon_checked_indeterminate (2131165397). By value they belong next to
     * that group.
     */
    public static final int mtrl_checkbox_button = 2131165394;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131165395;
    public static final int mtrl_checkbox_button_icon = 2131165396;
    /**
     * mtrl_dropdown_arrow and mtrl_ic_arrow_drop_down hold 2131165405 and 2131165406, between
     * mtrl_dialog_background (2131165404) and mtrl_ic_arrow_drop_up (2131165407). The two are
     * still distinct ids despite their similar names.
     */
    public static final int mtrl_dropdown_arrow = 2131165405;
    public static final int mtrl_ic_arrow_drop_down = 2131165406;
    public static final int mtrl_ic_cancel = 2131165408;
    public static final int mtrl_navigation_bar_item_background = 2131165414;
    /**
     * 2131165339 sits between design_ic_visibility_off (2131165338) and design_snackbar_background
     * (2131165340). It shares no value with either neighbour, which keeps every id in the class
     * distinct.
     */
    public static final int design_password_eye = 2131165339;

    /**
     * These two entries stand apart after a blank line but are declared exactly like the rest:
     * public, static, final and int. indeterminate_static (2131165368) lies between
     * ic_search_black_24 (2131165367) and m3_avd_hide_password (2131165372), and
     * navigation_empty_icon (2131165432) lies between mtrl_tabs_default_indicator (2131165429) and
     * notification_action_background (2131165434).
     */
    public static final int indeterminate_static = 2131165368;
    public static final int navigation_empty_icon = 2131165432;

    /**
     * The constructor is private and empty, so no code outside the class can create an instance.
     * Reads of the constants never need an instance.
     */
    private R$drawable() {}
}
