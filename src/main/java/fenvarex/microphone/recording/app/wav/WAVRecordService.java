/*
 * A foreground Android service that records audio to a WAV file through AudioRecorder, driven by
 * start, pause, resume and stop commands sent as intents. The static helpers put an action code
 * and the recording settings into an intent, and onStartCommand reads them back, configures and
 * drives the recorder, and copies the recording state into isRecording and RecorderService. Every
 * command first returns the service to the foreground: a background notice is shown until
 * recording starts and a recording notice is shown after that. Stopping removes that notice and,
 * unless the keep-notification preference is set, posts a stopped notice. The static fields hold
 * the latest instance and settings so that other classes can read them between commands.
 */
package fenvarex.microphone.recording.app.wav;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import common.AppUtils;
import common.AudioRecorder;

import fenvarex.microphone.recording.app.MainActivity;
import fenvarex.microphone.recording.app.NotificationBroadcastReceiver;
import fenvarex.microphone.recording.app.R;

public class WAVRecordService extends Service {

    /** Channel of the foreground notice; NotificationBroadcastReceiver opens its settings. */
    public static final String NOTIFICATION_CHANNEL_ID = "fenvarex.microphone.recording.app";

    /**
     * Static, so it outlives any single command and is read at the top of onStartCommand to pick
     * the notice. It is set true only after the recorder starts and set false only in stopRecord,
     * so a pause leaves it true.
     */
    public static boolean isRecording = false;

    public static String ACTION_KEY = "action";
    public static int ACTION_START = 1;
    public static int ACTION_STOP = 2;
    public static int ACTION_PAUSE = 3;
    public static int ACTION_RESUME = 4;

    /**
     * These defaults are overwritten on every ACTION_START by the intent extras.
     */
    private static int sampleRate = 44100;
    private static int channels = AudioFormat.CHANNEL_IN_MONO;
    private static String fileName;

    private TelephonyManager telephonyManager;
    private static WAVRecordService instance;

    /**
     * Set in onCreate and used for the AudioRecorder and the preference reads, so these must not
     * run before onCreate.
     */
    Context context;

    /**
     * The extra keys written here ("file_name", "chanel", "sample_rate") must match the ones
     * onStartCommand reads, or the settings arrive as 0 or null.
     */
    public static void startRecording(Context context, String fileName, int channels, int sampleRate) {
        Intent intent = new Intent(context, WAVRecordService.class);
        intent.putExtra(WAVRecordService.ACTION_KEY, WAVRecordService.ACTION_START);
        intent.putExtra("file_name", fileName);
        intent.putExtra("chanel", channels);
        intent.putExtra("sample_rate", sampleRate);

        AppUtils.serviceStart(context, intent);
    }

    public static void stopRecording(Context context) {
        Intent intent = new Intent(context, WAVRecordService.class);
        intent.putExtra(WAVRecordService.ACTION_KEY, WAVRecordService.ACTION_STOP);

        AppUtils.serviceStart(context, intent);
    }

    public static void resumeRecording(Context context) {
        Intent intent = new Intent(context, WAVRecordService.class);
        intent.putExtra(WAVRecordService.ACTION_KEY, WAVRecordService.ACTION_RESUME);

        AppUtils.serviceStart(context, intent);
    }

    public static void pauseRecording(Context context) {
        Intent intent = new Intent(context, WAVRecordService.class);
        intent.putExtra(WAVRecordService.ACTION_KEY, WAVRecordService.ACTION_PAUSE);

        AppUtils.serviceStart(context, intent);
    }

    private AudioRecorder recorder;

    /**
     * Returns the instance last stored by onCreate or onStartCommand, or null before the service
     * has been created.
     */
    public static WAVRecordService getInstance() {
        return instance;
    }

    public static String getFileName() {
        return fileName;
    }

    public static void setFileName(String fileName) {
        WAVRecordService.fileName = fileName;
    }

    public WAVRecordService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;

        // startFgr makes its own NotificationManager, so it can run before mNotifiManager is
        // assigned. stopRecordingService needs that field, so the assignment must stay in
        // onCreate.
        startFgr();

        mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // This registration is undone in onDestroy with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every command as well as in onCreate, because a started foreground service must
        // call startForeground promptly after each start. During a recording the recording notice
        // is posted again, so a pause or resume does not replace it.
        if (isRecording) startMyOwnForeground(); else startFgr();
        // handle intent here
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        } else {
            // START_STICKY restarts arrive with a null intent. In that case no action runs, and
            // only the foreground notice is taken down.
            stopRecordingService();
        }

        instance = this;

        // Any action other than START, RESUME or PAUSE, including ACTION_STOP, falls through to
        // stopRecord.
        if (bundle != null && bundle.containsKey(ACTION_KEY)) {
            int action = bundle.getInt(ACTION_KEY, 0);
            if (action == ACTION_START) {
                // Bundle.getInt returns 0 when a key is absent, so a start intent that is not
                // built by startRecording sets channels and sampleRate to 0.
                channels = bundle.getInt("chanel");
                sampleRate = bundle.getInt("sample_rate");
                fileName = bundle.getString("file_name");
                // The caller passes a name without an extension; for example "memo" becomes
                // "memo.wav". A null name becomes "null.wav" through string concatenation.
                fileName = fileName + ".wav";

                setRecorder(new AudioRecorder(context));
                getRecorder().setFileName(fileName);
                getRecorder().setChannels(channels);
                getRecorder().setSampleRate(sampleRate);
                getRecorder().start();
                isRecording = true;
                // RecorderService is told the same full name, extension included, that the
                // recorder writes to.
                RecorderService.setFilePath(fileName);

                // This runs after start() and isRecording, so the recording notice appears only
                // once the recorder has begun.
                markRecordingAndNotify();
            } else if (action == ACTION_RESUME) {
                getRecorder().resume();
            } else if (action == ACTION_PAUSE) {
                getRecorder().pause();
            } else {
                stopRecord(this);
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, which is why the
        // null-intent branch above exists.
        return START_STICKY;
    }

    private void markRecordingAndNotify() {
        RecorderService.setRecording(true);
        showRecordingNotification();
    }

    /**
     * The order is: stop the recorder, clear both recording flags, then swap the foreground notice
     * for the optional stopped notice.
     */
    private void stopRecord(Context context) {
        getRecorder().stop();
        isRecording = false;
        RecorderService.setRecording(false);
        notifyRecordingStopped();
    }

    @Override
    public void onDestroy() {
        // Call-state updates end before the recorder is released.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (getRecorder() != null && (getRecorder().getState() == 2 || getRecorder().getState() == 3)) {
            getRecorder().stop();
        }
        super.onDestroy();
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        }
    };

    private NotificationManager mNotifiManager;

    /**
     * On API 26 and above this builds the full recording notice through startMyOwnForeground.
     * Below that, it enters the foreground with an empty notification under id 1.
     */
    private void showRecordingNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(),
                MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        NotificationCompat.Builder mNotifyBuilder;
        mNotifyBuilder = new NotificationCompat.Builder(this, "id_chanel_v5_new");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1,
                    new Notification());
        }
    }

    /**
     * The foreground notice is removed first. The stopped notice then reuses the same id
     * 623432388, so a later stopRecordingService also cancels it.
     */
    private void notifyRecordingStopped() {
        stopRecordingService();
        NotificationCompat.Builder mNotifyBuilder;
        mNotifyBuilder = new NotificationCompat.Builder(this, "id_chanel_v5_new");
        if (!SoundRecorderPreferenceActivity.getKeepNotification(context)) {
            Notification notification = mNotifyBuilder
                    .setSmallIcon(R.drawable.recordhot_48)
                    .setTicker(getString(R.string.notification_stopped))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(
                            getString(R.string.notification_stopped)).build();
            // Assigning flags here replaces every flag that build() set, so only auto-cancel
            // remains.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotifiManager.notify(623432388, notification);
        }
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }

    /**
     * Each ACTION_START replaces the recorder with a new one. RESUME and PAUSE act on whichever
     * recorder was set last.
     */
    public void setRecorder(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    // Binder given to clients
    private final LocalBinder binder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns current instance of the service, with public methods
         */
        public WAVRecordService getService() {
            // Bound clients cast the IBinder from onBind to LocalBinder and call this to reach
            // getRecorder and the other public methods directly.
            return WAVRecordService.this;
        }
    }

    /**
     * Does nothing below API 26. On API 26 and above it posts the background notice, which
     * onStartCommand uses until a recording is under way.
     */
    @SuppressWarnings("deprecation")
    public void startFgr() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForegroundFgr();
            } else {
                startForeground(1,
                        new Notification());
            }
        }
    }

    private void startMyOwnForegroundFgr() {
        String channelName = "App Background Service";
        // IMPORTANCE_NONE keeps this background notice from alerting. The channel is created
        // before the builder uses NOTIFICATION_CHANNEL_ID, so startForeground has a valid channel.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
        // Tapping the notice sends a broadcast with request code 1. FLAG_UPDATE_CURRENT reuses any
        // matching PendingIntent and updates its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Recorder Service Running")
                .setContentText("Click here to turn off this notifcation")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .build();

        // The background notice uses id 2. The recording notice uses 623432388, so the two are
        // posted under different ids.
        startForeground(2, notification);
    }

    @SuppressWarnings("deprecation")
    private void startMyOwnForeground() {
        Intent notificationIntent = new Intent(getApplicationContext(),
                MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        NotificationCompat.Builder mNotifyBuilder;
        mNotifyBuilder = new NotificationCompat.Builder(this, "id_chanel_v5_new");

        Notification notification;
        if (!SoundRecorderPreferenceActivity.getKeepNotification(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel under the older id is removed. The notice is posted to
                // id_chanel_v5_new, which is created just below with high importance and sound set
                // to null, so the high-priority notice makes no sound.
                mNotifiManager.deleteNotificationChannel("id_chanel_v5");
                notification = mNotifyBuilder
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.recordhot_48)
                        .setTicker(getString(R.string.notification_recording))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.notification_recording))
                        .build();
                // Assigning flags replaces the auto-cancel flag set by the builder, so the
                // recording notice can't be swiped away or cleared.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

                NotificationChannel chan = new NotificationChannel("id_chanel_v5_new", getString(R.string.notification_recording), NotificationManager.IMPORTANCE_HIGH);
                chan.setSound(null, null);
                mNotifiManager.createNotificationChannel(chan);
            } else {
                notification = mNotifyBuilder
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.recordhot_48)
                        .setTicker(getString(R.string.notification_recording))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.notification_recording))
                        .build();
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            }
        } else {
            // With the keep-notification preference set, a bare notice in the background channel
            // (which startFgr has created) is used on API 26 and above, and an invisible
            // low-priority one below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
            } else {
                notification = mNotifyBuilder
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setSmallIcon(android.R.color.transparent, 0)
                        .build();
            }
        }
        // The id is shared with notifyRecordingStopped and stopRecordingService, so one cancel
        // call clears whichever of these notices is showing.
        startForeground(623432388,
                notification);
    }

    /**
     * stopForeground(true) removes the foreground notice. The explicit cancel also clears the same
     * id if it was posted outside startForeground.
     */
    public void stopRecordingService() {
        mNotifiManager.cancel(623432388);
        stopForeground(true); //true will remove notification
    }
}
