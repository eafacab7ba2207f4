package fenvarex.microphone.recording.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes widgets, the file list and stats from the app object when the broadcast arrives; it
 * does not check which action fired.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();
        app.updateWidgets();
        app.reloadFiles();
        app.updateStats();
    }
}
