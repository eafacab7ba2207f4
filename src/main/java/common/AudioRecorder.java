/*
 * Captures microphone audio into a WAV file. start() opens the file, writes a header with empty
 * sizes, starts an AudioRecord and starts a background thread that reads buffers and appends them
 * through write(), scaling the samples by the gain. pause() and resume() only change the volatile
 * state that the thread polls. stop() ends the loop, waits for the thread, releases the recorder
 * and fills in the sizes. The setters take effect only when called before start().
 */
package common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import fenvarex.microphone.recording.app.AudioRecorder2;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit PCM from the microphone with AudioRecord into a WAV file (44-byte header, sizes
 * filled in at stop). The channel setting is an AudioFormat.CHANNEL_IN_* value (16 mono, 12 stereo).
 * When the manual microphone gain is on, the stored gain (dB) is applied to the written samples.
 */
public class AudioRecorder {
    private static final int bitsPerSample = 16;

    private final Context context;
    private String fileName;
    /**
     * An AudioFormat channel mask, not a count; start() turns it into a channel count by counting
     * its set bits.
     */
    private int channels = AudioFormat.CHANNEL_IN_MONO;
    private int sampleRate = 44100;
    /**
     * 0 idle, 2 recording, 3 paused (samples are read and dropped), 4 stopped.
     */
    private volatile int state = 0;
    private AudioRecord audioRecord;
    private RandomAccessFile outputFile;
    private Thread thread;
    /**
     * Only the recording thread adds to it, and stop() reads it only after joining that thread.
     */
    private int bytesWritten;
    /**
     * A factor of 1 leaves samples untouched; it changes only when the manual gain setting is on
     * at start().
     */
    private double gain = 1;

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getState() {
        return state;
    }

    public void start() {
        // Mono (16) has one bit set and stereo (12) has two, which gives 1 or 2 channels for the
        // header.
        int channelCount = Integer.bitCount(channels);
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
        if (SoundRecorderPreferenceActivity.isHandler(context)) {
            // Converts dB to a linear factor: +6 dB gives 10^(6/20), about 2.0, and -6 dB gives
            // about 0.5.
            gain = Math.pow(10, SoundRecorderPreferenceActivity.getDbGain(context) / 20.0);
        }
        try {
            outputFile = new RandomAccessFile(fileName, "rw");
            // Truncates an existing file, so no old bytes remain after the new data.
            outputFile.setLength(0);
            // Sizes are filled in at stop().
            AudioRecorder2.writeWavHeader(outputFile, channelCount, sampleRate, bitsPerSample);
        } catch (IOException e) {
            e.printStackTrace();
            // The state stays 0, so a later stop() returns at once.
            return;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        bytesWritten = 0;
        // Set before the thread starts, so its loop condition holds from the first check.
        state = 2;
        final byte[] buffer = new byte[bufferSize];
        thread = new Thread(new Runnable() {
            public void run() {
                while (state == 2 || state == 3) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // While paused, reads go on but the bytes are dropped, so paused time is left
                    // out of the file.
                    if (read > 0 && state == 2) {
                        write(buffer, read);
                    }
                }
            }
        });
        thread.start();
    }

    private void write(byte[] buffer, int length) {
        if (gain != 1) {
            for (int i = 0; i + 1 < length; i += 2) {
                // Builds a little-endian 16-bit sample, scales it and clamps it below: 20000 at
                // gain 2 gives 40000, which becomes 32767.
                int sample = (int) (((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))) * gain);
                sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                buffer[i] = (byte) sample;
                buffer[i + 1] = (byte) (sample >> 8);
            }
        }
        try {
            outputFile.write(buffer, 0, length);
            bytesWritten += length;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (state == 2) {
            state = 3;
        }
    }

    public void resume() {
        if (state == 3) {
            state = 2;
        }
    }

    public void stop() {
        if (state != 2 && state != 3) {
            return;
        }
        // Leaving states 2 and 3 ends the thread's loop after its current read.
        state = 4;
        try {
            // Waits for the last write to finish before the recorder is released and the sizes are
            // written.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.stop();
        audioRecord.release();
        try {
            AudioRecorder2.writeWavSizes(outputFile, bytesWritten);
            outputFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
