/*
 * Supplies the player screen's pager with up to two fragments. Both fragments read shared static
 * state rather than arguments: the current file path comes from FilePlayActivity, and the list and
 * the playing index come from PlaylistManager. The page count starts at 1 and is raised by
 * setPageCount.
 */
package common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.io.File;

import fenvarex.microphone.recording.app.FilePlayActivity;
import fenvarex.microphone.recording.app.R;

/**
 * Pages of the player screen: page 0 shows the current file, page 1 the playlist with the playing
 * item marked. A page's view is rebuilt each time the pager gets the adapter again.
 */
public class FilePagerAdapter extends FragmentPagerAdapter {
    /**
     * With 1, only the current-file page is shown; the playlist page appears once the count is
     * raised to 2.
     */
    private int pageCount = 1;

    public FilePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the current file, and every other position is the playlist.
        return position == 0 ? new CurrentFilePage() : new PlaylistPage();
    }

    /** Name and folder of the file the player screen plays. */
    public static class CurrentFilePage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_current_file, container, false);
            // When no file is set, the layout's default texts stay in place.
            if (FilePlayActivity.file != null) {
                File file = new File(FilePlayActivity.file);
                ((TextView) view.findViewById(R.id.page_file_name)).setText(file.getName());
                ((TextView) view.findViewById(R.id.page_file_folder)).setText(file.getParent());
            }
            return view;
        }
    }

    /**
     * The shared playlist. Tapping an item tells the player screen its index (message 29) and
     * then its path to play (message 30).
     */
    public static class PlaylistPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_playlist, container, false);
            ListView listView = (ListView) view.findViewById(R.id.page_playlist_list);
            // The adapter holds the shared list itself, not a copy, so it shows whatever
            // PlaylistManager last filtered or sorted into it.
            listView.setAdapter(new ArrayAdapter<AudioItem>(getActivity(), android.R.layout.simple_list_item_1,
                    PlaylistManager.playlistItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    // Replaces the adapter's default text, which is the item's toString, with the
                    // file name.
                    row.setText(getItem(position).getFile().getName());
                    // Set on every bind because rows are recycled, so a reused row does not keep
                    // an old highlight.
                    row.setBackgroundResource(position == PlaylistManager.getCurrentIndex()
                            ? R.color.playlist_row_playing : R.color.playlist_row_normal);
                    return row;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The index is sent first and the path to play second, one message each.
                    FilePlayActivity.sendMessageWithArg(29, position);
                    FilePlayActivity.sendMessageWithPath(30, PlaylistManager.playlistItems.get(position).getFile().getPath());
                }
            });
            return view;
        }
    }
}
