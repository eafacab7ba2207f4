/*
 * Drives the recordings list of MainActivity through its row menu, the long-press selection bar,
 * the sort dialog and the folder chooser. After each job it checks files on disk,
 * app.recordingFiles, app.currentPath and the saved settings. setUp grants the record permissions,
 * writes three WAV files with rising timestamps, opens the activity on page 1 and idles so the
 * list is built. Tests reach rows through row(), and choose() and press() each idle the main
 * looper so the next dialog or state change is in place before the following assertion. MediaRows
 * stands in for the MediaStore provider where the set-as job must insert and delete.
 */
package fenvarex.microphone.recording.app;

import static fenvarex.microphone.recording.app.RecordJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Row menu (share, rename, delete, set as, open with), multi-select bar, sort dialog, folder chooser. */
@RunWith(RobolectricTestRunner.class)
public class ManageRecordingsTest {
    /**
     * FileProvider authority that the share and open-with intents carry; uri() rebuilds the
     * expected content URIs with it.
     */
    static final String AUTHORITY = "fenvarex.microphone.recording.app.sharefileprovider";
    VoicerecApp app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ListView list;
    File dir;
    String a, b, c; // oldest to newest; listed newest first: c, b, a

    @Before
    public void setUp() throws Exception {
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
        // Granting these before the activity is built means the activity makes no start-up
        // permission request.
        shadowOf(app).grantPermissions(PermissionJobsTest.RECORD_PERMS);
        dir = new File(app.settings.recordingsFolder);
        // Timestamps 100 seconds apart fix the date order. Durations of 3000, 4000 and 5000 ms
        // differ per file, and the set-as test checks b's 4000 against its MediaStore row.
        a = PlayJobsTest.wav(dir, "a.wav", 3000, 1000000000000L);
        b = PlayJobsTest.wav(dir, "b.wav", 4000, 1000000100000L);
        c = PlayJobsTest.wav(dir, "c.wav", 5000, 1000000200000L);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Page 1 is the recordings list; idling lets the page switch and list fill finish before
        // lvMainList is looked up.
        activity.viewPager.setCurrentItem(1);
        PlayJobsTest.idle();
        list = (ListView) activity.findViewById(R.id.lvMainList);
        // Drops services started during setup, so a test that checks getNextStartedService sees
        // only its own starts.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Some tests set recordState by hand, so it is put back to 0 before the activity is
        // paused.
        app.recordState = 0;
        controller.pause();
    }

    /**
     * Runs queued main-looper work first, so a dialog shown by that work is the one returned. The
     * cast is unchecked, so a dialog of another type fails with ClassCastException.
     */
    static AlertDialog dialog() {
        PlayJobsTest.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The list's view of a row, scrolled into sight first. */
    View row(int position) {
        // ListView only has child views for rows on screen, so the row is selected and the list
        // gets 100 ms to lay out. The child index is the position minus the first visible
        // position: position 2 with first visible 0 is child 2.
        list.setSelection(position);
        PlayJobsTest.advance(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    AlertDialog rowMenu(int position) {
        // layItemMenu is the row's menu button; the row menu dialog it opens is returned.
        row(position).findViewById(R.id.layItemMenu).performClick();
        return dialog();
    }

    static void choose(AlertDialog d, int which) {
        // The row menu indexes used below are 0 share, 1 rename, 2 delete, 3 set as and 4 open
        // with.
        shadowOf(d.getListView()).performItemClick(which);
        PlayJobsTest.idle();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        PlayJobsTest.idle();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void type(AlertDialog d, String text) {
        // Locates an EditText in the dialog's view tree through RecordJobsTest.find and sets its
        // text without pressing any button.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
    }

    Uri uri(String path) {
        return FileProvider.getUriForFile(app, AUTHORITY, new File(path));
    }

    List<String> listed() {
        List<String> names = new ArrayList<String>();
        // Names come from app.recordingFiles, the app's model, so order checks do not depend on
        // which rows are laid out.
        for (RecordingItem r : app.recordingFiles) names.add(r.fileName);
        return names;
    }

    /**
     * MediaStore for the set-as job: Robolectric's FakeMediaProvider treats every delete as a
     * single-item delete and throws when nothing matches, so the app's collection delete of old
     * rows would fail there. This one keeps the rows in a list.
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Each insert appends here and gets an id equal to the new list size, so the first row is
         * id 1; the ringtone URI assertions rely on this.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        /**
         * Each delete is logged as uri, selection and args joined by spaces. delete removes
         * nothing and reports 0 rows.
         */
        final List<String> deleted = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        /**
         * query and update do nothing; only insert and delete are recorded.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri + " " + selection + " " + Arrays.toString(args));
            return 0;
        }
    }

    MediaRows mediaRows() {
        MediaRows media = new MediaRows();
        // Registers the provider under the MediaStore authority, so the app's MediaStore calls in
        // this test land here.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        return media;
    }

    void setWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this app's uid and package. With MODE_ERRORED the
        // set-as job first asks for the permission; with MODE_ALLOWED it goes straight to the
        // set-as list.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    void longPress(int position) {
        // Calls the long-click listener directly, passing the laid-out row view and the position
        // as both position and id. It then idles so the action mode is created or updated.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        PlayJobsTest.idle();
    }

    void contextAction(int id) {
        // actionMode is the fragment's contextual bar. Its menu is cast to MenuBuilder so
        // performItemAction can fire an item as a tap would.
        MenuBuilder menu = (MenuBuilder) activity.recordingsFragment.actionMode.getMenu();
        menu.performItemAction(menu.findItem(id), 0);
        PlayJobsTest.idle();
    }

    @Test
    public void rowMenuShareSendsTheFile() {
        // Position 1 is b, the middle row when sorted newest first. The started activity wraps the
        // real send in EXTRA_INTENT.
        choose(rowMenu(1), 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri(b), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getMimeType(b), send.getType());
    }

    @Test
    public void rowMenuRenameRenamesTheFileAndCurrentFollows() {
        // c is the newest file, so it is current before the rename.
        assertEquals(c, app.currentPath);
        choose(rowMenu(0), 1);
        AlertDialog rename = dialog();
        String talk = new File(dir, "talk.wav").getPath();
        // ShadowMediaPlayer needs media info for each data source it is given; the renamed path
        // gets the same 5000 ms as c.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(talk), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Only the base name is typed; the .wav extension is kept, which gives talk.wav.
        type(rename, "talk");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(c).exists());
        assertTrue(new File(talk).exists());
        assertEquals(talk, app.currentPath);
        assertTrue(listed().contains("talk.wav"));
        assertFalse(rename.isShowing());
    }

    @Test
    public void rowMenuDeleteRemovesTheFileAfterConfirming() {
        choose(rowMenu(0), 2);
        AlertDialog confirm = dialog();
        assertEquals("Delete this recording?", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(c).exists());
        // With c gone the list is b then a, still newest first.
        assertEquals("[b.wav, a.wav]", listed().toString());
        assertEquals(b, app.currentPath); // the deleted file was current
        // The adapter count matches the model, so the visible list was refreshed as well.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void rowMenuSetAsAsksForWriteSettingsThenSetsRingtone() {
        // The flow runs from the rationale dialog to the system write-settings screen, then the
        // result comes back and the three-item set-as list opens. Item 0 is ringtone.
        MediaRows media = mediaRows();
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(rowMenu(1), 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // rationale: OK
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package only, through a package: data URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The app-op is switched to allowed before the result is delivered, as the settings screen
        // would leave it.
        setWriteSettings(AppOpsManager.MODE_ALLOWED); // the user allows it
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        AlertDialog setAs = dialog();
        assertEquals(3, setAs.getListView().getAdapter().getCount());
        choose(setAs, 0);

        // Exactly one delete is logged: it targets b's path by _data in the audio collection for
        // that path.
        assertEquals("[" + MediaStore.Audio.Media.getContentUriForPath(b) + " _data=? [" + b + "]]", media.deleted.toString());
        ContentValues row = media.rows.get(0);
        assertEquals(b, row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("b", row.getAsString(MediaStore.MediaColumns.TITLE));
        // 4000 is the duration given to b in setUp.
        assertEquals(Integer.valueOf(4000), row.getAsInteger(MediaStore.Audio.AudioColumns.DURATION));
        for (String flag : new String[] {"is_ringtone", "is_alarm", "is_notification", "is_music"}) {
            assertTrue(flag, row.getAsBoolean(flag));
        }
        assertTrue(new File(b).exists()); // moved aside and back while the old row is deleted
        // MediaRows gave the inserted row id 1, so the default ringtone is that collection URI
        // with id 1 appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(b), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone set", message(dialog()));
        // pendingFile is empty again once the job completes.
        assertNull(app.pendingFile);
    }

    @Test
    public void rowMenuOpenWithOffersViewersTheFile() {
        // Position 2 is a, the oldest file. This chooser is started from the application context,
        // so it is read from the app's shadow, not the activity's.
        choose(rowMenu(2), 4);
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri(a), view.getData());
        assertEquals(app.getMimeType(a), view.getType());
        // The viewer gets read permission on the content URI through the grant flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void multiSelectSharesTheSelectedFiles() {
        // Long-pressing row 0, which is c, starts the action mode with one item selected; the
        // title is the count.
        longPress(0);
        assertEquals("1", activity.recordingsFragment.actionMode.getTitle().toString());
        shadowOf(list).performItemClick(2); // with a selection, a tap selects instead of playing
        // No service was started, so the tap did not start playback.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("2", activity.recordingsFragment.actionMode.getTitle().toString());
        contextAction(R.id.action_ctx_share_send);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.contains(uri(c)) && uris.contains(uri(a)) && uris.size() == 2);
        // Running the action clears the selection and closes the action mode.
        assertTrue(app.selectedPaths.isEmpty());
        assertNull(activity.recordingsFragment.actionMode);
    }

    @Test
    public void multiSelectDeletesTheSelectedFiles() {
        longPress(0);
        // A second long press while the bar is open adds b, so c and b are selected.
        longPress(1);
        contextAction(R.id.action_ctx_delete);
        AlertDialog confirm = dialog();
        // The confirm message counts the selection.
        assertEquals("Delete 2 recordings?", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(c).exists() || new File(b).exists());
        assertEquals("[a.wav]", listed().toString());
        // With c and b gone, a is the only file and becomes current.
        assertEquals(a, app.currentPath);
        assertNull(activity.recordingsFragment.actionMode);
    }

    @Test
    public void sortDialogReordersTheListAndIsSaved() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The sort item is visible on the recordings page.
        assertTrue(toolbar.getMenu().findItem(R.id.action_sort).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        AlertDialog sort = dialog();
        assertEquals(0, sort.getListView().getCheckedItemPosition()); // saved: date
        choose(sort, 1); // name
        press(sort, DialogInterface.BUTTON_POSITIVE); // ascending
        assertEquals("[a.wav, b.wav, c.wav]", listed().toString());
        assertEquals("a", ((TextView) row(0).findViewById(R.id.tvItemFilename)).getText().toString());
        // A fresh AppSettings loaded from storage shows the choice was saved: sortOrder 1 is name
        // and sortDir 0 is ascending, as picked in the dialog.
        AppSettings saved = new AppSettings(app);
        saved.loadSettings(app);
        assertEquals(1, saved.sortOrder);
        assertEquals(0, saved.sortDir);
    }

    @Test
    public void folderChooserBrowsesCreatesResetsAndChooses() throws Exception {
        // sub gives the chooser a child folder to enter.
        assertTrue(new File(dir, "sub").mkdir());
        // Page 2 is settings; idling lets its fragment attach before the preference is clicked.
        activity.viewPager.setCurrentItem(2);
        PlayJobsTest.idle();
        activity.settingsFragment.findPreference("RecordingsFolder").performClick();
        AlertDialog chooser = dialog();
        TextView folder = (TextView) chooser.findViewById(R.id.txtFolder);
        ListView folders = (ListView) chooser.findViewById(R.id.listFolders);
        assertEquals(dir.getPath(), folder.getText().toString());

        // Positions come from app.folderNames, the entries of the chooser list for the folder
        // shown, so the test does not depend on their order. The .. entry goes back up one level.
        shadowOf(folders).performItemClick(app.folderNames.indexOf("sub"));
        assertEquals(dir.getPath() + "/sub", folder.getText().toString());
        shadowOf(folders).performItemClick(app.folderNames.indexOf(".."));
        assertEquals(dir.getPath(), folder.getText().toString());

        // btnNewFolder reveals the name field and the create button. Creating a folder enters it
        // and shows btnNewFolder again.
        chooser.findViewById(R.id.btnNewFolder).performClick();
        ((EditText) chooser.findViewById(R.id.txtNewFolderName)).setText("voice");
        chooser.findViewById(R.id.btnCreateFolder).performClick();
        File voice = new File(dir, "voice");
        assertTrue(voice.isDirectory());
        assertEquals(voice.getPath(), folder.getText().toString());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.btnNewFolder).getVisibility());
        // A file in voice lets the test see that choosing the folder reloads the list from it.
        String v = PlayJobsTest.wav(voice, "v.wav", 3000, 1000000300000L);

        press(chooser, DialogInterface.BUTTON_NEUTRAL); // reset to the default folder
        assertEquals(app.settings.getDefaultFolder(), folder.getText().toString());
        // voice is then picked from the listing shown after the reset.
        shadowOf(folders).performItemClick(app.folderNames.indexOf("voice"));
        // Confirming closes the dialog, stores the folder, reloads recordings from it, makes v
        // current and updates the preference summary.
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        assertFalse(chooser.isShowing());
        assertEquals(voice.getPath(), app.settings.recordingsFolder);
        assertEquals("[v.wav]", listed().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(v, app.currentPath);
        assertEquals(voice.getPath(), activity.settingsFragment.findPreference("RecordingsFolder").getSummary());
        AppSettings saved = new AppSettings(app);
        saved.loadSettings(app);
        assertEquals(voice.getPath(), saved.recordingsFolder);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void thePlayingFileCanNotBeRenamedOrDeleted() {
        app.recordState = 3; // playing c
        String refused = app.getString(R.string.stop_play_file_first);
        // In the row menu 1 is rename and 2 is delete. Each must only show a toast and leave the
        // menu as the latest dialog.
        for (int which : new int[] {1, 2}) {
            AlertDialog menu = rowMenu(0);
            choose(menu, which);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertSame(menu, ShadowDialog.getLatestDialog()); // no rename or confirm dialog
            // Resetting the toast means the second round checks a toast of its own.
            ShadowToast.reset();
        }
        longPress(1);
        // A bulk delete is refused too while playback runs, and both files stay on disk.
        contextAction(R.id.action_ctx_delete);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(c).exists() && new File(b).exists());
    }

    @Test
    public void renameRefusesATakenEmptyOrImpossibleName() {
        choose(rowMenu(0), 1);
        AlertDialog rename = dialog();
        // a is the base name of the existing a.wav, so the new name collides.
        type(rename, "a");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.file_already_exists), ShadowToast.getTextOfLatestToast());
        type(rename, "");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.enter_new_name), ShadowToast.getTextOfLatestToast());
        type(rename, "no/folder"); // the file system refuses it: the current file stays as it is
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_file_was_not_be_rename), ShadowToast.getTextOfLatestToast());
        assertEquals(c, app.currentPath);
        // The rename dialog stays open after each refusal, so the user can try again.
        assertTrue(rename.isShowing());
        assertTrue(new File(a).exists() && new File(c).exists());
    }

    @Test
    public void setAsRefusedWriteSettingsChangesNothing() {
        MediaRows media = mediaRows();
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(rowMenu(1), 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The result is cancelled while the app-op is still errored: the rejection message is
        // shown and no MediaStore row is inserted.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.perm_write_setts_rejected_msg), message(dialog()));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void setAsWithWriteSettingsAllowedSetsAlarmAndNotification() {
        mediaRows();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // types and done pair by index with set-as list items 1 (alarm) and 2 (notification).
        int[] types = {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION};
        int[] done = {R.string.alarm_set, R.string.notification_set};
        for (int i = 0; i < 2; i++) {
            choose(rowMenu(2), 3);
            choose(dialog(), i + 1); // the set-as list opens at once
            // Each round inserts one new row, so the ids go 1, then 2.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(a), i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(app.getString(done[i]), message(dialog()));
        }
        // No settings screen was opened, because the permission was already allowed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void folderChooserRefusesAFolderItCanNotUse() throws Exception {
        // taken is a plain file, so a folder of that name cannot be created.
        assertTrue(new File(dir, "taken").createNewFile());
        String before = app.settings.recordingsFolder;
        activity.viewPager.setCurrentItem(2);
        PlayJobsTest.idle();
        activity.settingsFragment.findPreference("RecordingsFolder").performClick();
        AlertDialog chooser = dialog();
        chooser.findViewById(R.id.btnNewFolder).performClick();
        ((EditText) chooser.findViewById(R.id.txtNewFolderName)).setText("taken"); // a file: no folder made
        chooser.findViewById(R.id.btnCreateFolder).performClick();
        // Confirming here keeps the dialog open and leaves the stored folder unchanged.
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.no_access_choose_another_folder), ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isShowing());
        assertEquals(before, app.settings.recordingsFolder);
    }
}
