/*
 * Binds each entry of app.recordingFiles to a list row showing name, extension, date, size and
 * duration. It colours the current path red and gives selected paths a different background. When
 * any path is selected, the rows enter selection mode, which hides the row menu; outside it, the
 * menu opens RecordingDialogs options for that item. Recycled rows reuse a ViewHolder stored as
 * the view's tag.
 */
package fenvarex.microphone.recording.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter over app.recordingFiles; checkbox clicks toggle paths in app.selectedPaths and refresh
 * the list.
 */
public class RecordingListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private MainActivity activity;

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        CheckBox cbItemCheck;
        LinearLayout layItemBg;
        LinearLayout layItemMenu;
        TextView tvItemFilename;
        TextView tvItemExt;
        TextView tvItemDate;
        TextView tvItemDuration;
        TextView tvItemSize;
        ImageView ivMenu;
    }

    public RecordingListAdapter(MainActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return activity.app.recordingFiles.size();
    }

    /**
     * An index outside the list logs the error and yields a new empty RecordingItem instead of
     * throwing.
     */
    @Override
    public RecordingItem getItem(int position) {
        try {
            return activity.app.recordingFiles.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return new RecordingItem();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable across reloads of the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            View view = convertView;

            // Computed once per bind: a single selected path puts every row into selection mode.
            final boolean selectionMode = (activity.app.selectedPaths.size() > 0);
            // Starts as an empty item so that a failed lookup below still binds a row instead of
            // aborting.
            RecordingItem item = new RecordingItem();

            try {
                item = activity.app.recordingFiles.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final RecordingItem clickedItem = item;
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.list_item, null);

                viewHolder.layItemBg = (LinearLayout) view.findViewById(R.id.layListItemBG);
                viewHolder.layItemMenu = (LinearLayout) view.findViewById(R.id.layItemMenu);
                viewHolder.tvItemFilename = (TextView) view.findViewById(R.id.tvItemFilename);
                viewHolder.tvItemExt = (TextView) view.findViewById(R.id.tvItemExt);
                viewHolder.tvItemDate = (TextView) view.findViewById(R.id.tvItemDate);
                viewHolder.tvItemDuration = (TextView) view.findViewById(R.id.tvItemDuration);
                viewHolder.tvItemSize = (TextView) view.findViewById(R.id.tvItemSize);
                viewHolder.ivMenu = (ImageView) view.findViewById(R.id.ivMenu);
                viewHolder.cbItemCheck = (CheckBox) view.findViewById(R.id.cbItemCheck);
                // The checkbox listener is set only when the row is first inflated; the path it
                // acts on comes from the tag refreshed on each bind.
                viewHolder.cbItemCheck.setOnClickListener(this);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.tvItemFilename.setText(item.getBaseName());

            if (item.path.equals(activity.app.currentPath)) {
                viewHolder.tvItemFilename.setTextColor(activity.app.getColorRes(R.color.Red));
            } else {
                viewHolder.tvItemFilename.setTextColor(activity.app.getColorRes(R.color.black_txt));
            }
            viewHolder.tvItemExt.setText(item.getExtension());
            viewHolder.tvItemDate.setText(item.formatModified(activity.app));
            viewHolder.tvItemSize.setText(item.getSizeText());
            // Once any listed file is larger than 10000 in size, the RatingConditionAppSpecific
            // flag is turned on and saved; it is never turned off here.
            if (!activity.app.settings.ratingConditionAppSpecific && item.size > 10000) {
                activity.app.settings.ratingConditionAppSpecific = true;
                activity.app.settings.setBooleanSetting("RatingConditionAppSpecific", activity.app.settings.ratingConditionAppSpecific);
            }

            // Set checkbox
            boolean isSel = activity.app.isSelected(item.path);

            viewHolder.cbItemCheck.setChecked(isSel);
            viewHolder.cbItemCheck.setTag(item.path);

            // Set background
            if (isSel) {
                viewHolder.layItemBg.setBackgroundResource(R.drawable.selected_list_item_bg);
            } else {
                viewHolder.layItemBg.setBackgroundResource(R.drawable.list_item_bg);
            }
            if (selectionMode) {
                viewHolder.ivMenu.setVisibility(View.GONE);
                viewHolder.layItemMenu.setClickable(false);
            } else {
                viewHolder.ivMenu.setVisibility(View.VISIBLE);
                viewHolder.layItemMenu.setFocusable(false);
                viewHolder.layItemMenu.setFocusableInTouchMode(false);
                viewHolder.layItemMenu.setClickable(true);
                // A new listener is attached on each bind, so the menu acts on the item this row
                // now shows, not the one it showed before recycling.
                viewHolder.layItemMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecordingDialogs dialogs = new RecordingDialogs(activity.app, activity);
                        dialogs.showRecordingOptions(clickedItem);
                    }
                });
            }
            // A negative duration means it is not known yet
            if (item.durationMs < 0) {
                // An unknown duration is passed to RecordingItem.setDurationText with the view,
                // path and item, rather than formatted here.
                RecordingItem.setDurationText(viewHolder.tvItemDuration, item.path, item);
            } else {
                viewHolder.tvItemDuration.setText(item.getDurationText());
            }
            // Animation, skipped in selection mode and while playing
            if (activity.clicksEnabled && activity.app.selectedPaths.size() <= 0 && activity.app.recordState != 3) {
                Animation a = AnimationUtils.loadAnimation(activity, R.anim.list_item_show);
                view.startAnimation(a);
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while binding returns an empty View so the list keeps drawing.
            return new View(activity);
        }
    }

    @Override
    public int getViewTypeCount() {
        // There is only one row layout, so any recycled view can serve any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The path comes from the tag set in getView. By the time onClick runs, the CheckBox has
        // already flipped its own checked state.
        String path = (String) v.getTag();
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            activity.app.selectedPaths.add(path);
        } else {
            activity.app.selectedPaths.remove(path);
        }
        // Refreshing rebinds all rows, which is needed because the first selection or the last
        // deselection switches every row's mode.
        activity.recordingsFragment.refreshList();
    }
};
