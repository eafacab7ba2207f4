/*
 * Lists audio recordings found in the current save folder and in up to five other folders (three
 * remembered older save paths, a default path and an external card path), and lets the user
 * search, sort, rename, delete one or many, share, copy to the card, cut in an editor or open a
 * file in the player screen. One PlaylistManager adapter feeds two list views, a normal one and a
 * multi-select one, and the static current index in PlaylistManager ties a list position to the
 * playing file. That index is re-found from playerPath after every filter, sort, rename or delete,
 * because each of these moves positions. Playback runs in ServiceMediaPlayer and reports back
 * through sendServiceMessage to the static PlaybackHandler: what 1 shows the now-playing bar and
 * what 0 runs the auto-next and repeat rules. Sort type (1 date, 2 name, 3 duration, 4 size) and
 * direction are stored through SoundRecorderPreferenceActivity and applied again after each
 * refresh of the list.
 */
package fenvarex.microphone.recording.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import common.FeedbackHelper;
import common.AdBannerLoader;
import common.AdConfig;
import common.InterstitialAdHolder;
import common.AdTimePrefs;
import common.PlaylistManager;
import common.PlaybackFlags;
import common.BroadcastActions;
import common.AudioItem;
import common.AudioList;
import common.AppUtils;

import fenvarex.microphone.recording.app.mediaplayer.ServiceMediaPlayer;
import fenvarex.microphone.recording.app.ringdroid.RingtoneEditActivity;

/**
 * The static instance and serviceHandler let code outside this screen reach the live activity.
 * Both are set in onCreate and cleared in onDestroy, but only while they still refer to this
 * object, so a newer screen's registration is left alone.
 */
public class ListFileActivity extends Activity {

    // ListView component
    public ListView listView;
    /**
     * Shown in place of listView while the adapter is in select mode. Both views share
     * fileAdapter, so switching between them changes visibility only and does not rebuild the
     * data.
     */
    public ListView listView_file_select;
    /**
     * Built in onCreate from the folder list. Its item order is what PlaylistManager's current
     * index points into, which is why each re-sort is followed by
     * setCurrentIndex(indexOfPath(playerPath)).
     */
    public PlaylistManager fileAdapter;

    // Search and edit controls
    public EditText editText;
    public ImageView img_delete_search;
    public ImageView btn_search_list;
    private LinearLayout sortButton;

    // Bottom bar controls
    private ImageView backButton;
    public LinearLayout layout_bottom_list;
    public TextView btn_cancel_list;
    public TextView btn_ok_list;

    // Activity state
    public boolean destroyed;
    /**
     * Counts interstitial load failures. A first failure moves to unit 1, a second to unit 2, and
     * a third clears the shared interstitial and resets the count to 0.
     */
    int adFailCount;
    /**
     * Set by prepareRename and confirmDeleteFile when the chosen file is the recorder's current
     * file (paths compared ignoring case) and no recording is running. The flag is passed into the
     * dialog so that a successful rename broadcasts the new path and a delete broadcasts an empty
     * one.
     */
    boolean isRecordingFile = false;
    /**
     * Path of the item opened in the long-click menu. Each action in that menu, and
     * CopyToSdCardTask, reads this field at click time rather than keeping the item itself.
     */
    public String selectedPath;
    /**
     * Written by CopyToSdCardTask on its background thread and read in onPostExecute on the main
     * thread after the copy finishes.
     */
    public boolean copySucceeded = false;

    // Seek bar controls
    private ImageView controlPrevButton;
    private ImageView controlNextButton;
    public ImageView img_play_btn_mini;
    public SeekBar progress_seekbar;
    private TextView elapseTimeText;
    private TextView durationTimeText;

    // Top bar controls
    private ImageView btn_delete_top;
    private ImageView btn_cut;
    private ImageView btn_share_top;
    private ImageView btn_rename_topbar;
    private LinearLayout removeAds_layout;
    ImageView adsGiftImage;
    public LinearLayout slideLayout;

    // Menu controls
    public LinearLayout lay_menu_option;
    private LinearLayout menu_sort;
    private LinearLayout menuSearch;
    private LinearLayout deleteMenu;

    // Now playing bar
    public LinearLayout layout_control;

    // Search layout
    public RelativeLayout layout_search;

    // Sort menu controls
    private LinearLayout sortByNameLayout;
    private LinearLayout sortByDurationLayout;
    private LinearLayout sortBySizeLayout;
    private LinearLayout sortByDateLayout;
    private LinearLayout sortAscendingLayout;
    private LinearLayout sortDescendingLayout;
    private ImageView sortByDateIcon;
    private ImageView sortBySizeIcon;
    private ImageView sortByNameIcon;
    private ImageView sortByDurationIcon;
    private ImageView sortAscendingIcon;
    private ImageView sortDescendingIcon;
    /**
     * Indexed by sort type minus one: 0 date, 1 name, 2 duration, 3 size. It is filled in onCreate
     * before updateSortIcons first reads it.
     */
    private ImageView[] sortIcons = new ImageView[4];
    private TextView totalFilesText;
    public LinearLayout layout_sort_option;

    // File storage paths
    private String savePath;
    private SharedPreferences locationPrefs;
    /**
     * Path of the file last played, or the file under the current index. It is the anchor used to
     * recover the list position after the order or the filter changes.
     */
    public String playerPath;
    /**
     * The same object as this. It is used as the Context inside the anonymous listeners and tasks
     * below.
     */
    public ListFileActivity listFileActivity;

    // AdMob
    public AdView adView;
    /**
     * Counts banner load failures, in the same fallback pattern as adFailCount. It is reset to 0
     * when a banner loads.
     */
    public int adRetryCount = 0;

    // Dialogs
    AlertDialog messageDialog;
    /**
     * Kept so that a second rename dialog is refused while this one is showing.
     */
    Dialog renameDialog = null;
    public ProgressDialog progressDialog;

    private static ListFileActivity instance;
    /**
     * A PlaybackHandler created on the main thread in onCreate, so service messages are handled on
     * the main thread. It is null when no screen is registered.
     */
    private static Handler serviceHandler;

    /**
     * Returns null before the first onCreate and after this screen's onDestroy, so callers must
     * check the result.
     */
    public static ListFileActivity getInstance() {
        return instance;
    }

    /**
     * Drops the message when no screen is registered. The what code picks the branch in
     * PlaybackHandler (1 for started, 0 for completed). The value travels in arg1, which
     * handleMessage does not read.
     */
    public static void sendServiceMessage(int what, int value) {
        if (serviceHandler != null) {
            Message message = Message.obtain(null, what);
            message.arg1 = value;
            serviceHandler.sendMessage(message);
        }
    }

    // Cancel list selection / multi-select mode
    View.OnClickListener cancelListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btn_cancel_list) {
                layout_bottom_list.setVisibility(View.GONE);
            }

            if (editText.isFocused()) {
                editText.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            // The adapter's select mode and the visible list must change together, otherwise the
            // shown list would not match the adapter's mode.
            if (fileAdapter.isSelectMode()) {
                fileAdapter.setSelectMode(false);
                listView.setVisibility(View.VISIBLE);
                listView_file_select.setVisibility(View.GONE);
            } else {
                fileAdapter.setSelectMode(true);
                listView.setVisibility(View.GONE);
                listView_file_select.setVisibility(View.VISIBLE);
            }

            layout_sort_option.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the framework rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list_file);
        listFileActivity = this;
        destroyed = false;
        // The handler is created before the views are looked up. That works because its messages
        // are processed on this thread only after onCreate returns, and by then every field it
        // touches is assigned.
        serviceHandler = new PlaybackHandler();

        // Initialize UI controls
        listView = (ListView) findViewById(R.id.listview_file);
        listView_file_select = (ListView) findViewById(R.id.listview_file_select);
        editText = (EditText) findViewById(R.id.edt_seach);
        img_delete_search = (ImageView) findViewById(R.id.image_delete_search);
        btn_search_list = (ImageView) findViewById(R.id.btn_search_list);
        sortButton = (LinearLayout) findViewById(R.id.image_sort);
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);

        // One non-cancelable spinner dialog, created here and shown by CopyToSdCardTask while a
        // copy runs.
        progressDialog = new ProgressDialog(listFileActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        layout_bottom_list = (LinearLayout) findViewById(R.id.layout_bottom_list);
        btn_cancel_list = (TextView) findViewById(R.id.btn_cancel_list);
        btn_ok_list = (TextView) findViewById(R.id.btn_ok_list);
        btn_cancel_list.setOnClickListener(cancelListListener);
        // The bottom bar's OK button leads to the multi-delete confirmation.
        // deleteMenuClickListener sets its label to the delete text when it enters select mode.
        btn_ok_list.setOnClickListener(deleteConfirmClickListener);

        progress_seekbar = (SeekBar) findViewById(R.id.progress_seekbar);
        progress_seekbar.setOnSeekBarChangeListener(seekBarListener);
        elapseTimeText = (TextView) findViewById(R.id.elapse_time);
        durationTimeText = (TextView) findViewById(R.id.duration_time);

        layout_search = (RelativeLayout) findViewById(R.id.layout_search);
        slideLayout = (LinearLayout) findViewById(R.id.layout_slide);
        btn_delete_top = (ImageView) findViewById(R.id.btn_delete_top_bar);
        btn_cut = (ImageView) findViewById(R.id.btn_cut_top_bar);
        btn_share_top = (ImageView) findViewById(R.id.btn_share_top_bar);
        btn_rename_topbar = (ImageView) findViewById(R.id.btn_rename_top_bar);
        btn_delete_top.setOnClickListener(deleteTopClickListener);
        btn_cut.setOnClickListener(cutClickListener);
        btn_share_top.setOnClickListener(shareClickListener);
        btn_rename_topbar.setOnClickListener(renameClickListener);

        removeAds_layout = (LinearLayout) findViewById(R.id.tv_remove_ads);
        removeAds_layout.setOnClickListener(removeAdsClickListener);
        // The remove-ads entry is made visible only when ads are enabled. Otherwise it keeps the
        // visibility set in the layout.
        if (AdConfig.isAdEnabled) {
            removeAds_layout.setVisibility(View.VISIBLE);
        }

        lay_menu_option = (LinearLayout) findViewById(R.id.layout_menu_option);
        menu_sort = (LinearLayout) findViewById(R.id.layout_menu_sort);
        menuSearch = (LinearLayout) findViewById(R.id.layout_menu_search);
        deleteMenu = (LinearLayout) findViewById(R.id.layout_menu_delete);
        menu_sort.setOnClickListener(sortMenuClickListener);
        menuSearch.setOnClickListener(searchMenuClickListener);
        deleteMenu.setOnClickListener(deleteMenuClickListener);

        layout_control = (LinearLayout) findViewById(R.id.layout_control);
        layout_control.setOnClickListener(controlClickListener);
        controlPrevButton = (ImageView) findViewById(R.id.iv_control_pre);
        controlPrevButton.setOnClickListener(rewindClickListener);
        controlNextButton = (ImageView) findViewById(R.id.iv_control_next);
        controlNextButton.setOnClickListener(forwardClickListener);
        img_play_btn_mini = (ImageView) findViewById(R.id.iv_control_play_pause);
        img_play_btn_mini.setOnClickListener(playPauseClickListener);

        layout_sort_option = (LinearLayout) findViewById(R.id.layout_sort_option);
        sortByDateLayout = (LinearLayout) findViewById(R.id.layout_sort_by_date);
        sortByNameLayout = (LinearLayout) findViewById(R.id.layout_sort_by_name);
        sortByDurationLayout = (LinearLayout) findViewById(R.id.layout_sort_by_duration);
        sortAscendingLayout = (LinearLayout) findViewById(R.id.layout_sort_ascending);
        sortDescendingLayout = (LinearLayout) findViewById(R.id.layout_sort_descending);
        sortBySizeLayout = (LinearLayout) findViewById(R.id.layout_sort_by_size);
        sortByDateIcon = (ImageView) findViewById(R.id.image_sort_by_date);
        sortByNameIcon = (ImageView) findViewById(R.id.image_sort_by_name);
        sortByDurationIcon = (ImageView) findViewById(R.id.image_sort_by_duration);
        sortBySizeIcon = (ImageView) findViewById(R.id.image_sort_by_size);
        sortAscendingIcon = (ImageView) findViewById(R.id.image_sort_ascending);
        sortDescendingIcon = (ImageView) findViewById(R.id.image_sort_descending);

        sortIcons[0] = sortByDateIcon;
        sortIcons[1] = sortByNameIcon;
        sortIcons[2] = sortByDurationIcon;
        sortIcons[3] = sortBySizeIcon;

        totalFilesText = (TextView) findViewById(R.id.total_files);

        // The direction icon reflects the stored preference before the list is built.
        updateSortDirectionIcon(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));

        // Read save path from preferences
        locationPrefs = listFileActivity.getSharedPreferences("location_recorder", 0);
        savePath = SoundRecorderPreferenceActivity.getChangSavePath(getApplicationContext());

        // Each older path is null when it was never stored.
        String oldPath1 = locationPrefs.getString("path_recorder_old_1", null);
        String oldPath2 = locationPrefs.getString("path_recorder_old_2", null);
        String oldPath3 = locationPrefs.getString("path_recorder_old_3", null);
        String extPath = RecorderService.pathExtSDCard;
        String defaultPath = SoundRecorderPreferenceActivity.getV9pathDefault(getApplicationContext());

        // Clear paths that duplicate the current save path
        if (savePath.equals(oldPath1)) oldPath1 = null;
        if (savePath.equals(oldPath2)) oldPath2 = null;
        if (savePath.equals(oldPath3)) oldPath3 = null;
        if (savePath.equals(defaultPath)) defaultPath = null;
        if (savePath.equals(extPath)) extPath = null;

        // Build file references for each path
        File savePathFile = new File(savePath);
        File oldFile1 = (oldPath1 != null) ? new File(oldPath1) : null;
        File oldFile2 = (oldPath2 != null) ? new File(oldPath2) : null;
        File oldFile3 = (oldPath3 != null) ? new File(oldPath3) : null;
        File defaultFile = (defaultPath != null) ? new File(defaultPath) : null;
        File extFile = (extPath != null) ? new File(extPath) : null;

        // The same adapter is set on both lists, so a refresh or sort shows up in whichever list
        // is visible.
        fileAdapter = new PlaylistManager(this, savePathFile, oldFile1, oldFile2, oldFile3, defaultFile, extFile);
        listView_file_select.setAdapter(fileAdapter);
        listView.setAdapter(fileAdapter);

        // Search text changed listener
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ListFileActivity.this.fileAdapter.filter(s.toString());
                ListFileActivity.this.applySortOrder(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
                ListFileActivity.this.updateTotalCount();
                if (s.toString().equals("")) {
                    img_delete_search.setVisibility(View.GONE);
                    btn_search_list.setVisibility(View.VISIBLE);
                } else {
                    img_delete_search.setVisibility(View.VISIBLE);
                    btn_search_list.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Returning false lets the touch continue to the EditText, so it still takes focus and
        // places the cursor after the sort panel closes.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ListFileActivity.this.layout_sort_option.setVisibility(View.GONE);
                return false;
            }
        });

        // Clear search button
        img_delete_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.isFocused()) {
                    editText.clearFocus();
                    editText.setText("");
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                } else {
                    editText.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                resetSearch();
            }
        });

        // Sort button toggle
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lay_menu_option.isShown() && !layout_sort_option.isShown()) {
                    lay_menu_option.getLayoutParams().width = computeOptionMenuWidth();
                    lay_menu_option.setVisibility(View.VISIBLE);
                } else {
                    lay_menu_option.setVisibility(View.GONE);
                    layout_sort_option.setVisibility(View.GONE);
                }
            }
        });

        // Sort by date
        sortByDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 1) {
                    SoundRecorderPreferenceActivity.setSortDirection(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                    SoundRecorderPreferenceActivity.setSortAscending(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else {
                    SoundRecorderPreferenceActivity.setSortType(listFileActivity, 1);
                }

                fileAdapter.sortByDate(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                fileAdapter.notifyDataSetChanged();
                PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
                layout_sort_option.setVisibility(View.GONE);
                updateSortDirectionIcon(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                updateSortIcons(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            }
        });

        // Sort by name
        sortByNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 2) {
                    SoundRecorderPreferenceActivity.setSortDirection(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                    SoundRecorderPreferenceActivity.setSortAscending(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else {
                    SoundRecorderPreferenceActivity.setSortType(listFileActivity, 2);
                }

                fileAdapter.sortByName(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                fileAdapter.notifyDataSetChanged();
                PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
                layout_sort_option.setVisibility(View.GONE);
                updateSortDirectionIcon(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                updateSortIcons(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            }
        });

        // Sort by duration
        sortByDurationLayout.setVisibility(View.GONE);
        // Same flow as the date row, for sort type 3.
        sortByDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 3) {
                    SoundRecorderPreferenceActivity.setSortDirection(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                    SoundRecorderPreferenceActivity.setSortAscending(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else {
                    SoundRecorderPreferenceActivity.setSortType(listFileActivity, 3);
                }

                fileAdapter.sortByDuration(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                fileAdapter.notifyDataSetChanged();
                PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
                layout_sort_option.setVisibility(View.GONE);
                updateSortDirectionIcon(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                updateSortIcons(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            }
        });

        // Sort by size
        sortBySizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 4) {
                    SoundRecorderPreferenceActivity.setSortDirection(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                    SoundRecorderPreferenceActivity.setSortAscending(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else {
                    SoundRecorderPreferenceActivity.setSortType(listFileActivity, 4);
                }

                fileAdapter.sortBySize(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                fileAdapter.notifyDataSetChanged();
                PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
                layout_sort_option.setVisibility(View.GONE);
                updateSortDirectionIcon(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                updateSortIcons(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            }
        });

        // Sort ascending direction
        sortAscendingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundRecorderPreferenceActivity.getSortAscending(listFileActivity)) return;

                SoundRecorderPreferenceActivity.setSortAscending(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 4) {
                    fileAdapter.sortBySize(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 3) {
                    fileAdapter.sortByDuration(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 2) {
                    fileAdapter.sortByName(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 1) {
                    fileAdapter.sortByDate(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                }
                fileAdapter.notifyDataSetChanged();
                PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
                layout_sort_option.setVisibility(View.GONE);
                updateSortDirectionIcon(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                updateSortIcons(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            }
        });

        // Sort descending direction
        sortDescendingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SoundRecorderPreferenceActivity.getSortAscending(listFileActivity)) return;

                SoundRecorderPreferenceActivity.setSortAscending(listFileActivity, !SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 4) {
                    fileAdapter.sortBySize(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 3) {
                    fileAdapter.sortByDuration(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 2) {
                    fileAdapter.sortByName(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                } else if (SoundRecorderPreferenceActivity.getSortType(listFileActivity) == 1) {
                    fileAdapter.sortByDate(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                }
                fileAdapter.notifyDataSetChanged();
                PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
                layout_sort_option.setVisibility(View.GONE);
                updateSortDirectionIcon(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
                updateSortIcons(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            }
        });

        // updateSortIcons also applies the stored sort, so the first list shown is already
        // ordered.
        updateTotalCount();
        updateSortIcons(SoundRecorderPreferenceActivity.getSortType(this));

        // The static instance is published only after every view and the adapter exist.
        instance = this;

        // Gift dismiss button
        adsGiftImage = (ImageView) findViewById(R.id.ads_gift);
        if (adsGiftImage != null) {
            adsGiftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adsGiftImage.setVisibility(View.GONE);
                }
            });
        }

        // Posted to the main looper with a 10 ms delay, so ad loading starts after onCreate has
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAds();
            }
        }, 10);

        // The remove-ads prompt counter is considered only when showFeedbackDialog returns false
        // and ads are enabled.
        if (!FeedbackHelper.showFeedbackDialog(this, 1, "support@app.example", getResources().getString(R.string.title_mail))
                && AdConfig.isAdEnabled) {
            maybeShowRemoveAdsDialog();
        }
    }

    /**
     * Starts both ad types with their first unit ids. An exception thrown while starting is caught
     * and ignored, so a banner that throws also skips the interstitial start.
     */
    public void loadAds() {
        if (AdConfig.isAdEnabled) {
            try {
                loadBannerAd(getString(R.string.banner_bottom_0));
                loadInterstitialAd(getString(R.string.inter_full_del_0));
            } catch (Exception e) {
                // Swallow exception
            }
        }
    }

    /**
     * Runs only when ads are enabled and AdTimePrefs.shouldShowInterstitial allows it. The loaded
     * ad goes into the static InterstitialAdHolder, which the single and multi delete dialogs
     * read.
     */
    public void loadInterstitialAd(String adUnitId) {
        if (AdConfig.isAdEnabled && AdTimePrefs.shouldShowInterstitial(getContext())) {
            InterstitialAdHolder.interstitialAd = AdBannerLoader.loadInterstitial(getContext(), adUnitId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (ListFileActivity.this.adFailCount < 2) {
                        ListFileActivity.this.adFailCount++;
                        if (ListFileActivity.this.adFailCount == 1) {
                            ListFileActivity.this.loadInterstitialAd(ListFileActivity.this.getString(R.string.inter_full_del_1));
                        } else if (ListFileActivity.this.adFailCount == 2) {
                            ListFileActivity.this.loadInterstitialAd(ListFileActivity.this.getString(R.string.inter_full_del_2));
                        }
                    } else {
                        InterstitialAdHolder.interstitialAd = null;
                        ListFileActivity.this.adFailCount = 0;
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Stores the opening time through AdTimePrefs.
                    AdTimePrefs.saveInterstitialShownTime(ListFileActivity.this.getContext(), System.currentTimeMillis());
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        }
    }

    /**
     * Each call replaces adView with a new banner. When it loads, showBannerAd places it in the
     * bottom container.
     */
    public void loadBannerAd(String adUnitId) {
        if (AdConfig.isAdEnabled) {
            adView = AdBannerLoader.loadBanner(getContext(), adUnitId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed banner is hidden, taken out of its parent and destroyed before a
                    // retry, so the next AdView can be added to a layout.
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }

                    // Trace: the count goes from 0 to 1 and loads banner_bottom_1, then from 1 to
                    // 2 and loads banner_bottom_2. At 2 it resets to 0 without another load,
                    // leaving the failed banner hidden.
                    if (ListFileActivity.this.adRetryCount < 2) {
                        if (adView != null && adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        if (adView != null) {
                            adView.destroy();
                        }

                        ListFileActivity.this.adRetryCount++;
                        if (ListFileActivity.this.adRetryCount == 1) {
                            loadBannerAd(ListFileActivity.this.getString(R.string.banner_bottom_1));
                        } else if (ListFileActivity.this.adRetryCount == 2) {
                            loadBannerAd(ListFileActivity.this.getString(R.string.banner_bottom_2));
                        }
                    } else {
                        ListFileActivity.this.adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Resetting on success gives a later failure the full two fallbacks again.
                    ListFileActivity.this.adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    ListFileActivity.this.showBannerAd();
                }
            });
        }
    }

    /**
     * The same adView object is also handed to the rename and long-click dialogs' ad containers.
     * AppUtils.addAdView does the attaching.
     */
    public void showBannerAd() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ll_ads_banner);
        AppUtils.addAdView(adContainer, adView);
    }

    // Remove ads dialog management
    private void maybeShowRemoveAdsDialog() {
        if (SoundRecorderPreferenceActivity.getCountShowAdsListView(listFileActivity) == 3) {
            showRemoveAdsDialog();
            SoundRecorderPreferenceActivity.setCountShowAdsListView(listFileActivity,
                    SoundRecorderPreferenceActivity.getCountShowAdsListView(listFileActivity) + 1);
        } else if (SoundRecorderPreferenceActivity.getCountShowAdsListView(listFileActivity) < 3) {
            SoundRecorderPreferenceActivity.setCountShowAdsListView(listFileActivity,
                    SoundRecorderPreferenceActivity.getCountShowAdsListView(listFileActivity) + 1);
        }
    }

    /**
     * OK opens the store page URL with ACTION_VIEW. Failing to start it is caught and printed, and
     * the dialog is dismissed either way.
     */
    private void showRemoveAdsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_remove_ads);

        TextView okButton = (TextView) dialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fenvarex.microphone.recording.app")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        ((TextView) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Update player path based on playlist position
    public void updatePlayerPath(int position) {
        // Ignores -1 and any position past the end, so playerPath keeps its last path.
        if (position >= 0 && fileAdapter.getCount() > position) {
            playerPath = fileAdapter.getItem(position).getFile().getPath();
        }
    }

    @Override
    public void onResume() {
        updatePlayerPath(PlaylistManager.getCurrentIndex());

        // Reset all menu overlays
        lay_menu_option.setVisibility(View.GONE);
        layout_sort_option.setVisibility(View.GONE);

        updateTotalCount();
        updateSeekPosition(ServiceMediaPlayer.getPosition());

        if (ServiceMediaPlayer.resetRequested) {
            updateSeekPosition(0);
        }

        // Show now-playing bar if audio is active
        if (!PlaybackFlags.isActive()) {
            slideLayout.setVisibility(View.GONE);
            layout_control.setVisibility(View.GONE);
        } else if (fileAdapter != null && !fileAdapter.isSelectMode()) {
            slideLayout.setVisibility(View.VISIBLE);
            layout_control.setVisibility(View.VISIBLE);
            showPlayingState();
            if (!ServiceMediaPlayer.isPlaying()) {
                img_play_btn_mini.setImageResource(R.drawable.button_play_mini);
            }
        }

        // Tells the player service this screen is in front. onPause sets it back to false.
        ServiceMediaPlayer.isForeground = true;

        // This screen only adds the keep-screen-on flag; the preference controls whether it is
        // added.
        if (SoundRecorderPreferenceActivity.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    // Rename file
    public void renameFile(int index) {
        if (fileAdapter.getItem(index).getFile().exists()) {
            prepareRename(index);
            fileAdapter.refresh();
            applySortOrder(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The recorder's current file cannot be renamed while recording. When recording has stopped,
     * the flag lets a successful rename broadcast the new path. Any exception, including one from
     * the dialog setup, is printed and swallowed.
     */
    private void prepareRename(int index) {
        isRecordingFile = false;
        try {
            String filePath = fileAdapter.getItem(index).getFile().getPath();
            String recordingPath = RecorderService.getFilePath();

            if (recordingPath != null && filePath != null && recordingPath.equalsIgnoreCase(filePath)) {
                if (RecorderService.isRecording()) {
                    showWarningMessage(getResources().getString(R.string.rename_warning_recording));
                    return;
                }
                isRecordingFile = true;
            }

            if (filePath != null) {
                showRenameDialog(filePath, isRecordingFile);
            } else {
                showWarningMessage(getResources().getString(R.string.delete_file_no_file));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is kept in messageDialog so the Ok listener can dismiss it. Each call replaces
     * the field with the newest dialog.
     */
    public void showWarningMessage(String message) {
        messageDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_warning))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messageDialog.dismiss();
                    }
                })
                .create();

        messageDialog.show();
    }

    // Rename dialog
    private void showRenameDialog(final String filePath, final boolean isRecording) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Only one rename dialog is shown at a time. The field always holds the last dialog
        // created.
        if (renameDialog != null && renameDialog.isShowing()) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        renameDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_rename_file);

        LinearLayout adsContainer = (LinearLayout) dialog.findViewById(R.id.ll_ads_container_common);
        if (adView != null) {
            AppUtils.addAdView(adsContainer, adView);
        }

        TextView okButton = (TextView) dialog.findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.btn_cancel);
        String okText = getResources().getString(android.R.string.ok);
        String cancelText = getResources().getString(android.R.string.cancel);
        okButton.setText(okText);
        cancelButton.setText(cancelText);

        // When the file vanished, this returns before show. renameDialog still refers to the
        // unshown dialog, but since it is not showing, the next call builds a new one.
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        final EditText editText = (EditText) dialog.findViewById(R.id.edt_file_name);
        final String parentDir = file.getParent();
        final String fileName = file.getName();
        // The name is split at the last dot. For example, "take 1.m4a" gives ".m4a" and "take 1".
        // A name without a dot makes substring receive -1 and throw, which prepareRename's catch
        // absorbs.
        final String fileExtension = fileName.substring(fileName.lastIndexOf("."));
        final String nameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));

        editText.setText(nameWithoutExt);
        editText.setSelection(nameWithoutExt.length());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // renameFileUtils decides success. The new path is rebuilt as parent plus "/" plus
                // newName plus the old extension, for example dir/new + ".m4a" becomes
                // "dir/new.m4a".
                String newName = UtilsFun.cutSpaceCharFirst(editText.getText().toString());

                if (UtilsFun.renameFileUtils(listFileActivity,
                        null, parentDir, fileName, newName, fileExtension)) {

                    String newFilePath = parentDir + "/" + newName + fileExtension;
                    UtilsFun.sendBroadcastFile(listFileActivity, newFilePath);
                    UtilsFun.sendBroadcastFile(listFileActivity, newFilePath);

                    fileAdapter.refresh();
                    applySortOrder(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
                    updateTotalCount();

                    // Tells listeners of the path-changed broadcast that the recorder's file now
                    // has this name.
                    if (isRecording) {
                        broadcastPathChanged(newFilePath);
                    }

                    // After the re-sort, the current index follows the renamed file when it was
                    // the one in the player. Otherwise it is re-found from the unchanged
                    // playerPath. updatePlayerPath then copies the indexed item's path back, so
                    // playerPath carries the new name.
                    listView.setSelection(fileAdapter.indexOfPath(newFilePath));
                    if (filePath.equals(playerPath)) {
                        PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(newFilePath));
                    } else {
                        PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
                    }
                    fileAdapter.notifyDataSetChanged();
                    updatePlayerPath(PlaylistManager.getCurrentIndex());
                } else {
                    // The keyboard is hidden and the dialog dismissed whether the rename succeeded
                    // or not.
                    showWarningMessage(getResources().getString(R.string.error_file_was_not_be_rename));
                }

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A local broadcast, delivered only inside this app's process. After the recorder's file is
     * deleted, the path sent is the empty string.
     */
    public void broadcastPathChanged(String newPath) {
        Intent pathChanged = new Intent(BroadcastActions.ACTION_PATH_CHANGED);
        pathChanged.putExtra(BroadcastActions.EXTRA_PATH, newPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pathChanged);
    }

    // Delete single file
    public void confirmDeleteFile(int index) {
        isRecordingFile = false;
        try {
            String filePath = fileAdapter.getItem(index).getFile().getPath();
            File file = new File(filePath);

            if (!file.exists()) {
                return;
            }

            String recordingPath = RecorderService.getFilePath();
            if (recordingPath != null && filePath != null && recordingPath.equalsIgnoreCase(filePath)) {
                if (RecorderService.isRecording()) {
                    showWarningMessage(getResources().getString(R.string.delete_warning_recording));
                    return;
                }
                isRecordingFile = true;
            }

            if (filePath == null) {
                showWarningMessage(getResources().getString(R.string.delete_file_no_file));
                return;
            }

            showDeleteDialog(getResources().getString(R.string.delete_file_title),
                    getResources().getString(R.string.delete_file_message),
                    filePath, isRecordingFile, index);
        } catch (Exception e) {
            UtilsFun.dialogWarning(listFileActivity,
                    getResources().getString(R.string.title_warning),
                    getResources().getString(R.string.error_to_delete_file));
            e.printStackTrace();
        }
    }

    Dialog deleteDialog = null;

    /**
     * If a delete dialog is already showing, it is returned as is, so a second tap opens nothing
     * new. The shown name is the text after the last slash of the path.
     */
    private Dialog showDeleteDialog(String title, String message,
                                    final String filePath, final boolean isRecording,
                                    final int index) {
        String displayName = filePath.substring(filePath.lastIndexOf("/") + 1);

        if (deleteDialog != null && deleteDialog.isShowing()) {
            return deleteDialog;
        }

        final Dialog dialog = new Dialog(this);
        deleteDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_a_file);

        ((TextView) dialog.findViewById(R.id.name_file)).setText(displayName);

        TextView deleteButton = (TextView) dialog.findViewById(R.id.btn_ok);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File fileToDelete = new File(filePath);
                // On a successful delete the item leaves the adapter list and the current index is
                // adjusted. For example, with current 5 and deleted 2, current becomes 4. If the
                // current file itself is deleted, playback stops, the bar hides and the index
                // becomes -1. refresh then reloads the list from disk.
                if (fileToDelete.delete()) {
                    UtilsFun.sendBroadcastFile(listFileActivity, filePath);
                    fileAdapter.getItems().remove(index);

                    if (PlaylistManager.getCurrentIndex() == index) {
                        ServiceMediaPlayer.stop();
                        layout_control.setVisibility(View.GONE);
                        slideLayout.setVisibility(View.GONE);
                        PlaylistManager.setCurrentIndex(-1);
                    } else if (PlaylistManager.getCurrentIndex() > index) {
                        PlaylistManager.setCurrentIndex(PlaylistManager.getCurrentIndex() - 1);
                    }

                    fileAdapter.refresh();
                    applySortOrder(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
                    fileAdapter.notifyDataSetChanged();
                    updateTotalCount();

                    if (isRecording) {
                        broadcastPathChanged("");
                    }
                }

                // Whether or not the delete worked, the dialog closes, playback is marked
                // inactive, and a loaded interstitial is shown if the timing check allows.
                dialog.dismiss();
                PlaybackFlags.setActive(false);

                if (AdTimePrefs.shouldShowInterstitial(listFileActivity)
                        && InterstitialAdHolder.interstitialAd != null
                        && InterstitialAdHolder.interstitialAd.isLoaded()) {
                    InterstitialAdHolder.interstitialAd.show();
                }
            }
        });

        TextView cancelButton = (TextView) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    // Update sort filter icons
    public void updateSortIcons(int sortType) {
        for (int i = 0; i < 4; i++) {
            sortIcons[i].setVisibility(View.INVISIBLE);

            if (sortType == 1) {
                sortIcons[0].setVisibility(View.VISIBLE);
            } else if (sortType == 2) {
                sortIcons[1].setVisibility(View.VISIBLE);
            } else if (sortType == 3) {
                sortIcons[2].setVisibility(View.VISIBLE);
            } else if (sortType == 4) {
                sortIcons[3].setVisibility(View.VISIBLE);
            }
        }

        applySortOrder(sortType);
    }

    /**
     * A type outside 1 to 4 leaves the order unchanged. This method does not notify the adapter,
     * so callers follow it with notifyDataSetChanged where the view must change.
     */
    public void applySortOrder(int sortType) {
        if (sortType == 1) {
            fileAdapter.sortByDate(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
        } else if (sortType == 2) {
            fileAdapter.sortByName(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
        } else if (sortType == 3) {
            fileAdapter.sortByDuration(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
        } else if (sortType == 4) {
            fileAdapter.sortBySize(SoundRecorderPreferenceActivity.getSortAscending(listFileActivity));
        }
    }

    // Deletes a file without a confirmation dialog, used in batch delete
    public void deleteFileSilently(int index) {
        String filePath = fileAdapter.getItem(index).getFile().getPath();
        File fileToDelete = new File(filePath);
        String recordingPath = RecorderService.getFilePath();

        if (RecorderService.isRecording() && filePath != null && recordingPath != null
                && recordingPath.equalsIgnoreCase(filePath)) {
            showWarningMessage(getResources().getString(R.string.delete_warning_recording));
        } else if (fileToDelete.delete()) {
            UtilsFun.sendBroadcastFile(listFileActivity, filePath);
        }
    }

    /**
     * The title shows the selected count. For example, three checked items give the title text
     * followed by " 3".
     */
    public void showDeleteMultipleDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_multi_file);

        TextView cancelButton = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView okButton = (TextView) dialog.findViewById(R.id.tv_ok);
        TextView messageView = (TextView) dialog.findViewById(R.id.dialog_msg);
        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_multi_title);

        int selectedCount = 0;
        for (int i = 0; i < fileAdapter.getItems().size(); i++) {
            if (fileAdapter.getItems().get(i).isSelected()) {
                selectedCount++;
            }
        }

        titleView.setText(getString(R.string.confirm_delete_multi_file_title) + " " + selectedCount);
        messageView.setText(getString(R.string.confirm_delete_multi_file));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items are only deleted from disk inside this loop. The refresh after it rebuilds
                // the list, so removed files disappear only then.
                for (int i = 0; i < fileAdapter.getItems().size(); i++) {
                    if (fileAdapter.getItems().get(i).isSelected()) {
                        deleteFileSilently(i);
                    }
                }

                fileAdapter.refresh();
                applySortOrder(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
                fileAdapter.notifyDataSetChanged();

                // With nothing left to select, the bottom bar is hidden, but select mode itself
                // stays on.
                if (fileAdapter.getCount() == 0) {
                    layout_bottom_list.setVisibility(View.GONE);
                }

                updateTotalCount();
                dialog.dismiss();
                PlaybackFlags.setActive(false);

                if (AdTimePrefs.shouldShowInterstitial(listFileActivity)
                        && InterstitialAdHolder.interstitialAd != null
                        && InterstitialAdHolder.interstitialAd.isLoaded()) {
                    InterstitialAdHolder.interstitialAd.show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the size of the adapter's item list in brackets, for example "[12]".
     */
    public void updateTotalCount() {
        totalFilesText.setText("[" + fileAdapter.getItems().size() + "]");
    }

    // Long-click item dialog
    Dialog itemMenuDialog = null;

    /**
     * One menu at a time, and a null item or file is ignored. Setting the search text to "" runs
     * the text watcher with an empty query, so the later indexOfPath lookups run against the list
     * without a query.
     */
    public void showItemLongClickMenu(final AudioItem item) {
        if (itemMenuDialog != null && itemMenuDialog.isShowing()) {
            return;
        }

        if (item == null || item.getFile() == null) {
            return;
        }

        itemMenuDialog = new Dialog(this);
        itemMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemMenuDialog.setContentView(R.layout.dialog_list_item_long_click);

        LinearLayout adsContainer = (LinearLayout) itemMenuDialog.findViewById(R.id.ll_ads_container_common);
        if (adView != null) {
            AppUtils.addAdView(adsContainer, adView);
        }

        TextView dialogTitle = (TextView) itemMenuDialog.findViewById(R.id.dialog_title);
        LinearLayout renameLayout = (LinearLayout) itemMenuDialog.findViewById(R.id.dialog_rename);
        LinearLayout deleteLayout = (LinearLayout) itemMenuDialog.findViewById(R.id.dialog_delete);
        LinearLayout moveToSdLayout = (LinearLayout) itemMenuDialog.findViewById(R.id.dialog_view_remove);
        selectedPath = item.getFile().getPath();

        String sdCardPath = RecorderService.pathExtSDCard;
        if (sdCardPath != null) {
            selectedPath.contains(sdCardPath);
        }

        dialogTitle.setText(item.getFile().getName());
        editText.setText("");
        editText.clearFocus();

        // The menu closes first, then the copy starts on a background task that reads
        // selectedPath.
        moveToSdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemMenuDialog.dismiss();
                new CopyToSdCardTask().execute(new Void[0]);
            }
        });

        // The index is looked up by path at click time. Any exception from the rename path is
        // ignored.
        renameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ListFileActivity.this.renameFile(ListFileActivity.this.fileAdapter.indexOfPath(ListFileActivity.this.selectedPath));
                } catch (Exception e) {
                    // Swallow
                }
                itemMenuDialog.dismiss();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListFileActivity.this.confirmDeleteFile(fileAdapter.indexOfPath(ListFileActivity.this.selectedPath));
                itemMenuDialog.dismiss();
            }
        });

        LinearLayout detailLayout = (LinearLayout) itemMenuDialog.findViewById(R.id.dialog_view_detail);
        // The details dialog is shown only if the file still exists. The creation line uses
        // lastModified, and the location is labeled internal when the path contains the external
        // storage directory string, otherwise card.
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemMenuDialog.dismiss();
                final Dialog dialog = new Dialog(listFileActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_detail);

                File fileInfo = new File(ListFileActivity.this.selectedPath);
                if (fileInfo.exists()) {
                    ((TextView) dialog.findViewById(R.id.dialog_detail_name))
                            .setText(getResources().getString(R.string.detail_name) + ": " + fileInfo.getName());

                    // java.sql.Date is a java.util.Date subclass, so the pattern formats the date
                    // and the hours and minutes.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
                    String formattedDate = dateFormat.format(new Date(fileInfo.lastModified()));
                    ((TextView) dialog.findViewById(R.id.dialog_detail_time_creat))
                            .setText(getResources().getString(R.string.create_time) + " " + formattedDate);

                    String internalPath = Environment.getExternalStorageDirectory().toString();
                    String storageLabel;
                    TextView storageNote = (TextView) dialog.findViewById(R.id.note_location);

                    if (ListFileActivity.this.selectedPath.contains(internalPath)) {
                        storageLabel = "[" + getResources().getString(R.string.internal_storage) + "] ";
                        storageNote.setText(UtilsFun.noteStorage(listFileActivity, false));
                    } else {
                        storageNote.setText(UtilsFun.noteStorage(listFileActivity, true));
                        storageLabel = "[" + getResources().getString(R.string.sd_card) + "] ";
                    }

                    ((TextView) dialog.findViewById(R.id.dialog_detail_location))
                            .setText(getResources().getString(R.string.detail_location) + ": " + storageLabel + fileInfo.getPath());

                    String sizeLabel = getResources().getString(R.string.detail_size);
                    long fileSize = fileInfo.length();
                    String sizeStr = VoicerecApp.formatSize(fileSize);
                    ((TextView) dialog.findViewById(R.id.dialog_detail_size))
                            .setText(sizeLabel + ": " + sizeStr);

                    // If reading the duration fails, the exception is printed and the duration
                    // field keeps its layout text. The dialog still opens.
                    try {
                        String duration = getDurationText(ListFileActivity.this.selectedPath);
                        ((TextView) dialog.findViewById(R.id.dialog_detail_duration))
                                .setText(getResources().getString(R.string.duration) + " " + duration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.show();
                }
            }
        });

        // The player screen opens at the adapter index of selectedPath, and only if the file
        // exists. Exceptions are ignored.
        LinearLayout playLayout = (LinearLayout) itemMenuDialog.findViewById(R.id.dialog_play);
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemMenuDialog.dismiss();
                try {
                    if (new File(ListFileActivity.this.selectedPath).exists()) {
                        openFilePlayerIfExists(ListFileActivity.this.fileAdapter.indexOfPath(ListFileActivity.this.selectedPath));
                    }
                } catch (Exception e) {
                    // Swallow
                }
            }
        });

        // A missing file just closes the menu. Otherwise the file is shared and the menu closes.
        LinearLayout shareLayout = (LinearLayout) itemMenuDialog.findViewById(R.id.dialog_share);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File fileToShare = new File(ListFileActivity.this.selectedPath);
                    if (!fileToShare.exists()) {
                        itemMenuDialog.dismiss();
                        return;
                    }
                    AppUtils.shareFile(listFileActivity, fileToShare);
                    itemMenuDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Search is reset and playback paused before the editor starts. RecorderService.isStartCut
        // is set first, and request code 1 routes the editor's result to onActivityResult.
        LinearLayout cutLayout = (LinearLayout) itemMenuDialog.findViewById(R.id.dialog_cut);
        cutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListFileActivity.this.resetSearch();
                ServiceMediaPlayer.pause();
                itemMenuDialog.dismiss();

                if (new File(ListFileActivity.this.selectedPath).exists()) {
                    try {
                        RecorderService.isStartCut = true;
                        Intent ringtoneIntent = new Intent("android.intent.action.EDIT",
                                Uri.parse(selectedPath));
                        ringtoneIntent.setClassName(ListFileActivity.this.getPackageName(),
                                RingtoneEditActivity.class.getName());
                        ListFileActivity.this.startActivityForResult(ringtoneIntent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Hide cut for OGG files
        String fileExt = selectedPath.substring(selectedPath.lastIndexOf("."));
        // The comparison is case-sensitive, so only a lower-case ".ogg" hides the cut entry.
        if (fileExt.equals(".ogg")) {
            cutLayout.setVisibility(View.GONE);
        }

        itemMenuDialog.show();
    }

    /**
     * Closes both the sort panel and the option menu.
     */
    public void hideMenus() {
        layout_sort_option.setVisibility(View.GONE);
        lay_menu_option.setVisibility(View.GONE);
    }

    /**
     * Exactly one of the two direction icons is visible at a time.
     */
    public void updateSortDirectionIcon(boolean ascending) {
        if (ascending) {
            sortAscendingIcon.setVisibility(View.VISIBLE);
            sortDescendingIcon.setVisibility(View.GONE);
        } else {
            sortAscendingIcon.setVisibility(View.GONE);
            sortDescendingIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The width is the longest label by character count, measured at the default TextView text
     * size, plus 60 dp. At density 2.0 the padding is 120 px.
     */
    public int computeSortMenuWidth() {
        String[] labels = {
                getString(R.string.descending),
                getString(R.string.ascending),
                getString(R.string.sort_date),
                getString(R.string.sort_duration),
                getString(R.string.sort_name),
                getString(R.string.sort_size)
        };

        // The longest label is chosen by character count, and a tie keeps the earlier label. The
        // hidden duration label still takes part in the comparison.
        String longestLabel = labels[0];
        for (int i = 0; i < 6; i++) {
            if (longestLabel.length() < labels[i].length()) {
                longestLabel = labels[i];
            }
        }

        float padding = 60.0f;
        float paddingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
        TextView textView = new TextView(this);
        // The width is measured with a Paint set to a fresh TextView's default text size.
        textView.getTextSize();
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        float textWidth = paint.measureText(longestLabel, 0, longestLabel.length());
        return (int) (textWidth + paddingPixels);
    }

    /**
     * Same measure as computeSortMenuWidth, over three labels. For example, at density 3.0 a 200
     * px label gives 200 + 180 = 380 px.
     */
    public int computeOptionMenuWidth() {
        String[] labels = {
                getString(R.string.tv_delete_multi),
                getString(R.string.tv_sort),
                getString(R.string.query_hint)
        };

        String longestLabel = labels[0];
        for (int i = 0; i < labels.length; i++) {
            if (longestLabel.length() < labels[i].length()) {
                longestLabel = labels[i];
            }
        }

        float padding = 60.0f;
        float paddingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
        TextView textView = new TextView(this);
        textView.getTextSize();
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        float textWidth = paint.measureText(longestLabel, 0, longestLabel.length());
        return (int) (textWidth + paddingPixels);
    }

    /**
     * The duration is read in milliseconds and whole seconds are kept, so 125000 ms gives "02:05".
     * Hours are added from 3600 s on. Any failure returns "".
     */
    public String getDurationText(String filePath) {
        String durationText;
        MediaMetadataRetriever retriever = null;

        try {
            durationText = "";
            // Below API 10 (GINGERBREAD_MR1) no retriever is made and the result stays "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filePath);
                String metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A file with no duration metadata gives null here, and parseLong throws. The
                // catch then returns "".
                long durationSec = Long.parseLong(metadata) / 1000L;
                long hours = durationSec / 3600L;
                long minutes = (durationSec / 60L) % 60L;
                long seconds = durationSec % 60L;

                if (durationSec >= 3600L) {
                    durationText = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    durationText = String.format(Locale.US, "%02d:%02d", minutes, seconds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            durationText = "";
        }

        // The retriever is released after success or failure. An IOException from release is
        // ignored.
        if (retriever != null) {
            try { retriever.release(); } catch (IOException ignored) { }
        }
        return durationText;
    }

    /**
     * The index points into the static PlaylistManager.playlistItems. The whole list is sent
     * wrapped in AudioList, and the index is passed twice, once as position and once as kind.
     */
    public void openFilePlayerIfExists(int index) {
        File file = new File(PlaylistManager.playlistItems.get(index).getFile().getPath());
        if (file.exists()) {
            Intent intent = new Intent(listFileActivity, FilePlayActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(UtilsFun.EXTRACT_FILE_INFO, new AudioList(PlaylistManager.playlistItems));
            bundle.putInt(UtilsFun.EXTRACT_FILE_INFO_POST, index);
            bundle.putInt(UtilsFun.EXTRACT_KIND_INFO, index);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Same launch as openFilePlayerIfExists, but with no existence check and no kind extra.
     */
    public void openFilePlayer(int index) {
        Intent intent = new Intent(listFileActivity, FilePlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(UtilsFun.EXTRACT_FILE_INFO, new AudioList(PlaylistManager.playlistItems));
        bundle.putInt(UtilsFun.EXTRACT_FILE_INFO_POST, index);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String cropPath = data.getStringExtra("result");
            Intent playIntent = new Intent(this, FilePlayActivity.class);
            playIntent.putExtra("extra_string_file_path", cropPath);
            startActivity(playIntent);
        }
    }

    // Click listeners for media control
    View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSearch();
            if (PlaylistManager.getCurrentIndex() != -1
                    && fileAdapter.getItem(PlaylistManager.getCurrentIndex()).getFile().exists()) {
                openFilePlayer(PlaylistManager.getCurrentIndex());
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        }
    };

    /**
     * Setting the text to "" runs the text watcher, which filters and re-sorts. The index is then
     * re-found from playerPath in the list without a query.
     */
    public void resetSearch() {
        editText.setText("");
        editText.clearFocus();
        PlaylistManager.setCurrentIndex(fileAdapter.indexOfPath(playerPath));
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * playerPath is set before resetSearch so the index lookup finds the new file. The bar stays
     * hidden until the service sends what 1.
     */
    public void playFile(String path) {
        playerPath = path;
        resetSearch();
        layout_control.setVisibility(View.GONE);
        slideLayout.setVisibility(View.GONE);
        ServiceMediaPlayer.play(listFileActivity, playerPath);
    }

    /**
     * The sort panel replaces the option menu and is sized to its longest label first.
     */
    View.OnClickListener sortMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lay_menu_option.setVisibility(View.GONE);
            layout_sort_option.getLayoutParams().width = computeSortMenuWidth();
            layout_sort_option.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Toggles the search row, moving focus and the keyboard with it.
     */
    View.OnClickListener searchMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lay_menu_option.setVisibility(View.GONE);
            if (layout_search.isShown()) {
                editText.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                layout_search.setVisibility(View.GONE);
            } else {
                layout_search.setVisibility(View.VISIBLE);
                editText.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * Toggles multi-select delete. Entering stops playback, clears the current index and hides the
     * bar. Leaving resets the seek bar and returns to the normal list.
     */
    View.OnClickListener deleteMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lay_menu_option.setVisibility(View.GONE);
            PlaylistManager.setCurrentIndex(-1);
            slideLayout.setVisibility(View.GONE);

            if (layout_sort_option.getVisibility() == View.VISIBLE) {
                layout_sort_option.setVisibility(View.GONE);
            }

            if (layout_search.isShown()) {
                editText.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            if (layout_bottom_list.isShown()) {
                progress_seekbar.setProgress(0);
                layout_bottom_list.setVisibility(View.GONE);
                fileAdapter.setSelectMode(false);
                listView.setVisibility(View.VISIBLE);
                listView_file_select.setVisibility(View.GONE);
            } else {
                btn_ok_list.setText(getResources().getString(R.string.dialog_delete));
                layout_bottom_list.setVisibility(View.VISIBLE);
                fileAdapter.setSelectMode(true);
                listView.setVisibility(View.GONE);
                listView_file_select.setVisibility(View.VISIBLE);
                layout_control.setVisibility(View.GONE);
                ServiceMediaPlayer.stop();
            }
        }
    };

    /**
     * Cuts the file under the current index. Search is reset and playback paused first. Nothing
     * happens when the index is -1 or the file is gone.
     */
    View.OnClickListener cutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSearch();
            ServiceMediaPlayer.pause();

            if (PlaylistManager.getCurrentIndex() != -1) {
                String currentPath = fileAdapter.getItem(PlaylistManager.getCurrentIndex()).getFile().getPath();
                File file = new File(currentPath);

                if (file.exists()) {
                    try {
                        RecorderService.isStartCut = true;
                        Intent ringtoneIntent = new Intent("android.intent.action.EDIT",
                                Uri.parse(file.getPath()));
                        ringtoneIntent.setClassName(getPackageName(),
                                RingtoneEditActivity.class.getName());
                        startActivityForResult(ringtoneIntent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    View.OnClickListener removeAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=fenvarex.microphone.recording.app")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shares the file under the current index if it exists. Errors are printed.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSearch();
            try {
                if (PlaylistManager.getCurrentIndex() != -1) {
                    File currentFile = new File(
                            fileAdapter.getItem(PlaylistManager.getCurrentIndex()).getFile().getPath());

                    if (currentFile.exists()) {
                        AppUtils.shareFile(listFileActivity, currentFile);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Renames the file under the current index. An exception, such as one from an index of -1, is
     * ignored.
     */
    View.OnClickListener renameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSearch();
            try {
                renameFile(PlaylistManager.getCurrentIndex());
            } catch (Exception e) {
                // Swallow
            }
        }
    };

    /**
     * The confirmation opens only when at least one item is checked. With none checked, a warning
     * is shown.
     */
    View.OnClickListener deleteConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectedCount = 0;
            for (int i = 0; i < fileAdapter.getItems().size(); i++) {
                if (fileAdapter.getItems().get(i).isSelected()) {
                    selectedCount++;
                }
            }

            if (selectedCount > 0) {
                showDeleteMultipleDialog();
            } else {
                AppUtils.showSelectItemWarning(listFileActivity);
            }
        }
    };

    /**
     * The search is reset first so the current index matches the list without a query before the
     * delete is confirmed.
     */
    View.OnClickListener deleteTopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSearch();
            confirmDeleteFile(PlaylistManager.getCurrentIndex());
        }
    };

    /**
     * Seeks when a drag starts and when it ends, not while it moves. Progress is in milliseconds
     * because showPlayingState sets the maximum to the duration.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ServiceMediaPlayer.seekTo(seekBar.getProgress());
            updateSeekPosition(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ServiceMediaPlayer.seekTo(seekBar.getProgress());
            updateSeekPosition(seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * A paused player resumes and the bar is redrawn, which also restarts the progress updates.
     */
    View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ServiceMediaPlayer.isPlaying()) {
                ServiceMediaPlayer.pause();
                img_play_btn_mini.setImageResource(R.drawable.button_play_mini);
            } else {
                ServiceMediaPlayer.resume();
                showPlayingState();
            }
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Jumps back 10000 ms, with a floor of 0. For example, 4000 ms becomes 0.
     */
    View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int seekPos = ServiceMediaPlayer.getPosition() - 10000;
            if (seekPos < 0) seekPos = 0;
            ServiceMediaPlayer.seekTo(seekPos);
            updateSeekPosition(seekPos);
        }
    };

    /**
     * Jumps ahead 10000 ms, capped at the duration. For example, 55000 ms in a 60000 ms file
     * becomes 60000.
     */
    View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int seekPos = ServiceMediaPlayer.getPosition() + 10000;
            if (seekPos > ServiceMediaPlayer.getDuration()) {
                seekPos = ServiceMediaPlayer.getDuration();
            }
            ServiceMediaPlayer.seekTo(seekPos);
            updateSeekPosition(seekPos);
        }
    };

    @Override
    public void onBackPressed() {
        PlaybackFlags.setActive(false);
        PlaylistManager.setCurrentIndex(-1);
        stopProgressUpdates();
        ServiceMediaPlayer.stop();
        finish();
    }

    @Override
    public void onDestroy() {
        // Playback state, index and progress updates are cleared below whether or not this screen
        // still owns the static references.
        if (adView != null) {
            adView.destroy();
        }
        destroyed = true;
        // The static references are cleared only while they still belong to this screen.
        if (instance == this) {
            instance = null;
            serviceHandler.removeCallbacksAndMessages(null);
            serviceHandler = null;
        }
        PlaybackFlags.setActive(false);
        PlaylistManager.setCurrentIndex(-1);
        stopProgressUpdates();
        ServiceMediaPlayer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        ServiceMediaPlayer.isForeground = false;
        super.onPause();
    }

    /**
     * The seek bar maximum is set to the duration so progress can take positions in milliseconds.
     * updateProgress then starts its repeating updates.
     */
    public void showPlayingState() {
        controlNextButton.setEnabled(true);
        controlPrevButton.setEnabled(true);
        img_play_btn_mini.setImageResource(R.drawable.button_pause_mini);
        progress_seekbar.setMax(ServiceMediaPlayer.getDuration());
        durationTimeText.setText(formatTime(ServiceMediaPlayer.getDuration()));
        updateProgress();
    }

    /**
     * Moves the seek bar and elapsed time together, for example 125000 shows "02:05".
     */
    public void updateSeekPosition(int position) {
        elapseTimeText.setText(formatTime(position));
        progress_seekbar.setProgress(position);
    }

    private String formatTime(long milliseconds) {
        long totalSeconds = milliseconds / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;

        // Hours appear from 3600 s on. For example, 3725000 ms is 3725 s and gives "01:02:05".
        if (totalSeconds >= 3600L) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        // Below 3600 s only minutes and seconds show, so the short form tops out at "59:59".
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Created with the activity on the main thread, so progressUpdater runs on the main thread.
     */
    private Handler uiHandler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Removes every pending post of progressUpdater from uiHandler.
     */
    public void stopProgressUpdates() {
        uiHandler.removeCallbacks(progressUpdater);
    }

    /**
     * Reposts itself every 100 ms whether or not audio is playing, until stopProgressUpdates runs.
     * The display changes only while playing. For example, 3725000 ms shows "01:02:05".
     */
    public void updateProgress() {
        if (ServiceMediaPlayer.isPlaying()) {
            progress_seekbar.setProgress(ServiceMediaPlayer.getPosition());
            long position = ServiceMediaPlayer.getPosition() / 1000;
            String timeStr;
            if (position >= 3600L) {
                timeStr = String.format(Locale.US, "%02d:%02d:%02d",
                        position / 3600L, position / 60L % 60L, position % 60L);
            } else {
                timeStr = String.format(Locale.US, "%02d:%02d",
                        position / 60L % 60L, position % 60L, Locale.US);
            }
            elapseTimeText.setText(timeStr);
        }
        uiHandler.postDelayed(progressUpdater, 100L);
    }

    /**
     * Skipped entirely while UtilsFun.isCutFile is set. Repeat all with auto next plays through
     * the list and wraps. Auto next alone stops after the last file. Repeat all alone restarts the
     * same file. With neither, playback stays stopped.
     */
    public void onPlaybackCompleted() {
        img_play_btn_mini.setImageResource(R.drawable.button_play_mini);
        updateSeekPosition(0);
        controlNextButton.setEnabled(false);

        if (UtilsFun.isCutFile) return;

        if (SoundRecorderPreferenceActivity.isRepeatAll(listFileActivity)
                && SoundRecorderPreferenceActivity.isAutoNext(listFileActivity)) {
            playNextLooping();
        } else if (SoundRecorderPreferenceActivity.isAutoNext(listFileActivity)) {
            playNextFile();
        } else if (SoundRecorderPreferenceActivity.isRepeatAll(listFileActivity)) {
            restartPlayback();
        }
    }

    /**
     * Nothing happens on the last position. For example, with 5 items and index 4 there is no next
     * file. Otherwise the index advances, playerPath follows, and the next path from playlistItems
     * is played.
     */
    private void playNextFile() {
        try {
            if (PlaylistManager.getCurrentIndex() != fileAdapter.getCount() - 1) {
                PlaylistManager.setCurrentIndex(PlaylistManager.getCurrentIndex() + 1);
                updatePlayerPath(PlaylistManager.getCurrentIndex());
                layout_control.setVisibility(View.VISIBLE);
                ServiceMediaPlayer.play(getApplicationContext(),
                        PlaylistManager.playlistItems.get(PlaylistManager.getCurrentIndex()).getFile().getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the same file and restores the pause icon and the next button that
     * onPlaybackCompleted changed.
     */
    private void restartPlayback() {
        controlNextButton.setEnabled(true);
        img_play_btn_mini.setImageResource(R.drawable.button_pause_mini);
        ServiceMediaPlayer.restart();
    }

    /**
     * Wraps from the last position to 0. For example, with 5 items, index 4 goes to 0 and index 2
     * goes to 3.
     */
    private void playNextLooping() {
        try {
            if (PlaylistManager.getCurrentIndex() == fileAdapter.getCount() - 1) {
                PlaylistManager.setCurrentIndex(0);
            } else {
                PlaylistManager.setCurrentIndex(PlaylistManager.getCurrentIndex() + 1);
            }
            updatePlayerPath(PlaylistManager.getCurrentIndex());
            layout_control.setVisibility(View.VISIBLE);
            ServiceMediaPlayer.play(listFileActivity,
                    PlaylistManager.playlistItems.get(PlaylistManager.getCurrentIndex()).getFile().getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this activity, used as the Context in the ad calls.
     */
    public Context getContext() {
        return this;
    }

    // Background task for copying file to SD card
    class CopyToSdCardTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(listFileActivity);
            }
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... params) {
            String destPath = RecorderService.pathExtSDCard
                    + "/" + selectedPath.substring(selectedPath.lastIndexOf("/") + 1);
            try {
                copySucceeded = AppUtils.copyFileToSdCard(getApplicationContext(), selectedPath, destPath);
            } catch (IOException e) {
                copySucceeded = false;
                e.printStackTrace();
            }
            return destPath;
        }

        @Override
        public void onPostExecute(String destPath) {
            fileAdapter.refresh();
            applySortOrder(SoundRecorderPreferenceActivity.getSortType(listFileActivity));
            fileAdapter.notifyDataSetChanged();
            updateTotalCount();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (copySucceeded) {
                AppUtils.showToast(listFileActivity,
                        getResources().getString(R.string.new_path) + " " + destPath);
            } else {
                UtilsFun.dialogWarning(listFileActivity,
                        getString(R.string.title_warning),
                        getString(R.string.title_warning_file_exist));
            }
        }
    }

    // Service message handler
    class PlaybackHandler extends Handler {
        public PlaybackHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that still arrives after onDestroy is dropped once the views are gone.
            if (destroyed) return;

            // Codes other than 1 and 0 are ignored.
            switch (msg.what) {
                // Playback started
                case 1:
                    layout_control.setVisibility(View.VISIBLE);
                    slideLayout.setVisibility(View.VISIBLE);
                    slideLayout.startAnimation(
                            AnimationUtils.loadAnimation(listFileActivity, R.anim.right_to_left_top_list));
                    showPlayingState();
                    fileAdapter.notifyDataSetChanged();
                    // The bar is shown and redrawn, then ServiceMediaPlayer.restart is called and
                    // playback is marked active, the flag onResume reads to decide whether to show
                    // the bar.
                    ServiceMediaPlayer.restart();
                    PlaybackFlags.setActive(true);
                    break;

                // Playback completed
                case 0:
                    // Completion handling is shared with onPlaybackCompleted, which decides
                    // between next, loop and restart.
                    onPlaybackCompleted();
                    break;
            }
        }
    }
}
