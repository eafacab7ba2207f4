/*
 * Keeps a background loop running while the app is in the listening state, feeding microphone
 * amplitude into the app about ten times a second. onStartCommand takes a partial wake lock,
 * checks recordState, and starts a thread that reads amplitude from app.recordingGuard while
 * recordState stays 1. When the state changes, the thread stops the service. onDestroy interrupts
 * the thread, calls releaseGuard and drops the wake lock.
 */
package fenvarex.microphone.recording.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class ListenerService extends Service {
    PowerManager.WakeLock wakeLock;
    Thread listenerThread;
    VoicerecApp app;

    /**
     * Any earlier lock is released first, so repeated start commands do not stack held locks on
     * this field.
     */
    public void acquireWakeLock() {
        try {
            releaseWakeLock();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicerec:VoiceRecorderServiceWakeLock_LISTENER");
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
                // With no stored lock, a new lock with the same tag is created and released only
                // if isHeld reports it held; failures in this branch are ignored.
                try {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voicerec:VoiceRecorderServiceWakeLock_LISTENER");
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
    public void onDestroy() {
        try {
            super.onDestroy();
            // The thread is null when the service was started outside the listening state.
            if (listenerThread != null) {
                listenerThread.interrupt();
            }
            app.releaseGuard();
            releaseWakeLock();
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            acquireWakeLock();
            app = (VoicerecApp) getApplication();
            // 1 = listening
            if (app.recordState == 1) {
                app.checkOtherRecorder();
                // A repeat start command interrupts the earlier thread before replacing it, so
                // only the newest thread is referenced.
                if (listenerThread != null) {
                    listenerThread.interrupt();
                }
                listenerThread = new Thread() {
                    public void run() {
                        try {
                            while (app.recordState == 1) {
                                int amp = 0;
                                // A null guard records amplitude 0, so a sample is still added on
                                // every 100 ms tick.
                                if (app.recordingGuard != null) {
                                    amp = app.recordingGuard.getAmplitude();
                                }
                                app.addAmplitudeSample(amp);
                                Thread.sleep(100);
                            }
                            interrupt();
                            stopSelf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                listenerThread.start();
            } else {
                stopSelf();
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
        // START_NOT_STICKY means the system does not recreate the service after killing it; a
        // later start command is needed.
        return Service.START_NOT_STICKY;
    }
}
