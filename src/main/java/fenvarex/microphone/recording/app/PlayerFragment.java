/*
 * Builds the recordings tab. It inflates the player layout, hands its views and the list adapter
 * to MainActivity's fields, and wires the seek bar, the volume bar and list clicks to shared app
 * state (recordingFiles, selectedPaths, recordState, playbackPosition). Tapping a row plays it
 * through PlayerService, or toggles its selection once anything is selected, and a long press
 * always toggles selection. refreshList is the common redraw point: it syncs the contextual action
 * mode with the selection, swaps between the empty layout and the player, and starts a background
 * task that fills in missing durations and then updates the status line.
 */
package fenvarex.microphone.recording.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PlayerFragment extends Fragment {
    MainActivity mainActivity;
    androidx.appcompat.view.ActionMode actionMode;
    /**
     * Content width cap in dp; on wider screens onCreateView narrows the player layout to this
     * width.
     */
    public static int maxContentWidthDp = 400;

    public PlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        mainActivity.noRecordingsLayout = (RelativeLayout) rootView.findViewById(R.id.layNoRecordings);
        mainActivity.playerLayout = (RelativeLayout) rootView.findViewById(R.id.layPlayer);

        Display defaultDisplay = mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics); // screen width
        float density = getResources().getDisplayMetrics().density; // screen density
        // Pixels divided by density give the width in dp. For example, 1440 px at density 3.0 is
        // 480 dp, which exceeds 400, so the player layout width is set to dpToPx(400).
        float width = displayMetrics.widthPixels/density;

        if (width>maxContentWidthDp) {
            ViewGroup.LayoutParams params = mainActivity.playerLayout.getLayoutParams();
            params.width = mainActivity.app.dpToPx(maxContentWidthDp);
            mainActivity.playerLayout.setLayoutParams(params);
        }
        mainActivity.playButton = (ImageButton) rootView.findViewById(R.id.btnPlay);
        mainActivity.pausePlayButton = (ImageButton) rootView.findViewById(R.id.btnPause);
        mainActivity.prevButton = (ImageButton) rootView.findViewById(R.id.btnPrev);
        mainActivity.nextButton = (ImageButton) rootView.findViewById(R.id.btnNext);
        mainActivity.positionText = (TextView) rootView.findViewById(R.id.tvTimeFromStart);
        mainActivity.remainingText = (TextView) rootView.findViewById(R.id.tvTimeToEnd);
        mainActivity.seekBar = (SeekBar) rootView.findViewById(R.id.sbSeek);
        // The seek bar works in percent of the track (0..100), not in milliseconds, so the
        // resolution is 1% of playbackDuration.
        mainActivity.seekBar.setMax(100);
        mainActivity.seekBar.setProgress(0);
        mainActivity.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The percent is scaled to milliseconds: progress 25 of a
                // 200000 ms track gives 50000 ms, shown as "0:50" with "-2:30" remaining.
                // playbackPosition is written even when player is null; only the seek call is
                // skipped.
                if (fromUser == true) {
                    double seekPosition = (double)progress;
                    seekPosition /= 100.0;
                    seekPosition *= mainActivity.app.playbackDuration;
                    mainActivity.app.playbackPosition = (int)seekPosition;
                    if (mainActivity.app.player!=null) mainActivity.app.player.seek((int) seekPosition);
                    int milis = (int) (seekPosition);
                    mainActivity.positionText.setText(RecordingItem.formatDuration(milis));
                    mainActivity.remainingText.setText("-"+RecordingItem.formatDuration(mainActivity.app.playbackDuration - milis));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing here
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing here
            }
        });
        mainActivity.titleText = (TextView) rootView.findViewById(R.id.tvStatusBar);

        mainActivity.trackList = (ListView) rootView.findViewById(R.id.lvMainList);
        mainActivity.trackAdapter = new RecordingListAdapter(mainActivity);
        mainActivity.trackList.setAdapter(mainActivity.trackAdapter);
        mainActivity.trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a non-empty selection, a tap only toggles that row's path in selectedPaths
                // and redraws, so no playback starts while selecting.
                RecordingItem recordingItem = mainActivity.app.recordingFiles.get(position);
                if (recordingItem != null) {
                    if (mainActivity.app.selectedPaths.size() > 0) {
                        if (mainActivity.app.isSelected(recordingItem.path)) {
                            mainActivity.app.selectedPaths.remove(recordingItem.path);
                        } else {
                            mainActivity.app.selectedPaths.add(recordingItem.path);
                        }
                        refreshList();
                    } else {
                        // States 2 and 4 block playback with a toast; the same two states show the
                        // stop and pause buttons in RecorderFragment.
                        if ((mainActivity.app.recordState == 2) || (mainActivity.app.recordState == 4)) {
                            mainActivity.app.showShortToast(R.string.stop_rec_before_play);
                        } else {
                            mainActivity.playButton.setVisibility(View.GONE);
                            mainActivity.pausePlayButton.setVisibility(View.VISIBLE);
                            // The current file is set before the adapter refresh and the service
                            // start, so both run after the change.
                            mainActivity.app.setCurrentFile(recordingItem.path);
                            mainActivity.trackAdapter.notifyDataSetChanged();

                            // If the state is already 3, the service is stopped and started again
                            // with playbackPosition reset to 0. Otherwise the state becomes 3
                            // before the first start.
                            if (mainActivity.app.recordState == 3) {
                                mainActivity.app.player.seek(0);
                                mainActivity.stopService(new Intent(mainActivity, PlayerService.class));
                                mainActivity.app.playbackPosition = 0;
                                mainActivity.startService(new Intent(mainActivity, PlayerService.class));
                            }
                            else {
                                mainActivity.app.recordState = 3;
                                mainActivity.startService(new Intent(mainActivity, PlayerService.class));
                            }
                        }
                    }
                }
            }
        });
        mainActivity.trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The checkbox on the pressed row is toggled at once, and refreshList then
                    // updates the action mode and rebinds every row. Returning true consumes the
                    // long press; on any exception, false is returned and the press is not
                    // consumed.
                    RecordingItem recordingItem = mainActivity.trackAdapter.getItem(position);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbItemCheck);
                    if (mainActivity.app.isSelected(recordingItem.path)) {
                        mainActivity.app.selectedPaths.remove(recordingItem.path);
                        checkBox.setChecked(false);
                    } else {
                        mainActivity.app.selectedPaths.add(recordingItem.path);
                        checkBox.setChecked(true);
                    }
                    refreshList();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });
        // set volume slider values
        final AudioManager audioManager = (AudioManager) mainActivity.app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume slider's range is the device's STREAM_MUSIC steps.
        mainActivity.volumeBar = (SeekBar) rootView.findViewById(R.id.sbVolume);
        mainActivity.volumeBar.setMax(maxVolume);
        mainActivity.volumeBar.setProgress(volume);
        mainActivity.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each slider change writes its value straight to STREAM_MUSIC, and
                // FLAG_PLAY_SOUND asks the system for a feedback sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing here
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing here
            }
        });
        return rootView;
    }

    /**
     * Fills durationMs for each recording whose value is still negative by preparing a throwaway
     * MediaPlayer per file. Items already probed are skipped, so repeated runs only touch new
     * files. It runs off the UI thread and writes into the shared RecordingItem objects.
     */
    private class DurationLoaderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... dummy) {
            // One catch wraps the whole loop, so an exception from one file ends the pass for the
            // files after it; the finally still releases that file's player.
            try {
                for (int i=0; i<mainActivity.app.recordingFiles.size(); i++) {
                    RecordingItem recordingItem = mainActivity.app.recordingFiles.get(i);
                    if (recordingItem.durationMs<0) {
                        MediaPlayer mp = new MediaPlayer();
                        try {
                            mp.setDataSource(recordingItem.path);
                            mp.prepare();
                            recordingItem.durationMs = mp.getDuration();
                            mp.reset();
                        } finally {
                            mp.release();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            mainActivity.app.updateStats();
            updateStatusText();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) getActivity();
        mainActivity.recordingsFragment = this;
        // The previous tab number is kept in previousTab, then this fragment marks tab 2 as
        // current.
        mainActivity.previousTab = mainActivity.startTab;
        mainActivity.startTab = 2;
    }

    /**
     * Called when this page becomes current. Clicks are disabled for one second through a Handler
     * on the calling thread, and then the list, the menu, the volume slider and the controls are
     * brought up to date.
     */
    public void onPageSelected() {
        if (mainActivity!=null) {
            mainActivity.previousTab = mainActivity.startTab;
            mainActivity.startTab = 2;
            mainActivity.clicksEnabled = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.clicksEnabled = true;
                }
            }, 1000);
            refreshList();
            mainActivity.invalidateOptionsMenu();
            syncVolumeSlider();
            mainActivity.updateControls();
        }
    }

    /**
     * Brings the action mode, empty-state logo vs list, and adapter up to date with app. It also
     * starts a DurationLoaderTask on every call.
     */
    public void refreshList() {
        try {
            updateActionMode();
            // An empty recordingFiles hides the player entirely, so the status text is only
            // rebuilt when there are recordings to count.
            if (mainActivity.app.recordingFiles.size()<=0) {
                // show no list view, show logo
                mainActivity.noRecordingsLayout.setVisibility(View.VISIBLE);
                mainActivity.playerLayout.setVisibility(View.GONE);
            } else {
                // show list and player control
                mainActivity.noRecordingsLayout.setVisibility(View.GONE);
                mainActivity.playerLayout.setVisibility(View.VISIBLE);
                updateStatusText();
            }
            mainActivity.trackAdapter.notifyDataSetChanged();
            // Scrolling to the current track is skipped while a selection exists, so the list does
            // not jump away from the rows being selected.
            if (mainActivity.app.selectedPaths.size()<=0) {
                mainActivity.scrollToCurrentTrack();
            }
            // load missing durations in the background
            new DurationLoaderTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void syncVolumeSlider() {
        try {
            AudioManager audioManager = (AudioManager) mainActivity.app.getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mainActivity.volumeBar.setProgress(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    public void updateActionMode() {
        try {
            int selectedCount = mainActivity.app.selectedPaths.size();
            boolean hasSelected = (selectedCount>0);
            // The action mode is started only when a selection appears and finished when the
            // selection empties. Otherwise the existing one is kept and retitled with the count,
            // for example "3".
            if (hasSelected && (actionMode == null)) {
                actionMode = mainActivity.startSupportActionMode(new PlayerFragment.ActionModeCallback(mainActivity));
            } else if (!hasSelected && (actionMode != null)) {
                // finish the action mode
                actionMode.finish();
            }
            if (actionMode != null) {
                // title shows the selection count
                actionMode.setTitle(selectedCount + "");
                actionMode.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        /**
         * This constructor assigns the enclosing fragment's mainActivity field; the callback has
         * no field of its own.
         */
        public ActionModeCallback (MainActivity parent) {
            mainActivity = parent;
        }

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.main_ctx, menu);
            return true;
        }

        // Called when the action mode is prepared
        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            return true;
        }

        // Called when an action item is clicked
        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_ctx_share_send) {
                // The selection is copied into a new list before selectedPaths is cleared, so
                // shareFiles still receives the paths.
                mainActivity.app.shareFiles(new ArrayList<String>(mainActivity.app.selectedPaths), mainActivity);
                mainActivity.app.selectedPaths.clear();
                mainActivity.recordingsFragment.refreshList();
                mainActivity.invalidateOptionsMenu();
            }
            else if (item.getItemId() == R.id.action_ctx_delete) {
                // Deleting is refused while recordState is 3, the state a row tap sets when it
                // starts PlayerService.
                if (mainActivity.app.recordState == 3) {
                    mainActivity.app.showShortToast(R.string.stop_play_file_first);
                } else {
                    new RecordingDialogs(mainActivity.app, mainActivity).showDeleteConfirm(2, null);
                }
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Nulling actionMode lets updateActionMode start a new one on the next selection, and
            // clearing selectedPaths then refreshing unchecks the rows.
            actionMode = null;
            mainActivity.app.selectedPaths.clear();
            refreshList();
        }
    }

    @SuppressLint("DefaultLocale")
    void updateStatusText() {
        // Counts above 1 take the plural string, and 0 or 1 take the singular. For example, 3
        // recordings totalling 185000 ms give "3 " plus the lowercased plural label, then ", 3:05
        // (" plus formatSize(totalBytes) and ")".
        int tracks = mainActivity.app.recordingCount;
        String tracksText = mainActivity.app.getStringRes((tracks>1) ? R.string.recordings : R.string.recording).toLowerCase();
        tracksText += ", "+RecordingItem.formatDuration(mainActivity.app.totalDuration);
        tracksText += " ("+VoicerecApp.formatSize(mainActivity.app.totalBytes)+")";

        mainActivity.titleText.setText(tracks+" "+tracksText);
    }
}
