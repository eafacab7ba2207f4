/*
 * Drives WAVRecordService and MP3Service through Robolectric service controllers and checks what
 * each command does. Every command is an Intent whose "action" extra chooses start, stop, pause or
 * resume. The tests then check the recording flags, the foreground and stopped notifications, and
 * the samples written to the .wav file. The values passed to the fake microphone's feed are the
 * sample values that the assertions later expect to read back from the file. The last tests check
 * that foreground notices can be posted, that destroy completes an unfinished file, and that three
 * other app services release their wake lock.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import fenvarex.microphone.recording.app.wav.WAVRecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.Arrays;

/** WAVRecordService and MP3Service: start/pause/resume/stop intents, the WAV file, notifications, flags. */
@RunWith(RobolectricTestRunner.class)
public class RecordServicesTest {
    /**
     * Notification id of a started recording. The stopped notice is later posted under this same
     * id in NotificationManager, which is how the tests find it after the service has left the
     * foreground.
     */
    private static final int ID = 623432388;
    private Application app;
    private FakeMic mic;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any service is created, because the tests expect recording to begin on
        // the very first start command.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // Kept in a field so that each test can change the level the recording reads, by calling
        // feed between commands.
        mic = FakeMic.install();
    }

    @After
    public void tearDown() {
        // The ShadowAudioRecord source is static, so it must be cleared here or it carries over
        // into later tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Builds a command intent with the action code in the "action" extra. The sample checks bear
     * out the codes: 1 starts, 3 pauses, 4 resumes and 2 stops.
     */
    static Intent command(Context context, Class<? extends Service> service, int action) {
        return new Intent(context, service).putExtra("action", action);
    }

    /**
     * A start command (action 1) whose name has no extension, since the service appends ".wav".
     * The channel value is an AudioFormat input mask: 16 for mono and 12 for stereo. This matches
     * the channel count the tests pass when they read the file back.
     */
    static Intent start(Context context, Class<? extends Service> service, String name, int chanel, int rate) {
        return command(context, service, 1).putExtra("file_name", name).putExtra("chanel", chanel)
                .putExtra("sample_rate", rate);
    }

    /**
     * String.valueOf turns a missing text into "null", so a notice without text fails the equality
     * check instead of throwing.
     */
    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void wavServiceRecordsPausesResumesAndStops() throws Exception {
        String name = new File(app.getFilesDir(), "take").getPath();
        // create followed by startCommand delivers the start intent once. Later commands reuse
        // this controller through withIntent, so every command reaches the same service instance.
        ServiceController<WAVRecordService> c = Robolectric.buildService(WAVRecordService.class,
                start(app, WAVRecordService.class, name, 16, 44100)).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(c.get());
        // Both the service's own flag and the shared RecorderService state must report recording,
        // and the file path is the given name plus ".wav".
        assertTrue(WAVRecordService.isRecording);
        assertTrue(RecorderService.isRecording());
        assertEquals(name + ".wav", RecorderService.getFilePath());
        assertEquals(ID, shadow.getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_recording), text(shadow.getLastForegroundNotification()));

        mic.feed(1000);
        // Pause after a stretch at 1000. The 2000 fed while paused must not reach the file; then
        // resume and feed 3000 before stopping.
        c.withIntent(command(app, WAVRecordService.class, 3)).startCommand(0, 2);
        mic.feed(2000);
        c.withIntent(command(app, WAVRecordService.class, 4)).startCommand(0, 3);
        mic.feed(3000);
        c.withIntent(command(app, WAVRecordService.class, 2)).startCommand(0, 4);

        assertFalse(WAVRecordService.isRecording);
        assertFalse(RecorderService.isRecording());
        // Stopping leaves the foreground. Because the keep-notification setting has not been
        // turned on, it then posts the stopped text under ID.
        assertTrue(shadow.isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_stopped), text(shadowOf(nm).getNotification(ID)));
        // 1000s then 3000s: what came while paused is not in the file
        short[] s = FakeMic.samples(new File(name + ".wav"), 1, 44100);
        // The expected array is split into equal halves of 1000 and 3000, so the check relies on
        // the two recorded stretches yielding the same number of samples. The s.length > 0 check
        // keeps an empty file from passing the array comparison.
        short[] expected = new short[s.length];
        Arrays.fill(expected, 0, s.length / 2, (short) 1000);
        Arrays.fill(expected, s.length / 2, s.length, (short) 3000);
        assertTrue(s.length > 0);
        assertArrayEquals(expected, s);
    }

    @Test
    public void wavServiceNoticeOpensItsChannelSettings() {
        // Created without any start command, the service still enters the foreground, but under id
        // 2 rather than ID.
        ServiceController<WAVRecordService> c = Robolectric.buildService(WAVRecordService.class).create();
        Notification notice = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(2, shadowOf(c.get()).getLastForegroundNotificationId());
        // getSavedIntent unwraps the PendingIntent, so its target can be checked and then
        // delivered to the receiver by hand.
        Intent broadcast = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());

        new NotificationBroadcastReceiver().onReceive(app, broadcast);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The receiver opens the system channel-settings screen for this package and the channel
        // id named here.
        assertEquals("fenvarex.microphone.recording.app", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void mp3ServiceRecordsStereoWavAndStops() throws Exception {
        String name = new File(app.getFilesDir(), "mp3take").getPath();
        ServiceController<MP3Service> c = Robolectric.buildService(MP3Service.class,
                start(app, MP3Service.class, name, 12, 16000)).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(c.get());
        assertTrue(MP3Service.recording);
        assertTrue(RecorderService.isRecording());
        assertEquals(ID, shadow.getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_recording), text(shadow.getLastForegroundNotification()));

        mic.feed(-700);
        // -700 is recorded, then paused. The 5 fed while paused must not appear, and resume is
        // followed at once by stop, so every sample in the file is -700.
        c.withIntent(command(app, MP3Service.class, 3)).startCommand(0, 2);
        mic.feed(5);
        c.withIntent(command(app, MP3Service.class, 4)).startCommand(0, 3);
        c.withIntent(command(app, MP3Service.class, 2)).startCommand(0, 4);

        assertFalse(MP3Service.recording);
        assertFalse(RecorderService.isRecording());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_stopped), text(shadowOf(nm).getNotification(ID)));
        short[] s = FakeMic.samples(new File(name + ".wav"), 2, 16000);
        short[] expected = new short[s.length];
        Arrays.fill(expected, (short) -700);
        assertTrue(s.length > 0);
        assertArrayEquals(expected, s);
    }

    @Test
    public void destroyFinishesTheFileAndKeptNotificationPostsNoStoppedNotice() throws Exception {
        // With keep-notification on, stopping posts no stopped notice under ID.
        SoundRecorderPreferenceActivity.setKeepNotification(app, true);
        String name = new File(app.getFilesDir(), "kept").getPath();
        ServiceController<MP3Service> c = Robolectric.buildService(MP3Service.class,
                start(app, MP3Service.class, name, 16, 8000)).create().startCommand(0, 1);
        mic.feed(42);
        c.withIntent(command(app, MP3Service.class, 2)).startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(ID));

        String second = new File(app.getFilesDir(), "cut").getPath();
        ServiceController<WAVRecordService> w = Robolectric.buildService(WAVRecordService.class,
                start(app, WAVRecordService.class, second, 16, 8000)).create().startCommand(0, 1);
        mic.feed(7);
        // The second service is destroyed without a stop command. Its file still reads back with a
        // first sample of 7, so destroy alone completes the WAV file.
        w.destroy();
        assertEquals(7, FakeMic.samples(new File(second + ".wav"), 1, 8000)[0]);
    }

    /** What the system asks of a foreground notice: a channel that exists and a small icon. */
    static void assertPostable(Service service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertNotNull(n.getSmallIcon());
    }

    @Test
    public void foregroundNoticesHaveAChannelAndAnIcon() {
        // Checked first on a bare created service, then on each service after a start command.
        // Each recording is stopped before the next service starts on the same name.
        assertPostable(Robolectric.buildService(MP3Service.class).create().get());
        SoundRecorderPreferenceActivity.setKeepNotification(app, true);
        String name = new File(app.getFilesDir(), "quiet").getPath();
        ServiceController<MP3Service> m = Robolectric.buildService(MP3Service.class,
                start(app, MP3Service.class, name, 16, 8000)).create().startCommand(0, 1);
        assertPostable(m.get());
        m.withIntent(command(app, MP3Service.class, 2)).startCommand(0, 2);
        ServiceController<WAVRecordService> w = Robolectric.buildService(WAVRecordService.class,
                start(app, WAVRecordService.class, name, 16, 8000)).create().startCommand(0, 1);
        assertPostable(w.get());
        w.withIntent(command(app, WAVRecordService.class, 2)).startCommand(0, 2);
    }

    @Test
    public void appServicesStartedOutsideTheirStateLetTheWakeLockGo() {
        // recordState 0 and a current file that was never created leave the app with nothing for
        // these services to serve. Each one is started anyway.
        VoicerecApp vapp = (VoicerecApp) app;
        vapp.recordState = 0;
        vapp.currentFile = new RecordingItem(new File(app.getFilesDir(), "none.wav").getPath());
        // The fully qualified name picks the app's own RecorderService, not the imported
        // com.android.misoundrecorder class.
        for (Class<? extends Service> type : Arrays.asList(fenvarex.microphone.recording.app.RecorderService.class,
                PlayerService.class, ListenerService.class)) {
            Robolectric.buildService(type).create().startCommand(0, 1).destroy();
            // The wake lock is checked after destroy, and the service's simple name labels any
            // failure.
            assertFalse(type.getSimpleName(), ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
