package app.common;

import fenvarex.microphone.recording.app.R;

/**
 * Animation ids used by app.common, taken from the app's R.
 */
public final class Anims
{
	/**
	 * Mirrors the app's anim resource; renaming it there breaks this constant.
	 */
	public static final int stars_pulse = R.anim.stars_pulse;
}
