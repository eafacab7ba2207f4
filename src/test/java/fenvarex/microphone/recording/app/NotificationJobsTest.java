/*
 * Exercises the recorder, player and status-bar shortcut notifications and the home-screen list
 * widget. It sends their PendingIntents or clicks their views, then feeds the resulting intents to
 * the running MainActivity with newIntent. It uses app, dir and a from RecordTabTest, and
 * RecordJobsTest helpers to open the activity, start recording, wait and idle. Notifications are
 * looked up by id: 1 recorder, 2 player, 3 shortcut. Each test then checks the page shown,
 * app.recordState and whether the notification is still posted.
 */
package fenvarex.microphone.recording.app;

import static fenvarex.microphone.recording.app.PlayJobsTest.wav;
import static fenvarex.microphone.recording.app.RecordJobsTest.idle;
import static fenvarex.microphone.recording.app.RecordJobsTest.open;
import static fenvarex.microphone.recording.app.RecordJobsTest.started;
import static fenvarex.microphone.recording.app.RecordJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Recorder, player and status-bar notifications, and the launch intents they and the widget send. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends RecordTabTest {
    ActivityController<MainActivity> c;

    void launch(Intent extras) {
        // Keeps the controller for later newIntent calls and the activity in the field a.
        c = open(extras);
        a = c.get();
    }

    Notification shown(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static String title(Notification n) {
        // String.valueOf turns a missing title into the text null instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The user taps a notification item: its PendingIntent reaches the (singleTop) activity. */
    void tap(PendingIntent pending) throws Exception {
        pending.send();
        // Robolectric only records the started intent, so it is checked to target MainActivity and
        // then delivered by hand with newIntent.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        c.newIntent(sent);
        idle(800); // page change posted 500 ms, then the button animation
    }

    @Test
    public void recorderNotificationPausesResumesAndStops() throws Exception {
        launch(null);
        RecordJobsTest.startRecording(app, a);
        Notification n = shown(1);
        assertEquals("Recording…", title(n));
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Pause", n.actions[1].title.toString());
        // The content intent carries SHOW_RECORDER, so tapping the notification body opens the
        // recorder page.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("SHOW_RECORDER", false));

        // Starting on the settings page shows that the Pause action also switches to page 0.
        a.viewPager.setCurrentItem(2);
        tap(n.actions[1].actionIntent);
        assertEquals(0, a.viewPager.getCurrentItem());
        // recordState 4 follows a pause; resuming gives 2 and stopping gives 1.
        assertEquals(4, app.recordState);
        // The notification is rebuilt after the state change, so the test waits until the second
        // action reads Resume.
        waitFor(() -> "Resume".equals(shown(1).actions[1].title.toString()));
        assertEquals("Recording paused", title(shown(1)));
        tap(shown(1).actions[1].actionIntent);
        assertEquals(2, app.recordState);

        a.lastRecordClickTime -= 1001;
        tap(shown(1).actions[0].actionIntent);
        assertEquals(1, app.recordState);
        assertNull(shown(1));
        // The stopped recording was written to Recording_1.wav and holds at least one sample.
        assertTrue(FakeMic.samples(new File(dir, "Recording_1.wav"), 1, app.settings.getSampleRate()).length > 0);
    }

    @Test
    public void playerNotificationStopsPlayback() throws Exception {
        // A 600000 ms file keeps playback running through the checks.
        wav(dir, "talk.wav", 600000, System.currentTimeMillis());
        launch(null);
        a.viewPager.setCurrentItem(1);
        idle(0);
        a.findViewById(R.id.btnPlay).performClick();
        started(PlayerService.class);
        assertEquals(3, app.recordState);
        waitFor(() -> shown(2) != null);
        Notification n = shown(2);
        assertEquals("Playing…", title(n));
        // The text starts with the file name followed by a space.
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("talk.wav "));
        assertEquals("Stop", n.actions[0].title.toString());

        a.viewPager.setCurrentItem(0);
        tap(n.actions[0].actionIntent);
        // Stopping from the notification switches to page 1, sets recordState to 0, releases the
        // player and removes the notification.
        assertEquals(1, a.viewPager.getCurrentItem());
        assertEquals(0, app.recordState);
        assertNull(app.player.player);
        assertNull(shown(2));
    }

    @Test
    public void statusBarShortcutStartsRecordingOrOpensSettings() throws Exception {
        // The shortcut is enabled, and files are reloaded and counted before launch, so the
        // subtitle can show one recording.
        app.settings.statusBarEnabled = true;
        wav(dir, "old.wav", 600000, System.currentTimeMillis());
        app.reloadFiles();
        app.updateStats();
        launch(null);
        Notification n = shown(3);
        // The RemoteViews are inflated into a throwaway FrameLayout so their clicks can be
        // performed.
        View bar = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("Recordings: 1", ((TextView) bar.findViewById(R.id.txtStatusBarSubtitle)).getText().toString());

        bar.findViewById(R.id.imgStatusBarClose).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertTrue(sent.getBooleanExtra("SHOW_CLOSE_STATUS_BAR_TIP", false));
        c.newIntent(sent);
        assertEquals("You can turn off the status bar shortcut in the settings", ShadowToast.getTextOfLatestToast());
        idle(600);
        // After the tip, page 2, settings, is shown.
        assertEquals(2, a.viewPager.getCurrentItem());

        bar.findViewById(R.id.imgStatusBarAddRecording).performClick();
        c.newIntent(shadowOf(app).getNextStartedActivity());
        idle(800);
        // The add-recording button opens the recorder page, starts recording and starts
        // RecorderService.
        assertEquals(0, a.viewPager.getCurrentItem());
        assertEquals(2, app.recordState);
        started(RecorderService.class);
        assertNull(shown(3)); // hidden while recording
    }

    @Test
    public void widgetTitleTapOnlyOpensTheAppWhileRecording() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetListProvider.class, R.layout.widget_list);
        launch(null);
        RecordJobsTest.startRecording(app, a);
        // Clears activities started while recording began, so the next one is the widget's.
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(R.id.wlTitle).performClick();
        c.newIntent(shadowOf(app).getNextStartedActivity());
        idle(800);
        // Recording goes on: the title tap only opens the app.
        assertEquals(2, app.recordState);
    }

    @Test
    public void widgetIntentsOpenPlayerAndPlayTappedRow() throws Exception {
        String f = wav(dir, "memo.wav", 600000, System.currentTimeMillis());
        app.reloadFiles();
        // A launch with WIDGET_ITEM_PATH opens the list page, makes that file current and plays
        // it.
        launch(new Intent().putExtra("WIDGET_ITEM_PATH", f));
        idle(600);
        assertEquals(1, a.viewPager.getCurrentItem());
        assertEquals(f, app.currentPath);
        assertEquals(3, app.recordState);
        started(PlayerService.class);
        assertTrue(app.player.player.isPlaying());

        a.viewPager.setCurrentItem(0);
        c.newIntent(new Intent(app, MainActivity.class).putExtra("WIDGET_LIST_ITEM_MORE_CLICKED", true));
        idle(600);
        assertEquals(1, a.viewPager.getCurrentItem());
        assertEquals(3, app.recordState); // only opens the list

        c.newIntent(new Intent(app, MainActivity.class).putExtra("SHOW_RECORDER", true));
        idle(600);
        assertEquals(0, a.viewPager.getCurrentItem());
        // SHOW_RECORDER only changes the page; playback goes on.
        assertEquals(3, app.recordState);
    }
}
