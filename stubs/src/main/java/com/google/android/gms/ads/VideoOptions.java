// Stand-in for com.google.android.gms.ads.VideoOptions of Google Mobile Ads.
package com.google.android.gms.ads;

public class VideoOptions
{
	public static class Builder
	{
		/**
		 * The flag is dropped here; real options keep it.
		 */
		public Builder setStartMuted(boolean startMuted)
		{
			return this;
		}

		public VideoOptions build()
		{
			return new VideoOptions();
		}
	}
}
