package common;

import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Finds out once whether the media player plays an MP3 given as a byte range that starts at a
 * frame boundary, as the editor's previews do, and keeps the answer in the preferences.
 */
public class SeekTester {

    private static final String KEY_SEEK_TEST = "seek_test_result";
    /** A silent MPEG-1 Layer III frame: 128 kbps, 44100 Hz, mono, 417 bytes. */
    private static final int FRAME_BYTES = 417;
    private static final int FRAMES = 100;

    public static boolean canSeekAccurately(SharedPreferences prefs) {
        // contains() is checked first, because getBoolean's default can't tell a stored false from
        // "never tested".
        if (prefs.contains(KEY_SEEK_TEST)) {
            return prefs.getBoolean(KEY_SEEK_TEST, false);
        }
        boolean result = runTest();
        // commit() writes synchronously, so the answer is stored before it is returned and the
        // test runs only once.
        prefs.edit().putBoolean(KEY_SEEK_TEST, result).commit();
        return result;
    }

    /** Plays the second half of a silent MP3 by byte range and checks its length. */
    private static boolean runTest() {
        File file = null;
        MediaPlayer player = null;
        FileInputStream in = null;
        try {
            file = File.createTempFile("seektest", ".mp3");
            // Only the four header bytes are set; the rest of each frame stays zero.
            byte[] frame = new byte[FRAME_BYTES];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC4;
            FileOutputStream out = new FileOutputStream(file);
            for (int i = 0; i < FRAMES; i++) {
                out.write(frame);
            }
            out.close();

            // 50 * 417 = 20850, the first byte of frame 50, so the range starts on a frame
            // boundary.
            int start = FRAMES / 2 * FRAME_BYTES;
            in = new FileInputStream(file);
            player = new MediaPlayer();
            player.setDataSource(in.getFD(), start, file.length() - start);
            player.prepare();
            // 50 frames of 1152 samples at 44100 Hz: 57,600,000 / 44100 = 1306 ms. Results within
            // 130 ms pass.
            int expectedMs = FRAMES / 2 * 1152 * 1000 / 44100;
            return Math.abs(player.getDuration() - expectedMs) <= expectedMs / 10;
        } catch (Exception e) {
            // Any failure, such as the temp file or prepare(), counts as false, and that answer is
            // stored too.
            return false;
        } finally {
            if (player != null) {
                player.release();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            if (file != null) {
                file.delete();
            }
        }
    }
}
