/*
 * Decides whether to ask the user for a rating and, if so, shows a dialog with cancel, five-star
 * and dislike buttons. The decision combines a four-hour gap since the last ask, a gap since the
 * last interstitial that depends on install count, network availability and whether rating is
 * already done. A shown dialog records and persists the ask time. The two public wrappers differ
 * only in finishOnDismiss, and both pass false for finishIfNotShown.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;

import fenvarex.microphone.recording.app.AppSettings;

public class RateDialog
{
	public boolean showRateDialog(Activity activity, MonetizedApplication app, AppSettings appSettings, boolean canAskForRate)
	{
		return showRateDialogChecked(activity, app, appSettings, canAskForRate, false, false);
	}

	/**
	 * Still applies every check; it only makes closing the dialog by any button or cancel finish
	 * the activity.
	 */
	public boolean forceShowRateDialog(Activity activity, MonetizedApplication app, AppSettings appSettings, boolean canAskForRate)
	{
		return showRateDialogChecked(activity, app, appSettings, canAskForRate, true, false);
	}

	public boolean showRateDialogChecked(final Activity activity,
										 final MonetizedApplication app,
										 final AppSettings appSettings,
										 boolean canAskForRate,
										 final boolean finishOnDismiss,
										 final boolean finishIfNotShown)
	{
		boolean timeToAskForRate = false;
		long now = System.currentTimeMillis();
		// At least four hours (14,400,000 ms) must pass since lastAskForRateMillis; the product stays
		// within int range.
		if (now - appSettings.lastAskForRateMillis > 1000 * 60 * 60 * 4)
			timeToAskForRate = true;

		// minimum delay since the last background ad depends on the install count
		switch (app.installCount)
		{
			// Example: with installCount 1 and the last interstitial 200,000 ms ago, now is not
			// past that time plus 300,000 ms, so the ask is blocked.
			case 1:
			case 10:
				if (!(now > appSettings.lastInterstitialShowMillis + 1000 * 60 * 5))
					canAskForRate = false;
				break;
			case 2:
			case 4:
			case 9:
				if (!(now > appSettings.lastInterstitialShowMillis + 1000 * 60 * 1))
					canAskForRate = false;
				break;
			case 5:
			case 11:
				if (!(now > appSettings.lastInterstitialShowMillis + 1000 * 60 * 3))
					canAskForRate = false;
				break;
		}

		// With finishIfNotShown the activity also ends when no dialog appears, so a caller can use
		// this call as its last step before leaving.
		if (!app.isNetworkAvailable() || appSettings.isRatingDone() || !canAskForRate || !timeToAskForRate)
		{
			if (finishIfNotShown)
				activity.finish();

			return false;
		}

		// Stamped only when the dialog is really shown, so skipped attempts do not restart the
		// four-hour window; the value is also saved under the LastAskForRateMillis key.
		appSettings.lastAskForRateMillis = System.currentTimeMillis();
		appSettings.setLongSetting("LastAskForRateMillis", appSettings.lastAskForRateMillis);

		View root = activity.getLayoutInflater().inflate(Layouts.rate_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(root);
		builder.setTitle(Strings.rate_dlg_title);

		builder.setNeutralButton(Strings.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (finishOnDismiss)
					activity.finish();
			}
		});

		builder.setNegativeButton(Strings.rate_dlg_5_stars, new RateFiveStarsListener(this, finishOnDismiss, activity, appSettings, app));

		builder.setPositiveButton(Strings.rate_dlg_dont_like, new FeedbackPromptListener(this, appSettings, activity, app, finishOnDismiss));

		Dialog dialog = builder.create();
		// Back or outside-touch cancellation finishes the activity just as the neutral button
		// does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (finishOnDismiss)
					activity.finish();
			}
		});
		dialog.show();

		// Looked up in the inflated root and animated only after the dialog is shown.
		AppCompatRatingBar rb = root.findViewById(Ids.acrbStars);
		rb.startAnimation(AnimationUtils.loadAnimation(app, Anims.stars_pulse));

		return true;
	}
}
