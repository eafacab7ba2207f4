package fenvarex.microphone.recording.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the app in its host: Robolectric builds the Application named in the manifest, starts the
 * activity that the MAIN/LAUNCHER filter names, and prints what its first screen shows.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Grants the record permissions and starts the activity the MAIN/LAUNCHER filter names. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionJobsTest.RECORD_PERMS);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first match is used. get(0) throws if the manifest names no launcher activity.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        String name = found.get(0).activityInfo.name;
        // Makes the intent explicit for the class that resolved.
        launch.setClassName(app, name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), launch).setup();
        // Runs posted work so the views show their first content before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println("Application : " + activity.getApplication().getClass().getName());
        System.out.println("Activity    : " + activity.getClass().getName());
        System.out.println("Title       : " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Status      : " + ((TextView) activity.findViewById(R.id.tvRemaining)).getText());
        System.out.println("Output      : " + ((TextView) activity.findViewById(R.id.tvOutputInfo)).getText());
    }
}
