/*
 * Runs the recording as a foreground service on Android O and later, holding a wake lock while
 * recordState is 2 or 4. onStartCommand calls app.startRecording, stamps recordingStartTime and
 * starts a thread that reads the recorder's amplitude every 100 ms. The thread adds each reading
 * to the app's samples only while recording is not paused. When the state leaves 2 and 4, the
 * thread stops the service; onDestroy then calls stopRecording, refreshes notifications and
 * releases the lock.
 */
package fenvarex.microphone.recording.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class RecorderService extends Service {
    PowerManager.WakeLock wakeLock;
    Thread recorderThread;
    VoicerecApp app;
    /**
     * Reset to 0 on each start command, so the first tick of a new loop refreshes the notification
     * at once.
     */
    int tickCount;

    public RecorderService() {
        tickCount = 0;
    }

    public void acquireWakeLock() {
        try {
            releaseWakeLock();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicerec:VoiceRecorderServiceWakeLock_RECORDER");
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
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicerec:VoiceRecorderServiceWakeLock_RECORDER");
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
            Notification notification = app.createRecorderNotification();
            // Notification id 1 is separate from the player service's id 2.
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The thread is null when no recording loop was started.
            if (recorderThread != null) {
                recorderThread.interrupt();
            }
            // Stopping the recording here means the recorder is stopped however the service ends,
            // including a stopSelf from the loop.
            app.stopRecording();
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
            // 2 = recording, 4 = recording paused
            if (app.recordState == 2 || app.recordState == 4) {
                app.blinkPhase = false;
                // A start command in state 4 also reaches startRecording; recordingStartTime is
                // taken only after it returns.
                app.startRecording();
                app.recordingStartTime = System.currentTimeMillis();
                // A repeat start command interrupts the earlier loop thread before a new one
                // replaces it.
                if (recorderThread != null) {
                    recorderThread.interrupt();
                }
                tickCount = 0;
                recorderThread = new Thread() {
                    public void run() {
                        try {
                            while (app.recordState == 2 || app.recordState == 4) {
                                // Amplitude is read on each tick, with 0 when app.recorder is
                                // null. In state 4 the value is dropped, so paused time adds no
                                // samples.
                                int amp = (app.recorder != null) ? app.recorder.getAmplitude() : 0;
                                if (app.recordState == 2) {
                                    app.addAmplitudeSample(amp);
                                }
                                // Every 5th tick, about twice a second, the notification refreshes
                                // and blinkPhase flips.
                                if (tickCount % 5 == 0) {
                                    app.updateNotifications();
                                    app.blinkPhase = !app.blinkPhase;
                                }
                                tickCount++;
                                Thread.sleep(100);
                            }
                            // Reached when recordState is no longer 2 or 4, so the service ends
                            // itself after the last tick.
                            interrupt();
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                recorderThread.start();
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
