package common.core.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the "SaAppSettings" preferences, plus the settings shared by the rating,
 * interstitial and remove-ads logic. Subclasses load these fields; the setters write through.
 */
public class AppSettingsBase
{
	protected SharedPreferences prefs;

	public long firstRegisteredLaunchMillis = 0;
	public boolean ratingConditionAppSpecific = false;
	public long lastAskForRateMillis = 0;
	public long lastInterstitialShowMillis = 0;
	public long lastRemoveAdsDialogShowMillis = 0;
	// 1 = ads removed by purchase; anything else = ads on
	public int monetizerAdsMode = 0;

	public AppSettingsBase(Context context)
	{
		// Every instance opens the same "SaAppSettings" file, so a key written through one is read
		// back by another in the same process.
		prefs = context.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
	}

	public int getIntSetting(String key, int defaultValue)
	{
		return prefs.getInt(key, defaultValue);
	}

	public String getStringSetting(String key, String defaultValue)
	{
		return prefs.getString(key, defaultValue);
	}

	public boolean getBooleanSetting(String key, boolean defaultValue)
	{
		return prefs.getBoolean(key, defaultValue);
	}

	public long getLongSetting(String key, long defaultValue)
	{
		return prefs.getLong(key, defaultValue);
	}

	public void setIntSetting(String key, int value)
	{
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after a set already sees the new value.
		prefs.edit().putInt(key, value).apply();
	}

	public void setStringSetting(String key, String value)
	{
		prefs.edit().putString(key, value).apply();
	}

	public void setBooleanSetting(String key, boolean value)
	{
		prefs.edit().putBoolean(key, value).apply();
	}

	public void setLongSetting(String key, long value)
	{
		prefs.edit().putLong(key, value).apply();
	}

	/**
	 * True once the user rated the app or declined to; the rate and exit dialogs check it.
	 */
	public boolean isRatingDone()
	{
		// Defaults to false, so a fresh install counts as not yet rated.
		return getBooleanSetting("RatingDone", false);
	}

	public void setRatingDone()
	{
		setBooleanSetting("RatingDone", true);
	}
}
