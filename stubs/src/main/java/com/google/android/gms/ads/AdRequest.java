// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads: an empty request.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest
{
	public static final int ERROR_CODE_NO_FILL = 3;

	AdRequest()
	{
	}

	/** Reports "no fill" to the listener on the main looper; no ad ever loads. */
	static void reportNoFill(final AdListener listener)
	{
		if (listener == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
