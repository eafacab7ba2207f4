// Stand-in for com.google.android.gms.ads.formats.NativeAdView of Google Mobile Ads: a frame that
// remembers the views registered for the assets of a native ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout
{
	private View headlineView;
	private View bodyView;
	private View callToActionView;

	public NativeAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setHeadlineView(View view)
	{
		headlineView = view;
	}

	public View getHeadlineView()
	{
		return headlineView;
	}

	public void setBodyView(View view)
	{
		bodyView = view;
	}

	public View getBodyView()
	{
		return bodyView;
	}

	public void setCallToActionView(View view)
	{
		callToActionView = view;
	}

	public View getCallToActionView()
	{
		return callToActionView;
	}

	public void setMediaView(MediaView view)
	{
	}

	/**
	 * Binds nothing here, unlike the real view.
	 */
	public void setNativeAd(NativeAd ad)
	{
	}
}
