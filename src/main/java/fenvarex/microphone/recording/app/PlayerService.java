/*
 * Drives playback progress while the app is in the playing state, and runs as a foreground service
 * on Android O and later. onStartCommand takes a wake lock, calls createPlayer and starts a thread
 * that copies the player's position into app.playbackPosition every 100 ms and detects the end of
 * the track. Reaching the end sets recordState to 0, which ends the loop and stops the service.
 * onDestroy stops the player, refreshes notifications and releases the wake lock.
 */
package fenvarex.microphone.recording.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class PlayerService extends Service {
    PowerManager.WakeLock wakeLock;
    Thread playerThread;
    VoicerecApp app;
    /**
     * Counts 100 ms loop ticks since the last start command and drives the once-a-second
     * notification refresh.
     */
    int tickCount;

    public PlayerService() {
        tickCount = 0;
    }

    public void acquireWakeLock() {
        try {
            releaseWakeLock();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicerec:VoiceRecorderServiceWakeLock_PLAYER");
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            } else {
                try {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicerec:VoiceRecorderServiceWakeLock_PLAYER");
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        app = (VoicerecApp) getApplication();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = app.createPlayerNotification();
            // Notification id 2 keeps the player's foreground notification apart from the
            // recorder's id 1.
            startForeground(2, notification);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The thread is null when playback was not started.
            if (playerThread != null) {
                playerThread.interrupt();
            }
            // This runs after the thread interrupt, so the player is stopped whether or not the
            // loop ended by itself.
            app.stopPlayer();
            app.updateNotifications();
            releaseWakeLock();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            acquireWakeLock();
            app = (VoicerecApp) getApplication();
            // 3 = playing
            if (app.recordState == 3) {
                app.blinkPhase = false;
                app.createPlayer();
                app.isBusy = true;
                if (playerThread != null) {
                    playerThread.interrupt();
                }
                tickCount = 0;
                playerThread = new Thread() {
                    public void run() {
                        try {
                            while (app.recordState == 3) {
                                // The player object may be null; position tracking is then
                                // skipped, and only the tick and notification logic runs.
                                if (app.player.player != null) {
                                    // The end tolerance is one percent of the duration, but at
                                    // least 200. A duration of 60000 gives 600, and a duration of
                                    // 10000 gives 100, which is raised to 200.
                                    int epsilon = (app.playbackDuration / 100);
                                    if (epsilon < 200) epsilon = 200;

                                    // A player that is not playing, with the stored position
                                    // within the tolerance of the duration, counts as finished.
                                    // The position is snapped to the full duration, and state 0
                                    // ends the loop.
                                    if (!app.player.player.isPlaying() && (app.playbackDuration - app.playbackPosition < epsilon)) {
                                        app.playbackPosition = app.playbackDuration;
                                        app.recordState = 0;
                                    } else {
                                        int cp = app.player.player.getCurrentPosition();
                                        // The position only moves forward, so a smaller value from
                                        // getCurrentPosition never pulls the stored progress back.
                                        if (cp > app.playbackPosition) {
                                            app.playbackPosition = cp;
                                        }
                                    }
                                }
                                // Every 10th tick, about once a second, the notification is
                                // refreshed and blinkPhase flips.
                                if (tickCount % 10 == 0) {
                                    app.updateNotifications();
                                    app.blinkPhase = !app.blinkPhase;
                                }
                                tickCount++;
                                Thread.sleep(100);
                            }
                            // This is reached only after the state leaves 3, so the service stops
                            // itself once playback ends or another part of the app changes the
                            // state.
                            interrupt();
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                playerThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseWakeLock();
            try {
                stopSelf();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return Service.START_NOT_STICKY;
    }
}
