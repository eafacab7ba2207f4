/*
 * Lets code in app.common name the view ids it looks up without importing the app's R directly;
 * each field copies one R.id value unchanged.
 */
package app.common;

import fenvarex.microphone.recording.app.R;

/**
 * View ids used by app.common, taken from the app's R.
 */
public final class Ids
{
	public static final int fl_adplaceholder = R.id.fl_adplaceholder;
	/**
	 * The seven appinstall_ ids below name the headline, body, button, icon, price, stars and
	 * media views of one ad layout.
	 */
	public static final int appinstall_headline = R.id.appinstall_headline;
	public static final int appinstall_body = R.id.appinstall_body;
	public static final int appinstall_call_to_action = R.id.appinstall_call_to_action;
	public static final int appinstall_app_icon = R.id.appinstall_app_icon;
	public static final int appinstall_price = R.id.appinstall_price;
	public static final int appinstall_stars = R.id.appinstall_stars;
	public static final int appinstall_media = R.id.appinstall_media;
	/**
	 * The contentad_ ids name the same kinds of views for the second ad layout.
	 */
	public static final int contentad_headline = R.id.contentad_headline;
	public static final int contentad_body = R.id.contentad_body;
	public static final int contentad_call_to_action = R.id.contentad_call_to_action;
	public static final int contentad_advertiser = R.id.contentad_advertiser;
	public static final int contentad_media = R.id.contentad_media;
	public static final int acrbStars = R.id.acrbStars;
}
