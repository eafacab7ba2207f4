// Stand-in for com.google.android.gms.ads.AdLoader (native ads) of Google Mobile Ads.
// It never fills: loadAd reports failure to the AdListener and no native-ad listener is ever called.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader
{
	private final AdListener adListener;

	AdLoader(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		AdRequest.reportNoFill(adListener);
	}

	public static class Builder
	{
		private AdListener adListener;

		public Builder(Context context, String adUnitId)
		{
		}

		public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener)
		{
			return this;
		}

		public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener)
		{
			return this;
		}

		public Builder withNativeAdOptions(NativeAdOptions options)
		{
			return this;
		}

		public Builder withAdListener(AdListener listener)
		{
			adListener = listener;
			return this;
		}

		public AdLoader build()
		{
			return new AdLoader(adListener);
		}
	}
}
