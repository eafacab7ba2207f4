// Stand-in for com.google.android.gms.ads.formats.NativeContentAdView of Google Mobile Ads.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lacks the library's setImageView and setLogoView.
 */
public class NativeContentAdView extends NativeAdView
{
	private View advertiserView;

	public NativeContentAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdvertiserView(View view)
	{
		advertiserView = view;
	}

	public View getAdvertiserView()
	{
		return advertiserView;
	}
}
