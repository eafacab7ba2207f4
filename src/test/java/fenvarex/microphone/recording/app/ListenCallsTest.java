/*
 * Covers two behaviours. While the record screen is idle, a listener service keeps a recorder
 * writing to /dev/null and turns its peak amplitude into level samples, a pulse animation and a
 * waveform bitmap. Phone state broadcasts stop recording or playback when the stop-on-call setting
 * asks for it. The tests reuse the app, activity and folder fields of the base class, plus helpers
 * from the record and play job tests, for launching, polling background work and writing wave
 * files.
 */
package fenvarex.microphone.recording.app;

import static fenvarex.microphone.recording.app.PlayJobsTest.wav;
import static fenvarex.microphone.recording.app.RecordJobsTest.launch;
import static fenvarex.microphone.recording.app.RecordJobsTest.started;
import static fenvarex.microphone.recording.app.RecordJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.animation.ScaleAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Listening (level meter while idle) and stop-on-call. */
@RunWith(RobolectricTestRunner.class)
public class ListenCallsTest extends RecordTabTest {
    /** A microphone hearing a voice: MediaRecorder reports a peak of 3000 (69 dB). */
    @Implements(MediaRecorder.class)
    public static class LoudMic extends ShadowMediaRecorder {
        /**
         * Every amplitude poll returns the same peak, so every level sample has the same value.
         */
        @Implementation
        protected int getMaxAmplitude() {
            return 3000;
        }
    }

    /**
     * Broadcasts a phone state change with the given state to the whole app, then runs main looper
     * work so any receiver has handled it before the assertions.
     */
    void ring(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = LoudMic.class)
    public void idleScreenListensAndShowsLevel() throws Exception {
        a = launch(null);
        // Opening the screen with no extra leaves the app in state 1 and starts the listener
        // service.
        assertEquals(1, app.recordState);
        ListenerService service = started(ListenerService.class);
        ShadowMediaRecorder guard = shadowOf(app.recordingGuard.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, guard.getState());
        // The guard records to /dev/null, so listening measures levels without keeping any audio.
        assertEquals("/dev/null", guard.getOutputPath());
        // Samples arrive over time, so the test polls until at least two are stored.
        waitFor(() -> app.amplitudeSamples.size() >= 2);
        assertEquals(Integer.valueOf(69), app.amplitudeSamples.get(0)); // no recording mark
        assertEquals(69, app.lastLevelDb);
        waitFor(() -> !shadowOf(a.pulseIndicator).getAnimations().isEmpty());
        assertTrue(shadowOf(a.pulseIndicator).getAnimations().get(0) instanceof ScaleAnimation);
        Bitmap wave = ((BitmapDrawable) a.recordIndicator.getDrawable()).getBitmap();
        // The waveform bitmap is one pixel wide per kept sample and 128 pixels tall, scaled by the
        // window factor.
        assertEquals(app.maxSamples, wave.getWidth());
        assertEquals(128 * app.windowFactor, wave.getHeight());

        // leaving the screen ends listening; the service stops itself and gives the microphone back
        a.stopUiTimer();
        app.recordState = 0;
        // onDestroy is called by hand because a self-stopped service is not destroyed here;
        // destroying it releases the guard recorder.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, guard.getState());
    }

    @Test
    @Config(shadows = RecordJobsTest.BusyMic.class)
    public void microphoneTakenByAnotherAppIsReported() throws Exception {
        a = launch(null);
        started(ListenerService.class);
        // With the microphone shadowed as busy, the service reports this in a toast.
        assertEquals("Another app is using the microphone", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        // After a short wait no samples have been stored, so listening never produced levels.
        assertTrue(app.amplitudeSamples.isEmpty());
    }

    @Test
    public void ringingStopsRecordingWhenStopOnCallIsSet() throws Exception {
        // Reading phone state needs this permission, so it is granted before the screen is
        // launched.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.settings.stopOnCall = true;
        a = launch(null);
        RecorderService service = RecordJobsTest.startRecording(app, a);
        ring(TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing with stop-on-call set drops the app to state 0 and shows a toast.
        assertEquals(0, app.recordState);
        assertEquals("Incoming call: recording or playback stopped", ShadowToast.getTextOfLatestToast());
        File file = new File(dir, "Recording_1.wav");
        // The file already holds the audio written before the call, read back at the configured
        // sample rate.
        assertTrue(FakeMic.samples(file, 1, app.settings.getSampleRate()).length > 0);
        // the recording loop ends, the service stops itself and its end lists the new file
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        // Tearing the service down puts the new file at the head of the recordings list and
        // removes its foreground notification.
        assertEquals(file.getPath(), app.recordingFiles.get(0).path);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void ringingKeepsARecordingOfTheCallItself() {
        app.settings.stopOnCall = true;
        app.settings.audioSource = 4; // the call itself
        app.recordState = 2;
        // Ringing leaves state 2 untouched here, even with stop-on-call set.
        ring(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(2, app.recordState);
    }

    @Test
    public void ringingStopsPlaybackOnlyWhenStopOnCallIsSet() throws Exception {
        // A wave file becomes the current path, and a player is created for it in state 3.
        app.currentPath = wav(dir, "a.wav", 5000, System.currentTimeMillis());
        app.recordState = 3;
        app.createPlayer();
        MediaPlayer player = app.player.player;

        ring(TelephonyManager.EXTRA_STATE_RINGING); // setting off
        assertEquals(3, app.recordState);
        app.settings.stopOnCall = true;
        // With the setting on, off-hook does not stop playback; only ringing does.
        ring(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(3, app.recordState);
        assertTrue(player.isPlaying());

        ring(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(0, app.recordState);
        // Ringing with the setting on resets the state, drops the player reference and ends the
        // underlying player.
        assertNull(app.player.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
