// Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads: initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize(Context context, String appId)
	{
	}
}
