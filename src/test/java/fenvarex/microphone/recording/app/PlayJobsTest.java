/*
 * Robolectric tests of the player tab: they drive MainActivity's buttons, sliders and list rows
 * and check what ends up in the shared VoicerecApp state, in its SoundPlayer's MediaPlayer and in
 * the PlayerService that a play starts. setUp writes three short WAV files whose durations
 * ShadowMediaPlayer reports, opens the activity on pager item 1 and clears the services started so
 * far. After that, each play test starts the service by hand through runStartedPlayerService,
 * because Robolectric records started services without running them. Looper time is moved with
 * idle and advance, while the service thread and the screen timer run in real time, so their
 * results are awaited with waitFor.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Player tab: play/stop, previous/next, seek and volume sliders, row taps, PlayerService and SoundPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    /**
     * Shared application object; recordState, currentPath, playbackPosition and player are read
     * from it and sometimes set on it.
     */
    VoicerecApp app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Paths returned by wav, so they match the data sources the player reports.
     */
    String a, b, c; // oldest to newest; the list is sorted by date, newest first: c, b, a

    @Before
    public void setUp() throws Exception {
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
        // Without the record permissions the activity may ask for them instead of showing its
        // tabs.
        shadowOf(app).grantPermissions(PermissionJobsTest.RECORD_PERMS);
        File dir = new File(app.settings.recordingsFolder);
        // Modification times 100 s apart give the list a fixed order, and durations of 3, 4 and 5
        // s let each file be told apart by playbackDuration.
        a = wav(dir, "a.wav", 3000, 1000000000000L);
        b = wav(dir, "b.wav", 4000, 1000000100000L);
        c = wav(dir, "c.wav", 5000, 1000000200000L);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.viewPager.setCurrentItem(1);
        idle();
        // Drops the services started while the activity opened, so getNextStartedService later
        // sees only those a test starts.
        shadowOf(app).clearStartedServices();
        // idle, not listening: the listening pulse animation would let each idle() move the clock
        app.recordState = 0;
    }

    @After
    public void tearDown() {
        // Zero is the state the play thread watches for to end, so a test that left playback
        // running does not leak its thread into the next test.
        app.recordState = 0; // ends a running PlayerService thread
        controller.pause();
    }

    /** A WAV header plus a few samples; the host's MediaPlayer knows it with the given duration. */
    static String wav(File dir, String name, int durationMs, long modified) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {'R', 'I', 'F', 'F', 44, 0, 0, 0, 'W', 'A', 'V', 'E'});
        out.write(new byte[40]);
        out.close();
        f.setLastModified(modified);
        // Registers the duration under the file's path, so any MediaPlayer given this path
        // prepares with it; the second argument, the preparation delay, is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return f.getPath();
    }

    static void idle() {
        // Runs only the tasks already due, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long ms) {
        // Moves the paused main looper clock forward, which also moves the shadow MediaPlayer's
        // playback position by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the service the app started last, as the system would. */
    ServiceController<PlayerService> runStartedPlayerService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 stand for a first, ordinary start.
        return Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
    }

    String playing() {
        // Reads the data source of the MediaPlayer inside app.player, which is the file actually
        // loaded, not just currentPath.
        return shadowOf(app.player.player).getDataSource().toString();
    }

    /** The service's thread and the screen's timer tick every 100 ms in real time. */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // At most 250 tries 20 ms apart, about 5 s; the final result is returned so that the
        // caller asserts it and a timeout fails there.
        for (int i = 0; i < 250 && !cond.call(); i++) Thread.sleep(20);
        return cond.call();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void playButtonPlaysCurrentFileUntilItsEndThenIdle() throws Exception {
        // The newest file, c, heads the list and is current when the tab opens.
        assertEquals(c, app.currentPath);
        view(R.id.btnPlay).performClick();
        assertEquals(3, app.recordState);
        assertEquals(View.VISIBLE, view(R.id.btnPause).getVisibility());
        PlayerService service = runStartedPlayerService().get();
        assertEquals(DataSource.toDataSource(c).toString(), playing());
        assertTrue(app.player.player.isPlaying());
        // Moves playback to 2 s on the looper clock; the text clock follows only when the
        // real-time timer next ticks, so it is awaited.
        advance(2000);
        TextView clock = (TextView) view(R.id.tvTimeFromStart);
        assertTrue(waitFor(() -> { idle(); return clock.getText().toString().equals("0:02"); }));
        int progress = ((SeekBar) view(R.id.sbSeek)).getProgress(); // percent of the 5 s file
        // 2000 of 5000 ms is 40 percent; the window up to 60 allows the timer to read a little
        // past 2 s.
        assertTrue("progress " + progress, progress >= 40 && progress < 60);

        // 2000 + 3100 = 5100 ms, past the 5000 ms end, so the player finishes.
        advance(3100); // past the end of the 5 s file
        assertTrue(waitFor(() -> app.recordState == 0));
        // The position ends at the file's duration, not at the 5100 ms the clock reached.
        assertEquals(5000, app.playbackPosition);
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertTrue(waitFor(() -> { idle(); return view(R.id.btnPlay).getVisibility() == View.VISIBLE; }));
        assertEquals(View.GONE, view(R.id.btnPause).getVisibility());
        assertEquals(100, ((SeekBar) view(R.id.sbSeek)).getProgress());
    }

    @Test
    public void stopButtonReleasesPlayerAndReturnsToIdle() {
        view(R.id.btnPlay).performClick();
        runStartedPlayerService();
        // Kept before the click, because stopping may replace or clear app.player, and the test
        // needs the old instance to see its MediaPlayer released.
        SoundPlayer player = app.player;
        view(R.id.btnPause).performClick();
        assertEquals(0, app.recordState);
        assertNull(player.player);
        assertEquals(View.VISIBLE, view(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, view(R.id.btnPause).getVisibility());
    }

    @Test
    public void nextAndPrevWrapAroundAndSwitchThePlayingFile() {
        // The list order is c, b, a, so next goes c to b, then b to a, and a wraps back to c.
        view(R.id.btnNext).performClick();
        advance(300); // the click animation ends, then the track changes
        assertEquals(b, app.currentPath);
        assertEquals(4000, app.playbackDuration);
        view(R.id.btnNext).performClick();
        advance(300);
        assertEquals(a, app.currentPath);
        view(R.id.btnNext).performClick();
        advance(300);
        assertEquals(c, app.currentPath); // last wraps to first

        // From c, the head of the list, prev wraps to a at its tail.
        view(R.id.btnPrev).performClick();
        advance(300);
        assertEquals(a, app.currentPath); // first wraps to last

        view(R.id.btnPlay).performClick();
        runStartedPlayerService();
        // While a is playing, prev moves to b and playback goes on with the new file, checked
        // through the player's data source and isPlaying.
        view(R.id.btnPrev).performClick();
        advance(300);
        assertEquals(b, app.currentPath);
        assertEquals(DataSource.toDataSource(b).toString(), playing());
        assertTrue(app.player.player.isPlaying());
    }

    @Test
    public void seekBarDragMovesPlaybackAndClock() {
        view(R.id.btnPlay).performClick();
        runStartedPlayerService();
        SeekBar seek = (SeekBar) view(R.id.sbSeek);
        // Calls the listener directly with fromUser true, as a drag would; 60 percent of the 5000
        // ms file is 3000 ms, leaving 2000 ms to the end.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60, true);
        assertEquals(3000, app.playbackPosition);
        assertEquals("0:03", ((TextView) view(R.id.tvTimeFromStart)).getText().toString());
        assertEquals("-0:02", ((TextView) view(R.id.tvTimeToEnd)).getText().toString());
        idle(); // the seek completes (idling may move the clock a frame on)
        int at = app.player.player.getCurrentPosition();
        assertTrue("at " + at, at >= 3000 && at < 3500);
    }

    @Test
    public void volumeSliderSetsMusicVolume() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) view(R.id.sbVolume);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        // setProgress fires the listener with fromUser false, so the volume is applied for changes
        // that do not come from the user too.
        volume.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void tappedRowPlaysAndAnotherTapRestartsOnIt() throws Exception {
        ListView list = (ListView) view(R.id.lvMainList);
        // Row 2 is a, the oldest file, because the list runs c, b, a.
        shadowOf(list).performItemClick(2);
        assertEquals(a, app.currentPath);
        assertEquals(3, app.recordState);
        ServiceController<PlayerService> first = runStartedPlayerService();
        assertEquals(DataSource.toDataSource(a).toString(), playing());
        advance(2000);

        // The host's player reports its old position until a seek completes on the looper, and
        // the first service's thread reads it every 100 ms: tap just after a tick, then let the
        // seek complete and the stop reach that service, as a device does at once.
        PlayerService service = first.get();
        // Snapshot of the service thread's tick counter; waiting for it to change puts the second
        // tap just after a tick, as the comment above describes.
        int tick = service.tickCount;
        assertTrue(waitFor(() -> service.tickCount != tick));
        shadowOf(list).performItemClick(1);
        idle();
        // Destroying the first service stands in for the system acting on the stop request it was
        // sent.
        first.destroy();
        assertEquals(b, app.currentPath);
        assertTrue(shadowOf(app).getNextStoppedService() != null);
        runStartedPlayerService();
        assertEquals(DataSource.toDataSource(b).toString(), playing());
        // Under 1000 ms shows b began from its start, and did not keep the 2 s position reached on
        // a.
        assertTrue(app.player.player.getCurrentPosition() < 1000); // from the start, not from 2 s
    }

    // ---- rules the jobs rest on ----

    @Test
    public void playIsRefusedWhileRecording() {
        // 2 is the state the record button sets and 4 the state the pause button sets; both the
        // play button and a row tap must leave either state as it is.
        for (int state : new int[] {2, 4}) {
            app.recordState = state;
            view(R.id.btnPlay).performClick();
            shadowOf((ListView) view(R.id.lvMainList)).performItemClick(1);
            assertEquals(state, app.recordState);
            assertEquals(app.getString(R.string.stop_rec_before_play), ShadowToast.getTextOfLatestToast());
        }
        // Neither refused action may have started PlayerService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void prevPastOneSecondOfPlaybackRestartsTheSameTrack() throws Exception {
        view(R.id.btnPlay).performClick();
        runStartedPlayerService();
        // 1.5 s of playback, past the 1 s after which prev restarts the track instead of moving to
        // the previous one.
        advance(1500);
        assertTrue(waitFor(() -> app.playbackPosition > 1000));
        view(R.id.btnPrev).performClick();
        advance(100);
        assertEquals(c, app.currentPath);
        assertTrue(app.player.player.getCurrentPosition() < 1000);
    }

    @Test
    public void playAfterTheEndStartsAgainFromZero() {
        // A position equal to the duration is how a finished track is left, as in the first test.
        app.playbackPosition = app.playbackDuration;
        view(R.id.btnPlay).performClick();
        assertEquals(0, app.playbackPosition);
    }

    @Test
    public void serviceStartedWhenNotPlayingMakesNoPlayer() {
        app.recordState = 0;
        // Built without an intent and with recordState 0, so the service finds nothing to play.
        Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        assertNull(app.player);
    }

    @Test
    public void soundPlayerStartsAtPositionAndStaysSilentOnBadFile() {
        // Starts b at 1500 ms; the idle lets the prepare and the seek finish on the looper.
        SoundPlayer p = new SoundPlayer(b, 1500);
        idle();
        assertTrue(p.player.isPlaying());
        int at = p.player.getCurrentPosition();
        // The upper bound of 2000 allows for the clock moving a frame during idle.
        assertTrue("at " + at, at >= 1500 && at < 2000);
        p.release();
        assertNull(p.player);
        p.seek(10); // released: ignored

        // Makes setting this data source throw IOException; SoundPlayer must still build a player,
        // one that simply does not play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/nowhere.wav"), new java.io.IOException("no file"));
        SoundPlayer bad = new SoundPlayer("/nowhere.wav", 0);
        assertFalse(bad.player.isPlaying());
    }
}
