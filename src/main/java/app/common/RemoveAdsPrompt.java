/*
 * Decides whether the remove-ads offer may show, and shows it as a dialog whose positive button
 * hands control to the caller's ClickCallback. The show time is saved before the dialog opens, so
 * the three-day wait counts from each showing whether or not the user answers.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import fenvarex.microphone.recording.app.AppSettings;

/**
 * Offers the "remove ads" purchase while ads are on and the device is online: not before a day
 * after the first launch, then at most once every three days.
 */
public class RemoveAdsPrompt
{
	static final long FIRST_DELAY_MILLIS = 1000L * 60 * 60 * 24;
	static final long REPEAT_DELAY_MILLIS = 1000L * 60 * 60 * 24 * 3;

	public interface ClickCallback
	{
		void onClick();
	}

	public static boolean canShowRemoveAdsPrompt(MonetizedApplication app, AppSettings settings)
	{
		long now = System.currentTimeMillis();
		// Mode 1 means ads are already removed. Both delays use strict greater-than, so exactly 24
		// hours after the first launch is still too early.
		return settings.monetizerAdsMode != 1 && app.isNetworkAvailable()
				&& now - settings.firstRegisteredLaunchMillis > FIRST_DELAY_MILLIS
				&& now - settings.lastRemoveAdsDialogShowMillis > REPEAT_DELAY_MILLIS;
	}

	public void showRemoveAdsPrompt(Activity activity, MonetizedApplication app, AppSettings settings, final ClickCallback callback)
	{
		if (activity.isFinishing() || !canShowRemoveAdsPrompt(app, settings)) return;

		settings.lastRemoveAdsDialogShowMillis = System.currentTimeMillis();
		settings.setLongSetting("LastRemoveAdsDialogShowMillis", settings.lastRemoveAdsDialogShowMillis);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Strings.pays_remove_ads_q);
		builder.setMessage(Strings.pays_remove_ads_info);
		builder.setPositiveButton(Strings.remove_ads_forever, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The purchase itself is left to the callback; "maybe later" only closes the
				// dialog.
				callback.onClick();
			}
		});
		builder.setNegativeButton(Strings.maybe_later, null);
		builder.show();
	}
}
