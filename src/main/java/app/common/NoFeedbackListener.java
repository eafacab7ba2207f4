/*
 * Handles No in the feedback prompt by finishing the activity only when the rate dialog was opened
 * with finishOnDismiss; the rating stays marked done.
 */
package app.common;

import android.content.DialogInterface;

class NoFeedbackListener implements DialogInterface.OnClickListener
{
	NoFeedbackListener(FeedbackPromptListener promptListener)
	{
		this.promptListener = promptListener;
	}

	final FeedbackPromptListener promptListener;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (promptListener.finishOnDismiss)
			promptListener.activity.finish();
	}
}
