package common;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates ads for an ad unit and starts loading them. The views are returned unattached: the
 * screens put a banner into their layout in onAdLoaded and retry other units in onAdFailedToLoad.
 */
public class AdBannerLoader {

    public static AdView loadBanner(Context context, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        // Fixed BANNER size, unlike the SMART_BANNER used by MonetizedApplication.loadBannerAd.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        // Loading starts before the caller gets the view, so the listener has to be set first, as
        // it is here.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static InterstitialAd loadInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        // This only loads; the caller shows the ad itself once it has loaded.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }
}
