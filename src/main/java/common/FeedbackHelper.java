package common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import fenvarex.microphone.recording.app.R;

/**
 * Asks the user once for feedback by e-mail, and sends such mails.
 */
public class FeedbackHelper {
    private static final String PREFS = "feedback_helper";
    private static final String KEY_OPEN_COUNT = "open_count";

    /**
     * Counts the calls; on the call that follows openCount earlier ones, shows the feedback
     * dialog. Returns true only when the dialog was shown by this call.
     */
    public static boolean showFeedbackDialog(final Context context, int openCount, final String email, final String subject) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = prefs.getInt(KEY_OPEN_COUNT, 0);
        // The count is stored before the check, so it keeps growing and equals openCount on one
        // call only.
        prefs.edit().putInt(KEY_OPEN_COUNT, count + 1).apply();
        // openCount 0 shows the dialog on the first call, 3 on the fourth. Choosing "later"
        // doesn't bring it back, because the count has moved past openCount.
        if (count != openCount) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_message)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmail(context, email, subject);
                    }
                })
                .setNegativeButton(R.string.feedback_later, null)
                .show();
        return true;
    }

    /**
     * Opens a mail app with the address and subject filled in. Nothing happens when there is no
     * mail app.
     */
    public static void sendEmail(Context context, String address, String subject) {
        // ACTION_SENDTO with a mailto URI matches only apps that send mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            // The chooser shows the feedback title. ActivityNotFoundException is caught so a
            // device without a mail app does not crash.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_title)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
