/*
 * Handles the rate dialog's feedback button: it dismisses the rate dialog, marks rating done, and
 * opens a yes/no prompt about sending feedback. It passes itself to YesFeedbackListener and
 * NoFeedbackListener, which read its activity, app and finishOnDismiss fields.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import fenvarex.microphone.recording.app.AppSettings;

class FeedbackPromptListener implements DialogInterface.OnClickListener
{
	FeedbackPromptListener(RateDialog rateDialog, AppSettings settings, Activity activity, MonetizedApplication app, boolean finishOnDismiss)
	{
		this.settings = settings;
		this.activity = activity;
		this.app = app;
		this.finishOnDismiss = finishOnDismiss;
	}

	final AppSettings settings;
	final Activity activity;
	final MonetizedApplication app;
	final boolean finishOnDismiss;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// Marked done before the prompt, so RateDialog's isRatingDone check stops later asks
		// whatever the user answers next.
		settings.setRatingDone();

		AlertDialog.Builder prompt = new AlertDialog.Builder(activity);
		prompt.setMessage(Strings.do_you_want_to_send_feedback_q);
		prompt.setPositiveButton(Strings.yes, new YesFeedbackListener(this));
		prompt.setNegativeButton(Strings.no, new NoFeedbackListener(this));
		prompt.create().show();
	}
}
