package fenvarex.microphone.recording.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Setup of the tests that open MainActivity on a recordings folder of their own, with a microphone. */
abstract class RecordTabTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 16-bit value every microphone sample carries (Robolectric's AudioRecord reads it). */
    static final short LEVEL = 1000;

    VoicerecApp app;
    File dir;
    MainActivity a;

    /** Permissions granted, recordings folder with 4 MB free, a microphone hearing LEVEL; settings loaded. */
    @Before
    public void setUp() throws Exception {
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("recs");
        // 1000 blocks, all free. At 4096 bytes each that is about 4 MB.
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Little-endian 16-bit samples: 1000 = 0x03E8 gives 0xE8 then 0x03. For an odd
                // size the last byte is left unwritten.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) LEVEL;
                    data[i + 1] = (byte) (LEVEL >> 8);
                }
                // Reporting the full size means the recorder never sees a short read.
                return size;
            }
        });
        shadowOf(app).grantPermissions(PermissionJobsTest.RECORD_PERMS);
        app.settings.recordingsFolder = dir.getPath();
        // Format index 1 is WAV.
        app.settings.recordingFormat = 1;
        app.settings.saveSettings();
        // Saved and reloaded so the activity starts from the stored values.
        app.initSettings();
    }

    /** Ends the service threads and the activity's UI timer. */
    @After
    public void tearDown() {
        app.recordState = 0;
        // a stays null in tests that never open the activity.
        if (a != null) a.stopUiTimer();
        ShadowAudioRecord.clearSource();
    }
}
