// Stand-in for com.google.android.gms.ads.formats.NativeAd of Google Mobile Ads (19.x API).
// No native ad is ever delivered by the stand-in loader.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd
{
	public abstract static class Image
	{
		public abstract Drawable getDrawable();
	}
}
