/*
 * Feeds Robolectric's AudioRecord from a queue of sample values, one queued value per read, and
 * lets a test wait until each value has been used. It also reads back a recorded WAV, checking its
 * header. The recorder thread calls readInByteArray, while the test thread calls feed.
 */
package fenvarex.microphone.recording.app;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.LinkedBlockingQueue;

/** Microphone for Robolectric's AudioRecord: each fed chunk fills one read with one sample value. */
class FakeMic implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Values waiting to be read. Each one fills a whole read buffer.
     */
    private final LinkedBlockingQueue<Short> chunks = new LinkedBlockingQueue<>();
    /**
     * taken is the number of chunks consumed. drainedUpTo is the value of taken the last time a
     * read found the queue empty. Both are written on the recorder thread and read by feed, hence
     * volatile.
     */
    private volatile int taken;
    private volatile int drainedUpTo;
    private int fed;

    static FakeMic install() {
        FakeMic mic = new FakeMic();
        ShadowAudioRecord.setSource(mic);
        return mic;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        Short value = chunks.poll();
        if (value == null) {
            // An empty poll shows that every chunk taken so far has been used. Returning 0 after a
            // short sleep keeps the recorder loop from spinning.
            drainedUpTo = taken;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        // Writes the value as little-endian 16-bit samples. If size is odd, its last byte is left
        // unchanged.
        for (int i = offset; i + 1 < offset + size; i += 2) {
            data[i] = (byte) (short) value;
            data[i + 1] = (byte) (value >> 8);
        }
        taken++;
        return size;
    }

    /** Feeds one chunk and waits until the recorder has taken it and asked for more. */
    void feed(int value) throws InterruptedException {
        // Chunks are numbered from 1 in feed order. The wait ends once an empty read has happened
        // after this chunk was taken, or after five seconds.
        int target = ++fed;
        chunks.add((short) value);
        long end = System.currentTimeMillis() + 5000;
        while (drainedUpTo < target && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    /** The 16-bit samples of a WAV file's data chunk, checking its header. */
    static short[] samples(File wav, int channels, int rate) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            byte[] header = new byte[44];
            f.readFully(header);
            // The WAV fields are little-endian, while readInt builds big-endian values, so each is
            // byte-reversed.
            int dataSize = Integer.reverseBytes(readInt(header, 40));
            // Checks that both the RIFF size and the file length agree with the data size, and
            // that the header gives the expected channels, rate, byte rate and 16 bits per sample.
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")
                    || Integer.reverseBytes(readInt(header, 4)) != 36 + dataSize
                    || f.length() != 44 + dataSize
                    || (header[22] | header[23] << 8) != channels
                    || Integer.reverseBytes(readInt(header, 24)) != rate
                    || Integer.reverseBytes(readInt(header, 28)) != rate * channels * 2
                    || header[34] != 16) {
                throw new IOException("bad WAV header");
            }
            short[] out = new short[dataSize / 2];
            for (int i = 0; i < out.length; i++) {
                // RandomAccessFile reads big-endian shorts, so each sample is swapped back to its
                // little-endian value.
                out[i] = Short.reverseBytes(f.readShort());
            }
            return out;
        }
    }

    static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }
}
