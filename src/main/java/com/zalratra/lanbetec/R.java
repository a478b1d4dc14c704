package com.zalratra.lanbetec;

public final class R {
    public static final class anim {
        public static final int fade_in = 2130968576;
        public static final int fade_out = 2130968577;
        public static final int view_transition_in_left = 2130968578;
        public static final int view_transition_in_right = 2130968579;
        public static final int view_transition_out_left = 2130968580;
        public static final int view_transition_out_right = 2130968581;
    }

    public static final class array {
        public static final int tasks_priority_spinner_items = 2131165186;
        public static final int tasks_status_spinner_items = 2131165185;
        public static final int tips = 2131165184;
    }

    public static final class attr {
        public static final int title = 2130771968;
    }

    public static final class dimen {
        public static final int day_view_bubble_text_size = 2131230721;
        public static final int day_view_hour_text_size = 2131230720;
    }

    public static final class drawable {
        public static final int arrow_left = 2130837504;
        public static final int arrow_left_pink = 2130837505;
        public static final int arrow_right = 2130837506;
        public static final int arrow_right_pink = 2130837507;
        public static final int btn_check = 2130837508;
        public static final int btn_default_transparent_normal = 2130837509;
        public static final int calendar_bg_hover = 2130837510;
        public static final int calendar_cell_background = 2130837511;
        public static final int calendar_selector = 2130837512;
        public static final int expander_ic_maximized = 2130837513;
        public static final int facebook_icon = 2130837514;
        public static final int facebook_logo = 2130837515;
        public static final int ic_menu_filter = 2130837516;
        public static final int icn_menu_addevent = 2130837517;
        public static final int icn_menu_addtask = 2130837518;
        public static final int icn_menu_day = 2130837519;
        public static final int icn_menu_deletetask = 2130837520;
        public static final int icn_menu_emailtask = 2130837521;
        public static final int icn_menu_filter = 2130837522;
        public static final int icn_menu_help = 2130837523;
        public static final int icn_menu_month = 2130837524;
        public static final int icn_menu_purchase = 2130837525;
        public static final int icn_menu_today = 2130837526;
        public static final int icn_menu_websitefaq = 2130837527;
        public static final int icn_menu_week = 2130837528;
        public static final int icon_movers = 2130837529;
        public static final int icon_pink = 2130837530;
        public static final int intro_screen = 2130837531;
        public static final int rounded_corner_row_bottom = 2130837532;
        public static final int rounded_corner_row_middle = 2130837533;
        public static final int rounded_corner_row_single = 2130837534;
        public static final int rounded_corner_row_top = 2130837535;
        public static final int tab_calendar_off = 2130837536;
        public static final int tab_calendar_on = 2130837537;
        public static final int tab_gradient_background = 2130837538;
        public static final int tab_gradient_bg_hover = 2130837539;
        public static final int tab_gradient_bg_pressed = 2130837540;
        public static final int tab_help_off = 2130837541;
        public static final int tab_help_on = 2130837542;
        public static final int tab_settings_off = 2130837543;
        public static final int tab_settings_on = 2130837544;
        public static final int tab_tasks_off = 2130837545;
        public static final int tab_tasks_on = 2130837546;
        public static final int tab_tips_off = 2130837547;
        public static final int tab_tips_on = 2130837548;
        public static final int tabs_bg_off = 2130837549;
        public static final int tabs_bg_on = 2130837550;
        public static final int tabs_selector = 2130837551;
        public static final int task_check_black = 2130837552;
        public static final int task_check_blue = 2130837553;
        public static final int task_check_green = 2130837554;
        public static final int task_check_purple = 2130837555;
        public static final int task_check_red = 2130837556;
        public static final int task_check_yellow = 2130837557;
        public static final int tasks_button_all = 2130837558;
        public static final int tasks_button_all_hover = 2130837559;
        public static final int tasks_button_all_pink_ribbon = 2130837560;
        public static final int tasks_button_all_pink_ribbon_hover = 2130837561;
        public static final int tasks_button_all_selector = 2130837562;
        public static final int tasks_button_complete = 2130837563;
        public static final int tasks_button_complete_hover = 2130837564;
        public static final int tasks_button_complete_pink_ribbon = 2130837565;
        public static final int tasks_button_complete_pink_ribbon_hover = 2130837566;
        public static final int tasks_button_complete_selector = 2130837567;
        public static final int tasks_button_incomplete = 2130837568;
        public static final int tasks_button_incomplete_hover = 2130837569;
        public static final int tasks_button_incomplete_pink_ribbon = 2130837570;
        public static final int tasks_button_incomplete_pink_ribbon_hover = 2130837571;
        public static final int tasks_button_incomplete_selector = 2130837572;
        public static final int tear_movers = 2130837573;
        public static final int tear_pink = 2130837574;
        public static final int theme_screen_movers_and_shakers = 2130837575;
        public static final int theme_screen_pink_ribbon = 2130837576;
        public static final int theme_select_classic_button = 2130837577;
        public static final int theme_select_movers_button = 2130837578;
        public static final int theme_select_pink_button = 2130837579;
    }

    public static final class id {
        public static final int IntroThemeScreenView = 2131492958;
        public static final int TabLayout = 2131493004;
        public static final int addTaskButton = 2131493066;
        public static final int apptAlert = 2131492889;
        public static final int apptAllDay = 2131492882;
        public static final int apptAttendees = 2131492877;
        public static final int apptCalendar = 2131492887;
        public static final int apptCategory = 2131492888;
        public static final int apptDetailAlert = 2131492871;
        public static final int apptDetailCalendar = 2131492870;
        public static final int apptDetailCategory = 2131492865;
        public static final int apptDetailDueDate = 2131492868;
        public static final int apptDetailLocation = 2131492869;
        public static final int apptDetailNotes = 2131492872;
        public static final int apptDetailStartDate = 2131492867;
        public static final int apptDetailTitle = 2131492866;
        public static final int apptEndDateButton = 2131492880;
        public static final int apptEndTimeButton = 2131492881;
        public static final int apptLocation = 2131492886;
        public static final int apptNotes = 2131492890;
        public static final int apptRSVPStatus = 2131492875;
        public static final int apptRepeat = 2131492883;
        public static final int apptRepeatEndDateButton = 2131492885;
        public static final int apptRepeatForever = 2131492884;
        public static final int apptStartDateButton = 2131492878;
        public static final int apptStartTimeButton = 2131492879;
        public static final int apptTitle = 2131492873;
        public static final int attachmentDeleteButton = 2131493017;
        public static final int attachmentFileName = 2131493015;
        public static final int attachmentViewButton = 2131493016;
        public static final int attendeesLayout = 2131492876;
        public static final int button_delete_tokens = 2131493044;
        public static final int button_get_contacts = 2131493043;
        public static final int button_start_oauth = 2131493042;
        public static final int calApptListIcon = 2131492894;
        public static final int calApptListTimeText = 2131492897;
        public static final int calApptListTitleText = 2131492896;
        public static final int calApptListTypeText = 2131492895;
        public static final int calTaskListIcon = 2131492918;
        public static final int calTaskListTimeText = 2131492921;
        public static final int calTaskListTitleText = 2131492920;
        public static final int calTaskListTypeText = 2131492919;
        public static final int calendarAppointmentListRow = 2131492893;
        public static final int calendarApptTaskRow = 2131492923;
        public static final int calendarBarBackground = 2131492900;
        public static final int calendarBarFriText = 2131492914;
        public static final int calendarBarMonText = 2131492910;
        public static final int calendarBarSatText = 2131492915;
        public static final int calendarBarSunText = 2131492909;
        public static final int calendarBarThuText = 2131492913;
        public static final int calendarBarTueText = 2131492911;
        public static final int calendarBarWedText = 2131492912;
        public static final int calendarCellCategoryBoxes = 2131492899;
        public static final int calendarCellText = 2131492898;
        public static final int calendarDayLeft = 2131492901;
        public static final int calendarDayRight = 2131492903;
        public static final int calendarDayTitle = 2131492902;
        public static final int calendarDayViewFlipper = 2131492904;
        public static final int calendarMonthBackButton = 2131492906;
        public static final int calendarMonthForwardButton = 2131492908;
        public static final int calendarMonthHolder = 2131492916;
        public static final int calendarMonthTitle = 2131492907;
        public static final int calendarTaskListRow = 2131492917;
        public static final int calendarTaskRowTimeText = 2131492925;
        public static final int calendarTaskRowTitleText = 2131492924;
        public static final int calendarTaskRowView = 2131492922;
        public static final int calendarWeekDaysTable = 2131492929;
        public static final int calendarWeekFriDateText = 2131492935;
        public static final int calendarWeekLeft = 2131492926;
        public static final int calendarWeekMonDateText = 2131492931;
        public static final int calendarWeekRight = 2131492928;
        public static final int calendarWeekSatDateText = 2131492936;
        public static final int calendarWeekSunDateText = 2131492930;
        public static final int calendarWeekTaskDetails = 2131492941;
        public static final int calendarWeekTaskTypeRow = 2131492938;
        public static final int calendarWeekTaskTypeRowTextView = 2131492940;
        public static final int calendarWeekTaskTypeRowView = 2131492939;
        public static final int calendarWeekThuDateText = 2131492934;
        public static final int calendarWeekTitle = 2131492927;
        public static final int calendarWeekTueDateText = 2131492932;
        public static final int calendarWeekViewFlipper = 2131492937;
        public static final int calendarWeekWedDateText = 2131492933;
        public static final int calendar_filter_items_holder = 2131492946;
        public static final int calendar_filter_title = 2131492945;
        public static final int category_filter_items_holder = 2131492948;
        public static final int category_filter_title = 2131492947;
        public static final int dayMenuAddApptButton = 2131493047;
        public static final int dayMenuAddTaskButton = 2131493048;
        public static final int dayMenuFilterButton = 2131493049;
        public static final int dayMenuMonthButton = 2131493050;
        public static final int dayMenuTodayButton = 2131493052;
        public static final int dayMenuWeekButton = 2131493051;
        public static final int deleteApptButton = 2131492892;
        public static final int deleteTaskButton = 2131493037;
        public static final int editApptButton = 2131493046;
        public static final int editTaskButton = 2131493065;
        public static final int filterTaskButton = 2131493067;
        public static final int filter_item_checkmark = 2131492944;
        public static final int filter_item_left_view = 2131492942;
        public static final int filter_item_text = 2131492943;
        public static final int googleAccountDescription = 2131492976;
        public static final int googleAccountNametext = 2131492972;
        public static final int googleAccountRemoveButton = 2131492974;
        public static final int googleAccountRemoveDescription = 2131492975;
        public static final int googleAccountRemoveLayout = 2131492973;
        public static final int helpCopyrightText = 2131492957;
        public static final int helpLanbeTecWebsiteButton = 2131492955;
        public static final int helpEmailUs = 2131492953;
        public static final int helpSendSuggestionButton = 2131492954;
        public static final int helpVersionNumText = 2131492956;
        public static final int helpWebsiteFAQsButton = 2131492952;
        public static final int introThemeTextView = 2131492960;
        public static final int launchRegButton = 2131492969;
        public static final int launchRegSkipButton = 2131492970;
        public static final int launchRegistrationEmailEditText = 2131492968;
        public static final int launchRegistrationFirstNameEditText = 2131492966;
        public static final int launchRegistrationLastNameEditText = 2131492967;
        public static final int list_item_left_view = 2131493006;
        public static final int list_item_text = 2131493007;
        public static final int monthMenuAddApptButton = 2131493053;
        public static final int monthMenuAddTaskButton = 2131493054;
        public static final int monthMenuDayButton = 2131493057;
        public static final int monthMenuFilterButton = 2131493055;
        public static final int monthMenuTodayButton = 2131493058;
        public static final int monthMenuWeekButton = 2131493056;
        public static final int noDueDate = 2131493026;
        public static final int noDueDateText = 2131493027;
        public static final int noStartDate = 2131493022;
        public static final int noStartDateText = 2131493023;
        public static final int priority_filter_items_holder = 2131492950;
        public static final int priority_filter_title = 2131492949;
        public static final int regOpt1CheckBox = 2131492963;
        public static final int regOpt2CheckBox = 2131492964;
        public static final int regOpt3CheckBox = 2131492965;
        public static final int rsvpLayout = 2131492874;
        public static final int saveApptButton = 2131492891;
        public static final int saveTaskButton = 2131493036;
        public static final int scrollViewID = 2131492951;
        public static final int searchText = 2131492971;
        public static final int settingsCategoryNamesButton = 2131492985;
        public static final int settingsClockButton = 2131492983;
        public static final int settingsClockDisplay = 2131492984;
        public static final int settingsDayStartTimeButton = 2131492981;
        public static final int settingsDefaultAlarmButton = 2131492993;
        public static final int settingsDefaultAlarmText = 2131492994;
        public static final int settingsDefaultAlertButton = 2131492991;
        public static final int settingsDefaultAlertText = 2131492992;
        public static final int settingsDefaultCalendarCategoryButton = 2131492986;
        public static final int settingsDefaultCalendarViewButton = 2131492989;
        public static final int settingsDefaultCalendarViewText = 2131492990;
        public static final int settingsDefaultCatImage = 2131492988;
        public static final int settingsDefaultCatText = 2131492987;
        public static final int settingsFacebookButton = 2131492999;
        public static final int settingsFacebookUsername = 2131493000;
        public static final int settingsGoogleTasksButton = 2131493069;
        public static final int settingsOutlookTasksButton = 2131492998;
        public static final int settingsRegistrationButton = 2131492997;
        public static final int settingsRegistrationEmailEditText = 2131493003;
        public static final int settingsRegistrationFirstNameEditText = 2131493001;
        public static final int settingsRegistrationLastNameEditText = 2131493002;
        public static final int settingsThemeButton = 2131492995;
        public static final int settingsThemeText = 2131492996;
        public static final int settingsTimeDisplay = 2131492982;
        public static final int settings_item_layout_holder = 2131492980;
        public static final int settings_item_title_text = 2131492979;
        public static final int settings_title = 2131492978;
        public static final int settings_title_layout = 2131492977;
        public static final int syncTaskButton = 2131493068;
        public static final int tabImageView = 2131493005;
        public static final int taskAddAttachments = 2131493034;
        public static final int taskAlarm = 2131493032;
        public static final int taskAlert = 2131493031;
        public static final int taskCategory = 2131493029;
        public static final int taskDetailAlert = 2131493012;
        public static final int taskDetailCategory = 2131493008;
        public static final int taskDetailDueDate = 2131493011;
        public static final int taskDetailNotes = 2131493014;
        public static final int taskDetailPriority = 2131493013;
        public static final int taskDetailStartDate = 2131493010;
        public static final int taskDetailTitle = 2131493009;
        public static final int taskDueDateButton = 2131493024;
        public static final int taskDueTimeButton = 2131493025;
        public static final int taskNotes = 2131493035;
        public static final int taskPriority = 2131493033;
        public static final int taskStartDateButton = 2131493020;
        public static final int taskStartDateLayout = 2131493019;
        public static final int taskStartTimeButton = 2131493021;
        public static final int taskStatus = 2131493030;
        public static final int taskTitle = 2131493018;
        public static final int taskType = 2131493028;
        public static final int tasksAllButton = 2131493039;
        public static final int tasksCompleteButton = 2131493041;
        public static final int tasksFilterBar = 2131493038;
        public static final int tasksIncompleteButton = 2131493040;
        public static final int tearImage = 2131492905;
        public static final int text_console = 2131493045;
        public static final int themeSelectClassicButton = 2131492961;
        public static final int themeSelectPinkButton = 2131492962;
        public static final int themeSelectTitle = 2131492959;
        public static final int titleViewLayout = 2131492864;
        public static final int weekMenuAddApptButton = 2131493059;
        public static final int weekMenuAddTaskButton = 2131493060;
        public static final int weekMenuDayButton = 2131493063;
        public static final int weekMenuFilterButton = 2131493061;
        public static final int weekMenuMonthButton = 2131493062;
        public static final int weekMenuTodayButton = 2131493064;
    }

    public static final class layout {
        public static final int appt_detail_layout = 2130903040;
        public static final int appt_edit_layout = 2130903041;
        public static final int calendar_appointment_list_row = 2130903042;
        public static final int calendar_cell_button = 2130903043;
        public static final int calendar_day_layout = 2130903044;
        public static final int calendar_layout = 2130903045;
        public static final int calendar_task_list_row = 2130903046;
        public static final int calendar_tasks_appt_button = 2130903047;
        public static final int calendar_week_layout = 2130903048;
        public static final int calendar_week_task_layout = 2130903049;
        public static final int filter_item_row_bottom = 2130903050;
        public static final int filter_item_row_middle = 2130903051;
        public static final int filter_item_row_single = 2130903052;
        public static final int filter_item_row_top = 2130903053;
        public static final int filter_layout = 2130903054;
        public static final int help_layout = 2130903055;
        public static final int intro_screen = 2130903056;
        public static final int intro_theme_screen = 2130903057;
        public static final int intro_theme_selection_layout = 2130903058;
        public static final int launch_registration_layout = 2130903059;
        public static final int main = 2130903060;
        public static final int search_layout = 2130903061;
        public static final int settings_google_tasks_login_layout = 2130903062;
        public static final int settings_item_base_layout = 2130903063;
        public static final int settings_layout = 2130903064;
        public static final int settings_registration_layout = 2130903065;
        public static final int tabs = 2130903066;
        public static final int task_item_row_bottom = 2130903067;
        public static final int task_item_row_middle = 2130903068;
        public static final int task_item_row_single = 2130903069;
        public static final int task_item_row_top = 2130903070;
        public static final int tasks_detail_layout = 2130903071;
        public static final int tasks_edit_attachment_list = 2130903072;
        public static final int tasks_edit_layout = 2130903073;
        public static final int tasks_layout = 2130903074;
        public static final int test = 2130903075;
        public static final int test_item = 2130903076;
        public static final int tip_item_row_bottom = 2130903077;
        public static final int tip_item_row_middle = 2130903078;
        public static final int tip_item_row_top = 2130903079;
        public static final int tips_layout = 2130903080;
    }

    public static final class menu {
        public static final int appt_detail_menu = 2131427328;
        public static final int calendar_day_menu = 2131427329;
        public static final int calendar_month_menu = 2131427330;
        public static final int calendar_week_menu = 2131427331;
        public static final int task_detail_menu = 2131427332;
        public static final int tasks_menu = 2131427333;
    }

    public static final class raw {
        public static final int alarm1 = 2131099648;
        public static final int alarm2 = 2131099649;
        public static final int alarm3 = 2131099650;
    }

    public static final class string {
        public static final int app_name = 2131296256;
        public static final int hello = 2131296269;
        public static final int registration_sub_text_1 = 2131296264;
        public static final int registration_sub_text_1_2 = 2131296265;
        public static final int registration_sub_text_2 = 2131296266;
        public static final int registration_sub_text_3 = 2131296267;
        public static final int registration_sub_text_3_2 = 2131296268;
        public static final int registration_summary = 2131296263;
        public static final int tasks_alarm_spinner = 2131296261;
        public static final int tasks_alert_spinner = 2131296260;
        public static final int tasks_category_spinner = 2131296259;
        public static final int tasks_priority_spinner = 2131296262;
        public static final int tasks_status_spinner = 2131296257;
        public static final int tasks_type_spinner = 2131296258;
    }

    public static final class style {
        public static final int FilterListItemText = 2131361796;
        public static final int ListViewDefaultStyle = 2131361792;
        public static final int ListViewPrimaryText = 2131361793;
        public static final int ListViewScrollingText = 2131361794;
        public static final int ListViewSectionHeaderText = 2131361795;
    }

    public static final class styleable {
        public static final int[] ActivityTitleView = new int[]{2130771968};
        public static final int ActivityTitleView_title = 0;
    }

    public static final class xml {
        public static final int preferences = 2131034112;
    }
}
