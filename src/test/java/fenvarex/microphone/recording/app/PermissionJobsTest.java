/*
 * Covers the start-up permission request that MainActivity makes for record and storage access,
 * with request code 10. firstStart opens the activity with SHOW_PLAYER and no permissions granted.
 * Tests answer by calling onRequestPermissionsResult directly. A full grant finishes the activity
 * and restarts it with the same extras and freshly loaded settings. A denial shows a toast and
 * then either a rationale dialog that asks again or, when the system will not ask again, a hint
 * pointing to the system settings.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    /**
     * The set the activity requests; ManageRecordingsTest grants it so that no request is made.
     */
    static final String[] RECORD_PERMS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    VoicerecApp app;
    MainActivity activity;

    @Before
    public void firstStart() {
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class).putExtra("SHOW_PLAYER", true);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (activity != null) activity.stopUiTimer(); // its Timer would move the shared clock of later tests
    }

    void answer(int result) {
        // Gives the same result for all three permissions.
        int[] results = {result, result, result};
        activity.onRequestPermissionsResult(10, RECORD_PERMS, results);
    }

    @Test
    public void firstStartAsksForRecordAndStoragePermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(RECORD_PERMS, request.requestedPermissions);
        // nothing listens to the microphone before the grant
        assertEquals(0, app.recordState);
    }

    @Test
    public void grantRestartsTheActivityWithSettingsLoaded() {
        // a value stored meanwhile (another screen, a restore) is picked up by the reload
        app.getSharedPreferences("SaAppSettings", 0).edit().putInt("SampleRate", 1).commit();
        shadowOf(app).grantPermissions(RECORD_PERMS);
        answer(PackageManager.PERMISSION_GRANTED);

        assertTrue(activity.isFinishing());
        // 1 is the value stored before the grant, which shows the settings were reloaded.
        assertEquals(1, app.settings.sampleRate);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart keeps SHOW_PLAYER from the original launch intent.
        assertTrue(restart.getBooleanExtra("SHOW_PLAYER", false));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the permissions are held, the restarted activity makes no request.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(1, app.recordState); // listening
        // The stored SampleRate of 1 shows up as 44.1k in the output summary, where a plain start
        // shows 16k.
        assertEquals("M4A 44.1k 128 kbps MONO", ((TextView) again.findViewById(R.id.tvOutputInfo)).getText().toString());
        // The second activity's timer is stopped as well.
        again.stopUiTimer();
    }

    @Test
    public void refusalAsksAgainWithTheRationale() {
        // Marks RECORD_AUDIO as one the system would explain again, which selects the rationale
        // path.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(PackageManager.PERMISSION_DENIED);

        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.perms_main_rejected_msg), ShadowToast.getTextOfLatestToast());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.perms_main_rationale_msg),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows that the rationale's OK asked again, with the same code and
        // permissions.
        assertNotSame(first, request);
        assertEquals(10, request.requestCode);
        assertArrayEquals(RECORD_PERMS, request.requestedPermissions);
    }

    @Test
    public void partGrantIsARefusal() {
        // Only RECORD_AUDIO is granted; the activity stays open and treats this as a refusal.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(10, RECORD_PERMS, results);
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.perms_main_rejected_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalForGoodPointsToTheSystemSettings() {
        // "don't ask again": the system will not show the request, so only the hint is shown
        answer(PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) hint.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Go to Settings->Permissions"));
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the hint makes no new request: the last request is still the first one.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
    }
}
