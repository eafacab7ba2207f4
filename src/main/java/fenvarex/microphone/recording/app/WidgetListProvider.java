/*
 * Builds and maintains the app's list widgets. onUpdate records the widget ids in the app and
 * builds each widget's RemoteViews with a title, a collection bound to WidgetListService and click
 * intents that open MainActivity. It then asks the app to refresh widgets, while onDeleted removes
 * the deleted ids and refreshes the rest.
 */
package fenvarex.microphone.recording.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class WidgetListProvider extends AppWidgetProvider {
    static RemoteViews buildRemoteViews(Context context, int appWidgetId) {
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();

        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_list);

        views.setTextViewText(R.id.wlTitle, app.getResources().getString(R.string.voicerec_app_name));

        Intent intent = new Intent(app, WidgetListService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Turning the intent into its own URI as data makes intents for different widget ids
        // compare unequal, since Intent.filterEquals ignores extras; without it, the widgets could
        // share one list factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(R.id.listViewWidget, intent);
        views.setEmptyView(R.id.listViewWidget, R.id.empty_view);

        Intent logoIntent = new Intent(app, MainActivity.class);
        logoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        logoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 5 separates this PendingIntent from the list template's code 4 and the
        // notifications' codes 0 to 3 (3 is Pause/Resume), so none replaces another.
        PendingIntent logoPendingIntent = PendingIntent.getActivity(app, 5, logoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.wlLogo, logoPendingIntent);
        views.setOnClickPendingIntent(R.id.wlTitle, logoPendingIntent);

        Intent clickIntent = new Intent(context, MainActivity.class);
        // Serves as the template for list item clicks, which Android combines with each item's
        // fill-in intent; request code 4 keeps it separate from the logo's.
        PendingIntent clickPI = PendingIntent.getActivity(context, 4, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.listViewWidget, clickPI);

        return views;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();
        app.updateWidgetIds(null, appWidgetIds);
        app.updateWidgets();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        VoicerecApp app = (VoicerecApp) context.getApplicationContext();
        // New ids are passed as the first argument and removed ids as the second, matching the
        // call in onDeleted.
        app.updateWidgetIds(appWidgetIds, null);
        for (int i = 0; i < N; i++) {
            RemoteViews views = buildRemoteViews(context, appWidgetIds[i]);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        app.updateWidgets();
    }
}
