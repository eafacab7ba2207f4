/*
 * Checks that SoundFile reads WAV, MP3, AAC-in-MPEG-4, AMR-WB-in-3GP and raw AMR-WB files built by
 * TestAudio, then rebuilds files through its writers. Each test creates a SoundFile, checks the
 * header facts and per-frame gains it reports, and writes a file from frame ranges. It then
 * compares the output bytes against the input or reads the output back. The last two tests cover
 * create returning null or throwing, and what happens when the progress listener stops the read
 * early.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so names such as in.wav can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void wavFramesHoldPcmBlocksAndTheWritersCopyThem() throws Exception {
        // 10 frames of 1024 samples: odd frames loud, even frames quiet.
        File in = TestAudio.wav(tmp.newFile("in.wav"), 8000, 1, 10 * 1024, i -> (i / 1024) % 2 == 1 ? 20000 : 100);
        // With a null listener the whole file is read, as the count of ten frames below shows.
        SoundFile sf = SoundFile.create(in.getPath(), null);
        assertEquals("WAV", sf.getFiletype());
        assertEquals(8000, sf.getSampleRate());
        assertEquals(1024, sf.getSamplesPerFrame());
        assertEquals(10, sf.getNumFrames());
        // 8000 samples per second times 16 bits times one channel is 128000 bits per second, which
        // is 128 kbps.
        assertEquals(128, sf.getAvgBitrateKbps());
        // Frame 1 covers samples 1024 to 2047, where (i / 1024) % 2 is 1, so its gain is the loud
        // level. Frame 2 is even, so its gain is the quiet level.
        assertEquals(20000, sf.getFrameGains()[1]);
        assertEquals(100, sf.getFrameGains()[2]);
        // WAV frames have no byte offset to report, so -1 is expected here. The MP3 test below
        // shows real offsets.
        assertEquals(-1, sf.getFrameByteOffset(3));

        // Skips the 44-byte header that TestAudio.wav writes and keeps all 10240 samples of two
        // bytes each. At 1024 mono samples per frame, each frame is 2048 bytes.
        byte[] pcm = Arrays.copyOfRange(bytes(in), 44, 44 + 20480);
        File cut = tmp.newFile("cut.wav");
        // Keeps frames 0 and 1 (start 0, count 2) and frames 7, 8 and 9 (start 7, count 3), which
        // is five frames in all.
        sf.writeFileCutMiddle(cut, 0, 2, 7, 3);
        byte[] out = bytes(cut);
        assertEquals(44 + 5 * 2048, out.length);
        assertArrayEquals(Arrays.copyOfRange(pcm, 0, 4096), Arrays.copyOfRange(out, 44, 44 + 4096));
        // The second range must follow the first directly, with nothing written between them.
        assertArrayEquals(Arrays.copyOfRange(pcm, 7 * 2048, 10 * 2048), Arrays.copyOfRange(out, 44 + 4096, out.length));
        SoundFile back = SoundFile.create(cut.getPath(), null);
        assertEquals(5, back.getNumFrames());
        assertEquals(8000, back.getSampleRate());
    }

    @Test
    public void mp3SkipsTagAndInfoFrameAndGivesFrameOffsets() throws Exception {
        byte[] info = TestAudio.mp3Frame(0);
        // Overwrites the bytes after the 4-byte header and the 17-byte mono side information with
        // "Info". The test expects the reader to skip a frame marked this way rather than count
        // it.
        System.arraycopy("Info".getBytes(), 0, info, 4 + 17, 4);
        // ID3v2 header with a syncsafe size of 6, so the tag is 10 + 6 = 16 bytes and the first
        // audio frame starts after it.
        byte[] id3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 6, 1, 2, 3, 4, 5, 6};
        File in = TestAudio.write(tmp.newFile("in.mp3"), TestAudio.cat(id3, info,
                TestAudio.mp3Frame(10), TestAudio.mp3Frame(200), TestAudio.mp3Frame(30), TestAudio.mp3Frame(40)));
        SoundFile sf = SoundFile.create(in.getPath(), null);
        assertEquals("MP3", sf.getFiletype());
        assertEquals(44100, sf.getSampleRate());
        assertEquals(1152, sf.getSamplesPerFrame());
        assertEquals(4, sf.getNumFrames());
        assertArrayEquals(new int[]{10, 200, 30, 40}, sf.getFrameGains());
        // Frame 0 is reported as starting at byte 0, so the leading tag and the Info frame count
        // as part of frame 0.
        assertEquals(0, sf.getFrameByteOffset(0));
        // Frame 1 comes after the 16-byte tag, the Info frame and frame 0, which is 16 + 2 × 417 =
        // 850.
        assertEquals(16 + 417 * 2, sf.getFrameByteOffset(1));
        // The offset one past the last frame is the end of the file, so frame i spans offsets i to
        // i+1.
        assertEquals(in.length(), sf.getFrameByteOffset(4));

        // Duplicate: frames 0..2 then 1..3, as bare frames.
        File dup = tmp.newFile("dup.mp3");
        // Writes frames 0 to 2 and then frames 1 to 3. The expected length of 6 × 417 shows that
        // neither the tag nor the Info frame is copied.
        sf.writeFileDuplicate(dup, 0, 3, 1, 3);
        assertEquals(6 * 417, dup.length());
        assertArrayEquals(new int[]{10, 200, 30, 200, 30, 40}, SoundFile.create(dup.getPath(), null).getFrameGains());
    }

    @Test
    public void aacInMpeg4UnderAnMp3NameIsReadAsMpeg4AndWrittenAsMpeg4() throws Exception {
        byte[][] samples = new byte[7][];
        for (int i = 0; i < 7; i++) {
            samples[i] = TestAudio.aacFrame(100 + i, 50 + i);
        }
        // The samples are stored under a .mp3 name. The type is expected to come from the MPEG-4
        // contents, not from the extension.
        File in = TestAudio.mp4(tmp.newFile("rec.mp3"), "mp4a", 44100, 1024, samples);
        SoundFile sf = SoundFile.create(in.getPath(), null);
        assertEquals("AAC", sf.getFiletype());
        assertEquals(44100, sf.getSampleRate());
        assertEquals(1024, sf.getSamplesPerFrame());
        assertEquals(7, sf.getNumFrames());
        assertEquals(106, sf.getFrameGains()[6]);
        assertEquals(-1, sf.getFrameByteOffset(2));

        File trim = tmp.newFile("trim.mp3");
        // Frames 2 to 5 (start 2, count 4), with gains 102 to 105.
        sf.writeFile(trim, 2, 4);
        byte[] out = bytes(trim);
        assertEquals("ftyp", new String(out, 4, 4));
        // ISO-8859-1 maps each byte to one char, so an index in this string is also a byte offset.
        // indexOf finds the first "mdat", which is taken to be the box type.
        String text = new String(out, "ISO-8859-1");
        int mdat = text.indexOf("mdat") + 4;
        // Comparing up to the end of the file requires mdat to be the last box written, after any
        // moov.
        assertArrayEquals(TestAudio.cat(samples[2], samples[3], samples[4], samples[5]),
                Arrays.copyOfRange(out, mdat, out.length));
        SoundFile back = SoundFile.create(trim.getPath(), null);
        assertEquals("AAC", back.getFiletype());
        assertArrayEquals(new int[]{102, 103, 104, 105}, back.getFrameGains());
    }

    @Test
    public void amrWbIn3gpAndRawAmrRoundTrip() throws Exception {
        byte[][] frames = new byte[5][];
        for (int i = 0; i < 5; i++) {
            frames[i] = TestAudio.amrWbFrame(i);
        }
        // The "sawb" entry and the 3gp name give AMR-WB at 16000 Hz with 320 samples per frame.
        SoundFile gp = SoundFile.create(TestAudio.mp4(tmp.newFile("rec.3gp"), "sawb", 16000, 320, frames).getPath(), null);
        assertEquals("AMR", gp.getFiletype());
        assertEquals(16000, gp.getSampleRate());
        assertEquals(320, gp.getSamplesPerFrame());
        assertEquals(5, gp.getNumFrames());
        File out = tmp.newFile("out.3gp");
        // Frame 0 (count 1) plus frames 3 and 4 (count 2) gives three frames.
        gp.writeFileCutMiddle(out, 0, 1, 3, 2);
        assertEquals(3, SoundFile.create(out.getPath(), null).getNumFrames());

        // A raw AMR-WB file is the magic header line followed directly by the frames.
        File raw = TestAudio.write(tmp.newFile("rec.amr"), TestAudio.cat("#!AMR-WB\n".getBytes(), TestAudio.cat(frames)));
        SoundFile amr = SoundFile.create(raw.getPath(), null);
        assertEquals(16000, amr.getSampleRate());
        assertEquals(5, amr.getNumFrames());
        File rawOut = tmp.newFile("out.amr");
        amr.writeFile(rawOut, 3, 2);
        // The output repeats the magic header and then copies frames 3 and 4 byte for byte.
        assertArrayEquals(TestAudio.cat("#!AMR-WB\n".getBytes(), frames[3], frames[4]), bytes(rawOut));
    }

    @Test
    public void extensionDecidesNullAndContentDecidesErrors() throws Exception {
        // Both files are empty, yet create returns null instead of throwing, so the name alone
        // decides this case.
        assertNull(SoundFile.create(tmp.newFile("noext").getPath(), null));
        assertNull(SoundFile.create(tmp.newFile("song.ogg").getPath(), null));
        try {
            // A known extension on a path that does not exist must throw FileNotFoundException.
            SoundFile.create(new File(tmp.getRoot(), "missing.wav").getPath(), null);
            fail();
        } catch (FileNotFoundException expected) {
        }
        File garbage = TestAudio.write(tmp.newFile("junk.m4a"), "this is not audio at all".getBytes());
        File eightBit = TestAudio.write(tmp.newFile("8bit.wav"), Arrays.copyOf(bytes(
                TestAudio.wav(tmp.newFile("x.wav"), 8000, 1, 100, i -> 0)), 200));
        // Byte 34 is the bits-per-sample field of the WAV header. Setting it to 8 makes the reader
        // reject the file.
        eightBit = TestAudio.write(eightBit, patch(bytes(eightBit), 34, 8));
        // The builder writes mdat before moov, so cutting the file to 60 bytes leaves no moov box.
        File noMoov = TestAudio.write(tmp.newFile("cut.m4a"), Arrays.copyOf(bytes(
                TestAudio.mp4(tmp.newFile("full.m4a"), "mp4a", 44100, 1024, TestAudio.aacFrame(1, 20))), 60));
        // FileNotFoundException is also an IOException, so this loop only needs the one catch.
        for (File bad : new File[]{garbage, eightBit, noMoov, tmp.newFile("empty.mp3")}) {
            try {
                SoundFile.create(bad.getPath(), null);
                fail(bad.getName());
            } catch (IOException expected) {
            }
        }
    }

    /**
     * Changes one byte of the given array in place and returns the same array, so it can be
     * written back in one line.
     */
    private static byte[] patch(byte[] b, int index, int value) {
        b[index] = (byte) value;
        return b;
    }

    @Test
    public void stoppingTheListenerGivesThePartReadAndWritersClampRanges() throws Exception {
        File in = TestAudio.wav(tmp.newFile("long.wav"), 8000, 2, 20 * 1024, i -> i % 300);
        final int[] calls = {0};
        // The listener returns false on its fifth call, and the test expects reading to stop with
        // five frames.
        SoundFile part = SoundFile.create(in.getPath(), fraction -> ++calls[0] < 5);
        assertEquals(5, part.getNumFrames());
        assertEquals(2, part.getChannels());

        // A listener that always returns true reads the same file to its end.
        SoundFile all = SoundFile.create(in.getPath(), fraction -> true);
        assertEquals(20, all.getNumFrames());
        File out = tmp.newFile("clamped.wav");
        // Counts rounded past the end are cut at the last frame.
        all.writeFileCutMiddle(out, -1, 3, 18, 5);
        assertEquals(5, SoundFile.create(out.getPath(), null).getNumFrames());
        all.clearCache();
        // Start 19 with count 4 is cut to the single last frame.
        all.writeFile(out, 19, 4);
        assertEquals(1, SoundFile.create(out.getPath(), null).getNumFrames());
        // Two channels double the mono rate: 8000 × 16 × 2 = 256000 bits per second, which is 256
        // kbps.
        assertEquals(256, all.getAvgBitrateKbps());
    }
}
