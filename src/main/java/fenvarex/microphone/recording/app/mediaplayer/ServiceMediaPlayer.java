package fenvarex.microphone.recording.app.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

import fenvarex.microphone.recording.app.FilePlayActivity;
import fenvarex.microphone.recording.app.ListFileActivity;

/**
 * The one MediaPlayer of the recordings list and the player screen. play() only prepares the file;
 * the screen in front is then told (message 1) and starts playback itself. Completion is told the
 * same way (message 0).
 */
public class ServiceMediaPlayer {
    /** True while the list screen is resumed: messages go to it, otherwise to the player screen. */
    public static boolean isForeground = false;
    /** True when the shown position must go back to 0 (after stop or completion). */
    public static boolean resetRequested = false;
    /** True after stop(), and before anything was played. */
    public static boolean isStopped = true;

    private static MediaPlayer player;
    private static boolean prepared = false;

    public static void play(Context context, String path) {
        // Any earlier player is released first, so only one plays and its listeners cannot fire
        // after a new file is chosen.
        release();
        isStopped = false;
        resetRequested = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Every call below checks this flag, because calls like start or seekTo on a
                // MediaPlayer that is not yet prepared are not allowed.
                prepared = true;
                notifyScreen(1);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion only sets the flag; the screen decides when to move the shown
                // position back to 0.
                resetRequested = true;
                notifyScreen(0);
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed data source, no message is sent and isStopped stays false.
            release();
        }
    }

    private static void notifyScreen(int what) {
        // Message 1 means prepared and message 0 means completed; the second argument is always 0.
        if (isForeground) {
            ListFileActivity.sendServiceMessage(what, 0);
        } else {
            FilePlayActivity.sendMessageWithArg(what, 0);
        }
    }

    private static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so the guards fail until the next onPrepared.
        prepared = false;
    }

    public static boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public static void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public static void resume() {
        if (player != null && prepared) {
            player.start();
        }
    }

    public static void stop() {
        release();
        isStopped = true;
        resetRequested = true;
    }

    /** Plays the prepared file from the start. */
    public static void restart() {
        if (player != null && prepared) {
            // Seeks back first so the play starts from the beginning, even after completion.
            player.seekTo(0);
            player.start();
            isStopped = false;
            resetRequested = false;
        }
    }

    public static void startPlayback() {
        resume();
    }

    public static void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
        }
    }

    public static int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public static int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }
}
