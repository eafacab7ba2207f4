// Stand-in for com.google.android.gms.ads.AdView (banner) of Google Mobile Ads.
// It never fills: loadAd reports failure to its listener and the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdView extends ViewGroup
{
	private AdListener adListener;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSize(AdSize adSize)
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

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}
}
