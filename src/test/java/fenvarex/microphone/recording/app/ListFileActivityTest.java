/*
 * Exercises the recordings list screen end to end under Robolectric. setUp writes three audio
 * files of known size, age and duration, plus one text file, into the save folder, and each test
 * opens the activity and drives it through taps, long presses, dialogs and the seek bar. Playback
 * state lives in static fields of ServiceMediaPlayer, PlaylistManager, PlaybackFlags, UtilsFun and
 * RecorderService, so resetPlayback clears them before every test. Most helpers idle the main
 * looper after an action, so posted work such as list loading and view refreshes has run before
 * the assertions read views or the playlist.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.PlaybackFlags;
import common.PlaylistManager;
import fenvarex.microphone.recording.app.mediaplayer.ServiceMediaPlayer;
import fenvarex.microphone.recording.app.ringdroid.RingtoneEditActivity;

@RunWith(RobolectricTestRunner.class)
public class ListFileActivityTest {
    /**
     * Supplies resource strings and preferences, including the save folder path and the stored
     * sort type.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Save folder from the preferences; setUp writes the test files here before any activity
     * opens.
     */
    private File dir;

    /** Writes an audio file of the given size and age, known to the media shadows with its duration. */
    static File audio(File dir, String name, int size, long ageMs, int durationMs) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        // Age sets the modification time back from now, so bravo (10 s old) is newest, then
        // charlie (20 s), then alpha (30 s).
        f.setLastModified(System.currentTimeMillis() - ageMs);
        // The player shadow learns the duration, so playing the file reports that length and
        // completes after it; the retriever shadow gives the same duration as a string to code
        // that reads metadata.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        return f;
    }

    /**
     * Static playback state outlives each activity, so every test starts stopped, with no current
     * index (-1), inactive flags, no cut in progress and no card path.
     */
    static void resetPlayback() {
        ServiceMediaPlayer.stop();
        ServiceMediaPlayer.isForeground = false;
        PlaylistManager.setCurrentIndex(-1);
        PlaybackFlags.setActive(false);
        UtilsFun.isCutFile = false;
        RecorderService.pathExtSDCard = null;
    }

    /**
     * Runs everything posted to the main looper; without it, work queued by a click would still be
     * pending when the assertions run.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        resetPlayback();
        // Files go where the activity reads them; mkdirs covers a first run in which the folder
        // does not exist yet.
        dir = new File(SoundRecorderPreferenceActivity.getChangSavePath(app));
        dir.mkdirs();
        audio(dir, "alpha.mp3", 300, 30000, 30000);
        audio(dir, "bravo.wav", 100, 10000, 10000);
        audio(dir, "charlie.m4a", 200, 20000, 20000);
        // An empty non-audio file that the list leaves out, as the count of 3 shows.
        new FileOutputStream(new File(dir, "notes.txt")).close();
    }

    private ListFileActivity open() {
        // setup takes the activity through create, start and resume, and idling afterwards lets
        // the list finish loading.
        ListFileActivity a = Robolectric.buildActivity(ListFileActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Reads names in the order of the static playlist, which the tests treat as the order shown on
     * screen.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < PlaylistManager.playlistItems.size(); i++) {
            names.add(PlaylistManager.playlistItems.get(i).getFile().getName());
        }
        return names;
    }

    private static View row(ListFileActivity a, int i) {
        // Builds a fresh row view with no recycled view, so the click and long-click listeners
        // that getView sets can be fired directly.
        return a.fileAdapter.getView(i, null, a.listView);
    }

    private static String count(ListFileActivity a) {
        // The total label shows the count in square brackets, for example [3].
        return ((TextView) a.findViewById(R.id.total_files)).getText().toString();
    }

    /**
     * Clicks a view in the activity and then runs the posted work.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Same as the activity version, but finds the view inside a dialog.
     */
    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    private ListFileActivity openAndPlayFirst() {
        // Tapping row 0 under the default newest-first order starts playing bravo.wav, which
        // several tests build on.
        ListFileActivity a = open();
        row(a, 0).performClick();
        idle();
        return a;
    }

    @Test
    public void opensWithTheSaveFolderFilesNewestFirst() {
        ListFileActivity a = open();
        assertEquals("[3]", count(a));
        // Newest first gives bravo, charlie, alpha, and the text file is not counted.
        assertEquals(Arrays.asList("bravo.wav", "charlie.m4a", "alpha.mp3"), names());
        // Nothing is playing yet, so the now-playing bar is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.layout_control).getVisibility());
    }

    @Test
    public void tapPlaysAndShowsNowPlayingBar() {
        ListFileActivity a = openAndPlayFirst();
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertTrue(PlaybackFlags.isActive());
        assertEquals(0, PlaylistManager.getCurrentIndex());
        assertEquals(new File(dir, "bravo.wav").getPath(), a.playerPath);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_control).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_slide).getVisibility());
        // bravo.wav was registered with 10000 ms, shown as 00:10.
        assertEquals("00:10", ((TextView) a.findViewById(R.id.duration_time)).getText().toString());
    }

    @Test
    public void nowPlayingBarControls() {
        ListFileActivity a = openAndPlayFirst();
        click(a, R.id.iv_control_play_pause);
        assertFalse(ServiceMediaPlayer.isPlaying());
        click(a, R.id.iv_control_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());

        click(a, R.id.iv_control_play_pause); // paused, so the position stays where it is put
        // From the start, next leaves the paused position at 10000 ms, which is also bravo's full
        // length, and previous returns it to 0.
        click(a, R.id.iv_control_next);
        assertEquals(10000, ServiceMediaPlayer.getPosition());
        click(a, R.id.iv_control_pre);
        assertEquals(0, ServiceMediaPlayer.getPosition());

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.progress_seekbar);
        seekBar.setProgress(4000);
        // Setting the progress alone does not seek; the stop-tracking callback is what moves the
        // player, here to 4000 ms, shown as 00:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(4000, ServiceMediaPlayer.getPosition());
        assertEquals("00:04", ((TextView) a.findViewById(R.id.elapse_time)).getText().toString());

        // the bar opens the player on the running track, without starting it again
        click(a, R.id.layout_control);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), player.getComponent().getClassName());
        // The player intent carries the current index 0 and no kind extra, unlike the long-press
        // play action, which sets it.
        assertEquals(0, player.getIntExtra(UtilsFun.EXTRACT_FILE_INFO_POST, -1));
        assertFalse(player.hasExtra(UtilsFun.EXTRACT_KIND_INFO));
    }

    @Test
    public void completionPlaysNextWhenAutoNextIsOn() {
        SoundRecorderPreferenceActivity.setAutoNext(app, true);
        ListFileActivity a = openAndPlayFirst();
        // Advancing 10.5 s of looper time lets bravo's 10 s playback complete; with auto next on,
        // the playlist moves from index 0 to charlie at index 1 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10500));
        assertEquals(1, PlaylistManager.getCurrentIndex());
        assertEquals(new File(dir, "charlie.m4a").getPath(), a.playerPath);
        assertTrue(ServiceMediaPlayer.isPlaying());
    }

    @Test
    public void topBarActsOnThePlayingTrack() {
        ListFileActivity a = openAndPlayFirst();
        click(a, R.id.btn_share_top_bar);
        // Share goes through a chooser whose inner send intent streams a URI ending in the playing
        // file's name.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("bravo.wav"));

        click(a, R.id.btn_cut_top_bar);
        // The cut action pauses playback first, then starts the editor for a result with request
        // code 1.
        assertFalse(ServiceMediaPlayer.isPlaying());
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneEditActivity.class.getName(), cut.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, cut.intent.getAction());
        assertEquals(1, cut.requestCode);

        click(a, R.id.btn_rename_top_bar);
        // Renaming keeps the extension: entering zulu for bravo.wav gives zulu.wav, and both the
        // activity's path and the current playlist entry follow the new file.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("zulu");
        click(rename, R.id.btn_ok);
        File renamed = new File(dir, "zulu.wav");
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), a.playerPath);
        assertEquals(renamed.getPath(), PlaylistManager.playlistItems.get(PlaylistManager.getCurrentIndex()).getFile().getPath());

        click(a, R.id.btn_delete_top_bar);
        // Confirming the delete removes the playing file, drops the count from 3 to 2, resets the
        // index to -1, stops playback and hides the bar.
        click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        assertFalse(renamed.exists());
        assertEquals("[2]", count(a));
        assertEquals(-1, PlaylistManager.getCurrentIndex());
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.layout_control).getVisibility());
    }

    static String alertMessage() {
        // Message of the most recent alert dialog, used to check error and warning texts.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Dialog longPress(ListFileActivity a, int index) {
        // A long press opens the item menu as the latest dialog; under newest-first order, index 2
        // is alpha.mp3.
        row(a, index).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressRenameDeleteDetailsAndPlay() {
        ListFileActivity a = open();
        Dialog menu = longPress(a, 2);
        assertEquals("alpha.mp3", ((TextView) menu.findViewById(R.id.dialog_title)).getText().toString());
        click(menu, R.id.dialog_view_detail);
        Dialog detail = ShadowDialog.getLatestDialog();
        // alpha.mp3 was registered with 30000 ms, shown as 00:30.
        assertEquals("Duration 00:30", ((TextView) detail.findViewById(R.id.dialog_detail_duration)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.dialog_detail_location)).getText().toString()
                .endsWith(new File(dir, "alpha.mp3").getPath()));

        click(longPress(a, 2), R.id.dialog_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename field starts with the file name without its extension.
        assertEquals("alpha", ((EditText) rename.findViewById(R.id.edt_file_name)).getText().toString());
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("a/b");
        // A name containing a slash is refused, and an alert shows the rename error instead.
        click(rename, R.id.btn_ok);
        assertEquals(app.getString(R.string.error_file_was_not_be_rename), alertMessage());
        click(longPress(a, 2), R.id.dialog_rename);
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("  delta");
        // Leading spaces are dropped, so "  delta" renames alpha.mp3 to delta.mp3 and keeps the
        // extension.
        click(rename, R.id.btn_ok);
        assertTrue(new File(dir, "delta.mp3").exists());
        assertFalse(new File(dir, "alpha.mp3").exists());

        // Row 0 is still bravo.wav here, as its deletion shows, and the count drops from 3 to 2.
        click(longPress(a, 0), R.id.dialog_delete);
        click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        assertFalse(new File(dir, "bravo.wav").exists());
        assertEquals("[2]", count(a));

        // Unlike the now-playing bar, the menu's play entry opens the player with a kind extra
        // set.
        click(longPress(a, 0), R.id.dialog_play);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.hasExtra(UtilsFun.EXTRACT_KIND_INFO));
    }

    @Test
    public void longPressShareCutAndCopyToSdCard() throws Exception {
        // A sibling folder stands in as the external card; the copy action reads its path from the
        // static field.
        File sd = new File(dir.getParentFile(), "sdcard");
        sd.mkdirs();
        RecorderService.pathExtSDCard = sd.getPath();
        // Running async tasks inline on the calling thread makes the copy finish inside the click,
        // before the checks run.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        ListFileActivity a = open();
        click(longPress(a, 1), R.id.dialog_share);
        // Row 1 is charlie.m4a under newest-first order.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("charlie.m4a"));

        click(longPress(a, 1), R.id.dialog_cut);
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneEditActivity.class.getName(), cut.intent.getComponent().getClassName());
        // The editor receives the plain file path as its data.
        assertEquals(new File(dir, "charlie.m4a").getPath(), cut.intent.getData().toString());
        // the editor's result opens the player on the cut file
        shadowOf(a).receiveResult(cut.intent, Activity.RESULT_OK, new Intent().putExtra("result", "/x/cut.m4a"));
        // The path from the editor's result extra is handed to the next started activity under the
        // file path extra.
        assertEquals("/x/cut.m4a", shadowOf(a).getNextStartedActivity().getStringExtra("extra_string_file_path"));

        // Copying to the card adds the copy to the list, so the adapter and the label go from 3 to
        // 4, and a toast ends with the destination path.
        click(longPress(a, 1), R.id.dialog_view_remove);
        assertTrue(new File(sd, "charlie.m4a").exists());
        assertEquals(4, a.fileAdapter.getCount());
        assertEquals("[4]", count(a));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(new File(sd, "charlie.m4a").getPath()));
        // a second copy finds the file there and warns
        click(longPress(a, a.fileAdapter.indexOfPath(new File(dir, "charlie.m4a").getPath())), R.id.dialog_view_remove);
        // A second copy of the same file finds it already on the card and shows the file-exists
        // warning.
        assertEquals(app.getString(R.string.title_warning_file_exist), alertMessage());
    }

    @Test
    public void sortMenuOrdersByEachKeyBothWays() {
        ListFileActivity a = open();
        // The sort icon opens the option menu, and its sort entry then opens the sort choices.
        click(a, R.id.image_sort);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_menu_option).getVisibility());
        click(a, R.id.layout_menu_sort);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_sort_option).getVisibility());

        click(a, R.id.layout_sort_by_name);
        // Name order comes out descending, charlie to alpha, and picking a key closes the sort
        // choices.
        assertEquals(Arrays.asList("charlie.m4a", "bravo.wav", "alpha.mp3"), names());
        assertEquals(View.GONE, a.findViewById(R.id.layout_sort_option).getVisibility());
        click(a, R.id.layout_sort_ascending);
        assertEquals(Arrays.asList("alpha.mp3", "bravo.wav", "charlie.m4a"), names());
        click(a, R.id.layout_sort_by_size);
        // Sizes are 100, 200 and 300 bytes, so ascending by size gives bravo, charlie, alpha.
        assertEquals(Arrays.asList("bravo.wav", "charlie.m4a", "alpha.mp3"), names());
        // The chosen key is saved in the preferences and read back here as 4.
        assertEquals(4, SoundRecorderPreferenceActivity.getSortType(app));
        // the active key again flips the direction
        click(a, R.id.layout_sort_by_size);
        assertEquals(Arrays.asList("alpha.mp3", "charlie.m4a", "bravo.wav"), names());
        click(a, R.id.layout_sort_by_duration);
        // Durations rank the same as sizes (10, 20 and 30 s), so switching to duration keeps the
        // descending order until ascending is picked.
        assertEquals(Arrays.asList("alpha.mp3", "charlie.m4a", "bravo.wav"), names());
        click(a, R.id.layout_sort_ascending);
        assertEquals(Arrays.asList("bravo.wav", "charlie.m4a", "alpha.mp3"), names());
        click(a, R.id.layout_sort_by_date);
        // Date ascending puts the oldest, alpha, first; descending then puts the newest, bravo,
        // first.
        assertEquals(Arrays.asList("alpha.mp3", "charlie.m4a", "bravo.wav"), names());
        click(a, R.id.layout_sort_descending);
        assertEquals(Arrays.asList("bravo.wav", "charlie.m4a", "alpha.mp3"), names());
        // Only the active key shows its marker, and the other markers are invisible rather than
        // gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_sort_by_date).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.image_sort_by_size).getVisibility());
    }

    @Test
    public void searchFiltersAndClearRestores() {
        ListFileActivity a = open();
        click(a, R.id.layout_menu_search);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_search).getVisibility());
        ((EditText) a.findViewById(R.id.edt_seach)).setText("AR");
        assertEquals("[1]", count(a));
        assertEquals(Arrays.asList("charlie.m4a"), names());
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_delete_search).getVisibility());
        // Clearing the search restores all 3 files.
        click(a, R.id.image_delete_search);
        assertEquals("[3]", count(a));
    }

    @Test
    public void multiDeleteRemovesTheTickedFiles() {
        ListFileActivity a = openAndPlayFirst();
        // Delete mode swaps the normal list for a selectable one, shows the OK and cancel bar, and
        // stops playback.
        click(a, R.id.layout_menu_delete);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_bottom_list).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.listview_file_select).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listview_file).getVisibility());
        assertFalse(ServiceMediaPlayer.isPlaying());

        click(a, R.id.btn_ok_list);
        // Confirming with nothing ticked only shows a warning toast.
        assertEquals(app.getString(R.string.select_item_warning), ShadowToast.getTextOfLatestToast());
        // In this mode a tap ticks a row instead of playing it; rows 0 and 2 are bravo and alpha.
        row(a, 0).performClick();
        row(a, 2).performClick();
        click(a, R.id.btn_ok_list);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation title ends with the number of ticked files, here 2.
        assertTrue(((TextView) confirm.findViewById(R.id.dialog_multi_title)).getText().toString().endsWith(" 2"));
        click(confirm, R.id.tv_ok);
        assertEquals("[1]", count(a));
        assertFalse(new File(dir, "bravo.wav").exists());
        assertFalse(new File(dir, "alpha.mp3").exists());
        assertTrue(new File(dir, "charlie.m4a").exists());

        // Cancel leaves delete mode and brings the normal list back.
        click(a, R.id.btn_cancel_list);
        assertEquals(View.VISIBLE, a.findViewById(R.id.listview_file).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_bottom_list).getVisibility());
    }

    @Test
    public void backStopsPlaybackAndFinishes() {
        ListFileActivity a = openAndPlayFirst();
        // Back stops playback, clears the index and the flags, and finishes without starting
        // another screen.
        click(a, R.id.btn_back);
        assertTrue(a.isFinishing());
        assertTrue(ServiceMediaPlayer.isStopped);
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertEquals(-1, PlaylistManager.getCurrentIndex());
        assertFalse(PlaybackFlags.isActive());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
