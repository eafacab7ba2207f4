/*
 * Runs audio recording in a foreground service, driven by intents that carry an action code under
 * EXTRA_ACTION. The static helpers build these intents and send them through
 * AppUtils.serviceStart, and onStartCommand reads the action and drives the AudioRecorder held in
 * encoder. A start must come first: it creates the encoder, sets the file name, channels and
 * sample rate, and then starts it, while pause, resume and stop use the encoder that start
 * created. The recording flag and file path are also copied into the static state of
 * RecorderService. Under one shared id, the notice moves between a bare foreground notice, a
 * recording notice and a stopped notice.
 */
package fenvarex.microphone.recording.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import fenvarex.microphone.recording.app.wav.WAVRecordService;

public class MP3Service extends Service {

    Context context;
    /**
     * Static, so any code in the process can read it. It is set on start and cleared on stop, and
     * it decides which notice onStartCommand posts.
     */
    public static  boolean recording = false;
    /**
     * Key and action codes read by onStartCommand. Any code other than start, resume or pause
     * falls to the final branch and stops the recording.
     */
    public static String EXTRA_ACTION="action";
    public static int ACTION_START=1;
    public static int ACTION_STOP=2;
    public static int ACTION_PAUSE=3;
    public static int ACTION_RESUME=4;
    private NotificationManager mNotifiManager;
    private TelephonyManager telephonyManager;
    /**
     * Overwritten by each start intent. getInt returns 0 for a missing extra, so a start intent
     * without these extras sets them to 0.
     */
    private static int sampleRate=44100;
    private static int channels = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Static so getFileName can report the current file. Each start appends .wav to the name from
     * the intent; for example, rec1 becomes rec1.wav.
     */
    private static String fileName;
    private final PhoneStateListener phoneStateListener = new PhoneStateListener()
    { @Override
    public void onCallStateChanged( int state, String incomingNumber )
    {}
    };

    /**
     * The extras use the keys file_name, chanel and sample_rate, which onStartCommand reads back
     * with the same spelling. Renaming a key on one side only loses that value.
     */
    public static void startRecording(Context context, String fileName,int channels,int sampleRate)
    {
        Intent intent = new Intent(context, MP3Service.class);
        intent.putExtra(EXTRA_ACTION, MP3Service.ACTION_START);
        intent.putExtra("file_name", fileName);
        intent.putExtra("chanel", channels);
        intent.putExtra("sample_rate", sampleRate);
        AppUtils.serviceStart(context,intent);
    }

    public static void stopRecording(Context context)
    {
        Intent intent = new Intent(context, MP3Service.class);
        intent.putExtra(EXTRA_ACTION, MP3Service.ACTION_STOP);
        AppUtils.serviceStart(context,intent);
    }
    public static void resumeRecording(Context context)
    {
        Intent intent = new Intent(context, MP3Service.class);
        intent.putExtra(EXTRA_ACTION, MP3Service.ACTION_RESUME);
        AppUtils.serviceStart(context,intent);

    }

    public static void pauseRecording(Context context)
    {
        Intent intent = new Intent(context, MP3Service.class);
        intent.putExtra(EXTRA_ACTION, MP3Service.ACTION_PAUSE);
        AppUtils.serviceStart(context,intent);
    }
    /**
     * Set in onCreate and in each onStartCommand, giving static callers a handle to the service
     * object.
     */
    private static  MP3Service instance;
    public static MP3Service getInstance(){
        return instance;
    }

    public static String getFileName() {
        return fileName;
    }

    public static void setFileName(String fileName) {
        MP3Service.fileName = fileName;
    }

    /**
     * Binder for clients in the same process. getService hands back the service object directly,
     * with no marshalling.
     */
    public class LocalBinder extends Binder {

        public MP3Service getService() {
            return MP3Service.this;
        }
    }
    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context=this;
        instance=this;
        // bareNotification fetches its own NotificationManager, so startFgr can run before
        // mNotifiManager is assigned on the next line.
        startFgr();
        mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // The listener registered here is removed in onDestroy with LISTEN_NONE.
        telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // During a recording the recording notice is posted again, so a pause or resume does not
        // replace it with the bare one.
        if (recording) showRecordingNotification(); else startFgr();
        Bundle bundle = null;
        // Because the service returns START_STICKY, the system can restart it with a null intent.
        // In that case the notice is cancelled and the foreground dropped, and with no bundle, no
        // action runs.
        if(intent!=null){
            bundle = intent.getExtras();
        }else{
            stopRecordingService();
        }

        instance=this;
        if (bundle != null && bundle.containsKey(EXTRA_ACTION))
        {
            int action = bundle.getInt(EXTRA_ACTION, 0);
            if (action == MP3Service.ACTION_START)
            {
               channels = bundle.getInt("chanel");
               sampleRate = bundle.getInt("sample_rate");
               fileName = bundle.getString("file_name");
               fileName +=  ".wav";
                // A new AudioRecorder is made for each start. Its file name, channels and sample
                // rate are set before start(), so they apply to this file.
                setEncoder(new AudioRecorder(context));
                getEncoder().setFileName(fileName);
                getEncoder().setChannels(channels);
                getEncoder().setSampleRate(sampleRate);
                getEncoder().start();
                recording = true;
                RecorderService.setFilePath(fileName);
                markRecordingStarted();
            }
            else if (action == MP3Service.ACTION_RESUME){
                // Resume and pause act on the encoder left by the most recent start.
                getEncoder().resume();
            }
            else if (action == MP3Service.ACTION_PAUSE){
                getEncoder().pause();
            }
            else {
                // Any code other than start, resume or pause, including ACTION_STOP, ends the
                // recording here.
                stopRecord(this);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // delivers the null intent handled above.
        return Service.START_STICKY;
    }
    /**
     * Marks RecorderService as recording, then replaces the bare foreground notice with the
     * recording notice under the same id.
     */
    private void markRecordingStarted(){
        // mark the RecorderService as running
        RecorderService.setRecording(true);
        // show notification
        showRecordingNotification();
    }

    private void stopRecord(Context context)
    {
        // The encoder is stopped first, then both recording flags are cleared, and only then is
        // the foreground notice swapped for the stopped notice.
        getEncoder().stop();
        recording = false;
        RecorderService.setRecording(false);
        notifyRecordingStopped();
    }



    @Override
    public void onDestroy() {
        telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_NONE );
        // The encoder is null until a start arrives, and it is stopped only when its state shows
        // an active take.
        if (getEncoder() != null)
        {
            // 2 = recording, 3 = paused
            if (getEncoder ().getState() == 2 || getEncoder().getState() == 3)
            {
                getEncoder().stop();
            }
        }
        super.onDestroy();
    }

    private AudioRecorder encoder;

    /**
     * Display the ongoing notification.
     */
    private void showRecordingNotification() {
        // Three cases. If getKeepNotification is false, a full recording notice is built, and on
        // API 26 and later it uses the silent high-importance channel id_chanel_v5_new. If it is
        // true, API 26 and later get the bare notice, and older versions get a minimum-priority
        // notice with a transparent icon.
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "id_chanel_v5_new");
        Notification notification;
        if (!SoundRecorderPreferenceActivity.getKeepNotification(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotifiManager.deleteNotificationChannel("id_chanel_v5");
                notification = notificationBuilder.setContentIntent(contentIntent)
                        .setPriority(4)
                        .setSmallIcon(R.drawable.recordhot_48)
                        .setTicker(getString(R.string.notification_recording))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.notification_recording))
                        .build();
                // Assigning the flags after build replaces the auto-cancel flag the builder set,
                // so the notice stays until the service leaves the foreground.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                // Creating a channel whose id already exists updates it instead of adding a second
                // one, so this can run on every call.
                NotificationChannel channel = new NotificationChannel("id_chanel_v5_new", getString(R.string.notification_recording), NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, null);
                mNotifiManager.createNotificationChannel(channel);
            } else {
                notification = notificationBuilder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.recordhot_48)
                        .setTicker(getString(R.string.notification_recording))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.notification_recording))
                        .build();
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = bareNotification();
        } else {
            notification = notificationBuilder.setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(android.R.color.transparent, 0)
                    .build();
        }
        // We show a persistent notification
        int notificationId = 623432388;
        // Using the same id as startFgr and notifyRecordingStopped means each call replaces the
        // current notice instead of adding another.
        startForeground(notificationId, notification);
    }


    /**
     * Show that we've stopped recording.
     */
    private void notifyRecordingStopped() {
        // cancel the running notification
        stopRecordingService();


        // Create a builder for the notification to show once recording stopped
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "id_chanel_v5_new");

        // don't show a persistent notification if disabled in preferences
        if (!SoundRecorderPreferenceActivity.getKeepNotification(context)) {
            // If getKeepNotification is false, a dismissible stopped notice is posted under the id
            // the foreground notice just released.
            notificationBuilder
                    .setSmallIcon(R.drawable.recordhot_48) // Required by the API to show the notification
                    .setTicker(getString(R.string.notification_stopped))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_stopped));

            Notification notification = notificationBuilder.build();
            // Assigning rather than adding drops the other flags the builder set, leaving only
            // auto-cancel, so a tap clears the notice.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            int notificationId = 623432388;
            mNotifiManager.notify(notificationId, notification);
        }
    }

    /**
     * Null until the first start command creates the recorder.
     */
    public AudioRecorder getEncoder() {
        return encoder;
    }

    public void setEncoder(AudioRecorder encoder) {
        this.encoder = encoder;
    }
    /**
     * On API 26 and later, moves the service into the foreground with a bare notice. Earlier
     * versions do nothing here.
     */
    public void startFgr(){
        // startForeground needs a channel on API 26 and later, and bareNotification supplies one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationId = 623432388;
            Notification notification = bareNotification();
            startForeground(notificationId, notification);
        }
    }

    /**
     * The system refuses a foreground notice without a channel or an icon, so the bare notice goes
     * to the quiet background channel of the WAV service.
     */
    private Notification bareNotification(){
        // bareNotification is only reached under API 26 checks, which NotificationChannel needs.
        // The channel id is shared with WAVRecordService, and IMPORTANCE_NONE keeps the notice out
        // of the shade.
        NotificationChannel channel = new NotificationChannel(WAVRecordService.NOTIFICATION_CHANNEL_ID,
                "App Background Service", NotificationManager.IMPORTANCE_NONE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return new NotificationCompat.Builder(this, WAVRecordService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
    }
    /**
     * Builds the same choice of notice as showRecordingNotification, but only while
     * RecorderService reports recording, and it fetches mNotifiManager itself first.
     */
    private void startMyOwnForeground(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "id_chanel_v5_new");
        mNotifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (RecorderService.isRecording()) {
            Notification notification;
            if (!SoundRecorderPreferenceActivity.getKeepNotification(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotifiManager.deleteNotificationChannel("id_chanel_v5");
                    notification = notificationBuilder.setContentIntent(contentIntent)
                            .setPriority(4)
                            .setSmallIcon(R.drawable.recordhot_48)
                            .setTicker(getString(R.string.notification_recording))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.notification_recording))
                            .build();
                    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                    NotificationChannel channel = new NotificationChannel("id_chanel_v5_new", getString(R.string.notification_recording), NotificationManager.IMPORTANCE_HIGH);
                    channel.setSound(null, null);
                    mNotifiManager.createNotificationChannel(channel);
                } else {
                    notification = notificationBuilder.setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.recordhot_48)
                            .setTicker(getString(R.string.notification_recording))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.notification_recording))
                            .build();
                    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = bareNotification();
            } else {
                notification = notificationBuilder.setContentIntent(contentIntent)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setSmallIcon(android.R.color.transparent, 0)
                        .build();
            }
            // We show a persistent notification
            int notificationId = 623432388;
            startForeground(notificationId, notification);
        }
    }
    /**
     * Cancels the shared id, then leaves the foreground with its notice removed. The service
     * itself keeps running until it is stopped separately.
     */
    public void stopRecordingService() {
        mNotifiManager.cancel(623432388);
        stopForeground(true);
    }
}
