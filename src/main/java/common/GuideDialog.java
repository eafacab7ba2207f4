package common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import fenvarex.microphone.recording.app.R;

/**
 * Usage help of the cut editor. Shown by the user (fromUser) it is plain help. Shown by itself
 * when the editor opens, it counts that open and offers "don't show again".
 */
public class GuideDialog extends Dialog {

    public GuideDialog(final Context context, boolean fromUser) {
        super(context);
        setTitle(R.string.editor_guide_title);
        setContentView(R.layout.dialog_editor_guide);
        final CheckBox dontShow = findViewById(R.id.guide_dont_show);
        dontShow.setVisibility(fromUser ? View.GONE : View.VISIBLE);
        // Only automatic shows are counted. Opening the help by hand does not count.
        if (!fromUser) {
            AppUsage.countOpen(context);
        }
        Button ok = findViewById(R.id.guide_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is hidden when fromUser, so only automatic shows can disable the guide.
                if (dontShow.isChecked()) {
                    AppUsage.setGuideDisabled(context, true);
                }
                dismiss();
            }
        });
    }
}
