package app.common;

import fenvarex.microphone.recording.app.R;

/**
 * Layout ids used by app.common, taken from the app's R.
 */
public final class Layouts
{
	/**
	 * Mirrors the app's layout ids; a renamed layout breaks these constants.
	 */
	public static final int exit_dialog = R.layout.exit_dialog;
	public static final int ad_app_install = R.layout.ad_app_install;
	public static final int ad_content = R.layout.ad_content;
	public static final int rate_dialog = R.layout.rate_dialog;
}
