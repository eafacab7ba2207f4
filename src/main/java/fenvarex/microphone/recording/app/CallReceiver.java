/*
 * Stops an active recording or playback when the phone starts ringing, but only if the stopOnCall
 * setting is on. It reads the shared recordState on the application object, shows a toast, calls
 * the app's matching stop method and sets recordState to 0; other phone states change nothing.
 */
package fenvarex.microphone.recording.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();
        if (app.settings.stopOnCall) {
            // 2 = recording, 4 = recording paused, 3 = playing
            if (app.recordState == 2 || app.recordState == 4 || app.recordState == 3) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // Audio source 4 records the call itself, so keep recording then
                    if ((app.recordState == 2 || app.recordState == 4) && app.settings.audioSource != 4) {
                        Toast.makeText(context, R.string.stop_on_call, Toast.LENGTH_LONG).show();
                        app.stopRecording();
                        // After stopRecording, all five timing fields are zeroed so no start,
                        // sample or pause time from this session remains once the state is 0.
                        app.recordingStartTime = 0;
                        app.lastSampleTime = 0;
                        app.pauseStartTime = 0;
                        app.totalPausedTime = 0;
                        app.pausedElapsed = 0;
                        app.recordState = 0;
                    } else if (app.recordState == 3) {
                        Toast.makeText(context, R.string.stop_on_call, Toast.LENGTH_LONG).show();
                        app.stopPlayer();
                        app.recordState = 0;
                    }
                }
            }
        }
    }
}
