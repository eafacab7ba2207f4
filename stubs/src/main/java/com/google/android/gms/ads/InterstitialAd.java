// Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (19.x API).
// It never fills: loadAd reports failure to its listener, isLoaded stays false, show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private AdListener adListener;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		AdRequest.reportNoFill(adListener);
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
