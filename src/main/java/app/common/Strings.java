/*
 * Holds int identifiers of string resources. The shown classes pass them to getStringRes,
 * showLongToast and AlertDialog.Builder methods that take a resource id. As static final ints with
 * constant initializers they are compile-time constants and are inlined into every class that
 * reads them, so changing a value here does not reach callers until those callers are recompiled.
 * For AlertDialog.Builder lookups, a value with no matching resource makes the lookup throw.
 */
package app.common;

public final class Strings
{
	public static final int abc_action_bar_home_description = 2131623936;
	public static final int abc_action_bar_up_description = 2131623937;
	public static final int abc_action_menu_overflow_description = 2131623938;
	public static final int abc_action_mode_done = 2131623939;
	public static final int abc_activity_chooser_view_see_all = 2131623940;
	public static final int abc_activitychooserview_choose_application = 2131623941;
	public static final int abc_capital_off = 2131623942;
	public static final int abc_capital_on = 2131623943;
	public static final int abc_menu_alt_shortcut_label = 2131623944;
	public static final int abc_menu_ctrl_shortcut_label = 2131623945;
	public static final int abc_menu_delete_shortcut_label = 2131623946;
	public static final int abc_menu_enter_shortcut_label = 2131623947;
	public static final int abc_menu_function_shortcut_label = 2131623948;
	public static final int abc_menu_meta_shortcut_label = 2131623949;
	public static final int abc_menu_shift_shortcut_label = 2131623950;
	public static final int abc_menu_space_shortcut_label = 2131623951;
	public static final int abc_menu_sym_shortcut_label = 2131623952;
	public static final int abc_prepend_shortcut_label = 2131623953;
	public static final int abc_search_hint = 2131623954;
	public static final int abc_searchview_description_clear = 2131623955;
	public static final int abc_searchview_description_query = 2131623956;
	public static final int abc_searchview_description_search = 2131623957;
	public static final int abc_searchview_description_submit = 2131623958;
	public static final int abc_searchview_description_voice = 2131623959;
	public static final int abc_shareactionprovider_share_with = 2131623960;
	public static final int abc_shareactionprovider_share_with_application = 2131623961;
	public static final int abc_toolbar_collapse_description = 2131623962;
	public static final int ad = 2131623964;
	public static final int ad_id_native_exit = 2131623967;
	public static final int ad_id_rewarded = 2131623969;
	public static final int adverts = 2131623973;
	public static final int app_name = 2131623976;

	/**
	 * Label of the rate dialog's neutral button, which dismisses the dialog and finishes the
	 * activity when finishOnDismiss is set.
	 */
	public static final int cancel = 2131623990;
	public static final int cancel_en = 2131623991;
	public static final int common_google_play_services_enable_button = 2131623999;
	public static final int common_google_play_services_enable_text = 2131624000;
	public static final int common_google_play_services_enable_title = 2131624001;
	public static final int common_google_play_services_install_button = 2131624002;
	public static final int common_google_play_services_install_text = 2131624003;
	public static final int common_google_play_services_install_title = 2131624004;
	public static final int common_google_play_services_notification_channel_name = 2131624005;
	public static final int common_google_play_services_notification_ticker = 2131624006;
	public static final int common_google_play_services_unknown_issue = 2131624007;
	public static final int common_google_play_services_unsupported_text = 2131624008;
	public static final int common_google_play_services_update_button = 2131624009;
	public static final int common_google_play_services_update_text = 2131624010;
	public static final int common_google_play_services_update_title = 2131624011;
	public static final int common_google_play_services_updating_text = 2131624012;
	public static final int common_google_play_services_wear_update_text = 2131624013;
	public static final int common_open_on_phone = 2131624014;
	public static final int common_signin_button_text = 2131624015;
	public static final int common_signin_button_text_long = 2131624016;
	public static final int days = 2131624021;
	public static final int default_ = 2131624022;
	/**
	 * Title of the exit dialog, resolved through app.getStringRes when the dialog is built.
	 */
	public static final int do_you_want_to_exit_q = 2131624029;
	/**
	 * Message of the feedback prompt, passed as a raw id to setMessage so the builder resolves it.
	 */
	public static final int do_you_want_to_send_feedback_q = 2131624030;

	public static final int empty = 2131624033;
	public static final int english = 2131624044;
	/**
	 * First entry of the follow dialog's item list, which the click switch maps to index 0,
	 * opening Facebook.
	 */
	public static final int facebook = 2131624051;
	/**
	 * The follow dialog title used when englishAlways is false; follow_us_en below is used when it
	 * is true.
	 */
	public static final int follow_us = 2131624054;
	public static final int follow_us_en = 2131624055;
	public static final int friday = 2131624057;
	/**
	 * Shown three times in a row as a long toast by ThanksRunnable, about one second after the
	 * five-star button is pressed.
	 */
	public static final int give_us_5_stars_here_in_play_store = 2131624060;

	/**
	 * Second entry of the follow dialog's item list, so the click switch maps it to index 1,
	 * opening Instagram.
	 */
	public static final int instagram = 2131624066;
	public static final int language = 2131624067;
	public static final int later = 2131624068;
	public static final int later_en = 2131624069;

	public static final int maybe_later = 2131624072;
	public static final int maybe_later_en = 2131624073;
	public static final int monday = 2131624075;
	public static final int months = 2131624077;
	public static final int more_apps = 2131624078;
	public static final int more_apps_en = 2131624079;

	/**
	 * Used both as the exit dialog's cancel button through getStringRes and as the feedback
	 * prompt's negative button as a raw id.
	 */
	public static final int no = 2131624083;
	public static final int no_en = 2131624085;

	public static final int ok = 2131624090;
	public static final int ok_en = 2131624091;
    public static final int pays_ads_removed = 2131624101;
	public static final int pays_ads_removed_en = 2131624102;
	public static final int pays_remove_ads = 2131624103;
	public static final int pays_remove_ads_en = 2131624104;
	public static final int pays_remove_ads_info = 2131624105;
	public static final int pays_remove_ads_info_en = 2131624106;
	public static final int pays_remove_ads_q = 2131624107;
	public static final int pays_remove_ads_q_en = 2131624108;
	/**
	 * Label of the rate dialog's negative button, whose listener is RateFiveStarsListener.
	 */
	public static final int rate_dlg_5_stars = 2131624121;
	/**
	 * Label of the rate dialog's positive button, whose listener is FeedbackPromptListener.
	 */
	public static final int rate_dlg_dont_like = 2131624122;
	public static final int rate_dlg_later = 2131624123;
	public static final int rate_dlg_line0 = 2131624124;
	public static final int rate_dlg_line1 = 2131624125;
	public static final int rate_dlg_line2 = 2131624126;
	public static final int rate_dlg_line3 = 2131624127;
	public static final int rate_dlg_never = 2131624128;
	public static final int rate_dlg_rate_5_stars = 2131624129;
	public static final int rate_dlg_rate_now = 2131624130;
	/**
	 * Title of the rate dialog, set as a raw id on the builder.
	 */
	public static final int rate_dlg_title = 2131624131;
	public static final int remove_ads = 2131624156;
	public static final int remove_ads_forever = 2131624157;

	public static final int s1 = 2131624164;
	public static final int s2 = 2131624165;
	public static final int s3 = 2131624166;
	public static final int s4 = 2131624167;
	public static final int s5 = 2131624168;
	public static final int s6 = 2131624169;
	public static final int s7 = 2131624170;
	public static final int saturday = 2131624184;
	public static final int search = 2131624187;
	public static final int search_en = 2131624188;
	public static final int search_menu_title = 2131624189;
	public static final int searching = 2131624190;
	public static final int send_feedback = 2131624191;
	public static final int send_feedback_en = 2131624192;
	public static final int status_bar_notification_info_overflow = 2131624203;
	public static final int sunday = 2131624215;

	public static final int thursday = 2131624216;
	public static final int today = 2131624217;
	public static final int tomorrow = 2131624218;
	public static final int tuesday = 2131624219;
	/**
	 * Third entry of the follow dialog's item list, so the click switch maps it to index 2,
	 * opening Twitter.
	 */
	public static final int twitter = 2131624220;

	public static final int watch_video = 2131624225;
	public static final int wednesday = 2131624226;
	public static final int weeks = 2131624227;
	public static final int x_not_found_end = 2131624229;
	public static final int x_not_found_start = 2131624230;
	public static final int years = 2131624231;

	/**
	 * Labels the exit dialog's button that finishes the activity, and the feedback prompt's button
	 * that sends feedback.
	 */
	public static final int yes = 2131624232;
	public static final int yes_en = 2131624233;
	public static final int yesterday = 2131624234;
}
