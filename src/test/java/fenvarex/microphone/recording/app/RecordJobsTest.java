/*
 * Robolectric tests of recording from the record tab: they click MainActivity's record, pause and
 * stop buttons and check RecorderService, the app's recorder, the files written to the recordings
 * folder, the naming dialog and the MediaStore inserts. AudioRecord formats are fed by micPeriod,
 * which fakes the platform's periodic position event so the recorder reads samples, and waitFor
 * keeps the main looper running while the app's background threads catch up. Every test that
 * records goes through startRecording, then through stopRecording, which first moves the last
 * record click past the 1 s stop guard. The two shadow classes are swapped in with Config on
 * single tests to make MediaRecorder.start or stop fail.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Record, pause/resume, stop with the name dialog, library insert and low-space stop, from the record tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest extends RecordTabTest {
    /** A microphone taken by another app: MediaRecorder.start fails as on a device. */
    @Implements(MediaRecorder.class)
    public static class BusyMic extends ShadowMediaRecorder {
        /**
         * Replaces MediaRecorder.start only in tests that list this shadow in their Config.
         */
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    /** A recorder stopped before it captured anything: MediaRecorder.stop fails as on a device. */
    @Implements(MediaRecorder.class)
    public static class EmptyStop extends ShadowMediaRecorder {
        /**
         * Makes stop throw while the other MediaRecorder calls keep ShadowMediaRecorder's
         * behaviour, so the state tracking that later tests read still works.
         */
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * Moves the main looper clock by the given time and runs what falls due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ActivityController<MainActivity> open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) intent.putExtras(extras);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs work the activity posted while it opened, so its views and services are in place
        // before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static MainActivity launch(Intent extras) {
        return open(extras).get();
    }

    /** What the platform does each notification period: AudioRecord posts a new-position event. */
    static void micPeriod(AudioRecord record) throws Exception {
        // postEventFromNative is a private static method of AudioRecord, reached through
        // reflection.
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        // The weak reference is the form this method takes for the target record; the idle
        // delivers the event it posts to its listener.
        post.invoke(null, new WeakReference<AudioRecord>(record), 3, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background threads work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s deadline; each pass sleeps 20 ms of real time for the background threads, then
        // idles the main looper so their posted updates reach the views.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Builds the service the app last started (through Robolectric's service controller). */
    static <T extends android.app.Service> T started(Class<T> type) {
        Intent intent;
        // Drains the started-service queue up to the first intent of the wanted class; intents of
        // other classes before it are taken off the queue and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                // Flags 0 and start id 1 stand for a first start.
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle(300); // the button's click animation runs before the action
    }

    /** Record button to a running RecorderService with a first sample taken. */
    static RecorderService startRecording(VoicerecApp app, MainActivity a) throws Exception {
        click(a, R.id.btnRecord);
        assertEquals(2, app.recordState);
        RecorderService service = started(RecorderService.class);
        // If the snapshot were taken after the period, a sample taken at once would already be
        // counted and the wait below would never end.
        final long before = app.lastSampleTime; // read first: the service thread may take the sample at once
        // One period makes the recorder read a first block, which moves lastSampleTime once the
        // service thread handles it.
        micPeriod(app.recorder.audioRecord);
        waitFor(() -> app.lastSampleTime != before);
        return service;
    }

    /** The stop button once the 1 s guard after the record click has passed. */
    static void stopRecording(MainActivity a) {
        // Subtracting 1001 ms moves the click strictly more than 1000 ms into the past, so the
        // guard lets the stop through without waiting in real time.
        a.lastRecordClickTime -= 1001;
        click(a, R.id.btnStop);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first with the root checked first; returns the first view of the type found, or
        // null when none is found.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog latestDialog() {
        // The dialogs are AndroidX AlertDialogs, so the cast gives access to getButton.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    List<ShadowContentResolver.InsertStatement> inserts() {
        // Every insert the app made through its content resolver since the test began.
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    @Test
    public void recordButtonWritesWavFileThatStopFinalises() throws Exception {
        a = launch(null);
        click(a, R.id.btnRecord);
        assertEquals(2, app.recordState);
        assertEquals(View.VISIBLE, a.stopButton.getVisibility());
        assertEquals(View.GONE, a.recordButton.getVisibility());
        started(RecorderService.class);
        // The first recording takes number 1, and the number is stored as LastRecordingNumber as
        // soon as recording starts.
        File file = new File(dir, "Recording_1.wav");
        assertEquals(file.getPath(), app.recorder.filePath);
        assertEquals(1, app.settings.getIntSetting("LastRecordingNumber", 0));
        assertTrue(app.recordingFiles.isEmpty()); // the file being recorded is not listed
        // Three periods, each writing one block of samples.
        for (int i = 0; i < 3; i++) micPeriod(app.recorder.audioRecord);
        waitFor(() -> app.amplitudeSamples.contains(1060)); // 1000 = 60 dB, marked as recorded

        stopRecording(a);
        assertEquals(1, app.recordState);
        assertEquals(View.VISIBLE, a.recordButton.getVisibility());
        short[] samples = FakeMic.samples(file, 1, app.settings.getSampleRate());
        // Each period writes the same number of samples, so three periods give a length that is a
        // multiple of 3; every sample carries the fake microphone's LEVEL.
        assertTrue(samples.length > 0 && samples.length % 3 == 0);
        for (short s : samples) assertEquals(LEVEL, s);
        // Stopping starts ListenerService, and recordState goes to 1.
        started(ListenerService.class);

        // After the delay the new file is listed, made current, and the pager has moved to the
        // player tab.
        idle(300);
        assertEquals(1, app.recordingFiles.size());
        assertEquals(file.getPath(), app.currentPath);
        assertEquals(1, a.viewPager.getCurrentItem());
        // "add to library" is on by default: the new file goes into the MediaStore
        assertEquals(1, inserts().size());
        ContentValues values = inserts().get(0).getContentValues();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
        assertEquals(file.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // The title is the file name without its extension.
        assertEquals("Recording_1", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(file.length(), (long) values.getAsLong(MediaStore.MediaColumns.SIZE));
    }

    @Test
    public void pauseKeepsFileAndClockStillUntilResume() throws Exception {
        a = launch(null);
        startRecording(app, a);
        File file = new File(app.recorder.filePath);
        // One real second, so that the seconds text moves off "00" once another sample comes in.
        Thread.sleep(1000);
        final long first = app.lastSampleTime;
        micPeriod(app.recorder.audioRecord);
        waitFor(() -> app.lastSampleTime != first && !"00".equals(a.secondsText.getText().toString()));
        String clock = a.secondsText.getText().toString();

        click(a, R.id.btnPauseResume);
        assertEquals(4, app.recordState);
        assertEquals("Recording paused", ShadowToast.getTextOfLatestToast());
        // While paused, a mic period must not grow the file, and the clock must not move.
        long size = file.length();
        // This paused second of real time must be left out of the recording clock.
        Thread.sleep(1000);
        micPeriod(app.recorder.audioRecord);
        idle(300);
        assertEquals(size, file.length());
        assertEquals(clock, a.secondsText.getText().toString());

        click(a, R.id.btnPauseResume);
        assertEquals(2, app.recordState);
        assertEquals("Recording resumed", ShadowToast.getTextOfLatestToast());
        final long resumed = app.lastSampleTime;
        micPeriod(app.recorder.audioRecord);
        // Checked right after the period, with no wait, so the block is written while the event is
        // handled.
        assertTrue(file.length() > size);
        waitFor(() -> app.lastSampleTime != resumed);
        idle(300);
        // the clock goes on from where it stopped: the paused second is left out
        assertTrue(app.totalPausedTime >= 1000);
        // The clock shows the same text as before the pause, since the paused second is subtracted
        // from the elapsed time.
        assertEquals(clock, a.secondsText.getText().toString());
    }

    @Test
    public void stopAsksForNameAndRenamesNewFile() throws Exception {
        // Naming dialog on and library insert off, so the test checks the rename with no
        // MediaStore row.
        app.settings.askForFilename = true;
        app.settings.addToLib = false;
        a = launch(null);
        startRecording(app, a);
        stopRecording(a);
        idle(300);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        // The dialog is filled in with the name the file was given, without its extension.
        assertEquals("Recording_1", name.getText().toString());
        name.setText("Meeting");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        File renamed = new File(dir, "Meeting.wav");
        assertTrue(renamed.isFile());
        assertFalse(new File(dir, "Recording_1.wav").exists());
        assertEquals(renamed.getPath(), app.currentPath);
        assertEquals(1, app.recordingFiles.size());
        assertEquals(1, a.viewPager.getCurrentItem());
        assertTrue(inserts().isEmpty()); // "add to library" off
    }

    @Test
    public void nameDialogRefusesTakenOrEmptyNamesAndCancelDeletesNewFile() throws Exception {
        // Old modification times keep these two files behind the new recording in the date order.
        assertTrue(new File(dir, "Old.m4a").createNewFile());
        assertTrue(new File(dir, "Old.m4a").setLastModified(1000));
        assertTrue(new File(dir, "Taken.wav").createNewFile());
        assertTrue(new File(dir, "Taken.wav").setLastModified(1000));
        app.settings.askForFilename = true;
        a = launch(null);
        startRecording(app, a);
        stopRecording(a);
        idle(300);
        AlertDialog dialog = latestDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        // Taken.wav is already in the folder, so this name is refused with a toast.
        name.setText("Taken");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        // An empty name is refused as well, with the dialog left open and the file untouched.
        name.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        File file = new File(dir, "Recording_1.wav");
        assertTrue(file.isFile());

        // cancel: asked whether to delete the new recording; "Cancel" there comes back to naming
        dialog.cancel();
        AlertDialog confirm = latestDialog();
        // The negative button of the delete question brings back a new naming dialog instead of
        // deleting.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        AlertDialog again = latestDialog();
        assertTrue(again.isShowing() && again != dialog);
        again.cancel();
        // Confirming the delete removes the new file and gives its number back.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(file.exists());
        assertEquals(0, app.settings.getIntSetting("LastRecordingNumber", -1)); // number given back
        // Only the two files made before recording remain listed, including the one ending in
        // .m4a.
        assertEquals(2, app.recordingFiles.size());
    }

    @Test
    public void recordingStopsItselfWhenSpaceRunsLow() throws Exception {
        a = launch(null);
        startRecording(app, a);
        // The same shift that stopRecording makes, so the stop the app makes by itself is not held
        // back by the guard.
        a.lastRecordClickTime -= 1001;
        ShadowStatFs.registerStats(dir, 1000, 10, 10); // 40 kB left, below the 100000 bytes kept free
        waitFor(() -> {
            // Each pass feeds another period, so the recorder keeps checking free space until it
            // stops and recordState is 1.
            micPeriod(app.recorder.audioRecord);
            return app.recordState == 1;
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough free memory"));
        // The samples written before the stop stay in the file.
        assertTrue(FakeMic.samples(new File(dir, "Recording_1.wav"), 1, app.settings.getSampleRate()).length > 0);
        assertEquals(View.VISIBLE, a.recordButton.getVisibility());
    }

    @Test
    public void recordButtonRefusedWhenSpaceIsLow() throws Exception {
        ShadowStatFs.registerStats(dir, 1000, 10, 10);
        // initSettings runs again once the low stats are registered, before the activity opens.
        app.initSettings();
        a = launch(null);
        click(a, R.id.btnRecord);
        // The click is refused: recordState stays at 1 and the record button stays visible.
        assertEquals(1, app.recordState);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough free memory"));
        assertEquals(View.VISIBLE, a.recordButton.getVisibility());
    }

    @Test
    public void mediaRecorderFormatsRecordThroughMediaRecorder() throws Exception {
        // Number 1 is taken by an existing .3gp file, so the recording goes to number 2.
        assertTrue(new File(dir, "Recording_1.3gp").createNewFile()); // number already taken
        // Format 3 records through MediaRecorder as 3GPP with AMR-WB, and no AudioRecord is made.
        app.settings.recordingFormat = 3;
        a = launch(null);
        click(a, R.id.btnRecord);
        started(RecorderService.class);
        MediaRecorder recorder = app.recorder.mediaRecorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(new File(dir, "Recording_2.3gp").getPath(), shadow.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_WB, shadow.getAudioEncoder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertNull(app.recorder.audioRecord);

        stopRecording(a);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // After stop the MediaRecorder is released and the app's recorder reads state 6.
        assertEquals(6, app.recorder.state);
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void failedStartGivesNumberBackAndReturnsToIdle() throws Exception {
        // Format 2 uses MediaRecorder, so BusyMic's failing start applies.
        app.settings.recordingFormat = 2;
        a = launch(null);
        click(a, R.id.btnRecord);
        started(RecorderService.class);
        assertEquals(0, app.recordState);
        assertEquals("Another app is using the microphone", ShadowToast.getTextOfLatestToast());
        // The number taken at the click is given back and no file is left in the folder.
        assertEquals(0, app.settings.getIntSetting("LastRecordingNumber", -1));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void recordingIntoAFolderThatIsGoneIsRefused() throws Exception {
        a = launch(null);
        // The recordings folder is deleted after launch, so the recorder cannot create its file.
        assertTrue(dir.delete());
        click(a, R.id.btnRecord);
        started(RecorderService.class);
        // The app's recorder reads state 5 and recordState goes to 0, with the same message as a
        // busy microphone.
        assertEquals(5, app.recorder.state);
        assertEquals(0, app.recordState);
        assertEquals("Another app is using the microphone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = EmptyStop.class)
    public void stopRightAfterStartStillFreesBothRecorders() throws Exception {
        app.settings.recordingFormat = 2;
        a = launch(null);
        // Launching starts ListenerService, which holds the MediaRecorder in recordingGuard.
        started(ListenerService.class);
        ShadowMediaRecorder guard = shadowOf(app.recordingGuard.recorder);
        click(a, R.id.btnRecord);
        // The guard's recorder is released as soon as recording begins.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, guard.getState());
        started(RecorderService.class);
        ShadowMediaRecorder shadow = shadowOf(app.recorder.mediaRecorder);
        stopRecording(a);
        // Even though EmptyStop makes stop throw, the recording MediaRecorder is still released,
        // its recorder reads state 5, and recordState returns to 1.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertEquals(5, app.recorder.state);
        assertEquals(1, app.recordState);
    }
}
