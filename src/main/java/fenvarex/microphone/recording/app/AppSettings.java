/*
 * Holds the recorder's preferences as public fields that mirror keys in the private
 * SharedPreferences file "SaAppSettings", read and written through the get and set helpers
 * inherited from AppSettingsBase. The constructor loads every value, writes the user choices
 * straight back, and stamps the first launch time once. Most numeric fields hold 1-based choice
 * indexes rather than real values. The get methods turn those indexes into MediaRecorder or
 * AudioFormat constants, hertz, bits per second, file extensions or string resource ids, and
 * return 0, or "bin" for the extension, when an index is unknown.
 */
package fenvarex.microphone.recording.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Environment;

import common.core.app.AppSettingsBase;

import java.io.File;

public class AppSettings extends AppSettingsBase
{

    /**
     * Index 1 to 4. Index 1 and any unknown value make getAudioSource return 0, which is
     * MediaRecorder.AudioSource.DEFAULT.
     */
    public int audioSource = 1;
    /**
     * Index 1 means WAV via AudioRecord. Indexes 2, 3 and 4 go through MediaRecorder. See
     * getFileExtension and AudioRecorder2.setupMediaRecorder.
     */
    public int recordingFormat = 2;
    /**
     * Index 1 to 6, ordered from 44100 Hz down to 8000 Hz. The default 4 gives 16000 Hz.
     */
    public int sampleRate = 4;
    /**
     * Index 1 to 7, ordered from 320000 down to 32000 bits per second. The default 4 gives 128000.
     */
    public int encoderBitrate = 4;
    public boolean stereo = false;
    /**
     * Stays empty only until loadSettings puts in the stored folder or getDefaultFolder().
     */
    public String recordingsFolder = "";
    public boolean stopLowMem = true;
    public boolean recOnStart = false;
    public boolean stopOnCall = false;
    public boolean askForFilename = false;
    public boolean screenOn = true;
    public boolean addToLib = true;
    public boolean ledNotification = true;
    public boolean statusBarEnabled = false;
    /**
     * WidgetListFactory shows at most this many recordings, plus one summary row.
     */
    public int maxWidgetItems = 25;
    /**
     * Neither loaded nor saved. AudioRecorder2 uses 16 bits per sample when this is
     * ENCODING_PCM_16BIT, and 8 bits for any other value.
     */
    public int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Read through getSortOrder, which clamps it to 0..3.
     */
    public int sortOrder = 0;
    public int sortDir = 1;
    /**
     * saveSettings does not write this. AudioRecorder2.chooseFilePath stores it under
     * "LastRecordingNumber" each time it increments it.
     */
    public int lastRecordingNumber = 0;
    public long maxRecordingSize = 100000L;
    /**
     * Used by getDefaultFolder for the internal files directory when external storage is not
     * mounted.
     */
    Context context;

    public AppSettings(VoicerecApp app)
    {
        super(app);
        // Must be set before loadSettings, because loadSettings calls getDefaultFolder, which may
        // read context.
        context = app.getApplicationContext();
        loadSettings(app);
        // Writing back right after loading stores the defaults, so every user-choice key exists
        // after the first launch.
        saveSettings();
        // loadSettings reads this with a default of 0, so 0 means no time was ever stored. The
        // current time is then stored once and kept on later launches.
        if(firstRegisteredLaunchMillis == 0)
        {
            firstRegisteredLaunchMillis = System.currentTimeMillis();
            setLongSetting("FirstRegisteredLaunchMillis", firstRegisteredLaunchMillis);
        }
    }

    /**
     * Any exception from the storage query counts as not mounted.
     */
    public static boolean isExternalStorageMounted()
    {
        try
        {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * prefs must be assigned first, because every get helper below reads from it. The keys must
     * match those used in saveSettings character for character, including "EncoderBitate".
     */
    public void loadSettings(VoicerecApp app)
    {
        prefs = app.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
        audioSource = getIntSetting("AudioSource", 1);
        recordingFormat = getIntSetting("RecordingFormat", 2);
        sampleRate = getIntSetting("SampleRate", 4);
        encoderBitrate = getIntSetting("EncoderBitate", 4);
        // The default is an argument, so Java evaluates it on every load. getDefaultFolder runs,
        // and may create its directory, even when a folder is already stored.
        recordingsFolder = getStringSetting("RecordingsFolder", getDefaultFolder());
        statusBarEnabled = getBooleanSetting("StatusBarEnabled", false);
        askForFilename = getBooleanSetting("AskForFilename", false);
        stereo = getBooleanSetting("RecordStereo", false);
        stopLowMem = getBooleanSetting("StopLowMem", true);
        recOnStart = getBooleanSetting("RecOnStart", false);
        stopOnCall = getBooleanSetting("StopOnCall", false);
        // Without phone-state permission the stop-on-call option is forced off and stored, so it
        // cannot stay enabled.
        if(!app.hasPhoneStatePermission())
        {
            stopOnCall = false;
            setBooleanSetting("StopOnCall", stopOnCall);
        }
        screenOn = getBooleanSetting("ScreenOn", true);
        addToLib = getBooleanSetting("AddToLib", true);
        ledNotification = getBooleanSetting("LedNotf", true);
        // Inherited rating and ad fields are loaded here, but saveSettings does not write them
        // back.
        firstRegisteredLaunchMillis = getLongSetting("FirstRegisteredLaunchMillis", 0L);
        ratingConditionAppSpecific = getBooleanSetting("RatingConditionAppSpecific", false);
        lastAskForRateMillis = getLongSetting("LastAskForRateMillis", 0L);
        lastInterstitialShowMillis = getLongSetting("LastInterstitialShowMillis", 0L);
        lastRemoveAdsDialogShowMillis = getLongSetting("LastRemoveAdsDialogShowMillis", 0L);
        monetizerAdsMode = getIntSetting("MonetizerAdsMode", 0);

        lastRecordingNumber = getIntSetting("LastRecordingNumber", 0);
        sortOrder = getIntSetting("SortOrder", 0);
        sortDir = getIntSetting("SortDir", 1);
    }

    /**
     * Translates the stored index for MediaRecorder and AudioRecord. Indexes 2, 3 and 4 map to
     * MIC, CAMCORDER and VOICE_CALL. Index 1 and unknown values fall through to 0.
     */
    public int getAudioSource()
    {
        try
        {
            switch (audioSource)
            {
                case 2:
                    return MediaRecorder.AudioSource.MIC;
                case 3:
                    return MediaRecorder.AudioSource.CAMCORDER;
                case 4:
                    return MediaRecorder.AudioSource.VOICE_CALL;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns a string resource id for the same index as getAudioSource, or 0 for an unknown
     * index.
     */
    public int getAudioSourceLabel()
    {
        try
        {
            switch (audioSource)
            {
                case 1:
                    return R.string.aud_src_default;
                case 2:
                    return R.string.aud_src_main_mic;
                case 3:
                    return R.string.aud_src_camera_mic;
                case 4:
                    return R.string.aud_src_phone_call;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Must agree with getChannelCount. AudioRecorder2 passes both to AudioRecord and uses the
     * count for buffer and header sizes.
     */
    public int getChannelConfig()
    {
        try
        {
            return stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * Returns 2 for stereo and 1 for mono. This is the multiplier in every frame-size calculation
     * of AudioRecorder2.
     */
    public int getChannelCount()
    {
        try
        {
            return stereo ? 2 : 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * With external storage mounted, returns a VoiceRecorder directory under the external root and
     * creates it. Otherwise it returns the app's internal files directory. If either path throws,
     * it falls back to a fixed /mnt/sdcard path, which it also tries to create.
     */
    @SuppressLint("SdCardPath")
    public String getDefaultFolder()
    {
        try
        {
            if(isExternalStorageMounted())
            {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/VoiceRecorder";
                new File(path).mkdirs();
                return path;
            }
            else
            {
                File filesDir = context.getFilesDir();
                return filesDir.getPath();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            new File("/mnt/sdcard/VoiceRecorder").mkdirs();
            return "/mnt/sdcard/VoiceRecorder";
        }
    }

    /**
     * Maps the index to bits per second for MediaRecorder.setAudioEncodingBitRate. For example,
     * index 4 returns 128000. An unknown index returns 0.
     */
    public int getEncoderBitrate()
    {
        try
        {
            switch (encoderBitrate)
            {
                case 1:
                    return 320000;
                case 2:
                    return 256000;
                case 3:
                    return 192000;
                case 4:
                    return 128000;
                case 5:
                    return 96000;
                case 6:
                    return 64000;
                case 7:
                    return 32000;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns a string resource id for the same index as getEncoderBitrate, or 0 when the index is
     * unknown.
     */
    public int getEncoderBitrateLabel()
    {
        try
        {
            switch (encoderBitrate)
            {
                case 1:
                    return R.string.encoder_bitrate_320;
                case 2:
                    return R.string.encoder_bitrate_256;
                case 3:
                    return R.string.encoder_bitrate_192;
                case 4:
                    return R.string.encoder_bitrate_128;
                case 5:
                    return R.string.encoder_bitrate_96;
                case 6:
                    return R.string.encoder_bitrate_64;
                case 7:
                    return R.string.encoder_bitrate_32;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Used to build the name in AudioRecorder2.chooseFilePath. An unknown format index gives the
     * extension "bin".
     */
    public String getFileExtension()
    {
        try
        {
            switch (recordingFormat)
            {
                case 2:
                    return "m4a";
                case 1:
                    return "wav";
                case 3:
                    return "3gp";
                case 4:
                    return "mp3";
            }
            return "bin";
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            return "bin";
        }
    }

    /**
     * Returns a resource id for the same recordingFormat index, or 0 when the index is unknown.
     */
    public int getRecordingFormatLabel()
    {
        try
        {
            switch (recordingFormat)
            {
                case 2:
                    return R.string.rec_fmt_m4a;
                case 1:
                    return R.string.rec_fmt_wav;
                case 3:
                    return R.string.rec_fmt_amr;
                case 4:
                    return R.string.rec_fmt_mp3;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    public int getRecordingFormatShortLabel()
    {
        try
        {
            switch (recordingFormat)
            {
                case 2:
                    return R.string.rec_fmt_m4a_s;
                case 1:
                    return R.string.rec_fmt_wav_s;
                case 3:
                    return R.string.rec_fmt_amr_s;
                case 4:
                    return R.string.rec_fmt_mp3_s;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The index order is reversed relative to the rates: 1 gives 44100 and 6 gives 8000. Any other
     * index returns 0, and AudioRecorder2 passes that value straight to AudioRecord and
     * MediaRecorder.
     */
    public int getSampleRate()
    {
        try
        {
            switch (sampleRate)
            {
                case 6:
                    return 8000;
                case 5:
                    return 11025;
                case 4:
                    return 16000;
                case 3:
                    return 22050;
                case 2:
                    return 32000;
                case 1:
                    return 44100;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns a string resource id for the same index as getSampleRate, or 0 when the index is
     * unknown.
     */
    public int getSampleRateLabel()
    {
        try
        {
            switch (sampleRate)
            {
                case 6:
                    return R.string.sample_rate_8;
                case 5:
                    return R.string.sample_rate_11;
                case 4:
                    return R.string.sample_rate_16;
                case 3:
                    return R.string.sample_rate_22;
                case 2:
                    return R.string.sample_rate_32;
                case 1:
                    return R.string.sample_rate_44;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    public int getSampleRateShortLabel()
    {
        try
        {
            switch (sampleRate)
            {
                case 6:
                    return R.string.sample_rate_8_s;
                case 5:
                    return R.string.sample_rate_11_s;
                case 4:
                    return R.string.sample_rate_16_s;
                case 3:
                    return R.string.sample_rate_22_s;
                case 2:
                    return R.string.sample_rate_32_s;
                case 1:
                    return R.string.sample_rate_44_s;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Passes 1, 2 and 3 through unchanged. Any other stored value, including negatives, reads as
     * 0.
     */
    public int getSortOrder()
    {
        if(sortOrder == 1)
        {
            return 1;
        }
        else if(sortOrder == 2)
        {
            return 2;
        }
        else if(sortOrder == 3)
        {
            return 3;
        }
        return 0;
    }

    /**
     * AudioRecorder2 calls this at each step instead of remembering its branch. Changing
     * recordingFormat while a recorder exists makes later calls take the other branch.
     */
    public boolean isWavFormat()
    {
        try
        {
            return recordingFormat == 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes only the user-choice fields. lastRecordingNumber, audioEncoding, maxWidgetItems and
     * the inherited timestamps are not written here.
     */
    public void saveSettings()
    {
        setIntSetting("AudioSource", audioSource);
        setIntSetting("RecordingFormat", recordingFormat);
        setIntSetting("SampleRate", sampleRate);
        setIntSetting("EncoderBitate", encoderBitrate);
        setStringSetting("RecordingsFolder", recordingsFolder);
        setBooleanSetting("StatusBarEnabled", statusBarEnabled);
        setBooleanSetting("AskForFilename", askForFilename);
        setBooleanSetting("RecordStereo", stereo);
        setBooleanSetting("StopLowMem", stopLowMem);
        setBooleanSetting("RecOnStart", recOnStart);
        setBooleanSetting("StopOnCall", stopOnCall);
        setBooleanSetting("ScreenOn", screenOn);
        setBooleanSetting("AddToLib", addToLib);
        setBooleanSetting("LedNotf", ledNotification);
        setIntSetting("SortOrder", sortOrder);
        setIntSetting("SortDir", sortDir);
    }
}
