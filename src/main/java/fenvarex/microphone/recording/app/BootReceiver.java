package fenvarex.microphone.recording.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the file list and stats, then refreshes widgets from them, when the broadcast arrives;
 * it does not check which action fired.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();
        app.reloadFiles();
        app.updateStats();
        app.updateWidgets();
    }
}
