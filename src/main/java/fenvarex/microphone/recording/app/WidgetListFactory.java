/*
 * Builds the rows of an app widget's collection view from app.visibleFiles, reading the list on
 * every call. When the list is longer than settings.maxWidgetItems, it shows that many recordings
 * plus one row reading "+N recordings". Each row sets a click fill-in intent: the recording's path
 * for a normal row, or a flag for the summary row. The lifecycle callbacks do nothing, because no
 * data is cached.
 */
package fenvarex.microphone.recording.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory
{

    VoicerecApp app;
    public WidgetListFactory(Context context, Intent intent)
    {
        app = (VoicerecApp)context.getApplicationContext();
    }

    public void onCreate()
    {
    }

    public void onDataSetChanged()
    {
    }

    public void onDestroy()
    {
    }

    /**
     * Strictly greater than. With a limit of 25, 25 files show 25 rows, and 26 files show 25 rows
     * plus the summary row.
     */
    boolean isOverLimit(int total)
    {
        return (total > app.settings.maxWidgetItems);
    }

    public int getCount()
    {
        // Read on every call, so the count follows the current list.
        int total = app.visibleFiles.size();
        if(isOverLimit(total))
        {
            // limited list => add row for "xx more..." etc.
            return app.settings.maxWidgetItems + 1;
        }
        return total;
    }

    public long getItemId(int position)
    {
        return position;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public RemoteViews getViewAt(int position)
    {
        RemoteViews row = new RemoteViews(app.getPackageName(), R.layout.widget_list_item);
        int total = app.visibleFiles.size();
        boolean isLimited = isOverLimit(total);

        RecordingItem item;
        try
        {
            // The list can shrink between getCount and this call. A failed lookup or a null entry
            // yields an empty row. For the summary row, position equals the limit, which exists
            // because total exceeds it.
            item = app.visibleFiles.get(position);
            if(item == null)
                return row;
        }
        catch(Exception e)
        {
            return row;
        }

        // For example, 30 files with a limit of 25 give position 25 the text "+5 recordings".
        if(isLimited && position >= app.settings.maxWidgetItems)
        {
            row.setTextViewText(R.id.wlMoreItem, "+" +
                    (total - app.settings.maxWidgetItems) + " " + app.getStringRes(R.string.recordings));
            // RemoteViews.setViewPadding exists only from Jelly Bean on, so older devices keep the
            // layout's padding.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                row.setViewPadding(R.id.wlRecRow, app.dpToPx(6), app.dpToPx(1), app.dpToPx(6), app.dpToPx(1));

            row.setViewVisibility(R.id.wlRecName, View.GONE);
            row.setViewVisibility(R.id.wlInfo, View.GONE);
            row.setViewVisibility(R.id.wlMoreItem, View.VISIBLE);

            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("WIDGET_LIST_ITEM_MORE_CLICKED", true);
            row.setOnClickFillInIntent(R.id.wlRecRow, fillInIntent);
        }
        else
        {
            row.setTextViewText(R.id.wlRecName, item.getBaseName());
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("WIDGET_ITEM_PATH", item.path);
            row.setOnClickFillInIntent(R.id.wlRecRow, fillInIntent);

            // A negative duration means unknown. The probed value is stored on the item, so later
            // calls reuse it.
            if(item.durationMs < 0)
            {
                // duration not known => read it
                item.durationMs = RecordingItem.probeDuration(item.path);
            }

            String info = item.formatModified(app);
            info += " \u2022 " + item.getDurationText();
            info += " (" + item.getSizeText() + ")";
            row.setTextViewText(R.id.wlInfo, info);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                row.setViewPadding(R.id.wlRecRow, app.dpToPx(10), app.dpToPx(4), app.dpToPx(10), app.dpToPx(4));

            row.setViewVisibility(R.id.wlRecName, View.VISIBLE);
            row.setViewVisibility(R.id.wlInfo, View.VISIBLE);
            row.setViewVisibility(R.id.wlMoreItem, View.GONE);
        }
        return row;
    }

    public RemoteViews getLoadingView()
    {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    public int getViewTypeCount()
    {
        // Both kinds of row share one layout, switched by view visibility, so one view type is
        // enough.
        return 1;
    }

    public boolean hasStableIds()
    {
        return true;
    }
}
