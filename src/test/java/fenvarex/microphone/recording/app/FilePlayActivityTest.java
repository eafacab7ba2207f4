/*
 * Drives FilePlayActivity under Robolectric in its two modes: playlist mode, opened with an
 * AudioList and a start index, and single-file mode, opened with a bare path. Each test checks
 * playback state through ServiceMediaPlayer, PlaybackFlags and PlaylistManager, along with the
 * views and dialogs. Because these players and lists are shared static state, setUp resets
 * playback and refills the playlist before every test. Helpers from ListFileActivityTest create
 * the audio files, click views and run the main looper until it is idle.
 */
package fenvarex.microphone.recording.app;

import static fenvarex.microphone.recording.app.ListFileActivityTest.alertMessage;
import static fenvarex.microphone.recording.app.ListFileActivityTest.audio;
import static fenvarex.microphone.recording.app.ListFileActivityTest.click;
import static fenvarex.microphone.recording.app.ListFileActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import common.AudioItem;
import common.AudioList;
import common.PlaybackFlags;
import common.PlaylistManager;
import fenvarex.microphone.recording.app.mediaplayer.ServiceMediaPlayer;
import fenvarex.microphone.recording.app.ringdroid.RingtoneEditActivity;

@RunWith(RobolectricTestRunner.class)
public class FilePlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File[] files;

    @Before
    public void setUp() throws Exception {
        // Clears playback state left by an earlier test, since the player and flags outlive each
        // activity.
        ListFileActivityTest.resetPlayback();
        File dir = new File(SoundRecorderPreferenceActivity.getChangSavePath(app));
        dir.mkdirs();
        // The titles and the checks below show alpha at 00:30, bravo at 00:10 and charlie at
        // 00:20. The completion and clamping checks depend on these lengths.
        files = new File[]{audio(dir, "alpha.mp3", 300, 30000, 30000), audio(dir, "bravo.wav", 100, 10000, 10000),
                audio(dir, "charlie.m4a", 200, 20000, 20000)};
        // playlistItems is a static list, so it is emptied before the three files are added in
        // order.
        PlaylistManager.playlistItems.clear();
        for (File f : files) {
            PlaylistManager.playlistItems.add(new AudioItem(f));
        }
    }

    private FilePlayActivity openPlaylist(int index) {
        // The start index is passed under two extras. The AudioList carries the whole playlist.
        Intent intent = new Intent(app, FilePlayActivity.class)
                .putExtra(UtilsFun.EXTRACT_FILE_INFO, new AudioList(PlaylistManager.playlistItems))
                .putExtra(UtilsFun.EXTRACT_FILE_INFO_POST, index)
                .putExtra(UtilsFun.EXTRACT_KIND_INFO, index);
        // setup() takes the activity through its start-up lifecycle. idle() then runs the work
        // this posts to the main looper, so playback has started by the time the activity is
        // returned.
        FilePlayActivity a = Robolectric.buildActivity(FilePlayActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private FilePlayActivity openSingle(String path) {
        // Only a path extra is given, which selects single-file mode.
        Intent intent = new Intent(app, FilePlayActivity.class).putExtra("extra_string_file_path", path);
        FilePlayActivity a = Robolectric.buildActivity(FilePlayActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistModePlaysAndStepsThroughTracks() {
        FilePlayActivity a = openPlaylist(0);
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertTrue(PlaybackFlags.isActive());
        assertEquals("alpha.mp3", text(a, R.id.tv_title));
        assertEquals("00:30", text(a, R.id.duration_time));
        // Playlist mode has two pages, the player and the playlist. Single-file mode has only one.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        // The previous-track button starts disabled on the first track.
        assertFalse(a.btn_first.isEnabled());

        // btn_last steps forward to index 1, while btn_first steps back.
        click(a, R.id.btn_last);
        assertEquals(files[1].getPath(), FilePlayActivity.file);
        assertEquals("bravo.wav", text(a, R.id.tv_title));
        assertEquals(1, PlaylistManager.getCurrentIndex());
        assertTrue(ServiceMediaPlayer.isPlaying());
        // Advances the main looper clock by 100 ms before stepping back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(a, R.id.btn_first);
        assertEquals(files[0].getPath(), FilePlayActivity.file);

        // the playlist page lights its dot and plays the tapped item
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        // Moving the pager to page 1 must swap the second dot to its selected drawable.
        assertEquals(R.drawable.ic_dot_sel, shadowOf(a.dotSecond.getDrawable()).getCreatedFromResId());
        ListView playlist = (ListView) a.findViewById(R.id.page_playlist_list);
        assertEquals(3, playlist.getCount());
        // Tapping playlist row 2 switches playback to charlie and updates the shared current
        // index.
        playlist.performItemClick(null, 2, 2);
        idle();
        assertEquals(files[2].getPath(), FilePlayActivity.file);
        assertEquals(2, PlaylistManager.getCurrentIndex());
        assertTrue(ServiceMediaPlayer.isPlaying());
    }

    @Test
    public void playPauseAndStop() {
        FilePlayActivity a = openPlaylist(1);
        click(a, R.id.btn_play_pause);
        assertFalse(ServiceMediaPlayer.isPlaying());
        click(a, R.id.btn_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());

        click(a, R.id.btn_stop);
        // Stop differs from pause: it clears the active flag and sets the index to -1, and the
        // elapsed time is reset to 00:00.
        assertTrue(ServiceMediaPlayer.isStopped);
        assertFalse(PlaybackFlags.isActive());
        assertEquals(-1, PlaylistManager.getCurrentIndex());
        assertEquals("00:00", text(a, R.id.elapse_time));
        // after Stop, play starts the file again
        click(a, R.id.btn_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());
        // Playing after Stop restores the index of the file that was open.
        assertEquals(1, PlaylistManager.getCurrentIndex());
    }

    @Test
    public void skipButtonsPanelAndSeekBar() {
        FilePlayActivity a = openPlaylist(0);
        // Playback is paused first, so the position only changes when a button moves it.
        click(a, R.id.btn_play_pause); // paused, so the position stays where it is put
        click(a, R.id.btn_next);
        // Each press of btn_next moves 10000 ms forward, and btn_prev moves the same amount back.
        assertEquals(10000, ServiceMediaPlayer.getPosition());
        click(a, R.id.btn_prev);
        assertEquals(0, ServiceMediaPlayer.getPosition());

        // A long press opens the fine-step panel and hides the ad area.
        a.findViewById(R.id.btn_next).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ln_change_timer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_ads).getVisibility());
        click(a, R.id.ln_forw_5);
        assertEquals(5000, ServiceMediaPlayer.getPosition());
        click(a, R.id.ln_backw_60);
        // From 5000, sixty seconds back would be -55000, so the position is held at 0.
        assertEquals(0, ServiceMediaPlayer.getPosition());
        click(a, R.id.ln_forw_60);
        // Sixty seconds forward from 0 is past alpha's 30 s length, so the position is held at
        // 30000.
        assertEquals(30000, ServiceMediaPlayer.getPosition());
        // Back first closes the panel
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.ln_change_timer).getVisibility());
        assertFalse(a.isFinishing());

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.progress_seekbar);
        seekBar.setProgress(7000);
        // The seek only happens when tracking stops, so the listener is called directly after the
        // progress is set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(7000, ServiceMediaPlayer.getPosition());
        assertEquals("00:07", text(a, R.id.elapse_time));
    }

    @Test
    public void repeatAndAutoNextTogglesDriveCompletion() {
        FilePlayActivity a = openPlaylist(1);
        // Each press flips the stored preference and shows a matching toast.
        click(a, R.id.btn_repeat);
        assertTrue(SoundRecorderPreferenceActivity.isRepeatAll(app));
        assertEquals(app.getString(R.string.repeat_on), ShadowToast.getTextOfLatestToast());
        click(a, R.id.btn_repeat);
        assertFalse(SoundRecorderPreferenceActivity.isRepeatAll(app));
        click(a, R.id.btn_auto_next);
        assertTrue(SoundRecorderPreferenceActivity.isAutoNext(app));
        assertEquals(app.getString(R.string.auto_next_on), ShadowToast.getTextOfLatestToast());

        // Bravo lasts 10 s, so 10.5 s takes it past its end. With auto-next on and repeat off,
        // completion moves on to charlie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(files[2].getPath(), FilePlayActivity.file);
        assertEquals(2, PlaylistManager.getCurrentIndex());
        assertTrue(ServiceMediaPlayer.isPlaying());
        // auto-next alone stops after the last file
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20500));
        assertEquals(files[2].getPath(), FilePlayActivity.file);
        assertFalse(ServiceMediaPlayer.isPlaying());
    }

    @Test
    public void singleFileModePlaysOnlyThatFile() {
        FilePlayActivity a = openSingle(files[1].getPath());
        assertTrue(ServiceMediaPlayer.isPlaying());
        // Single-file mode sets the shared isCutFile flag, and the stepping, repeat and auto-next
        // buttons are disabled.
        assertTrue(UtilsFun.isCutFile);
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(a.btn_first.isEnabled());
        assertFalse(a.btn_last.isEnabled());
        assertFalse(a.repeat.isEnabled());
        assertFalse(a.auto_next.isEnabled());
        // A lone file is not part of the playlist, so the current index stays -1.
        assertEquals(-1, PlaylistManager.getCurrentIndex());

        // In this mode Back finishes the activity, stops playback and clears isCutFile.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(ServiceMediaPlayer.isStopped);
        assertFalse(UtilsFun.isCutFile);

        // A path to a file that does not exist makes the activity finish straight away.
        assertTrue(openSingle(new File(files[0].getParent(), "gone.mp3").getPath()).isFinishing());
    }

    @Test
    public void shareCutDetailsRenameAndDelete() {
        FilePlayActivity a = openPlaylist(2);
        ShadowActivity shadow = shadowOf(a);
        click(a, R.id.image_upload);
        // The started activity wraps the share intent in EXTRA_INTENT, and the file URI is read
        // from the inner intent.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("charlie.m4a"));

        click(a, R.id.image_detail);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Name: charlie.m4a", ((TextView) detail.findViewById(R.id.dialog_detail_name)).getText().toString());
        assertEquals("Duration 00:20", ((TextView) detail.findViewById(R.id.dialog_detail_duration)).getText().toString());

        click(a, R.id.image_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("charlie");
        // Renaming to the file's own name shows an error alert instead of renaming.
        click(rename, R.id.btn_ok);
        assertEquals(app.getString(R.string.error_file_was_not_be_rename), alertMessage());
        click(a, R.id.image_rename);
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("delta");
        click(rename, R.id.btn_ok);
        // The new name is given without an extension, and .m4a is kept from the old name.
        File renamed = new File(files[2].getParent(), "delta.m4a");
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), FilePlayActivity.file);
        assertEquals("delta.m4a", text(a, R.id.tv_title));

        click(a, R.id.image_split);
        // Opening the cutter pauses playback before RingtoneEditActivity is started for a result.
        // The current path is passed as the intent data.
        assertFalse(ServiceMediaPlayer.isPlaying());
        ShadowActivity.IntentForResult cut = shadow.getNextStartedActivityForResult();
        assertEquals(RingtoneEditActivity.class.getName(), cut.intent.getComponent().getClassName());
        assertEquals(renamed.getPath(), cut.intent.getData().toString());
        // A RESULT_OK reply whose "result" extra holds a path makes that file current, marks it as
        // cut and plays it.
        shadow.receiveResult(cut.intent, Activity.RESULT_OK, new Intent().putExtra("result", files[1].getPath()));
        idle();
        assertEquals(files[1].getPath(), FilePlayActivity.file);
        assertTrue(UtilsFun.isCutFile);
        assertTrue(ServiceMediaPlayer.isPlaying());

        click(a, R.id.image_delete);
        // Confirming deletes the current file, which is bravo after the cut result, then stops
        // playback and closes the screen.
        click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        assertFalse(files[1].exists());
        assertTrue(ServiceMediaPlayer.isStopped);
        assertTrue(a.isFinishing());
    }

    @Test
    public void renamesAFileWithoutExtension() throws Exception {
        // This file has no extension, so rename must neither show one nor add one.
        File memo = audio(files[0].getParentFile(), "memo", 100, 5000, 5000);
        FilePlayActivity a = openSingle(memo.getPath());
        click(a, R.id.image_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("memo", ((EditText) rename.findViewById(R.id.edt_file_name)).getText().toString());
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("memo2");
        click(rename, R.id.btn_ok);
        assertTrue(new File(memo.getParent(), "memo2").exists());
        assertEquals("memo2", text(a, R.id.tv_title));
    }

    @Test
    public void backHandsTheTrackToTheList() {
        FilePlayActivity a = openPlaylist(2);
        // Unlike Back in single-file mode, this button leaves the track playing and keeps the
        // playlist index for the list screen.
        click(a, R.id.image_back);
        assertTrue(a.isFinishing());
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertEquals(2, PlaylistManager.getCurrentIndex());
    }
}
