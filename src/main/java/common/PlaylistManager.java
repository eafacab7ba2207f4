/*
 * Builds and shows the recordings list. refresh() lists the given folders into allItems, and
 * filter() copies the matching items into the static playlistItems that other screens read. The
 * sort methods reorder that shared list in place. getView binds each row and passes taps and
 * long-presses back to the list screen, except that in select mode a tap toggles the item's tick.
 * The playing index is static and is set from outside.
 */
package common;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import fenvarex.microphone.recording.app.ListFileActivity;
import fenvarex.microphone.recording.app.R;

/**
 * Adapter of the recordings list: the audio files found directly inside the folders given by the
 * list screen. The shown (filtered, sorted) items are the shared static playlistItems, and the
 * current (playing) index is shared too. Rows play on tap, open the item menu on long-press, and
 * tick items in select mode.
 */
public class PlaylistManager extends BaseAdapter {
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".m4a", ".3gp", ".amr", ".aac"};

    /**
     * Shared with the player screen and its playlist page, which read this same list object.
     */
    public static List<AudioItem> playlistItems = new ArrayList<AudioItem>();
    /**
     * -1 means no row is marked as playing.
     */
    private static int currentIndex = -1;

    private final ListFileActivity listFileActivity;
    private final File[] dirs;
    private final List<AudioItem> allItems = new ArrayList<AudioItem>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
    private String query = "";
    private boolean selectMode = false;

    public PlaylistManager(ListFileActivity listFileActivity, File saveDir, File oldDir1, File oldDir2, File oldDir3,
                           File v9Dir, File sdCardDir) {
        this.listFileActivity = listFileActivity;
        // The folders keep a fixed order; null entries and repeats are allowed and are handled by
        // refresh().
        this.dirs = new File[]{saveDir, oldDir1, oldDir2, oldDir3, v9Dir, sdCardDir};
        refresh();
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** Scans the folders again and re-applies the search text. */
    public void refresh() {
        allItems.clear();
        List<String> scanned = new ArrayList<String>();
        for (File dir : dirs) {
            // Folders are compared by path string, so the same folder given twice is listed only
            // once.
            if (dir == null || scanned.contains(dir.getPath())) {
                continue;
            }
            scanned.add(dir.getPath());
            // listFiles gives null when the folder is missing or can't be read, and such folders
            // are skipped.
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Takes only files directly inside the folder; subfolders are not searched.
                if (file.isFile() && isAudio(file.getName())) {
                    allItems.add(new AudioItem(file));
                }
            }
        }
        // Rebuilds playlistItems in scan order, so an earlier sort is not kept after a refresh.
        filter(query);
    }

    private static boolean isAudio(String name) {
        // The US locale keeps the extension match independent of the device language, so
        // "TAKE.MP3" still counts.
        String lower = name.toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the items whose file name contains the text (ignoring case); "" keeps all. */
    public void filter(String text) {
        query = text;
        String lower = text.toLowerCase(Locale.getDefault());
        // The shared list is cleared and refilled rather than replaced, so anything holding the
        // reference sees the new contents.
        playlistItems.clear();
        for (AudioItem item : allItems) {
            if (item.getFile().getName().toLowerCase(Locale.getDefault()).contains(lower)) {
                playlistItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    private void sort(Comparator<AudioItem> comparator, boolean ascending) {
        // Collections.sort is stable, so items that compare equal keep their relative order;
        // reverseOrder gives the descending order.
        Collections.sort(playlistItems, ascending ? comparator : Collections.reverseOrder(comparator));
    }

    public void sortByDate(boolean ascending) {
        sort(new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem a, AudioItem b) {
                return Long.compare(a.getFile().lastModified(), b.getFile().lastModified());
            }
        }, ascending);
    }

    public void sortByName(boolean ascending) {
        sort(new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem a, AudioItem b) {
                return a.getFile().getName().compareToIgnoreCase(b.getFile().getName());
            }
        }, ascending);
    }

    public void sortByDuration(boolean ascending) {
        sort(new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem a, AudioItem b) {
                return Long.compare(a.getDuration(), b.getDuration());
            }
        }, ascending);
    }

    public void sortBySize(boolean ascending) {
        sort(new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem a, AudioItem b) {
                return Long.compare(a.getFile().length(), b.getFile().length());
            }
        }, ascending);
    }

    /** Index of the item with this path, or -1 (also for null). */
    public int indexOfPath(String path) {
        if (path == null) {
            return -1;
        }
        for (int i = 0; i < playlistItems.size(); i++) {
            if (playlistItems.get(i).getFile().getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    public List<AudioItem> getItems() {
        return playlistItems;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /** Switches select mode; the ticks start empty each time. */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Ticks are cleared on all items, including those hidden by the current filter.
        for (AudioItem item : allItems) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlistItems.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlistItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is filtered or sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Listeners that don't depend on the item are attached only once, when a row is inflated.
        if (row == null) {
            row = LayoutInflater.from(listFileActivity).inflate(R.layout.item_playlist_row, parent, false);
            row.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the row's click and long-click still fire after the
                    // menus are hidden.
                    listFileActivity.hideMenus();
                    return false;
                }
            });
        }
        final AudioItem item = getItem(position);
        File file = item.getFile();
        TextView nameView = (TextView) row.findViewById(R.id.row_file_name);
        TextView infoView = (TextView) row.findViewById(R.id.row_file_info);
        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.row_check);

        nameView.setText(file.getName());
        infoView.setText(dateFormat.format(new Date(file.lastModified()))
                + "  " + Formatter.formatFileSize(listFileActivity, file.length()));
        checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.isSelected());
        // The playing row is highlighted only outside select mode; the background is set on every
        // bind because rows are recycled.
        row.setBackgroundResource(!selectMode && position == currentIndex
                ? R.color.playlist_row_playing : R.color.playlist_row_normal);

        // Set on every bind because a recycled row shows a different item.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    item.setSelected(!item.isSelected());
                    // Updates the box directly, so no rebind of the list is needed.
                    checkBox.setChecked(item.isSelected());
                } else {
                    listFileActivity.playFile(item.getFile().getPath());
                }
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true keeps the long press from also counting as a click.
                listFileActivity.showItemLongClickMenu(item);
                return true;
            }
        });
        return row;
    }
}
