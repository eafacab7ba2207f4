/*
 * Robolectric tests of TreeViewActivity, a folder picker for where recordings are saved. setUp
 * builds an internal storage tree with Music/Live and the VoiceRecorder folder, plus an SD card
 * root whose path goes into the static RecorderService.pathExtSDCard. Tests find tree nodes by
 * label prefix, click them, and check the status bar path, the storage note and whether OK is
 * enabled. OK tries to create the folder and shows a dialog; closing it finishes with the path in
 * "location path", while the default and back buttons finish with OK or cancelled.
 */
package fenvarex.microphone.recording.app.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.UtilsFun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import fenvarex.microphone.recording.app.R;

@RunWith(RobolectricTestRunner.class)
public class TreeViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File ext;
    private File sd;

    @Before
    public void setUp() throws Exception {
        ext = Environment.getExternalStorageDirectory();
        // Music/Live gives a two-level branch to click through.
        new File(ext, "Music/Live").mkdirs();
        // The ext/VoiceRecorder folder is the one in use, which must not be pickable again.
        new File(ext, "VoiceRecorder").mkdirs();
        // The card lives beside external storage, so its root is "card" and VoiceRecorder already
        // exists on it.
        sd = new File(ext.getParentFile(), "card/VoiceRecorder");
        sd.mkdirs();
        // The static field is set before each test because one test points it elsewhere.
        RecorderService.pathExtSDCard = sd.getParent();
    }

    private TreeViewActivity open() {
        TreeViewActivity a = Robolectric.buildActivity(TreeViewActivity.class).setup().get();
        // Idling runs posted work so the tree is built before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The first node label in the tree that starts with the text. */
    private static TextView label(View view, String start) {
        // The search is depth-first in child order and returns the first match.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = label(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickNode(Activity a, String start) {
        View v = label(a.findViewById(R.id.container), start);
        // The label itself may not take clicks, so this climbs to the nearest ancestor with a
        // click listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsInternalAndSdNodesAndClickedPaths() {
        TreeViewActivity a = open();
        View tree = a.findViewById(R.id.container);
        // The internal storage label carries the free space.
        assertTrue(label(tree, "Internal storage (").getText().toString().contains(" available, "));
        assertNotNull(label(tree, "SD card ("));
        assertEquals(UtilsFun.noteStorage(app, false), text(a, R.id.note_location));
        // OK stays disabled until a node is chosen.
        assertFalse(a.findViewById(R.id.btn_ok_folder).isEnabled());

        clickNode(a, "Internal storage");
        assertEquals(ext.getPath(), text(a, R.id.status_bar));
        assertTrue(a.findViewById(R.id.btn_ok_folder).isEnabled());
        clickNode(a, "Music");
        clickNode(a, "Live");
        assertEquals(new File(ext, "Music/Live").getPath(), text(a, R.id.status_bar));
        // the folder in use cannot be chosen again
        clickNode(a, "VoiceRecorder");
        assertEquals(SoundRecorderPreferenceActivity.getChangSavePath(app), text(a, R.id.status_bar));
        assertFalse(a.findViewById(R.id.btn_ok_folder).isEnabled());

        clickNode(a, "SD card");
        // The SD card node's path is the card root, and the note switches to the SD card text.
        assertEquals(sd.getParent(), text(a, R.id.status_bar));
        assertEquals(UtilsFun.noteStorage(app, true), text(a, R.id.note_location));
    }

    @Test
    public void okCreatesTheFolderAndReturnsThePath() throws Exception {
        TreeViewActivity a = open();
        clickNode(a, "Internal storage");
        clickNode(a, "Music");
        // OK on Music creates Music/VoiceRecorder, adding the recordings folder name to the chosen
        // one.
        a.findViewById(R.id.btn_ok_folder).performClick();
        assertTrue(new File(ext, "Music/VoiceRecorder").isDirectory());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(new File(ext, "Music/VoiceRecorder").getPath(), ((TextView) done.findViewById(R.id.tv_path_folder)).getText().toString());
        // Closing the done dialog finishes the picker with the created path.
        click(done, R.id.btn_close);
        ShadowActivity shadow = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(new File(ext, "Music/VoiceRecorder").getPath(), shadow.getResultIntent().getStringExtra("location path"));

        // the storage root gets the recordings folder appended
        a = open();
        clickNode(a, "Internal storage");
        a.findViewById(R.id.btn_ok_folder).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_close);
        assertEquals(ext.getPath() + "/VoiceRecorder", shadowOf(a).getResultIntent().getStringExtra("location path"));

        // a card path that already is the recordings folder shows the SD card dialog
        RecorderService.pathExtSDCard = sd.getPath();
        a = open();
        clickNode(a, "SD card");
        a.findViewById(R.id.btn_ok_folder).performClick();
        Dialog sdDialog = ShadowDialog.getLatestDialog();
        // The SD card dialog shows the tv_gone view.
        assertEquals(View.VISIBLE, sdDialog.findViewById(R.id.tv_gone).getVisibility());
        click(sdDialog, R.id.btn_close);
        // Here the path is returned as it is, with nothing appended.
        assertEquals(sd.getPath(), shadowOf(a).getResultIntent().getStringExtra("location path"));

        // a folder that cannot be made is refused and nothing is returned
        File plainFile = new File(ext.getParentFile(), "plain");
        // A regular file, so no folder can be made under it.
        plainFile.createNewFile();
        RecorderService.pathExtSDCard = new File(plainFile, "card").getPath();
        a = open();
        clickNode(a, "SD card");
        a.findViewById(R.id.btn_ok_folder).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.can_not_creat_folder), ((TextView) refused.findViewById(R.id.tv_path_folder)).getText().toString());
        // The refusal dialog hides tv_gone, and closing it leaves the picker open.
        assertEquals(View.GONE, refused.findViewById(R.id.tv_gone).getVisibility());
        click(refused, R.id.btn_close);
        assertFalse(a.isFinishing());
    }

    @Test
    public void defaultFolderAndBack() {
        TreeViewActivity a = open();
        // The default button returns getPathDefault straight away, with no tree click.
        a.findViewById(R.id.btn_defaul_folder).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(SoundRecorderPreferenceActivity.getPathDefault(app),
                shadowOf(a).getResultIntent().getStringExtra("location path"));

        a = open();
        // Back finishes with RESULT_CANCELED.
        a.findViewById(R.id.image_back_folder).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
