/*
 * Backs the folder chooser's list with rows built from activity.app.folderNames, which is read
 * fresh on every call, so the count, the items and the rows follow whatever that list holds at the
 * time. Each row is inflated once, and its icon and name views are cached in a ViewHolder stored
 * as the view's tag so reused rows are only rebound. The entry ".." gets the back icon and every
 * other name gets the folder icon. If building a row throws, the exception is printed and a blank
 * untagged View is returned.
 */
package fenvarex.microphone.recording.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the names in app.folderNames for the folder chooser. ".." is the entry for moving up.
 */
public class FolderListAdapter extends BaseAdapter {

    private MainActivity activity;
    private LayoutInflater inflater;

    public FolderListAdapter(MainActivity mainActivity){
        activity = mainActivity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return activity.app.folderNames.size();
    }

    @Override
    public String getItem(int i) {
        return activity.app.folderNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an id names a different folder whenever folderNames
        // changes.
        return i;
    }

    static class ViewHolder {
        ImageView icon;
        TextView nameView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder = new ViewHolder();
            View view;

            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.set_folder_dialog_item, null);
                holder.nameView = (TextView) view.findViewById(R.id.txt_SFDI);
                holder.icon = (ImageView) view.findViewById(R.id.img_SFDI);
                view.setTag(holder);
            } else {
                // Reused rows carry their holder in the tag. Only one view type exists, so a
                // tagged row always holds a ViewHolder; the untagged empty view of a failed row is
                // replaced above.
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            String name = activity.app.folderNames.get(position);

            if (name.equals("..")) {
                holder.icon.setImageResource(R.drawable.ic_back);
            } else  {
                holder.icon.setImageResource(R.drawable.ic_folder);
            }

            holder.nameView.setText(name);
            // Even positions use sfd_0 and odd ones sfd_1, so rows 0, 1 and 2 get sfd_0, sfd_1 and
            // sfd_0.
            view.setBackgroundColor(activity.app.getColorRes((position % 2 == 0) ? R.color.sfd_0 : R.color.sfd_1));
            return view;
        }
        catch (Exception e) { e.printStackTrace(); }
        return new View(activity);
    }
}
