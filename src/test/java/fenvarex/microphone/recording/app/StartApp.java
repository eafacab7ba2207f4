package fenvarex.microphone.recording.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import java.util.List;

/**
 * Starts the app in its host: Robolectric builds the Application named in the manifest, starts the
 * activity that the MAIN/LAUNCHER filter names, and prints what its first screen shows.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        String name = found.get(0).activityInfo.name;
        launch.setClassName(app, name);
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application : " + app.getClass().getName());
        System.out.println("Activity    : " + name);
        System.out.println("Title       : " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Status      : " + ((TextView) activity.findViewById(R.id.tvRemaining)).getText());
        System.out.println("Output      : " + ((TextView) activity.findViewById(R.id.tvOutputInfo)).getText());
    }
}
