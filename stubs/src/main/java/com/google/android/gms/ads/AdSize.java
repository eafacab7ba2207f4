// Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads.
package com.google.android.gms.ads;

public class AdSize
{
	/**
	 * Carries no dimensions, unlike the real 320x50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize()
	{
	}
}
