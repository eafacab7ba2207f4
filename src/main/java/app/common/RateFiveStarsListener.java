/*
 * Handles the five-star button: it dismisses the dialog, finishes the activity when asked, marks
 * rating done and calls app.openMoreApps. It then schedules ThanksRunnable, which reaches app
 * through this listener's field.
 */
package app.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import fenvarex.microphone.recording.app.AppSettings;

class RateFiveStarsListener implements DialogInterface.OnClickListener
{
	RateFiveStarsListener(RateDialog rateDialog, boolean finishOnDismiss, Activity activity, AppSettings settings, MonetizedApplication app)
	{
		this.finishOnDismiss = finishOnDismiss;
		this.activity = activity;
		this.settings = settings;
		this.app = app;
	}

	final boolean finishOnDismiss;
	final Activity activity;
	final AppSettings settings;
	final MonetizedApplication app;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if (finishOnDismiss)
			activity.finish();
		settings.setRatingDone();
		app.openMoreApps();
		// A no-argument Handler posts to the calling thread's Looper, here the UI thread of the
		// click, so the toasts appear about 1000 ms later on that thread.
		new Handler().postDelayed(new ThanksRunnable(this), 1000);
	}
}
