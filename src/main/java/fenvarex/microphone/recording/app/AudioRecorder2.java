/*
 * Tracks a recorder's life in the integer state. Every public method checks state first and moves
 * it forward, or to the error value 5. In WAV mode, AudioRecord calls positionListener once per
 * notification period. Each call reads one buffer, appends it to the file while app.recordState is
 * 2, and raises a peak value that getAmplitude hands out and clears. The static header helpers
 * write a 44-byte WAV header with zero sizes at prepare, then patch the sizes at stop from the
 * byte count. In compressed mode, the work is delegated to MediaRecorder. Both branches read
 * app.settings at each call.
 */
package fenvarex.microphone.recording.app;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records either raw PCM into a WAV file through AudioRecord or compressed audio through
 * MediaRecorder, chosen by isWavFormat(). Expected call order: constructor, chooseFilePath,
 * prepare, start, stop, release.
 */
public class AudioRecorder2
{

    /**
     * Opened and truncated in prepare. Closed in stop, in release for an unstarted file, or in
     * prepare's error path.
     */
    private RandomAccessFile outputFile;
    private int bitsPerSample;
    /**
     * Allocated in prepare to hold exactly one notification period of frames. Both the listener
     * and start read into it.
     */
    private byte[] buffer;
    private int bufferSize;
    /**
     * Measured in frames, not bytes. AudioRecord fires positionListener every this many frames.
     */
    private int notificationPeriod;
    /**
     * Reset to 0 in start. Becomes the data size written into the header by stop.
     */
    private int bytesWritten;
    VoicerecApp app;
    // 0 unknown, 1 idle, 2 prepared, 3 recording, 5 error, 6 stopped
    public int state = 0;
    AudioRecord audioRecord = null;
    /**
     * In WAV mode, the largest positive sample seen since the last getAmplitude call. In 8-bit
     * mode it is offset so that silence is 0.
     */
    int maxAmplitude = 0;
    MediaRecorder mediaRecorder = null;
    /**
     * Used only on the MediaRecorder path. True between start and stop or release, and guards
     * getMaxAmplitude.
     */
    boolean isRecording = false;
    /**
     * Null until chooseFilePath finds a free name. The WAV branch of prepare refuses to run while
     * it is null.
     */
    String filePath = null;

    private AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener()
    {

        public void onMarkerReached(AudioRecord recorder)
        {
        }

        public void onPeriodicNotification(AudioRecord recorder)
        {
            // Pulls the next period of audio into buffer. The same bytes then feed both the file
            // and the peak meter.
            audioRecord.read(buffer, 0, buffer.length);
            try
            {
                // Bytes are appended only while app.recordState equals 2. Under any other value
                // the block is dropped, but it still updates the peak meter.
                if(app.recordState == 2)
                {
                    outputFile.write(buffer);
                    bytesWritten += buffer.length;
                }
                if(bitsPerSample == 16)
                {
                    // Samples arrive as interleaved little-endian pairs, so stereo channels share
                    // one peak. Only positive values raise the peak: a block whose extreme is
                    // -20000 changes nothing.
                    for(int i = 0; i < buffer.length / 2; i++)
                    {
                        short curSample = bytesToShort(buffer[i * 2], buffer[i * 2 + 1]);
                        if(curSample > maxAmplitude)
                        {
                            maxAmplitude = curSample;
                        }
                    }
                }
                else
                {
                    // 8-bit samples are unsigned and centred at 128, so 128 is silence.
                    for(int i = 0; i < buffer.length; i++)
                    {
                        int curSample = (buffer[i] & 0xff) - 128;
                        if(curSample > maxAmplitude)
                        {
                            maxAmplitude = curSample;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // An I/O failure during writing stops and releases app.recorder.
                app.recorder.stop();
                app.recorder.release();
            }
        }
    };

    /**
     * The low byte is masked so its sign bit is not extended. The high byte keeps its sign. For
     * example, low 0x10 and high 0xFF give 0xFF10, which is -240.
     */
    private short bytesToShort(byte low, byte high)
    {
        return (short) ((low & 0xff) | (high << 8));
    }

    /**
     * Returns 0 unless recording (state 3). In WAV mode it returns the peak since the previous
     * call and resets it. Otherwise it returns MediaRecorder's own maximum since the last call, or
     * 0 if that call throws IllegalStateException.
     */
    public int getAmplitude()
    {
        if(state == 3)
        {
            if(app.settings.isWavFormat())
            {
                int amp = maxAmplitude;
                maxAmplitude = 0;
                return amp;
            }
            else
            {
                try
                {
                    if(isRecording)
                    {
                        return mediaRecorder.getMaxAmplitude();
                    }
                }
                catch(IllegalStateException e)
                {
                }
            }
        }
        return 0;
    }

    public AudioRecorder2(VoicerecApp appCtx)
    {
        try
        {
            app = appCtx;

            // The microphone is unmuted first, so a muted system microphone does not produce a
            // silent recording.
            AudioManager audioManager = (AudioManager) app.getSystemService(app.AUDIO_SERVICE);
            if(audioManager.isMicrophoneMute())
                audioManager.setMicrophoneMute(false);

            if(app.settings.isWavFormat())
            {
                if(app.settings.audioEncoding == AudioFormat.ENCODING_PCM_16BIT)
                {
                    bitsPerSample = 16;
                }
                else
                {
                    bitsPerSample = 8;
                }

                // Frames in 100 ms. For example, 16000 Hz gives 1600 frames.
                notificationPeriod = app.settings.getSampleRate() * 100 / 1000;
                // The buffer holds two notification periods in bytes. For example, 1600 frames × 2
                // × 16 bits × 1 channel / 8 = 6400 bytes.
                bufferSize = notificationPeriod * 2 * bitsPerSample * app.settings.getChannelCount() / 8;    // assume 100ms
                if(bufferSize < AudioRecord.getMinBufferSize(app.settings.getSampleRate(),
                        app.settings.getChannelConfig(), app.settings.audioEncoding))
                {
                    // increase buffer size if needed
                    bufferSize = AudioRecord.getMinBufferSize(app.settings.getSampleRate(),
                            app.settings.getChannelConfig(), app.settings.audioEncoding);
                    // The period is recomputed as half the enlarged buffer, in frames. For
                    // example, a minimum of 8192 bytes at 16-bit mono gives 8192 / 4 = 2048
                    // frames.
                    notificationPeriod = bufferSize / (2 * bitsPerSample * app.settings.getChannelCount() / 8);

                    Log.w(AudioRecorder2.class.getName(),
                            "Increasing buffer size to " + bufferSize);
                }

                audioRecord = new AudioRecord(app.settings.getAudioSource(), app.settings.getSampleRate(),
                        app.settings.getChannelConfig(), app.settings.audioEncoding, bufferSize);
                // A failed AudioRecord is turned into an exception, so the catch sets the error
                // state instead of state 1.
                if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new Exception("AudioRecord initialization failed");

                // Callbacks begin only after startRecording, in start.
                audioRecord.setRecordPositionUpdateListener(positionListener);
                audioRecord.setPositionNotificationPeriod(notificationPeriod);
            }
            else
            {
                setupMediaRecorder();
            }
            // These lines run only when every earlier step succeeded, so state 1 means the chosen
            // backend is ready for chooseFilePath.
            maxAmplitude = 0;
            filePath = null;
            state = 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // State 5 makes prepare refuse and release the recorder.
            state = 5;
        }
    }

    /**
     * With filePath still null, new File throws NullPointerException, which is caught, so the size
     * reads as 0.
     */
    public long getFileSize()
    {
        try
        {
            return new File(filePath).length();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * MediaRecorder must get its audio source before its output format, and its encoder after the
     * format. The output file comes later, in chooseFilePath, before prepare.
     */
    void setupMediaRecorder() throws Exception
    {
        try
        {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(app.settings.getAudioSource());
            mediaRecorder.setAudioSamplingRate(app.settings.getSampleRate());
            mediaRecorder.setAudioEncodingBitRate(app.settings.getEncoderBitrate());
            // Formats 2 and 4 both produce an MPEG-4 container with AAC audio.
            if(app.settings.recordingFormat == 2 ||
                    app.settings.recordingFormat == 4)
            {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            else if(app.settings.recordingFormat == 3)
            {
                // Format 3 produces a 3GPP container with AMR wideband audio.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            }
            mediaRecorder.setAudioChannels(app.settings.getChannelCount());
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            // The constructor turns this into the error state.
            throw exc;
        }
    }

    /**
     * Acts only on MediaRecorder, and only on Android N or newer. For WAV recording the listener
     * skips writing while app.recordState is not 2.
     */
    public void pause()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                if(mediaRecorder != null)
                    mediaRecorder.pause();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 44-byte canonical WAV header, fields little-endian, hence the reverseBytes around
     * DataOutput's big-endian writers. The RIFF size at offset 4 and the data size at offset 40
     * are placeholders, set by writeWavSizes.
     */
    public static void writeWavHeader(DataOutput out, int channels, int sampleRate, int bitsPerSample) throws IOException
    {
        out.writeBytes("RIFF");
        out.writeInt(0);
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        // The fmt chunk size 16 and audio format 1 mark plain PCM.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sampleRate));
        // The byte rate. For example, 16000 Hz × 16 bits × 1 channel / 8 = 32000 bytes per second.
        out.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * channels / 8));
        // The block align, or bytes per frame. 16-bit mono gives 2, and 16-bit stereo gives 4.
        out.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8)));
        out.writeShort(Short.reverseBytes((short) bitsPerSample));
        out.writeBytes("data");
        out.writeInt(0);
    }

    /** Fills in the sizes of a header written by writeWavHeader, for dataBytes of samples. */
    public static void writeWavSizes(RandomAccessFile outputFile, int dataBytes) throws IOException
    {
        outputFile.seek(4); // Write size to RIFF header
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // For example, 32000 data bytes give 32036.
        outputFile.writeInt(Integer.reverseBytes(36 + dataBytes));
        outputFile.seek(40); // Write size to Subchunk2Size field
        outputFile.writeInt(Integer.reverseBytes(dataBytes));
    }

    /**
     * Needs state 1. The compressed branch also needs the output file that chooseFilePath set. The
     * WAV branch needs filePath and an initialized AudioRecord. Success sets state 2, and every
     * other path sets 5.
     */
    public void prepare()
    {
        try
        {
            if(state == 1)
            {
                if(!app.settings.isWavFormat())
                {
                    mediaRecorder.prepare();
                    state = 2;
                    return;
                }
                else if((audioRecord.getState() == AudioRecord.STATE_INITIALIZED) & (filePath != null))
                {
                    outputFile = new RandomAccessFile(filePath, "rw");
                    // Truncates any existing content, so no old bytes remain past the new header
                    // and data.
                    outputFile.setLength(0);
                    writeWavHeader(outputFile, app.settings.getChannelCount(), app.settings.getSampleRate(), bitsPerSample);
                    // One notification period in bytes. For example, 1600 frames × 2 bytes × 1
                    // channel = 3200 bytes, half of the 6400-byte AudioRecord buffer.
                    buffer = new byte[notificationPeriod * (bitsPerSample / 8) * app.settings.getChannelCount()];
                    state = 2;
                    return;
                }
                else
                {
                    Log.e(AudioRecorder2.class.getName(), "prepare() method called on uninitialized recorder");
                }
            }
            else
            {
                Log.e(AudioRecorder2.class.getName(), "prepare() method called on illegal state");
                release();
            }
            // Reached when the WAV branch was refused, or when the state was not 1. The
            // illegal-state path has already released the recorder by this point.
            state = 5;
        }
        catch(Exception e)
        {
            if(e.getMessage() != null)
            {
                Log.e(AudioRecorder2.class.getName(), e.getMessage());
            }
            else
            {
                Log.e(AudioRecorder2.class.getName(), "Unknown error occured in prepare()");
            }
            // release does not close the file in the error state.
            if(outputFile != null)
            {
                try
                {
                    outputFile.close();
                }
                catch(IOException ex)
                {
                }
            }
            state = 5;
        }
    }

    /**
     * Recording is finalized via stop. A prepared but unstarted WAV file is closed and deleted,
     * so no empty header-only file is left behind.
     */
    public void release()
    {
        // Cleared first, so getAmplitude stops querying MediaRecorder.
        isRecording = false;
        if(state == 3)
        {
            // A running recording is finalized rather than discarded: stop writes the header sizes
            // and closes the file.
            stop();
        }
        else if ((state == 2) && app.settings.isWavFormat())
        {
            // delete unfinished
            try
            {
                outputFile.close();
            }
            catch(IOException e)
            {
                Log.e(AudioRecorder2.class.getName(), "I/O exception occured while closing output file");
            }
            (new File(filePath)).delete();
        }

        // Frees whichever backend the current format selects. After a compressed stop,
        // mediaRecorder is already null and is skipped.
        if(app.settings.isWavFormat())
        {
            if(audioRecord != null)
            {
                audioRecord.release();
            }
        }
        else
        {
            if(mediaRecorder != null)
                mediaRecorder.release();
        }
    }

    public void resume()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                if(mediaRecorder != null)
                    mediaRecorder.resume();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only acts in state 1. It tries Recording_N names starting from lastRecordingNumber + 1, and
     * stores the counter after every attempt, including the one that succeeds. For example, with
     * the counter at 7, Recording_8.m4a taken and Recording_9.m4a free, it picks _9 and leaves the
     * counter at 9.
     */
    public void chooseFilePath()
    {
        try
        {
            if(state == 1)
            {
                // choose unique filename
                boolean ok;
                do
                {
                    ok = false;
                    String testPath = app.settings.recordingsFolder + "/Recording_"
                            + (app.settings.lastRecordingNumber + 1) + "." + app.settings.getFileExtension();
                    if(!(new File(testPath).exists()))
                    {
                        filePath = testPath;
                        ok = true;
                    }
                    app.settings.lastRecordingNumber++;
                    app.settings.setIntSetting("LastRecordingNumber", app.settings.lastRecordingNumber);
                }
                while(!ok);

                // MediaRecorder needs its output file before prepare. The WAV branch opens its own
                // file in prepare.
                if(!app.settings.isWavFormat())
                    mediaRecorder.setOutputFile(filePath);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            state = 5;
        }
    }

    public boolean start()
    {
        try
        {
            if(state == 2)
            {
                if(app.settings.isWavFormat())
                {
                    // Cleared so the header sizes count only bytes written by this recording. The
                    // first block read here is not written to the file.
                    bytesWritten = 0;
                    audioRecord.startRecording();
                    audioRecord.read(buffer, 0, buffer.length);
                }
                else
                {
                    mediaRecorder.start();
                    isRecording = true;
                }
                // State 3 is what getAmplitude, stop and release check for.
                state = 3;
            }
            else
            {
                Log.e(AudioRecorder2.class.getName(), "start() called on illegal state");
                state = 5;
                return false;
            }
        }
        catch(Exception e)
        {
            // An exception here returns false but leaves state unchanged, for example at 2.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void stop()
    {
        isRecording = false;

        if(state == 3)
        {
            if(app.settings.isWavFormat())
            {
                // The header sizes are patched from bytesWritten before closing. If this I/O
                // fails, the state becomes 5.
                audioRecord.stop();
                try
                {
                    writeWavSizes(outputFile, bytesWritten);
                    outputFile.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    state = 5;
                }
            }
            else
            {
                if(mediaRecorder != null)
                {
                    try
                    {
                        mediaRecorder.stop();
                    }
                    catch(RuntimeException e)
                    {
                        // stop throws when no audio was captured yet; the recorder is still freed.
                        e.printStackTrace();
                        state = 5;
                    }
                    // Reset and release run whether or not stop threw. Nulling the field makes
                    // release skip it afterwards.
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }

            // State 6 is terminal; a new recording needs a new instance. A failed stop keeps 5.
            if(state != 5)
                state = 6;
        }
        else
        {
            // Stopping a recorder that never reached state 3 only logs and marks the error state.
            // No resource is freed here.
            Log.e(AudioRecorder2.class.getName(), "stop() called on illegal state");
            state = 5;
        }
    }
}
