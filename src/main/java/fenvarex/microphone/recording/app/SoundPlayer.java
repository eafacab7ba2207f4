package fenvarex.microphone.recording.app;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one audio file through MediaPlayer; every failure is swallowed, so a failed setup leaves a
 * player that simply makes no sound.
 */
public class SoundPlayer
{

    MediaPlayer player;

    public SoundPlayer(String filename, int startPos)
    {
        try
        {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(filename);
            player.prepare();
            player.start();
            // The seek comes after start(), so playback begins at 0 and then jumps; a startPos of
            // 0 or less skips the seek.
            if(startPos > 0)
                player.seekTo(startPos);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * stop, reset, release in that order; after this the player is null and seek() fails silently
     * inside its try. A player whose setup failed cannot stop, and is released all the same.
     */
    public void release()
    {
        try
        {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
        catch(Exception e)
        {
            if(player != null)
            {
                player.release();
                player = null;
            }
        }
    }

    public void seek(int posInMs)
    {
        try
        {
            player.seekTo(posInMs);
        }
        catch(Exception e)
        {
        }
    }

    public void changeSource(String filename)
    {
        try
        {
            // Only replaces the source of a live player; after release() this does nothing.
            if(player != null)
            {
                player.stop();
                player.reset();
                player.setDataSource(filename);
                player.prepare();
                player.start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
