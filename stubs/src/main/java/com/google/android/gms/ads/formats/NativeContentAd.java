// Stand-in for com.google.android.gms.ads.formats.NativeContentAd of Google Mobile Ads (19.x API).
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd
{
	public abstract CharSequence getHeadline();

	public abstract CharSequence getBody();

	public abstract CharSequence getCallToAction();

	public abstract CharSequence getAdvertiser();

	public interface OnContentAdLoadedListener
	{
		void onContentAdLoaded(NativeContentAd ad);
	}
}
