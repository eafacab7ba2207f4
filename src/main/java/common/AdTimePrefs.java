package common;

import android.content.Context;

/**
 * Spaces interstitials out: one may show only when the last one was shown at least
 * MIN_INTERVAL_MS ago.
 */
public class AdTimePrefs {
    private static final String PREFS = "ad_time_prefs";
    private static final String KEY_LAST_SHOWN = "last_interstitial_shown";
    /**
     * One minute, 60000 ms.
     */
    public static final long MIN_INTERVAL_MS = 60 * 1000L;

    public static boolean shouldShowInterstitial(Context context) {
        // With nothing saved, the default 0 lets the first check pass.
        long lastShown = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_SHOWN, 0);
        // ">=" means exactly one minute later is already allowed.
        return System.currentTimeMillis() - lastShown >= MIN_INTERVAL_MS;
    }

    public static void saveInterstitialShownTime(Context context, long millis) {
        // apply writes in the background, but the next read in this process already sees the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_SHOWN, millis).apply();
    }
}
