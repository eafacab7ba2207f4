/*
 * Tests of PrefixNameActivity, the screen that picks the name returned to its caller: either the
 * caller's default name, passed as the extra value_timer, or a user prefix kept through
 * SoundRecorderPreferenceActivity's stored settings. Each test opens the screen with open, acts
 * through its views or its edit dialog, then checks the stored prefix settings and, through
 * result, the RESULT_OK intent whose prefix_name extra holds the chosen name. The stored settings
 * are read again each time the screen opens, so a test can store a mode and prefix between two
 * open calls.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefixNameActivityTest {
    /**
     * The stored prefix settings are kept on this application, which Robolectric resets between
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private PrefixNameActivity open() {
        // The caller's default name is passed under value_timer; every test expects it back when
        // the default mode is in effect.
        Intent intent = new Intent(app, PrefixNameActivity.class).putExtra("value_timer", "Rec_0001");
        return Robolectric.buildActivity(PrefixNameActivity.class, intent).setup().get();
    }

    private static String result(Activity activity) {
        // Asserts the result code before reading the extra, so a missing or cancelled result fails
        // here.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("prefix_name");
    }

    @Test
    public void defaultChoiceReturnsTheCallersName() {
        // Stores prefix mode first, so the click on the default button has to switch the stored
        // flag back off.
        SoundRecorderPreferenceActivity.setIsPrefix(app, true);
        PrefixNameActivity activity = open();
        assertEquals("Rec_0001", ((TextView) activity.findViewById(R.id.tv_default)).getText().toString());
        activity.findViewById(R.id.rad_button_default).performClick();
        assertFalse(SoundRecorderPreferenceActivity.getIsPrefix(app));
        assertTrue(activity.isFinishing());
        assertEquals("Rec_0001", result(activity));
    }

    @Test
    public void prefixDialogRefusesBadNamesAndReturnsTheNewPrefix() {
        // A nonzero counter, so the later check that it is 1 shows that saving a new prefix resets
        // it.
        SoundRecorderPreferenceActivity.setCountPrefixFile(app, 7);
        PrefixNameActivity activity = open();
        activity.findViewById(R.id.rad_button_prefix).performClick();
        assertTrue(SoundRecorderPreferenceActivity.getIsPrefix(app));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edt_prefix_name);
        assertEquals(SoundRecorderPreferenceActivity.getPrefixFile(app), edit.getText().toString());

        // A name holding a path separator is refused with a toast, and the screen stays open.
        edit.setText("a/b");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.can_not_rename), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        edit.setText("Meeting");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("Meeting", SoundRecorderPreferenceActivity.getPrefixFile(app));
        // After "Meeting" is accepted, the counter goes from 7 to 1.
        assertEquals(1, SoundRecorderPreferenceActivity.getCountPrefixFile(app));
        assertTrue(activity.isFinishing());
        assertEquals("Meeting", result(activity));
    }

    @Test
    public void backReturnsPrefixOrDefaultByTheStoredMode() {
        PrefixNameActivity activity = open();
        // Nothing is stored in this test yet, so back returns the caller's default name.
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals("Rec_0001", result(activity));

        SoundRecorderPreferenceActivity.setIsPrefix(app, true);
        SoundRecorderPreferenceActivity.setPrefixFile(app, "Lecture");
        activity = open();
        assertEquals("Lecture", ((TextView) activity.findViewById(R.id.tv_prefix)).getText().toString());
        // The edit row opens the same prefix dialog; cancelling only closes it and changes no
        // setting.
        activity.findViewById(R.id.ln_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Back now returns the stored prefix, because prefix mode is on.
        activity.onBackPressed();
        assertEquals("Lecture", result(activity));
    }
}
