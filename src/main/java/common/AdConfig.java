package common;

/**
 * Ad switch read by every screen before it loads a banner or an interstitial. Ads are on; the ad
 * SDK never fills, so the screens' fallback chains run out and the banner areas stay empty.
 */
public class AdConfig {
    /**
     * Static and not saved, so a change lasts only for this process.
     */
    public static boolean isAdEnabled = true;
}
