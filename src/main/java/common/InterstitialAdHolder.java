package common;

import com.google.android.gms.ads.InterstitialAd;

/**
 * The interstitial loaded by the list screen, shown after deletes when it has loaded.
 */
public class InterstitialAdHolder {
    /**
     * Static, so one ad is shared across screens. It is null until something assigns it.
     */
    public static InterstitialAd interstitialAd;
}
