/*
 * Shows a name field filled with the original name and a spinner of save types taken from a string
 * array. The caller's Message is the only way the result gets back: it is filled in and sent once
 * Save passes the empty-name check.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import fenvarex.microphone.recording.app.R;

/**
 * Asks for the name and type of the edited file. Save sends the response Message with the name
 * in obj and the type in arg1 (0 music, 1 alarm, 2 notification, 3 ringtone); Cancel sends
 * nothing.
 */
public class SaveDialog extends Dialog {

    public SaveDialog(Context context, Resources resources, String originalName, final Message response) {
        super(context);
        setTitle(R.string.editor_save_title);
        setContentView(R.layout.dialog_editor_save);
        final EditText name = findViewById(R.id.save_name);
        name.setText(originalName);
        final Spinner type = findViewById(R.id.save_type);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
                android.R.layout.simple_spinner_item, resources.getTextArray(R.array.editor_save_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(adapter);

        Button save = findViewById(R.id.save_ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name made only of spaces is refused: the field shows its hint as the error and
                // the dialog stays open.
                if (name.getText().toString().trim().length() == 0) {
                    name.setError(name.getHint());
                    return;
                }
                // The text is sent as typed, without trimming.
                response.obj = name.getText().toString();
                // The spinner position indexes the type array, so the array's order fixes the arg1
                // codes.
                response.arg1 = type.getSelectedItemPosition();
                // A Message is delivered only once, and the dialog is dismissed right after.
                response.sendToTarget();
                dismiss();
            }
        });
        Button cancel = findViewById(R.id.save_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses without sending, so the Message is never delivered.
                dismiss();
            }
        });
    }
}
