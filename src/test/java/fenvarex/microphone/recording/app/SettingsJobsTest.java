/*
 * Opens MainActivity on its settings page and drives the preferences the way a user would, through
 * change listeners and clicks. It then checks AppSettings in the app, the values stored in the
 * SaAppSettings preferences and the summaries shown. openSettingsTab must run before pref or
 * summary, since both read activity.settingsFragment. idle runs queued main-looper work so that
 * page changes and dialogs settle. The phone-state tests answer the request through
 * onRequestPermissionsResult with code 11, and the About tests read the started intents in order
 * through next.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    VoicerecApp app;
    MainActivity activity;

    @Before
    public void setUp() {
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
        // The stop-on-call tests rely on READ_PHONE_STATE not being granted at this point, since
        // they expect the click to ask for it.
        shadowOf(app).grantPermissions(PermissionJobsTest.RECORD_PERMS);
    }

    @After
    public void tearDown() {
        if (activity != null) activity.stopUiTimer(); // its Timer would move the shared clock of later tests
    }

    void openSettingsTab() {
        // setup takes the activity through create, start and resume. Page 2 holds the settings
        // fragment, and idle lets the page change finish so its preferences exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(2);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Returns null for a key the fragment removed, as happens to MoreApps when no store is
     * present.
     */
    Preference pref(String key) { return activity.settingsFragment.findPreference(key); }

    String summary(String key) { return pref(key).getSummary().toString(); }

    /**
     * The file the settings are saved to. Reading it back shows that a change was written, not
     * only held in app.settings.
     */
    SharedPreferences stored() { return app.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE); }

    @Test
    public void everyPreferenceChangesTheSettingsAndIsSaved() {
        openSettingsTab();
        // callChangeListener gives list preferences their new value as a string index, and true
        // means the listener accepted it.
        assertTrue(pref("EncoderBitate").callChangeListener("6"));
        assertTrue(pref("RecordingFormat").callChangeListener("1"));
        assertTrue(pref("SampleRate").callChangeListener("1"));
        assertTrue(pref("AudioSource").callChangeListener("2"));
        String[] boxes = {"AskForFilename", "RecordStereo", "StopLowMem", "RecOnStart", "ScreenOn", "AddToLib", "LedNotf"};
        // One click flips each box. The expected values below therefore imply that the first three
        // started unchecked and the other four started checked.
        for (String key : boxes) pref(key).performClick();

        AppSettings s = app.settings;
        assertEquals(1, s.recordingFormat);
        assertEquals(1, s.sampleRate);
        assertEquals(2, s.audioSource);
        assertEquals(6, s.encoderBitrate);
        assertTrue(s.askForFilename && s.stereo && s.recOnStart);
        assertFalse(s.stopLowMem || s.screenOn || s.addToLib || s.ledNotification);

        SharedPreferences p = stored();
        assertEquals(1, p.getInt("RecordingFormat", 0));
        assertEquals(1, p.getInt("SampleRate", 0));
        assertEquals(2, p.getInt("AudioSource", 0));
        assertEquals(6, p.getInt("EncoderBitate", 0));
        for (String key : boxes) {
            boolean checked = ((CheckBoxPreference) pref(key)).isChecked();
            // The fallback is the opposite of the box's state, so a key that was never stored
            // fails the comparison.
            assertEquals(key, checked, p.getBoolean(key, !checked));
        }
        assertTrue(p.getBoolean("AskForFilename", false));
        assertFalse(p.getBoolean("ScreenOn", true));

        // the recorder tab shows the new output format
        activity.viewPager.setCurrentItem(0);
        // Returning to the recorder page refreshes tvOutputInfo. Spacing is collapsed so only the
        // words count: format index 1, rate index 1 and stereo give WAV 44.1k STEREO.
        idle();
        assertEquals("WAV 44.1k STEREO", ((android.widget.TextView) activity.findViewById(R.id.tvOutputInfo)).getText().toString().replaceAll(" +", " "));
    }

    @Test
    public void summariesShowFormatRateBitrateFolderMemoryAndVersion() {
        String folder = app.settings.recordingsFolder;
        ShadowStatFs.registerStats(folder, 1000, 250, 250); // 4096-byte blocks: 1 MB free of 4 MB
        openSettingsTab();
        assertEquals("M4A (AAC)", summary("RecordingFormat"));
        assertEquals("16 kHz", summary("SampleRate"));
        assertEquals("128 kbps", summary("EncoderBitate"));
        assertEquals("Default", summary("AudioSource"));
        assertEquals(folder, summary("RecordingsFolder"));
        // The worked numbers: 250 free blocks of 4096 bytes are 1,024,000 bytes, shown as 1000 kB.
        // 1000 blocks are 4,096,000 bytes, about 3.906 MB, shown as 3.91 MB. 250 of 1000 blocks is
        // 25%.
        assertEquals("Free 1000 kB of 3.91 MB (25%)", summary("AvailableMemory"));
        assertEquals("Version 1.0", summary("VersionName"));
        assertEquals(app.getString(R.string.stop_on_call_summary), summary("StopOnCall"));

        // Bitrate index 1 shows 320 kbps, against the 128 kbps default checked above.
        pref("EncoderBitate").callChangeListener("1");
        assertEquals("320 kbps", summary("EncoderBitate"));
        // WAV takes no bitrate: the bitrate entry is disabled with its note
        pref("RecordingFormat").callChangeListener("1");
        assertEquals("WAV", summary("RecordingFormat").substring(0, 3));
        assertFalse(pref("EncoderBitate").isEnabled());
        assertEquals(app.getString(R.string.encoder_bitrate_not_available), summary("EncoderBitate"));
        // Sample-rate index 6 shows 8 kHz, against the 16 kHz default.
        pref("SampleRate").callChangeListener("6");
        assertEquals("8 kHz", summary("SampleRate"));
        // the phone-call source rules out stop on call
        pref("AudioSource").callChangeListener("4");
        assertEquals(app.getString(R.string.aud_src_phone_call), summary("AudioSource"));
        assertFalse(pref("StopOnCall").isEnabled());
        assertEquals(app.getString(R.string.stop_on_call_not_available), summary("StopOnCall"));
        // Any other source brings stop on call back; index 1 is used here.
        pref("AudioSource").callChangeListener("1");
        assertTrue(pref("StopOnCall").isEnabled());
    }

    @Test
    public void stopOnCallAsksForPhoneStateAndFollowsTheAnswer() {
        openSettingsTab();
        pref("StopOnCall").performClick();
        // without the permission the tick is rolled back and the permission is asked (code 11)
        assertFalse(app.settings.stopOnCall);
        assertFalse(((CheckBoxPreference) pref("StopOnCall")).isChecked());
        // 11 is the request code the activity uses for phone state. The same code has to be passed
        // back to onRequestPermissionsResult.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant in the shadow also lets the later click turn the setting off without asking
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(11, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted answer sets the setting, saves it and ticks the box.
        assertTrue(app.settings.stopOnCall);
        assertTrue(stored().getBoolean("StopOnCall", false));
        assertTrue(((CheckBoxPreference) pref("StopOnCall")).isChecked());

        // with the permission a click simply turns it off and on
        pref("StopOnCall").performClick();
        assertFalse(app.settings.stopOnCall);
        assertFalse(stored().getBoolean("StopOnCall", true));
    }

    @Test
    public void refusedPhoneStateTurnsStopOnCallOffAndExplains() {
        openSettingsTab();
        pref("StopOnCall").performClick();
        // With a rationale due, a denied answer shows a toast and a rationale dialog. The change
        // listener stays attached, so the box still responds afterwards.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        activity.onRequestPermissionsResult(11, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.perm_phone_state_rejected_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(app.settings.stopOnCall);
        assertFalse(((CheckBoxPreference) pref("StopOnCall")).isChecked());
        assertNotNull(pref("StopOnCall").getOnPreferenceChangeListener());
        androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // The positive button must issue a new request. assertNotSame compares the request
        // records, and the new one carries code 11 again.
        Object first = shadowOf(activity).getLastRequestedPermission();
        rationale.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void statusBarShortcutGoesOnAndOff() {
        openSettingsTab();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ticking posts the shortcut notification under id 3, and unticking cancels it.
        pref("StatusBarEnabled").performClick();
        assertTrue(app.settings.statusBarEnabled);
        assertTrue(stored().getBoolean("StatusBarEnabled", false));
        assertNotNull(shadowOf(nm).getNotification(3));
        pref("StatusBarEnabled").performClick();
        assertFalse(app.settings.statusBarEnabled);
        assertNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void aboutEntriesSendTheirIntents() {
        // a store that opens market links keeps "More apps"
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // A ResolveInfo registered for the market intent makes the package manager report a store,
        // which keeps the MoreApps entry. The next test registers none, and the entry is gone.
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        openSettingsTab();

        pref("SendFeedback").performClick();
        // SendFeedback starts an intent that carries the mail intent in EXTRA_INTENT, with a
        // subject ending in (S).
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(S)"));
        pref("MoreApps").performClick();
        assertEquals(app.moreAppsUrl, next().getDataString());
        pref("Facebook").performClick();
        assertEquals("https://www.facebook.com/examplepage/", next().getDataString());
        pref("Instagram").performClick();
        // Instagram is opened by package name rather than by a link.
        assertEquals("com.instagram.android", next().getPackage());
        pref("Twitter").performClick();
        assertEquals("https://twitter.com/exampleuser", next().getDataString());
    }

    @Test
    public void moreAppsEntryIsRemovedWithoutAStore() {
        // No ResolveInfo is registered here, so the market intent finds no store.
        openSettingsTab();
        assertNull(pref("MoreApps"));
        assertNotNull(pref("SendFeedback"));
    }

    /**
     * Takes the next started activity in order, so each click is checked against the intent it
     * started; an empty queue fails at once.
     */
    Intent next() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }
}
