/*
 * Drives the info screen under Robolectric, building it once and then clicking each row in turn to
 * check the text it shows and the intents it starts. The shared application supplies the expected
 * strings, and the chosen helper unwraps chooser intents so each assertion sees the inner intent.
 * Each click queues at most one started intent on the shadow, and the next read takes it off, so
 * the order of clicks and reads matters.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * Used both to read expected resource strings and to reach the package manager, whose shadow
     * is later taught to resolve the policy intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next started intent off the queue, requires it to be a chooser, and returns the
     * intent wrapped inside it.
     */
    private static Intent chosen(ShadowActivity shadow) {
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void infoTextAndRows() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        String info = ((TextView) activity.findViewById(R.id.app_info_content)).getText().toString();
        // The info text must end with a space and then the version string; the message argument
        // prints the whole text if the check fails.
        assertTrue(info, info.endsWith(" " + app.getString(R.string.name_version_code)));
        assertTrue(info.contains(app.getString(R.string.app_info)));

        // privacy policy opens only when something can show it
        activity.findViewById(R.id.layout_privacy_policy).performClick();
        // No activity can handle the policy link yet, so the click starts nothing and the queue
        // stays empty.
        assertNull(shadow.getNextStartedActivity());
        Intent policy = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://policy.example/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a fake browser for this exact view intent makes it resolvable, so the second
        // click starts an intent whose data matches the registered link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(policy, browser);
        activity.findViewById(R.id.layout_privacy_policy).performClick();
        assertEquals(policy.getData(), shadow.getNextStartedActivity().getData());

        activity.findViewById(R.id.layout_rate_app).performClick();
        // The rate row goes through a chooser to a mail intent whose subject is the mail title
        // string.
        Intent mail = chosen(shadow);
        assertEquals("mailto:feedback@recorder.example", mail.getDataString());
        assertEquals(app.getString(R.string.title_mail), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.layout_share_app).performClick();
        Intent share = chosen(shadow);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the store page for this app, built from the running package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.tv_feedback).performClick();
        Intent feedback = chosen(shadow);
        // Feedback uses a send-to action aimed at the same mail address as the rate row.
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:feedback@recorder.example", feedback.getDataString());

        activity.findViewById(R.id.btn_back).performClick();
        // Back only finishes the activity, so the check is isFinishing rather than a destroyed
        // state.
        assertTrue(activity.isFinishing());
    }
}
