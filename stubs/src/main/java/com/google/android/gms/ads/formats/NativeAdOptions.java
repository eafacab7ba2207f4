// Stand-in for com.google.android.gms.ads.formats.NativeAdOptions of Google Mobile Ads.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

/**
 * Setters here store nothing, unlike the library.
 */
public class NativeAdOptions
{
	NativeAdOptions()
	{
	}

	public static class Builder
	{
		public Builder setVideoOptions(VideoOptions videoOptions)
		{
			return this;
		}

		public Builder setAdChoicesPlacement(int placement)
		{
			return this;
		}

		public NativeAdOptions build()
		{
			return new NativeAdOptions();
		}
	}
}
