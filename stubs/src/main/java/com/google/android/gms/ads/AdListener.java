// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads 19.x API).
// No ad service is reachable here: the stand-in loaders only ever call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdClicked()
	{
	}

	public void onAdClosed()
	{
	}
}
