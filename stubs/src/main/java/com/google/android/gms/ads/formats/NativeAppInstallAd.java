// Stand-in for com.google.android.gms.ads.formats.NativeAppInstallAd of Google Mobile Ads (19.x API).
package com.google.android.gms.ads.formats;

/**
 * Lacks library getters such as getImages and getStore.
 */
public abstract class NativeAppInstallAd extends NativeAd
{
	public abstract CharSequence getHeadline();

	public abstract CharSequence getBody();

	public abstract CharSequence getCallToAction();

	public abstract NativeAd.Image getIcon();

	public abstract CharSequence getPrice();

	public abstract Double getStarRating();

	public interface OnAppInstallAdLoadedListener
	{
		void onAppInstallAdLoaded(NativeAppInstallAd ad);
	}
}
