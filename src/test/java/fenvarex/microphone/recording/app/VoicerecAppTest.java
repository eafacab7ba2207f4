/*
 * Checks VoicerecApp's helpers: size formatting, sorting recording files by four keys in both
 * directions, the trimmed history of amplitude samples, and reloading the recordings folder with
 * its totals and latest file. The recording lists are built from RecordingItem values filled in by
 * item. Each test sets the settings fields it needs directly on app.settings before calling the
 * method under test, and sets recordState to 0 or 2 to choose the idle or recording path.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoicerecAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    VoicerecApp app;

    @Before
    public void setUp() {
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void formatSizePicksUnitAndDecimals() {
        // Zero and negative sizes print a dash, and sizes below 1024 print as bytes. Larger sizes
        // keep three significant figures: 1536/1024 = 1.5 gives 1.50 kB, 15872/1024 gives 15.5 kB,
        // 153600 gives 150 kB. MB and GB follow by powers of 1024.
        assertEquals("-", VoicerecApp.formatSize(0));
        assertEquals("-", VoicerecApp.formatSize(-5));
        assertEquals("1023 B", VoicerecApp.formatSize(1023));
        assertEquals("1.50 kB", VoicerecApp.formatSize(1536));
        assertEquals("15.5 kB", VoicerecApp.formatSize(15872));
        assertEquals("150 kB", VoicerecApp.formatSize(150 * 1024));
        assertEquals("2.00 MB", VoicerecApp.formatSize(2L * 1048576));
        assertEquals("120 GB", VoicerecApp.formatSize(120L * 1073741824));
    }

    /**
     * Builds an item by hand, so sorting is tested without any files on disk.
     */
    static RecordingItem item(String name, long modified, long size, int durationMs) {
        RecordingItem r = new RecordingItem();
        r.fileName = name;
        r.path = "/x/" + name;
        r.lastModified = modified;
        r.size = size;
        r.durationMs = durationMs;
        return r;
    }

    /**
     * Refills the list with the same three items before each sort, so every call starts from the
     * one unsorted order b, c, a.
     */
    List<String> sortedNames(int order, int dir) {
        app.settings.sortOrder = order;
        app.settings.sortDir = dir;
        app.recordingFiles.clear();
        // dates far apart (more than int range) to exercise the sign-only comparison
        app.recordingFiles.add(item("b.wav", 5000000000L, 300, 2000));
        app.recordingFiles.add(item("c.wav", 1000L, 100, 3000));
        app.recordingFiles.add(item("a.wav", 9000000000L, 200, 1000));
        app.sortFiles();
        List<String> names = new ArrayList<String>();
        for (RecordingItem r : app.recordingFiles) names.add(r.fileName);
        return names;
    }

    @Test
    public void sortFilesByOrderAndDirection() {
        // The data behind these orders: dates rise c, b, a; sizes are c 100, a 200, b 300;
        // durations are a 1000, b 2000, c 3000.
        assertEquals("[c.wav, b.wav, a.wav]", sortedNames(0, 0).toString()); // date asc
        assertEquals("[a.wav, b.wav, c.wav]", sortedNames(0, 1).toString()); // date desc
        assertEquals("[a.wav, b.wav, c.wav]", sortedNames(1, 0).toString()); // name asc
        assertEquals("[c.wav, b.wav, a.wav]", sortedNames(1, 1).toString()); // name desc
        assertEquals("[c.wav, a.wav, b.wav]", sortedNames(2, 0).toString()); // size asc
        assertEquals("[b.wav, a.wav, c.wav]", sortedNames(2, 1).toString()); // size desc
        assertEquals("[a.wav, b.wav, c.wav]", sortedNames(3, 0).toString()); // duration asc
        assertEquals("[c.wav, b.wav, a.wav]", sortedNames(3, 1).toString()); // duration desc
    }

    @Test
    public void amplitudeHistoryIsTrimmedToWindowLimit() {
        // recordState 0 takes the idle path, where samples are stored as plain decibels.
        app.recordState = 0;
        app.amplitudeSamples = new ArrayList<Integer>();
        app.addAmplitudeSample(0); // dropped: no log of 0
        assertEquals(0, app.amplitudeSamples.size());
        for (int i = 0; i < 100; i++) {
            app.addAmplitudeSample(100); // 40 dB
        }
        // limit = maxSamples / (windowFactor * windowStep + 1) = 200 / 3
        assertEquals(66, app.amplitudeSamples.size());
        // 20 times log10 of 100 is 40, and lastLevelDb follows the newest sample.
        assertEquals(Integer.valueOf(40), app.amplitudeSamples.get(0));
        assertEquals(40, app.lastLevelDb);

        // a smaller limit keeps only the newest samples
        app.maxSamples = 30; // limit 10
        app.recordState = 2;
        app.settings.stopLowMem = false;
        app.addAmplitudeSample(1000); // 60 dB, marked 1060 while recording
        // The next sample trims the 66 stored values to the newest 10, so the new one sits last,
        // at index 9.
        assertEquals(10, app.amplitudeSamples.size());
        assertEquals(Integer.valueOf(1060), app.amplitudeSamples.get(9));
        assertEquals(60, app.lastLevelDb);
    }

    @Test
    public void reloadFilesKeepsOnlyRecordingFiles() throws Exception {
        File dir = tmp.newFolder("recs");
        // Kept: .wav, .m4a, .mp4, .3gp and .MP3, with case ignored. Dropped: .txt, a name with no
        // extension, a name that is only "wav", and the directory folder.wav.
        String[] names = {"Recording_1.wav", "talk.m4a", "old.mp4", "call.3gp", "song.MP3",
                "notes.txt", "noext", "wav"};
        for (String n : names) {
            assertTrue(new File(dir, n).createNewFile());
        }
        assertTrue(new File(dir, "folder.wav").mkdir());
        app.recordState = 0;
        app.settings.recordingsFolder = dir.getPath();
        app.settings.sortOrder = 1;
        app.settings.sortDir = 0;

        app.reloadFiles();

        List<String> found = new ArrayList<String>();
        for (RecordingItem r : app.recordingFiles) found.add(r.fileName);
        // Name order is case-sensitive, so Recording_1.wav sorts before call.3gp.
        assertEquals("[Recording_1.wav, call.3gp, old.mp4, song.MP3, talk.m4a]", found.toString());
        assertEquals(found.size(), app.visibleFiles.size());
        // unprobed files (not sorted by duration) add nothing to the total
        app.recordingFiles.get(0).durationMs = 2000;
        app.updateStats();
        assertEquals(2000, app.totalDuration);
        // the latest file is the newest recording, not a newer folder or other file
        assertTrue(new File(dir, "talk.m4a").setLastModified(2000000000000L));
        // A newer directory and a newer file that is not a recording are both passed over.
        assertTrue(new File(dir, "folder.wav").setLastModified(3000000000000L));
        assertTrue(new File(dir, "notes.txt").setLastModified(3000000000000L));
        assertEquals(new File(dir, "talk.m4a").getPath(), app.findLatestFile());

        // a folder that cannot be listed leaves both lists empty
        app.settings.recordingsFolder = new File(dir, "missing").getPath();
        app.reloadFiles();
        assertEquals(0, app.recordingFiles.size());
        // The visible list is cleared along with the full list.
        assertEquals(0, app.visibleFiles.size());
    }
}
