/*
 * Checks the microphone gain screen. Switching from auto to manual mode enables the gain bar, the
 * chosen dB value is stored through SoundRecorderPreferenceActivity, and AudioRecorder applies it
 * to the samples it writes. recordOneChunk records one value fed through FakeMic into a WAV file
 * and reads back the first sample, so each assertion compares an input amplitude with what was
 * written. A second test checks that loading a banner ad creates the ad view.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.SeekBar;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import common.AudioRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MicroAudjustActivityTest {

    @After
    public void tearDown() {
        // Removes the ShadowAudioRecord audio source, so a later test does not read samples set up
        // here.
        ShadowAudioRecord.clearSource();
    }

    private short recordOneChunk(Application app, int value) throws Exception {
        FakeMic mic = FakeMic.install();
        String path = new File(app.getFilesDir(), "gain.wav").getPath();
        AudioRecorder recorder = new AudioRecorder(app);
        recorder.setFileName(path);
        recorder.setChannels(16);
        recorder.setSampleRate(8000);
        recorder.start();
        mic.feed(value);
        recorder.stop();
        // Reads the file as one channel at 8000 Hz and returns its first sample.
        return FakeMic.samples(new File(path), 1, 8000)[0];
    }

    @Test
    public void manualGainIsStoredAndAmplifiesLaterRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MicroAudjustActivity> c = Robolectric.buildActivity(MicroAudjustActivity.class).setup();
        MicroAudjustActivity activity = c.get();
        SeekBar bar = activity.findViewById(R.id.progress_seekbar_micro_audjust);
        assertFalse(bar.isEnabled());
        // In the default auto mode the bar is disabled and a sample of 1000 comes back unchanged.
        assertEquals(1000, recordOneChunk(app, 1000));

        activity.findViewById(R.id.rad_button_handle).performClick();
        assertTrue(SoundRecorderPreferenceActivity.isHandler(app));
        assertTrue(bar.isEnabled());
        bar.setProgress(6);
        assertEquals(6, SoundRecorderPreferenceActivity.getDbGain(app));
        // +6 dB: about twice the amplitude, clipped at the 16-bit limit
        assertEquals(1995, recordOneChunk(app, 1000));
        assertEquals(Short.MAX_VALUE, recordOneChunk(app, 30000));

        // reopened, the screen shows the stored mode and gain
        MicroAudjustActivity again = Robolectric.buildActivity(MicroAudjustActivity.class).setup().get();
        // A new instance reads the stored gain of 6 back into the bar.
        assertEquals(6, ((SeekBar) again.findViewById(R.id.progress_seekbar_micro_audjust)).getProgress());
        again.findViewById(R.id.rad_button_auto).performClick();
        assertFalse(SoundRecorderPreferenceActivity.isHandler(app));
        // Switching back to auto clears the stored gain to 0, so recordings are no longer
        // amplified.
        assertEquals(0, SoundRecorderPreferenceActivity.getDbGain(app));
        assertEquals(1000, recordOneChunk(app, 1000));

        again.findViewById(R.id.layout_back_micro_audjust).performClick();
        // The back layout finishes the activity.
        assertTrue(again.isFinishing());
    }

    @Test
    public void firstBannerLoadRequestsABanner() {
        MicroAudjustActivity activity = Robolectric.buildActivity(MicroAudjustActivity.class).setup().get();
        activity.loadAd("banner");
        assertNotNull(activity.adView);
    }
}
