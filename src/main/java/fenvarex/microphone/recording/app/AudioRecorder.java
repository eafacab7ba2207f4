/*
 * Runs a MediaRecorder whose AAC/MPEG-4 output (8 kHz, mono, 32 kbit/s) goes to /dev/null, so the
 * microphone can be read for its level without keeping a file. The constructor unmutes the
 * microphone and configures the recorder. startRecording prepares and starts it, getAmplitude
 * samples the peak while the recording flag is set, and stopRecording releases it and sets it to
 * null. After a stop, setupRecorder must run again before another start, or startRecording returns
 * false.
 */
package fenvarex.microphone.recording.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class AudioRecorder
{
	VoicerecApp app;

	MediaRecorder recorder=null;

	boolean recording=false;
	
	public AudioRecorder(VoicerecApp app)
	{
		try
		{
			this.app=app;

			AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

			if(audioManager.isMicrophoneMute())
				audioManager.setMicrophoneMute(false);


			setupRecorder();
		}
		catch(Exception e)
		{
		}
	}
		

	/**
	 * Returns the peak since the previous call, or 0 when not recording or when the recorder
	 * rejects the call.
	 */
	public int getAmplitude()
	{
		int amp=0;
		try
		{
			if(recording)
				amp=recorder.getMaxAmplitude();
		}
		catch(IllegalStateException e)
		{
		}
		
		return amp;
	}
	
	
	void setupRecorder()
	{
		try
		{
			int bitrate;
			int channels;


			recorder=new MediaRecorder();

			recorder.setAudioSource(app.settings.getAudioSource());
			recorder.setAudioSamplingRate(8000);


			channels = 1;
			bitrate = 32000;


			recorder.setAudioEncodingBitRate(bitrate);

			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioChannels(channels);

			// output is discarded; only the amplitude is read
			recorder.setOutputFile("/dev/null");
		}
		catch(Exception e)
		{
		}
	}
	
	
	public boolean startRecording()
	{
		try
		{
			recorder.prepare();
			recorder.start();
			recording=true;
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public void stopRecording()
	{
		try
		{
			if(recorder!=null)
			{
				// The flag is cleared first, so getAmplitude stops querying before the recorder is
				// torn down.
				recording=false;
				recorder.stop();
				recorder.reset();
				recorder.release();
				recorder=null;
			}
		}
		catch(Exception e)
		{
			// stop throws when nothing was recorded; the recorder is still freed.
			e.printStackTrace();
			recorder.release();
			recorder=null;
		}
	}
}
