/*
 * Launches the app through StartApp and checks the first screen: the activity must be
 * MainActivity, open on its recorder page, with the default toolbar title, hint text and output
 * summary.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherIntentOpensRecorderTab() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch();
        // Class names are compared before the cast, so a wrong activity fails the assertion
        // instead of throwing ClassCastException.
        assertEquals(MainActivity.class.getName(), controller.get().getClass().getName());
        MainActivity activity = (MainActivity) controller.get();

        // Page 0 of the view pager is the recorder tab that the toolbar title names.
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("Recorder", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Press the button to record",
                ((TextView) activity.findViewById(R.id.tvRemaining)).getText().toString());
        // defaults: M4A, 16 kHz, 128 kbps, mono
        assertEquals("M4A 16k 128 kbps MONO",
                ((TextView) activity.findViewById(R.id.tvOutputInfo)).getText().toString());
        controller.pause();
    }
}
