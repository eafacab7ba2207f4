package fenvarex.microphone.recording.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import fenvarex.microphone.recording.app.wav.WAVRecordService;

/**
 * Content intent of WAVRecordService's "Recorder Service Running" notice: opens the system's
 * notification settings of that notice's channel, where the user can turn it off.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This settings screen opens on the one channel named below, not on the app's whole
        // notification page.
        Intent settings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        settings.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        settings.putExtra(Settings.EXTRA_CHANNEL_ID, WAVRecordService.NOTIFICATION_CHANNEL_ID);
        // A receiver's context is not an activity, so the settings screen must start in a new
        // task.
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settings);
    }
}
