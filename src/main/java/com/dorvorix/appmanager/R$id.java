/*
 * Maps each id name used for views, menu items and view tags to the int identifier that Android
 * uses to find it, for instance when matching a selected menu item or locating a child view. All
 * values share the 0x7f09 prefix: the top byte marks the app's package and the second byte is the
 * type index for this class, leaving the low 16 bits as the entry index. The 293 fields use every
 * index from 0x0000 through 0x0124 once. Names are declared in character-code order, but the
 * numbers are not, since two action_ groups hold low indices ahead of the rest.
 */
package com.dorvorix.appmanager;

/**
 * Like the other resource classes it is final with only static constant fields. Each field is a
 * compile-time constant, so javac copies its number into any class that reads it, and such a field
 * can serve as a case label in a switch over an id. Two fields with the same value would make such
 * a switch fail to compile with a duplicate label, so every value here has to stay distinct.
 */
public final class R$id {

    /**
     * These six upper-case names sort first because capital letters have lower character codes
     * than lower-case ones, and they take entries 0 through 5. ALT is 0x7f090000, entry 0, the
     * lowest id in the class.
     */
    public static final int ALT    = 0x7f090000;
    public static final int CTRL   = 0x7f090001;
    public static final int FUNCTION = 0x7f090002;
    public static final int META   = 0x7f090003;
    public static final int SHIFT  = 0x7f090004;
    public static final int SYM    = 0x7f090005;

    /**
     * From action_about the indices start at 0x11, not 0x06. Entries 0x06 to 0x10 belong to the
     * action_filter and action_sort names declared further down. As a result, action_about (0x11)
     * through action_faq (0x21) step by one while skipping that block.
     */
    public static final int action_about                = 0x7f090011;
    public static final int action_backup               = 0x7f090012;
    public static final int action_bar                  = 0x7f090013;
    public static final int action_bar_activity_content = 0x7f090014;
    public static final int action_bar_container        = 0x7f090015;
    public static final int action_bar_root             = 0x7f090016;
    public static final int action_bar_spinner          = 0x7f090017;
    public static final int action_bar_subtitle         = 0x7f090018;
    public static final int action_bar_title            = 0x7f090019;
    public static final int action_clear                = 0x7f09001a;
    public static final int action_container            = 0x7f09001b;
    public static final int action_context_bar          = 0x7f09001c;
    public static final int action_delete               = 0x7f09001d;
    public static final int action_disclaimer           = 0x7f09001e;
    public static final int action_divider              = 0x7f09001f;
    public static final int action_edit                 = 0x7f090020;
    public static final int action_faq                  = 0x7f090021;
    /**
     * The four action_filter names take entries 6 through 9, directly after SYM at 5, even though
     * they appear here in the middle of the action_ list. For instance, action_filter_frozenApps
     * is 0x7f090007, or decimal 2131296263. Code that compares ids only for equality is unaffected
     * by this, but ids do not rise steadily from line to line down the file.
     */
    public static final int action_filter               = 0x7f090006;
    public static final int action_filter_frozenApps    = 0x7f090007;
    public static final int action_filter_systemApps    = 0x7f090008;
    public static final int action_filter_userApps      = 0x7f090009;
    /**
     * Numbering picks up again at 0x22, one past action_faq, so action_go_pro through
     * action_search fill entries 0x22 to 0x2e with no gap.
     */
    public static final int action_go_pro               = 0x7f090022;
    public static final int action_image                = 0x7f090023;
    public static final int action_menu_divider         = 0x7f090024;
    public static final int action_menu_presenter       = 0x7f090025;
    public static final int action_mode_bar             = 0x7f090026;
    public static final int action_mode_bar_stub        = 0x7f090027;
    public static final int action_mode_close_button    = 0x7f090028;
    public static final int action_pause                = 0x7f090029;
    public static final int action_play                 = 0x7f09002a;
    public static final int action_rate                 = 0x7f09002b;
    public static final int action_restore              = 0x7f09002c;
    public static final int action_save                 = 0x7f09002d;
    public static final int action_search               = 0x7f09002e;
    /**
     * The seven action_sort names hold entries 0x0a to 0x10, continuing straight on from
     * action_filter_userApps at 0x09 and ending just before action_about at 0x11, which closes the
     * low block.
     */
    public static final int action_sort                 = 0x7f09000a;
    public static final int action_sort_byBackupCount   = 0x7f09000b;
    public static final int action_sort_byBackupTime    = 0x7f09000c;
    public static final int action_sort_byInstallTime   = 0x7f09000d;
    public static final int action_sort_byLastUpdateTime= 0x7f09000e;
    public static final int action_sort_byName          = 0x7f09000f;
    public static final int action_sort_bySize          = 0x7f090010;
    /**
     * From action_text to the end of the class each value is exactly one above the line before.
     * action_text is 0x2f, and the last field, wrap_content, is 0x2f + 245 = 0x124, which matches
     * the 246 fields in that stretch.
     */
    public static final int action_text                 = 0x7f09002f;
    public static final int action_toggleWrapLines      = 0x7f090030;
    public static final int action_viewExportedFiles    = 0x7f090031;
    public static final int actions                     = 0x7f090032;
    public static final int activity_chooser_view_content = 0x7f090033;
    public static final int add                         = 0x7f090034;
    public static final int alertTitle                  = 0x7f090035;
    public static final int all                         = 0x7f090036;
    public static final int always                      = 0x7f090037;
    /**
     * Camel case inside a name does not group it with others. appCompatProgressDialog_number
     * (0x38) lands after always and before appFilesList, because 'p' follows 'l' at the second
     * letter and 'C' sorts before 'F' after "app".
     */
    public static final int appCompatProgressDialog_number = 0x7f090038;
    public static final int appCompatProgressDialog_percent = 0x7f090039;
    public static final int appFilesList                = 0x7f09003a;
    public static final int appList                     = 0x7f09003b;
    public static final int async                       = 0x7f09003c;
    public static final int auto                        = 0x7f09003d;
    public static final int avatar                      = 0x7f09003e;
    public static final int bannerAdView                = 0x7f09003f;
    public static final int barrier                     = 0x7f090040;
    public static final int beginning                   = 0x7f090041;
    public static final int bidirectionalScrollView     = 0x7f090042;
    public static final int blocking                    = 0x7f090043;
    public static final int body                        = 0x7f090044;
    public static final int bottom                      = 0x7f090045;
    /**
     * The btn names take the consecutive entries 0x46 to 0x51 in name order. btnActions, for
     * example, is 0x7f090046, or decimal 2131296326.
     */
    public static final int btnActions                  = 0x7f090046;
    public static final int btnAddPreference            = 0x7f090047;
    public static final int btnAgree                    = 0x7f090048;
    public static final int btnChooseFile               = 0x7f090049;
    public static final int btnChooseFolder             = 0x7f09004a;
    public static final int btnChoosePreferenceType     = 0x7f09004b;
    public static final int btnClose                    = 0x7f09004c;
    public static final int btnDisagree                 = 0x7f09004d;
    public static final int btnExpand                   = 0x7f09004e;
    public static final int btnPurchase                 = 0x7f09004f;
    public static final int btnScrollDown               = 0x7f090050;
    public static final int btnVerify                   = 0x7f090051;
    public static final int buttonPanel                 = 0x7f090052;
    public static final int center                      = 0x7f090053;
    public static final int center_horizontal           = 0x7f090054;
    public static final int center_vertical             = 0x7f090055;
    public static final int chains                      = 0x7f090056;
    public static final int checkbox                    = 0x7f090057;
    public static final int chronometer                 = 0x7f090058;
    public static final int clip_horizontal             = 0x7f090059;
    public static final int clip_vertical               = 0x7f09005a;
    public static final int collapseActionView          = 0x7f09005b;
    public static final int consentText                 = 0x7f09005c;
    public static final int container                   = 0x7f09005d;
    public static final int content                     = 0x7f09005e;
    public static final int contentPanel                = 0x7f09005f;
    public static final int contentView                 = 0x7f090060;
    public static final int content_layout              = 0x7f090061;
    public static final int coordinator                 = 0x7f090062;
    public static final int custom                      = 0x7f090063;
    public static final int customPanel                 = 0x7f090064;
    public static final int decor_content_parent        = 0x7f090065;
    public static final int default_activity_button     = 0x7f090066;
    public static final int description                 = 0x7f090067;
    public static final int design_bottom_sheet         = 0x7f090068;
    public static final int design_menu_item_action_area = 0x7f090069;
    public static final int design_menu_item_action_area_stub = 0x7f09006a;
    public static final int design_menu_item_text       = 0x7f09006b;
    public static final int design_navigation_view      = 0x7f09006c;
    /**
     * Mixed case in dialog_editText_editTextView still sorts by character code, placing it after
     * design_navigation_view because 'i' follows 'e' at the second letter. Its value, 0x6d, is one
     * above that neighbour's 0x6c.
     */
    public static final int dialog_editText_editTextView= 0x7f09006d;
    public static final int dimensions                  = 0x7f09006e;
    public static final int direct                      = 0x7f09006f;
    public static final int disableHome                 = 0x7f090070;
    public static final int disagreeHint                = 0x7f090071;
    public static final int editDb_entryColumn          = 0x7f090072;
    public static final int editDb_entryRow             = 0x7f090073;
    public static final int editPreferenceKey           = 0x7f090074;
    public static final int editPreferenceValue         = 0x7f090075;
    public static final int edit_query                  = 0x7f090076;
    public static final int end                         = 0x7f090077;
    public static final int enterAlways                 = 0x7f090078;
    public static final int enterAlwaysCollapsed        = 0x7f090079;
    public static final int exitUntilCollapsed          = 0x7f09007a;
    public static final int expand_activities_button    = 0x7f09007b;
    public static final int expanded_menu               = 0x7f09007c;
    public static final int fastadapter_item            = 0x7f09007d;
    public static final int fastadapter_item_adapter    = 0x7f09007e;
    public static final int fill                        = 0x7f09007f;
    public static final int fill_horizontal             = 0x7f090080;
    public static final int fill_vertical               = 0x7f090081;
    public static final int filled                      = 0x7f090082;
    public static final int fixed                       = 0x7f090083;
    public static final int forever                     = 0x7f090084;
    /**
     * The extra spaces before the equals sign change nothing; fragmentContainer is 0x85, one above
     * forever at 0x84, like every other step in this stretch.
     */
    public static final int fragmentContainer                         = 0x7f090085;
    public static final int ghost_view                  = 0x7f090086;
    public static final int gone                        = 0x7f090087;
    public static final int groupItems                  = 0x7f090088;
    public static final int group_divider               = 0x7f090089;
    public static final int groups                      = 0x7f09008a;
    public static final int header                      = 0x7f09008b;
    public static final int home                        = 0x7f09008c;
    public static final int homeAsUp                    = 0x7f09008d;
    public static final int icon                        = 0x7f09008e;
    public static final int icon_frame                  = 0x7f09008f;
    public static final int icon_group                  = 0x7f090090;
    public static final int ifRoom                      = 0x7f090091;
    public static final int image                       = 0x7f090092;
    public static final int info                        = 0x7f090093;
    public static final int inpFileName                 = 0x7f090094;
    public static final int inpLicenseKey               = 0x7f090095;
    public static final int inpUsername                 = 0x7f090096;
    public static final int invisible                   = 0x7f090097;
    public static final int italic                      = 0x7f090098;
    public static final int item_touch_helper_previous_elevation = 0x7f090099;
    public static final int labeled                     = 0x7f09009a;
    public static final int largeLabel                  = 0x7f09009b;
    public static final int left                        = 0x7f09009c;
    public static final int line1                       = 0x7f09009d;
    public static final int line3                       = 0x7f09009e;
    public static final int listMode                    = 0x7f09009f;
    public static final int list_item                   = 0x7f0900a0;
    public static final int logLevel                    = 0x7f0900a1;
    public static final int logcatView                  = 0x7f0900a2;
    public static final int masked                      = 0x7f0900a3;
    public static final int materialize_root            = 0x7f0900a4;
    public static final int message                     = 0x7f0900a5;
    public static final int middle                      = 0x7f0900a6;
    public static final int mini                        = 0x7f0900a7;
    public static final int mtrl_child_content_container= 0x7f0900a8;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0900a9;
    public static final int multiply                    = 0x7f0900aa;
    public static final int name                        = 0x7f0900ab;
    /**
     * The camel-case nav names come before nav_header_layout and navigationDrawerLayout because
     * the upper-case 'R', 'S' and 'U' have lower codes than '_', which in turn is lower than 'i'.
     * They span 0xac to 0xb2, and nav_header_layout follows at 0xb3.
     */
    public static final int navRate                     = 0x7f0900ac;
    public static final int navSettings                 = 0x7f0900ad;
    public static final int navShowApps                 = 0x7f0900ae;
    public static final int navShowBackups              = 0x7f0900af;
    public static final int navShowFavs                 = 0x7f0900b0;
    public static final int navShowRecycleBin           = 0x7f0900b1;
    public static final int navUnlockPro                = 0x7f0900b2;
    public static final int nav_header_layout           = 0x7f0900b3;
    public static final int navigationDrawerLayout      = 0x7f0900b4;
    public static final int navigationView              = 0x7f0900b5;
    public static final int navigation_header_container = 0x7f0900b6;
    public static final int never                       = 0x7f0900b7;
    public static final int none                        = 0x7f0900b8;
    public static final int normal                      = 0x7f0900b9;
    public static final int notification_background     = 0x7f0900ba;
    public static final int notification_main_column    = 0x7f0900bb;
    public static final int notification_main_column_container = 0x7f0900bc;
    public static final int outline                     = 0x7f0900bd;
    public static final int packed                      = 0x7f0900be;
    public static final int parallax                    = 0x7f0900bf;
    public static final int parent                      = 0x7f0900c0;
    public static final int parentPanel                 = 0x7f0900c1;
    public static final int parent_matrix               = 0x7f0900c2;
    public static final int percent                     = 0x7f0900c3;
    public static final int pin                         = 0x7f0900c4;
    public static final int preferencesListView         = 0x7f0900c5;
    public static final int progress_bar                = 0x7f0900c6;
    public static final int progress_circular           = 0x7f0900c7;
    public static final int progress_horizontal         = 0x7f0900c8;
    public static final int progress_item_id            = 0x7f0900c9;
    public static final int radio                       = 0x7f0900ca;
    public static final int recycler_view               = 0x7f0900cb;
    public static final int right                       = 0x7f0900cc;
    public static final int right_icon                  = 0x7f0900cd;
    public static final int right_side                  = 0x7f0900ce;
    public static final int save_image_matrix           = 0x7f0900cf;
    public static final int save_non_transition_alpha   = 0x7f0900d0;
    public static final int save_scale_type             = 0x7f0900d1;
    public static final int screen                      = 0x7f0900d2;
    public static final int scroll                      = 0x7f0900d3;
    public static final int scrollIndicatorDown         = 0x7f0900d4;
    public static final int scrollIndicatorUp           = 0x7f0900d5;
    public static final int scrollView                  = 0x7f0900d6;
    public static final int scrollable                  = 0x7f0900d7;
    public static final int search_badge                = 0x7f0900d8;
    public static final int search_bar                  = 0x7f0900d9;
    public static final int search_button               = 0x7f0900da;
    public static final int search_close_btn            = 0x7f0900db;
    public static final int search_edit_frame           = 0x7f0900dc;
    public static final int search_go_btn               = 0x7f0900dd;
    public static final int search_mag_icon             = 0x7f0900de;
    public static final int search_plate                = 0x7f0900df;
    public static final int search_src_text             = 0x7f0900e0;
    public static final int search_voice_btn            = 0x7f0900e1;
    public static final int seekbar                     = 0x7f0900e2;
    public static final int seekbar_value               = 0x7f0900e3;
    public static final int select_dialog_listview      = 0x7f0900e4;
    public static final int selected                    = 0x7f0900e5;
    public static final int shortcut                    = 0x7f0900e6;
    public static final int showCustom                  = 0x7f0900e7;
    public static final int showHome                    = 0x7f0900e8;
    public static final int showTitle                   = 0x7f0900e9;
    /**
     * single_line_item_id (0xea), two_line_item_id (0x11a) and three_line_item_id (0x10d) sit far
     * apart because they are placed by full name, not by the number word they share. None of them
     * can be derived from another by adding a fixed offset.
     */
    public static final int single_line_item_id         = 0x7f0900ea;
    public static final int smallLabel                  = 0x7f0900eb;
    public static final int snackbar_action             = 0x7f0900ec;
    public static final int snackbar_text               = 0x7f0900ed;
    public static final int snap                        = 0x7f0900ee;
    public static final int snapMargins                 = 0x7f0900ef;
    public static final int spacer                      = 0x7f0900f0;
    public static final int spinner                     = 0x7f0900f1;
    public static final int split_action_bar            = 0x7f0900f2;
    public static final int spread                      = 0x7f0900f3;
    public static final int spread_inside               = 0x7f0900f4;
    public static final int src_atop                    = 0x7f0900f5;
    public static final int src_in                      = 0x7f0900f6;
    public static final int src_over                    = 0x7f0900f7;
    public static final int standard                    = 0x7f0900f8;
    public static final int start                       = 0x7f0900f9;
    public static final int stretch                     = 0x7f0900fa;
    public static final int submenuarrow                = 0x7f0900fb;
    public static final int submit_area                 = 0x7f0900fc;
    public static final int switchWidget                = 0x7f0900fd;
    public static final int tabMode                     = 0x7f0900fe;
    public static final int tableView                   = 0x7f0900ff;
    /**
     * The tag_ ids are ordinary entries in the same sequence, 0x100 to 0x102. Being ints in the
     * app's own 0x7F range, they qualify as keys for View.setTag(int, Object), which rejects keys
     * that are not application resource ids.
     */
    public static final int tag_transition_group        = 0x7f090100;
    public static final int tag_unhandled_key_event_manager = 0x7f090101;
    public static final int tag_unhandled_key_listeners = 0x7f090102;
    public static final int text                        = 0x7f090103;
    public static final int text2                       = 0x7f090104;
    public static final int textIcon                    = 0x7f090105;
    public static final int textSpacerNoButtons         = 0x7f090106;
    public static final int textSpacerNoTitle           = 0x7f090107;
    public static final int textStart                   = 0x7f090108;
    public static final int text_input_password_toggle  = 0x7f090109;
    public static final int textinput_counter           = 0x7f09010a;
    public static final int textinput_error             = 0x7f09010b;
    public static final int textinput_helper_text       = 0x7f09010c;
    public static final int three_line_item_id          = 0x7f09010d;
    public static final int time                        = 0x7f09010e;
    public static final int title                       = 0x7f09010f;
    public static final int titleDividerNoCustom        = 0x7f090110;
    public static final int title_template              = 0x7f090111;
    public static final int top                         = 0x7f090112;
    public static final int topPanel                    = 0x7f090113;
    public static final int touch_outside               = 0x7f090114;
    public static final int transition_current_scene    = 0x7f090115;
    public static final int transition_layout_save      = 0x7f090116;
    public static final int transition_position         = 0x7f090117;
    public static final int transition_scene_layoutid_cache = 0x7f090118;
    public static final int transition_transform        = 0x7f090119;
    public static final int two_line_item_id            = 0x7f09011a;
    public static final int uniform                     = 0x7f09011b;
    public static final int unlabeled                   = 0x7f09011c;
    public static final int unlockProStatus             = 0x7f09011d;
    public static final int up                          = 0x7f09011e;
    public static final int useLogo                     = 0x7f09011f;
    public static final int view_offset_helper          = 0x7f090120;
    public static final int visible                     = 0x7f090121;
    public static final int withText                    = 0x7f090122;
    public static final int wrap                        = 0x7f090123;
    /**
     * wrap_content is the highest entry, 0x124 or 292. With 293 fields and no repeats, each index
     * from 0 to 292 is taken once, so any id added to this sequence needs an index not already
     * listed here.
     */
    public static final int wrap_content                = 0x7f090124;
}
