/*
 * Holds one public static int per layout name, so other code can refer to a layout by field name
 * rather than by raw number. The class has no methods and cannot be instantiated, so callers only
 * read its fields. The fields are not final, so each one is an ordinary static variable assigned
 * when the class initializes, not a compile-time constant copied into callers. The values are all
 * distinct and rise in the order listed, in consecutive runs separated by gaps.
 */
package com.briretia.resources;

public final class R$layout {

    /**
     * The constructor is private and empty, so no instance can be created from outside the class.
     * The static fields are read without an instance anyway.
     */
    private R$layout() {
    }

    /**
     * The 28 abc_ entries form one unbroken run from 2131492882 through 2131492909. That span of
     * 27 matches one step per field, so no unused value lies inside the run.
     */
    public static int abc_action_bar_title_item = 2131492882;
    public static int abc_action_bar_up_container = 2131492883;
    public static int abc_action_menu_item_layout = 2131492884;
    public static int abc_action_menu_layout = 2131492885;
    public static int abc_action_mode_bar = 2131492886;
    public static int abc_action_mode_close_item_material = 2131492887;
    public static int abc_activity_chooser_view = 2131492888;
    public static int abc_activity_chooser_view_list_item = 2131492889;
    public static int abc_alert_dialog_button_bar_material = 2131492890;
    public static int abc_alert_dialog_material = 2131492891;
    public static int abc_alert_dialog_title_material = 2131492892;
    public static int abc_cascading_menu_item_layout = 2131492893;
    public static int abc_dialog_title_material = 2131492894;
    public static int abc_expanded_menu_layout = 2131492895;
    public static int abc_list_menu_item_checkbox = 2131492896;
    public static int abc_list_menu_item_icon = 2131492897;
    public static int abc_list_menu_item_layout = 2131492898;
    public static int abc_list_menu_item_radio = 2131492899;
    public static int abc_popup_menu_header_item_layout = 2131492900;
    public static int abc_popup_menu_item_layout = 2131492901;
    public static int abc_screen_content_include = 2131492902;
    public static int abc_screen_simple = 2131492903;
    public static int abc_screen_simple_overlay_action_mode = 2131492904;
    public static int abc_screen_toolbar = 2131492905;
    public static int abc_search_dropdown_item_icons_2line = 2131492906;
    public static int abc_search_view = 2131492907;
    public static int abc_select_dialog_material = 2131492908;
    public static int abc_tooltip = 2131492909;
    /**
     * custom_dialog stands alone. It is 112 above the last abc_ value (2131493021 minus
     * 2131492909), and the design_ run resumes directly after it at 2131493022.
     */
    public static int custom_dialog = 2131493021;
    /**
     * The 15 design_ fields run consecutively from 2131493022 to 2131493036.
     */
    public static int design_bottom_navigation_item = 2131493022;
    public static int design_bottom_sheet_dialog = 2131493023;
    public static int design_layout_snackbar = 2131493024;
    public static int design_layout_snackbar_include = 2131493025;
    public static int design_layout_tab_icon = 2131493026;
    public static int design_layout_tab_text = 2131493027;
    public static int design_menu_item_action_area = 2131493028;
    public static int design_navigation_item = 2131493029;
    public static int design_navigation_item_header = 2131493030;
    public static int design_navigation_item_separator = 2131493031;
    public static int design_navigation_item_subheader = 2131493032;
    public static int design_navigation_menu = 2131493033;
    public static int design_navigation_menu_item = 2131493034;
    public static int design_text_input_end_icon = 2131493035;
    public static int design_text_input_start_icon = 2131493036;
    /**
     * These two values follow each other, but they sit 91 above the end of the design_ run, which
     * is another gap in the numbering.
     */
    public static int ime_base_split_test_activity = 2131493127;
    public static int ime_secondary_split_test_activity = 2131493128;
    /**
     * The m3_ values 2131493371 to 2131493375 lead straight into the material_ run starting at
     * 2131493376. The two prefixes therefore share one unbroken block of 19 values, ending at
     * 2131493389.
     */
    public static int m3_alert_dialog = 2131493371;
    public static int m3_alert_dialog_actions = 2131493372;
    public static int m3_alert_dialog_title = 2131493373;
    public static int m3_auto_complete_simple_item = 2131493374;
    public static int m3_side_sheet_dialog = 2131493375;
    public static int material_chip_input_combo = 2131493376;
    public static int material_clock_display = 2131493377;
    public static int material_clock_display_divider = 2131493378;
    public static int material_clock_period_toggle = 2131493379;
    public static int material_clock_period_toggle_land = 2131493380;
    public static int material_clockface_textview = 2131493381;
    public static int material_clockface_view = 2131493382;
    public static int material_radial_view_group = 2131493383;
    public static int material_textinput_timepicker = 2131493384;
    public static int material_time_chip = 2131493385;
    public static int material_time_input = 2131493386;
    public static int material_timepicker = 2131493387;
    public static int material_timepicker_dialog = 2131493388;
    public static int material_timepicker_textinput_display = 2131493389;
    /**
     * The 32 mtrl_ fields fill 2131493478 through 2131493509 with no gap, making this the longest
     * single run in the class.
     */
    public static int mtrl_alert_dialog = 2131493478;
    public static int mtrl_alert_dialog_actions = 2131493479;
    public static int mtrl_alert_dialog_title = 2131493480;
    public static int mtrl_alert_select_dialog_item = 2131493481;
    public static int mtrl_alert_select_dialog_multichoice = 2131493482;
    public static int mtrl_alert_select_dialog_singlechoice = 2131493483;
    public static int mtrl_auto_complete_simple_item = 2131493484;
    public static int mtrl_calendar_day = 2131493485;
    public static int mtrl_calendar_day_of_week = 2131493486;
    public static int mtrl_calendar_days_of_week = 2131493487;
    public static int mtrl_calendar_horizontal = 2131493488;
    public static int mtrl_calendar_month = 2131493489;
    public static int mtrl_calendar_month_labeled = 2131493490;
    public static int mtrl_calendar_month_navigation = 2131493491;
    public static int mtrl_calendar_months = 2131493492;
    public static int mtrl_calendar_vertical = 2131493493;
    public static int mtrl_calendar_year = 2131493494;
    public static int mtrl_layout_snackbar = 2131493495;
    public static int mtrl_layout_snackbar_include = 2131493496;
    public static int mtrl_navigation_rail_item = 2131493497;
    public static int mtrl_picker_actions = 2131493498;
    public static int mtrl_picker_dialog = 2131493499;
    public static int mtrl_picker_fullscreen = 2131493500;
    public static int mtrl_picker_header_dialog = 2131493501;
    public static int mtrl_picker_header_fullscreen = 2131493502;
    public static int mtrl_picker_header_selection_text = 2131493503;
    public static int mtrl_picker_header_title_text = 2131493504;
    public static int mtrl_picker_header_toggle = 2131493505;
    public static int mtrl_picker_text_input_date = 2131493506;
    public static int mtrl_picker_text_input_date_range = 2131493507;
    public static int mtrl_search_bar = 2131493508;
    public static int mtrl_search_view = 2131493509;
    /**
     * The notification_ entries are not one run. After 2131493527 and 2131493528, the next value
     * is 2131493535, skipping six values. Then 2131493540 skips three more after 2131493536. These
     * numbers cannot be worked out by counting down the list.
     */
    public static int notification_action = 2131493527;
    public static int notification_action_tombstone = 2131493528;
    public static int notification_template_custom_big = 2131493535;
    public static int notification_template_icon_group = 2131493536;
    public static int notification_template_part_chronometer = 2131493540;
    public static int notification_template_part_time = 2131493541;
    /**
     * The three select_dialog_ values run consecutively from 2131493565 to 2131493567.
     */
    public static int select_dialog_item_material = 2131493565;
    public static int select_dialog_multichoice_material = 2131493566;
    public static int select_dialog_singlechoice_material = 2131493567;
    /**
     * This is the last and largest layout value. The 2131493568 between it and the select_dialog_
     * run belongs to no field in this class.
     */
    public static int support_simple_spinner_dropdown_item = 2131493569;
}
