/*
 * Reloads the app's recording file list on each factory request, then returns a new
 * WidgetListFactory built from the widget's intent.
 */
package fenvarex.microphone.recording.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        VoicerecApp app = (VoicerecApp) getApplication();
        app.reloadFiles();
        return (new WidgetListFactory(getApplicationContext(), intent));
    }
}
