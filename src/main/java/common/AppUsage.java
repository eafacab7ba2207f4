package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the editor remembers about its guide: whether the user turned it off, and how often it
 * was shown on opening the editor. The editor shows it by itself for the first three opens.
 */
public class AppUsage {

    private static final String PREFS_NAME = "editor_usage";
    private static final String KEY_GUIDE_DISABLED = "guide_disabled";
    private static final String KEY_OPEN_COUNT = "open_count";

    /**
     * Every accessor reads the same "editor_usage" file, so the key names below must stay unique
     * within it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isGuideDisabled(Context context) {
        // Defaults to false, so the guide is on until the user turns it off.
        return prefs(context).getBoolean(KEY_GUIDE_DISABLED, false);
    }

    public static void setGuideDisabled(Context context, boolean disabled) {
        prefs(context).edit().putBoolean(KEY_GUIDE_DISABLED, disabled).apply();
    }

    public static int getOpenCount(Context context) {
        // 0 before the first countOpen.
        return prefs(context).getInt(KEY_OPEN_COUNT, 0);
    }

    public static void countOpen(Context context) {
        // Adds one to the stored count; the first call stores 1.
        prefs(context).edit().putInt(KEY_OPEN_COUNT, getOpenCount(context) + 1).apply();
    }
}
