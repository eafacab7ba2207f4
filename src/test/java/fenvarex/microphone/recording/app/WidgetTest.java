/*
 * Robolectric tests of the home-screen recordings widget. Each test places widgets through the
 * shadow AppWidgetManager and writes WAV files with PlayJobsTest.wav into the app's recordings
 * folder. It then builds the app's RemoteViewsService, takes its factory and inflates rows to read
 * texts, visibilities and click fill-in intents. The maxWidgetItems setting decides how many
 * recordings get rows and whether a trailing "more" row is added. Other tests cover the empty
 * text, the boot receiver refreshing the list, and the app's widgetIds map following placed and
 * deleted widgets.
 */
package fenvarex.microphone.recording.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** Home-screen widget: WidgetListProvider, WidgetListService/Factory rows, empty text, BootReceiver refresh. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    VoicerecApp app;
    File dir;
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // The cast only holds while the test application is VoicerecApp; app, dir and widgets are
        // rebuilt before each test.
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
        // Recordings must be written here, the folder named by the app's settings, for the factory
        // to list them.
        dir = new File(app.settings.recordingsFolder);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The factory the widget host gets from the app's RemoteViewsService. */
    RemoteViewsService.RemoteViewsFactory factory() {
        Intent intent = new Intent(app, WidgetListService.class);
        // The service is built through onCreate first, then asked for its factory with the same
        // intent, as a widget host would do.
        return Robolectric.buildService(WidgetListService.class, intent).create().get().onGetViewFactory(intent);
    }

    View row(RemoteViewsService.RemoteViewsFactory f, int position) {
        // apply inflates the RemoteViews into real views so findViewById can read them; the
        // FrameLayout only serves as parent.
        return f.getViewAt(position).apply(app, new FrameLayout(app));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The fill-in intent a row gives the widget's click template. */
    static Intent fillIn(RemoteViews views) throws Exception {
        // The click fill-in intent has no public getter, so this reads the RemoteViews' private
        // action list by reflection, keyed on the framework's internal names mActions,
        // SetOnClickResponse, mResponse and mFillIntent.
        for (Object action : (List<?>) field(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                return (Intent) field(field(action, "mResponse"), "mFillIntent");
            }
        }
        // Null when the row set no click response.
        return null;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search climbs the superclasses
        // until one declares the name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void widgetListsRecordingsWithMoreRowPastTheLimit() throws Exception {
        // Modification times are 100 s apart, making c the newest; it is expected in row 0, so the
        // newest comes first.
        PlayJobsTest.wav(dir, "a.wav", 3000, 1000000000000L);
        PlayJobsTest.wav(dir, "b.wav", 4000, 1000000100000L);
        String c = PlayJobsTest.wav(dir, "c.wav", 65000, 1000000200000L);
        // Three recordings against a limit of 2 give two rows plus one "more" row, hence the count
        // of 3.
        app.settings.maxWidgetItems = 2;
        int id = widgets.createWidget(WidgetListProvider.class, R.layout.widget_list);
        // Placing a widget must record its id in the app's widgetIds.
        assertTrue(app.widgetIds.containsKey(id));
        assertEquals("Voice Recorder", text(widgets.getViewFor(id), R.id.wlTitle));

        RemoteViewsService.RemoteViewsFactory f = factory();
        assertEquals(3, f.getCount()); // 2 rows + "+1"
        View first = row(f, 0);
        assertEquals("c", text(first, R.id.wlRecName));
        // The 65000 ms recording is shown as 1:05 after its modification time, followed by its
        // size.
        assertEquals(new RecordingItem(c).formatModified(app) + " \u2022 1:05 (52 B)", text(first, R.id.wlInfo));
        assertEquals(View.GONE, first.findViewById(R.id.wlMoreItem).getVisibility());
        // Tapping a row hands the recording's path to the click template under WIDGET_ITEM_PATH.
        assertEquals(c, fillIn(f.getViewAt(0)).getStringExtra("WIDGET_ITEM_PATH"));

        View more = row(f, 2);
        // The more row counts what was left out: 3 recordings minus 2 rows gives "+1".
        assertEquals("+1 Recordings", text(more, R.id.wlMoreItem));
        assertEquals(View.VISIBLE, more.findViewById(R.id.wlMoreItem).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.wlRecName).getVisibility());
        assertTrue(fillIn(f.getViewAt(2)).getBooleanExtra("WIDGET_LIST_ITEM_MORE_CLICKED", false));
    }

    @Test
    public void widgetShowsEmptyTextWithoutRecordings() {
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a launcher: each update replaces the views
        int id = widgets.createWidget(WidgetListProvider.class, R.layout.widget_list);
        // With no files the host shows the empty view's text and the factory has no rows.
        assertEquals("No recordings", text(widgets.getViewFor(id), R.id.empty_view));
        assertEquals(0, factory().getCount());
        // the list and taps stay for recordings made later
        widgets.getViewFor(id).findViewById(R.id.wlTitle).performClick();
        // A title tap must still open MainActivity even after the views were recreated for an
        // empty list.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootReceiverRefreshesTheWidgetList() throws Exception {
        // The factory is taken while the folder is still empty, so count 0 is its starting state.
        widgets.createWidget(WidgetListProvider.class, R.layout.widget_list);
        RemoteViewsService.RemoteViewsFactory f = factory();
        assertEquals(0, f.getCount());
        String a = PlayJobsTest.wav(dir, "a.wav", 3000, 1000000000000L);
        // The boot broadcast must refresh both the widget's factory and the app's recordingCount
        // and visibleFiles.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, f.getCount());
        assertEquals("a", text(row(f, 0), R.id.wlRecName));
        assertEquals(1, app.recordingCount);
        assertEquals(a, app.visibleFiles.get(0).path);
    }

    // ---- rules ----

    @Test
    public void moreRowOnlyAppearsAboveTheLimit() throws Exception {
        // Exactly as many recordings as the limit gives no more row: 2 rows, and the last row's
        // more item stays hidden.
        app.settings.maxWidgetItems = 2;
        PlayJobsTest.wav(dir, "a.wav", 3000, 1000000000000L);
        PlayJobsTest.wav(dir, "b.wav", 3000, 1000000100000L);
        RemoteViewsService.RemoteViewsFactory f = factory();
        assertEquals(2, f.getCount());
        assertEquals(View.GONE, row(f, 1).findViewById(R.id.wlMoreItem).getVisibility());
    }

    @Test
    public void widgetIdsFollowPlacedAndDeletedWidgets() {
        // Two widgets are placed so deleting one can be checked against the one kept.
        int[] ids = widgets.createWidgets(WidgetListProvider.class, R.layout.widget_list, 2);
        // onDeleted is called on a fresh provider and must drop only the deleted id from the app's
        // map.
        new WidgetListProvider().onDeleted(app, new int[] {ids[0]});
        assertFalse(app.widgetIds.containsKey(ids[0]));
        assertTrue(app.widgetIds.containsKey(ids[1]));

        app.widgetIds.clear(); // a new process: widgets placed earlier are found again
        app.loadWidgetIds();
        // ids[0] is expected back too: it was only removed through onDeleted, and the shadow
        // manager still lists both placed widgets.
        assertTrue(app.widgetIds.containsKey(ids[0]) && app.widgetIds.containsKey(ids[1]));
    }
}
