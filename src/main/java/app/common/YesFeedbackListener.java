/*
 * Handles Yes in the feedback prompt: it calls app.sendFeedback with the activity and the tag "R",
 * then finishes the activity only when finishOnDismiss was set.
 */
package app.common;

import android.content.DialogInterface;

class YesFeedbackListener implements DialogInterface.OnClickListener
{
	YesFeedbackListener(FeedbackPromptListener promptListener)
	{
		this.promptListener = promptListener;
	}

	final FeedbackPromptListener promptListener;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		promptListener.app.sendFeedback(promptListener.activity, "R");
		if (promptListener.finishOnDismiss)
			promptListener.activity.finish();
	}
}
