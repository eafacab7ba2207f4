/*
 * Robolectric tests of the RingtoneEditActivity audio editor. Most tests write a synthetic 20 s
 * WAV, open it with an ACTION_EDIT intent whose data is the file path, and wait for the waveform
 * and player. They then drive markers, typed times, zoom, play and preview buttons, the save
 * dialog and the guide dialog, checking positions, texts, saved frames and media-store rows. The
 * test audio's level rises by 100 with each 1/8 s frame, so the frame gains of a saved file show
 * which source frames it kept and in what order. Playback tests pause the Choreographer and draw
 * the waveform in 50 ms steps, so only the test advances time.
 */
package fenvarex.microphone.recording.app.ringdroid;

import static android.os.Looper.getMainLooper;
import static fenvarex.microphone.recording.app.RecordJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import common.AppUsage;
import common.GuideDialog;
import common.SaveDialog;
import common.SoundFile;
import common.TestAudio;
import fenvarex.microphone.recording.app.R;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The player reports the length of the 20 s test recordings.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // The first-run guide dialog is turned off so it does not cover the editor; the guide test
        // turns it on again.
        AppUsage.setGuideDisabled(context, true);
        // MediaRows replaces the media provider for the whole test, so the editor's media-store
        // inserts get a row Uri back.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    }

    /**
     * The media store of a device as the app (target SDK 28) sees it: rows may name their file.
     * Robolectric's own media provider refuses the file path as on SDK 29+ targets.
     */
    public static class MediaRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Hands back uri plus "/1" so the caller gets a non-null row; the inserted values
            // themselves stay readable through the shadow resolver's insert statements.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** 20 s of WAV at 8192 Hz: 160 frames of 1/8 s, sample value 100 * frame number. */
    private File recording(String name) throws Exception {
        // 160 × 1024 samples at 8192 Hz make 20 s, and i / 1024 is the frame number: sample 5000
        // lies in frame 4 and gets the value 400.
        return TestAudio.wav(tmp.newFile(name), 8192, 1, 160 * 1024, i -> 100 * (i / 1024));
    }

    private static void idleFor(int ms) {
        // Advances the main looper's clock by ms, running each task that falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<RingtoneEditActivity> build(File file) {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getAbsolutePath()));
        intent.setClass(context, RingtoneEditActivity.class);
        return Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
    }

    private RingtoneEditActivity start(File file) {
        return build(file).get();
    }

    private RingtoneEditActivity open(File file) throws Exception {
        RingtoneEditActivity a = start(file);
        // The 300 ms idle after loading lets updates posted by the loader run before the test
        // reads positions or texts.
        waitFor(() -> a.waveformView.isInitialized() && a.mediaPlayer != null);
        idleFor(300);
        return a;
    }

    private static AlertDialog errorDialog() throws Exception {
        // ProgressDialog is an AlertDialog subclass, so the loading progress dialog is skipped
        // until a real error dialog is the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(TextView field, String value) {
        // Focus comes first, as when a user types, then setText fires the field's text listeners
        // that move the markers.
        field.requestFocus();
        field.setText(value);
    }

    /** Sets the selection in seconds as the user types it, then picks the mode. */
    private static void select(RingtoneEditActivity a, String start, String end, int modeButton) {
        type(a.startText, start);
        type(a.endText, end);
        // The mode button is pressed after both times are set, so the mode works on the typed
        // selection.
        a.findViewById(modeButton).performClick();
    }

    /** Saves through the save dialog and returns the path in the "result" extra. */
    private String save(RingtoneEditActivity a, String name, int type) throws Exception {
        a.findViewById(R.id.btn_save_preview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SaveDialog);
        ((EditText) dialog.findViewById(R.id.save_name)).setText(name);
        ((Spinner) dialog.findViewById(R.id.save_type)).setSelection(type);
        dialog.findViewById(R.id.save_ok).performClick();
        // Saving finishes the editor, so its result is read only once isFinishing turns true.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("result");
    }

    private static int[] frameGains(String path) throws Exception {
        // In this test audio each frame's gain equals 100 × its source frame number.
        return SoundFile.create(path, null).getFrameGains();
    }

    @Test
    public void openingShowsWaveformMarkersAndInfo() throws Exception {
        RingtoneEditActivity a = open(recording("talk.wav"));
        // At the first zoom each 1/8 s frame is one pixel, so 20 s give 160 px and the default end
        // at 15 s is 15 × 8 = 120.
        assertEquals(160, a.maxPos);
        assertEquals(0, a.startPosition);
        assertEquals(120, a.endPosition);
        assertEquals("0.00", a.startText.getText().toString());
        assertEquals("15.00", a.endText.getText().toString());
        assertEquals("WAV, 8192 Hz, 131 kbps, 20.00 seconds", text(a, R.id.info));
        assertEquals("talk.wav", text(a, R.id.audio_name));
        assertEquals("15.00", text(a, R.id.time_size_preview));
        // Full alpha on the start marker means it is drawn as active after opening.
        assertEquals(1f, a.startMarker.getAlpha(), 0f);
    }

    @Test
    public void unsupportedAndUnreadableFilesShowAnErrorAndLeave() throws Exception {
        // 100 zero bytes under .ogg are refused by extension, and the message ends with the
        // extension.
        RingtoneEditActivity ogg = start(TestAudio.write(tmp.newFile("song.ogg"), new byte[100]));
        AlertDialog dialog = errorDialog();
        assertEquals(context.getString(R.string.bad_extension_error) + " ogg",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming the error dialog must close the editor.
        assertTrue(ogg.isFinishing());

        // Resetting clears the last dialog, so errorDialog waits for the next file's dialog and
        // not the old one.
        ShadowAlertDialog.reset();
        // A .wav name whose body is not valid WAV data gives a read error instead of an extension
        // error.
        start(TestAudio.write(tmp.newFile("broken.wav"), "RIFF0000WAVEjunkjunk".getBytes()));
        assertEquals(context.getString(R.string.read_error), shadowOf(errorDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        start(TestAudio.write(tmp.newFile("song"), new byte[100]));
        // A name with no extension gets its own message.
        assertEquals(context.getString(R.string.no_extension_error), shadowOf(errorDialog()).getMessage().toString());
    }

    @Test
    public void closingTheEditorStopsItsPolling() throws Exception {
        // The controller is kept so the lifecycle can be driven to destroy afterwards.
        ActivityController<RingtoneEditActivity> controller = build(recording("c.wav"));
        RingtoneEditActivity a = controller.get();
        waitFor(() -> a.waveformView.isInitialized() && a.mediaPlayer != null);
        // While the editor is open its poll runnable is queued on the handler; after destroy none
        // may remain.
        assertTrue(a.handler.hasCallbacks(a.pollRunnable));
        controller.pause().stop().destroy();
        assertFalse(a.handler.hasCallbacks(a.pollRunnable));
    }

    @Test
    public void eachModeSavesItsFramesInTheSameFormat() throws Exception {
        int[][] expected = new int[3][];
        // Selection 5 s to 10 s is frames 40 to 80.
        expected[0] = range(40, 80);
        // Cutting the middle drops frames 40 to 79, leaving 120 frames, that is 15 s.
        expected[1] = concat(range(0, 40), range(80, 160));
        // Duplicating keeps frames 0 to 79, then repeats from 40 to the end: 80 + 120 = 200
        // frames, 25 s.
        expected[2] = concat(range(0, 80), range(40, 160));
        int[] buttons = {R.id.btn_trim, R.id.btn_middle, R.id.btn_duplicate};
        // Expected preview lengths: 40, 120 and 200 frames at 8 frames per second.
        String[] lengths = {"5.00", "15.00", "25.00"};
        for (int mode = 0; mode < 3; mode++) {
            RingtoneEditActivity a = open(recording("mode" + mode + ".wav"));
            select(a, "5", "10", buttons[mode]);
            // editMode matches the button's place in buttons: trim 0, middle 1, duplicate 2.
            assertEquals(mode, a.editMode);
            assertEquals(lengths[mode], text(a, R.id.time_size_preview));
            String result = save(a, "cut" + mode, 0);
            // Type 0 saves with the source's wav extension.
            assertTrue(result.endsWith("/cut" + mode + ".wav"));
            int[] gains = frameGains(result);
            assertEquals(expected[mode].length, gains.length);
            for (int i = 0; i < gains.length; i++) {
                // Each saved frame's gain must equal 100 × the expected source frame, which checks
                // both content and order.
                assertEquals(100 * expected[mode][i], gains[i]);
            }
        }
    }

    private static int[] range(int from, int to) {
        // The range is half-open: from is included, to is not.
        int[] r = new int[to - from];
        for (int i = 0; i < r.length; i++) {
            r[i] = from + i;
        }
        return r;
    }

    private static int[] concat(int[] x, int[] y) {
        // copyOf pads the copy with zeros up to the full length, and arraycopy then overwrites
        // that tail with y.
        int[] r = java.util.Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, r, x.length, y.length);
        return r;
    }

    @Test
    public void savingPicksAFreeNameAddsToMediaStoreAndReturnsThePath() throws Exception {
        File dir = new File(SoundRecorderPreferenceActivity.getChangSavePath(context));
        // The leading space in " tone" is trimmed, giving tone.wav.
        String first = save(open(recording("a.wav")), " tone", 3);
        assertEquals(new File(dir, "tone.wav").getPath(), first);
        // tone.wav already exists, so the second save picks tone_1.wav.
        String second = save(open(recording("b.wav")), "tone", 1);
        assertEquals(new File(dir, "tone_1.wav").getPath(), second);
        // With no selection typed, the saved file holds the default 0 to 15 s: 120 frames.
        assertEquals(120, SoundFile.create(second, null).getNumFrames());

        List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(context.getContentResolver()).getInsertStatements();
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        // The DATA column carries the file path, which MediaRows accepts.
        assertEquals(second, values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The second-to-last insert belongs to the first save, made with type 3 as a ringtone.
        assertTrue(inserts.get(inserts.size() - 2).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void markersMoveByTouchKeysStepButtonsAndTypedTimes() throws Exception {
        RingtoneEditActivity a = open(recording("m.wav"));
        // Dragging the start marker moves the whole selection.
        long t = SystemClock.uptimeMillis();
        a.startMarker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moving 16 px from x 100 to 116 shifts start 0 to 16 and end 120 to 136.
        a.startMarker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 116, 50, 0));
        a.startMarker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 116, 50, 0));
        assertEquals(16, a.startPosition);
        assertEquals(136, a.endPosition);
        // The end marker is never dragged before the start.
        a.endMarker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // A 200 px drag to the left would put the end before the start, so it stops at the start,
        // 16.
        a.endMarker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -100, 50, 0));
        a.endMarker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -100, 50, 0));
        assertEquals(16, a.endPosition);

        a.endMarker.requestFocus();
        // Each right key press moves the focused marker one pixel: 16 to 17.
        a.endMarker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        a.endMarker.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(17, a.endPosition);
        a.startMarker.requestFocus();
        // A left key on the start marker moves the selection: start 16 to 15 and end 17 to 16.
        a.startMarker.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(15, a.startPosition);
        assertEquals(16, a.endPosition);

        // 2.5 s × 8 px per second = 20 px.
        type(a.startText, "2.5");
        assertEquals(20, a.startPosition);
        // 30 s is past the 20 s recording, so the end is held at maxPos, 160.
        type(a.endText, "30");
        assertEquals(160, a.endPosition);
        // The step buttons move a time by 0.01 s: 2.50 becomes 2.51 and 10.00 becomes 9.99.
        a.findViewById(R.id.start_time_ahead).performClick();
        assertEquals("2.51", a.startText.getText().toString());
        type(a.endText, "10");
        a.findViewById(R.id.end_time_back).performClick();
        assertEquals("9.99", a.endText.getText().toString());
        // The end position is derived from the stepped time through secondsToPixels.
        assertEquals(a.waveformView.secondsToPixels(9.99), a.endPosition);
    }

    @Test
    public void zoomRescalesPositions() throws Exception {
        RingtoneEditActivity a = open(recording("z.wav"));
        // The whole recording (160 px) already fits the 320 px view, also after a rotation.
        assertFalse(a.findViewById(R.id.zoom_out).isEnabled());
        // The configuration change rebuilds the layout; the 600 ms idle lets the delayed rebuild
        // run before zoom is checked again.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        idleFor(600);
        assertFalse(a.findViewById(R.id.zoom_out).isEnabled());
        a.findViewById(R.id.zoom_in).performClick();
        a.findViewById(R.id.zoom_in).performClick();
        // Each zoom in doubles pixels per frame: 160 to 320 to 640 px, and the end 120 to 480.
        assertEquals(640, a.maxPos);
        assertEquals(480, a.endPosition);
        type(a.endText, "10.03"); // 321 px
        // The first zoom out halves 640 to 320 px, which fits the 320 px view, so zoom out turns
        // off and the second click changes nothing; the end goes from 321 to 160.5, rounded to
        // 161.
        a.findViewById(R.id.zoom_out).performClick();
        a.findViewById(R.id.zoom_out).performClick();
        assertEquals(320, a.maxPos);
        assertFalse(a.findViewById(R.id.zoom_out).isEnabled());
        // 160.5 px is rounded, not cut toward 0
        a.findViewById(R.id.zoom_in).performClick();
        // One zoom in doubles 161 to 322; at 640 px zoom in is off, so 640 is the highest zoom.
        assertEquals(322, a.endPosition);
        assertFalse(a.findViewById(R.id.zoom_in).isEnabled());
        assertTrue(a.findViewById(R.id.zoom_out).isEnabled());
    }

    /** Draws the waveform while the condition holds: its draw callback steps the display as on a device. */
    private static void drawWhile(RingtoneEditActivity a, BooleanSupplier condition) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
        // The loop stops after 1000 steps of 50 ms, 50 s of test time, more than the 20 s
        // recording, so a stuck condition ends in a failed check instead of a hang.
        for (int i = 0; i < 1000 && condition.getAsBoolean(); i++) {
            idleFor(50);
            a.waveformView.draw(canvas);
        }
    }

    private static void assertNear(int expected, int actual) {
        // Allows up to 200 ms past the expected point, since the player can pass it between the 50
        // ms draw steps.
        assertTrue("position " + actual, actual >= expected && actual < expected + 200);
    }

    /**
     * From here on only the test moves the clock. An unpaused Choreographer advances it by a frame
     * at each vsync, so a running animation (e.g. of an activity another test left resumed, whose
     * timer still posts to the main looper) could jump the player's position past a check.
     */
    private static void onlyTestMovesClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void playSelectionStopsAtTheEndMarker() throws Exception {
        RingtoneEditActivity a = open(recording("p.wav"));
        // Playing starts at the start marker: 2 s, so the player sits at 2000 ms.
        type(a.startText, "2");
        onlyTestMovesClock();
        a.findViewById(R.id.play).performClick();
        // Idling runs the posted start of playback before the player is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(2000, a.mediaPlayer.getCurrentPosition());
        assertEquals(R.drawable.ic_pause_cut,
                shadowOf(a.findViewById(R.id.play).getBackground()).getCreatedFromResId());
        drawWhile(a, () -> a.isPlaying);
        assertFalse(a.mediaPlayer.isPlaying());
        // With no end typed, playback stops near the default end marker at 15 s.
        assertNear(15000, a.mediaPlayer.getCurrentPosition());
        assertEquals(R.drawable.ic_play_cut,
                shadowOf(a.findViewById(R.id.play).getBackground()).getCreatedFromResId());
    }

    @Test
    public void cutMiddlePreviewSkipsTheSelection() throws Exception {
        RingtoneEditActivity a = open(recording("pv.wav"));
        // With the middle cut, the preview plays 0 to 5 s, then jumps to 10 s and plays on to the
        // end.
        select(a, "5", "10", R.id.btn_middle);
        onlyTestMovesClock();
        a.findViewById(R.id.play_preview).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.playbackController.isFirstPart());
        assertEquals(0, a.mediaPlayer.getCurrentPosition());
        assertEquals(R.drawable.ic_pause_result,
                shadowOf(((ImageView) a.findViewById(R.id.play_preview)).getDrawable()).getCreatedFromResId());
        drawWhile(a, () -> a.playbackController.isFirstPart());
        // Idling runs the posted switch from the first part to the second.
        shadowOf(getMainLooper()).idle();
        assertTrue(a.playbackController.isSecondPart());
        assertNear(10000, a.mediaPlayer.getCurrentPosition());
        drawWhile(a, () -> a.isPlaying);
        assertFalse(a.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_result,
                shadowOf(((ImageView) a.findViewById(R.id.play_preview)).getDrawable()).getCreatedFromResId());
    }

    private Dialog openGuide(File file) {
        // Resetting drops the previous open's dialog, so an open that shows no guide returns null.
        ShadowDialog.reset();
        start(file);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof GuideDialog ? dialog : null;
    }

    @Test
    public void guideShowsForTheFirstThreeOpensUnlessTurnedOff() throws Exception {
        // setUp turned the guide off; this test needs it on.
        AppUsage.setGuideDisabled(context, false);
        File file = recording("g.wav");
        Dialog guide = openGuide(file);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_dont_show).getVisibility());
        guide.findViewById(R.id.guide_ok).performClick();
        assertFalse(guide.isShowing());
        // On the second open, ticking "don't show" before OK keeps the guide away on the third
        // open.
        guide = openGuide(file);
        ((CheckBox) guide.findViewById(R.id.guide_dont_show)).setChecked(true);
        guide.findViewById(R.id.guide_ok).performClick();
        assertNull(openGuide(file));

        // Turning the guide on again shows it once more, after which the open count is 3 and the
        // next open shows none.
        AppUsage.setGuideDisabled(context, false);
        assertNotNull(openGuide(file));
        assertEquals(3, AppUsage.getOpenCount(context));
        assertNull(openGuide(file));

        RingtoneEditActivity a = open(file);
        a.findViewById(R.id.btn_guide).performClick();
        guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof GuideDialog);
        // The guide button shows the guide even past that limit, but without the "don't show" box.
        assertEquals(View.GONE, guide.findViewById(R.id.guide_dont_show).getVisibility());
    }
}
