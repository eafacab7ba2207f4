/*
 * Drives a playback screen for one audio file by acting as a remote for the static
 * ServiceMediaPlayer. Buttons call its play, pause, resume, seek and stop methods, and the player
 * reports back through the static sendMessageWithPath and sendMessageWithArg, which post to
 * PlayHandler. The screen opens in one of two modes: a serialized AudioList plus an index gives
 * previous/next navigation and two pager pages, while a single path is played as a cut file with
 * navigation, repeat and auto-next greyed out. The static field file holds the current path and is
 * read by the rename, delete, share, split and detail actions. Message 1 wires the UI and calls
 * startPlayback, message 0 picks what plays next from the repeat and auto-next preferences, and a
 * 100 ms handler loop keeps the seek bar and elapsed time current.
 */
package fenvarex.microphone.recording.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import common.AdBannerLoader;
import common.AdConfig;
import common.FilePagerAdapter;
import common.PlaylistManager;
import common.PlaybackFlags;
import common.AudioItem;
import common.AudioList;
import common.AppUtils;

import fenvarex.microphone.recording.app.mediaplayer.ServiceMediaPlayer;
import fenvarex.microphone.recording.app.ringdroid.RingtoneEditActivity;

public class FilePlayActivity extends FragmentActivity {
    public TextView elapse_time;
    public ImageButton btn_first, btn_last, btnNext;
    private ImageButton btnPrev;
    private ImageView btnStop;
    /**
     * Path of the file being played or acted on. Because it is static, it outlives this activity
     * and is overwritten by each new instance, by every track change and by message 30.
     */
    public static String file;
    public ImageView dotFirst, dotSecond;
    public ImageView img_detail, img_delete, img_upload, img_split, repeat, auto_next, img_rename;
    public RelativeLayout playPauseLayout;
    /**
     * The rename dialog. It is kept so renameListener can avoid opening a second one while it is
     * showing, and so onPlaybackComplete can dismiss it.
     */
    public Dialog dialog;
    public String fileName;
    public EditText edit_filename;
    public SeekBar progress_seekbar;
    public AlertDialog alertDialog;
    public ImageView btn_state;
    private TextView durationText;
    private ImageView backImage;
    public TextView tv_title;
    public AudioList audioList;
    private AudioItem currentItem;
    /**
     * Position of the playing item in audioList. In single-file mode it keeps its default of 0
     * unless message 29 or a rename sets it.
     */
    public int currentIndex;
    private ViewPager pager;
    private FilePagerAdapter pagerAdapter;
    public FilePlayActivity filePlayActivity;
    /**
     * Set in onDestroy so PlayHandler drops messages that arrive later, since the static handler
     * still references this instance.
     */
    public boolean destroyed;
    public AdView adView;
    private LinearLayout timerLayout;
    /**
     * True after the stop button. The next play press then restarts the file through playFile
     * instead of calling resume.
     */
    public boolean stopped = false;
    public int adRetryCount = 0;
    /**
     * Blink half-period in milliseconds, used by blinkRunnable and setPlayPauseState.
     */
    public int delay = 300;
    public Handler blinkHandler = new Handler();
    /**
     * Last page chosen in the pager, restored by refreshPager and resetPager after they reattach
     * the adapter.
     */
    public int pageIndex = 0;

    // Blinks the play/pause button while playback is paused
    public Runnable blinkRunnable = new Runnable() {

        @Override
        public void run() {

            // Toggles the icon on each tick and reposts itself, so btn_state flashes every delay
            // ms until setPlayPauseState(1) removes the callback. The layout is enabled only while
            // the icon is hidden, so a tap then still reaches playPauseListener.
            if (btn_state.isShown()) {
                btn_state.setVisibility(View.GONE);
                playPauseLayout.setEnabled(true);
                blinkHandler.postDelayed(blinkRunnable, delay);
            } else {
                btn_state.setVisibility(View.VISIBLE);
                playPauseLayout.setEnabled(false);
                blinkHandler.postDelayed(blinkRunnable, delay);
            }

        }
    };

    /**
     * Flips the repeat-all preference and its icon. Only the on and off icons are set here,
     * although initViews can also show the repeat-one icon.
     */
    View.OnClickListener repeatBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (SoundRecorderPreferenceActivity.isRepeatAll(filePlayActivity)) {
                SoundRecorderPreferenceActivity.setRepeatAll(filePlayActivity, false);
                repeat.setImageResource(R.drawable.ic_repeat_dis);
                Toast.makeText(filePlayActivity, getResources().getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
            } else {
                SoundRecorderPreferenceActivity.setRepeatAll(filePlayActivity, true);
                repeat.setImageResource(R.drawable.ic_repeat_all);
                Toast.makeText(filePlayActivity, getResources().getString(R.string.repeat_on), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Flips the auto-next preference, which onPlaybackComplete reads to decide whether to move to
     * the next item.
     */
    View.OnClickListener autoNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (SoundRecorderPreferenceActivity.isAutoNext(filePlayActivity)) {
                SoundRecorderPreferenceActivity.setAutoNext(filePlayActivity, false);
                auto_next.setImageResource(R.drawable.ic_auto_next_dis);
                Toast.makeText(filePlayActivity, getResources().getString(R.string.auto_next_off), Toast.LENGTH_SHORT).show();
            } else {
                SoundRecorderPreferenceActivity.setAutoNext(filePlayActivity, true);
                auto_next.setImageResource(R.drawable.ic_auto_next_ena);
                Toast.makeText(filePlayActivity, getResources().getString(R.string.auto_next_on), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Format for positions of an hour or more, loaded in initViews. It receives hours, minutes and
     * seconds as three long values.
     */
    private String remainFormat = "";
    View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Skips back 10 seconds, clamped at 0. For example, a position of 4000 ms seeks to 0,
            // and 25000 ms seeks to 15000.
            int i = ServiceMediaPlayer.getPosition() - 10000;
            if (i < 0)
                i = 0;
            ServiceMediaPlayer.seekTo(i);
            updateProgress(i);
            // Re-enables next, which onPlaybackComplete disables.
            btnNext.setEnabled(true);

        }
    };
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Skips forward 10 seconds, clamped to the duration. For example, position 55000 in a
            // 60000 ms file seeks to 60000.
            int pos = ServiceMediaPlayer.getPosition() + 10000;
            if (pos > ServiceMediaPlayer.getDuration())
                pos = ServiceMediaPlayer.getDuration();
            ServiceMediaPlayer.seekTo(pos);
            updateProgress(pos);

        }
    };
    View.OnClickListener renameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing if the file is gone. It opens the dialog only when none is showing, so
            // dialog always refers to a single instance.
            if (!(new File(file).exists()))
                return;
            if (dialog == null) {
                showRenameDialog(file);
            } else if (!dialog.isShowing()) {
                showRenameDialog(file);
            }
        }
    };
    View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {


                if (ServiceMediaPlayer.isPlaying()) {

                    ServiceMediaPlayer.pause();
                    // State 0 swaps in the pause image and starts the blink, which marks the
                    // paused state.
                    setPlayPauseState(0);

                } else {
                    // After the stop button, play restarts the file with playFile rather than
                    // resuming. PlayHandler message 1 then redoes the UI setup.
                    if (stopped) {
                        stopped = false;
                        playFile(file);
                    } else {

                        ServiceMediaPlayer.resume();
                        // Republishes currentIndex to PlaylistManager and rebuilds the pager,
                        // because onPlaybackComplete, the stop button and resetPager set the
                        // shared index to -1.
                        PlaylistManager.setCurrentIndex(currentIndex);
                        refreshPager();
                    }

                    btn_state.setImageResource(R.drawable.btn_pause);
                    btnNext.setEnabled(true);

                    // State 1 stops the blink and leaves the icon visible.
                    setPlayPauseState(1);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Shadows the static path with a File object; the dialog shows only its name.
            final File file = new File(FilePlayActivity.file);
            if (!file.exists()) {
                return;
            }
            String name = file.getName();
            final Dialog dialog = new Dialog(filePlayActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_delete_a_file);

            ((TextView) dialog.findViewById(R.id.name_file)).setText(name);

            TextView btn_ok = (TextView) dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a successful delete broadcasts the path, clears the shared index and
                    // active flag, stops the player and leaves through onBackPressed. A failed
                    // delete just closes the dialog.
                    boolean result = file.delete();
                    dialog.dismiss();
                    if (result) {
                        UtilsFun.sendBroadcastFile(filePlayActivity, FilePlayActivity.file);
                        PlaylistManager.setCurrentIndex(-1);
                        PlaybackFlags.setActive(false);
                        ServiceMediaPlayer.stop();
                        onBackPressed();

                    }
                }
            });
            TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    View.OnLongClickListener skipLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on either skip button opens the panel of 5, 30 and 60 second skips in
            // place of the ad area. Returning false leaves the event unconsumed, so the normal 10
            // second click can still fire on release.
            setAdsVisible(true);
            return false;
        }
    };
    /**
     * Runs updateProgressLoop every 100 ms. stopPlayback and pauseProgressUpdates remove the
     * pending callback to end the loop.
     */
    private Handler progressHandler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressLoop();
        }
    };

    /**
     * Creates the views and the static handler before reading the intent, then picks a mode from
     * the extras. A serialized AudioList with an index gives playlist mode with two pager pages.
     * The extra_string_file_path string gives single-file mode with one page and navigation,
     * repeat and auto-next greyed out. getExtras() is read directly, so the activity expects to be
     * started with extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_k_player);

        filePlayActivity = this;
        destroyed = false;
        // handler is static, so assigning it here routes every later player message to this
        // instance.
        handler = new PlayHandler();

        initViews();
        // showDetailDialog compares the file path against this root.
        storagePath = Environment.getExternalStorageDirectory().toString();

        if (getIntent().getExtras().getSerializable(UtilsFun.EXTRACT_FILE_INFO) != null) {
            try {
                setupPager(2);
                audioList = (AudioList) getIntent().getExtras().getSerializable(UtilsFun.EXTRACT_FILE_INFO);
                currentIndex = getIntent().getExtras().getInt(UtilsFun.EXTRACT_FILE_INFO_POST, 0);
                currentItem = audioList.getItems().get(currentIndex);
                fileName = audioList.getItems().get(currentIndex).getFile().getName();
                file = currentItem.getFile().getAbsolutePath();
                // Marks a list item rather than a cut file. This enables the repeat and auto-next
                // handling in onPlaybackComplete.
                UtilsFun.isCutFile = false;

                // With the kind extra, the chosen item starts playing fresh, and message 1 sets up
                // the UI afterward. Without it, the UI is synced to the player's current title,
                // duration and position.
                if (getIntent().hasExtra(UtilsFun.EXTRACT_KIND_INFO)) {
                    ServiceMediaPlayer.play(filePlayActivity, file);
                } else {
                    setupPlayback();
                    updateDuration();
                    updateProgress(ServiceMediaPlayer.getPosition());
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else if (getIntent().hasExtra("extra_string_file_path")) {

            try {
                dotFirst.setVisibility(View.GONE);
                dotSecond.setVisibility(View.GONE);

                setupPager(1);
                btn_last.setEnabled(false);
                btn_first.setEnabled(false);
                btn_last.setAlpha(0.5f);
                btn_first.setAlpha(0.5f);


                file = getIntent().getExtras().getString("extra_string_file_path");
                File mfile = new File(file);

                // A missing file closes the screen straight away.
                if (mfile.exists()) {
                    fileName = mfile.getName();

                    fileName = file.substring(file.lastIndexOf("/") + 1, file.length());

                    repeat.setEnabled(false);
                    auto_next.setEnabled(false);
                    repeat.setAlpha(0.5f);
                    auto_next.setAlpha(0.5f);

                    repeat.setImageResource(R.drawable.ic_repeat_dis);
                    auto_next.setImageResource(R.drawable.ic_auto_next_dis);

                    // isCutFile is a shared static flag. It skips the repeat and auto-next
                    // handling, and makes onDestroy and onBackPressed stop the player.
                    UtilsFun.isCutFile = true;

                    ServiceMediaPlayer.play(filePlayActivity, file);
                } else {
                    finish();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The banner is requested after the player has been set up, so playback does not wait on
        // the ad.
        if (AdConfig.isAdEnabled) {
            loadBanner(getString(R.string.banner_bottom_0));
        }
    }

    /**
     * Loads a banner and, on failure, falls back through two more ad unit ids. The first failure
     * (count 0) retries with banner_bottom_1, and the second (count 1) retries with
     * banner_bottom_2. A third failure only resets the count to 0. A successful load also resets
     * the count, shows the view and attaches it.
     */
    public void loadBanner(String adUnitId) {
        if (AdConfig.isAdEnabled) {
            // The listener reads the adView field when it runs, so it acts on the banner assigned
            // by the latest call.
            adView = AdBannerLoader.loadBanner(getHostContext(), adUnitId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }

                if (adRetryCount < 2) {
                    // Each retry builds a new AdView, so the failed one is detached from its
                    // parent and destroyed first.
                    if (adView != null && adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    if (adView != null) {
                        adView.destroy();
                    }
                    adRetryCount++;

                    if (adRetryCount == 1) {
                        loadBanner(getString(R.string.banner_bottom_1));
                    } else if (adRetryCount == 2) {
                        loadBanner(getString(R.string.banner_bottom_2));
                    }
                } else {
                    adRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adRetryCount = 0;
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
                attachAdView();
            }
        });
        }
    }

    /**
     * Puts the loaded banner into ll_ads through AppUtils. In this screen it is called only from
     * onAdLoaded.
     */
    public void attachAdView() {
        AppUtils.addAdView((LinearLayout) findViewById(R.id.ll_ads), adView);
    }

    /**
     * Finds each control and attaches its listener. It runs after filePlayActivity is set, because
     * the preference reads here use it as the context.
     */
    private void initViews() {
        this.timerLayout = (LinearLayout) findViewById(R.id.ln_change_timer);
        this.dotFirst = (ImageView) findViewById(R.id.ic_dot_first);
        this.dotSecond = (ImageView) findViewById(R.id.ic_dot_second);
        this.auto_next = (ImageView) findViewById(R.id.btn_auto_next);
        this.auto_next.setOnClickListener(this.autoNextListener);
        this.repeat = (ImageView) findViewById(R.id.btn_repeat);
        this.repeat.setOnClickListener(this.repeatBtnClickListener);
        this.btnStop = (ImageView) findViewById(R.id.btn_stop);
        this.btnStop.setOnClickListener(this.btnStopListener);

        // Only preferences that are on change the icons here; an off preference leaves the
        // layout's image in place.
        if (SoundRecorderPreferenceActivity.isAutoNext(filePlayActivity)) {
            auto_next.setImageResource(R.drawable.ic_auto_next_ena);
        }

        if (SoundRecorderPreferenceActivity.isRepeatAll(filePlayActivity)) {
            repeat.setImageResource(R.drawable.ic_repeat_all);
        } else if (SoundRecorderPreferenceActivity.isRepeatOne(filePlayActivity)) {
            repeat.setImageResource(R.drawable.ic_repeat_one);
        }
        this.btn_state = (ImageView) findViewById(R.id.btn_play_pause);
        this.playPauseLayout = (RelativeLayout) findViewById(R.id.ln_play_pause);
        this.playPauseLayout.setOnClickListener(this.playPauseListener);
        // Both the layout and the icon handle play/pause, because blinkRunnable alternately hides
        // the icon and enables the layout.
        this.btn_state.setOnClickListener(this.playPauseListener);

        this.btn_last = (ImageButton) findViewById(R.id.btn_last);
        this.btn_first = (ImageButton) findViewById(R.id.btn_first);
        this.btnPrev = (ImageButton) findViewById(R.id.btn_prev);
        this.btnNext = (ImageButton) findViewById(R.id.btn_next);
        this.btnPrev.setOnClickListener(this.prevListener);
        this.btnNext.setOnClickListener(this.nextListener);
        this.btnPrev.setOnLongClickListener(this.skipLongClickListener);
        this.btnNext.setOnLongClickListener(this.skipLongClickListener);
        // Wires the skip panel that a long press on prev or next opens.
        bindSkipButtons();
        this.progress_seekbar = (SeekBar) findViewById(R.id.progress_seekbar);
        this.elapse_time = (TextView) findViewById(R.id.elapse_time);
        this.durationText = (TextView) findViewById(R.id.duration_time);
        this.tv_title = (TextView) findViewById(R.id.tv_title);
        this.backImage = (ImageView) findViewById(R.id.image_back);

        this.img_split = (ImageView) findViewById(R.id.image_split);
        this.img_detail = (ImageView) findViewById(R.id.image_detail);
        this.img_delete = (ImageView) findViewById(R.id.image_delete);
        this.img_rename = (ImageView) findViewById(R.id.image_rename);
        this.img_upload = (ImageView) findViewById(R.id.image_upload);

        this.remainFormat = getString(R.string.timer_format_remain);


        this.btn_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // Steps back one item. It decrements currentIndex, stops the player and plays
                    // the item at that index in PlaylistManager.playlistItems. At index 0 it does
                    // nothing.
                    if (currentIndex != 0) {

                        currentIndex--;
                        stopPlayback();

                        fileName = PlaylistManager.playlistItems.get(currentIndex).getFile().getName();
                        file = PlaylistManager.playlistItems.get(currentIndex).getFile().getPath();
                        playFile(file);

                        // Both navigation buttons are disabled for 100 ms to block repeated taps
                        // during the switch. The delayed runnable re-enables them, and message 1
                        // later applies the final state through setupPlayback and
                        // updateNavButtons.
                        btn_last.setEnabled(false);
                        view.setEnabled(false);


                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btn_last.setEnabled(true);
                                btn_last.setAlpha(1.0f);
                                view.setEnabled(true);
                            }
                        }, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        this.btn_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // Checks the bound against audioList but reads the item from
                    // PlaylistManager.playlistItems. Both are expected to hold the same order.
                    if (currentIndex != audioList.getItems().size() - 1) {
                        // Steps forward one item, in the same way that btn_first steps back.
                        currentIndex++;
                        stopPlayback();
                        fileName = PlaylistManager.playlistItems.get(currentIndex).getFile().getName();
                        file = PlaylistManager.playlistItems.get(currentIndex).getFile().getPath();
                        playFile(file);
                        // Same 100 ms lockout as btn_first, with the roles of the two buttons
                        // swapped.
                        btn_first.setEnabled(false);
                        view.setEnabled(false);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btn_first.setEnabled(true);
                                btn_first.setAlpha(1.0f);
                                view.setEnabled(true);
                            }
                        }, 100);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        // Seeks only when a touch starts and when it ends. onProgressChanged is empty, so moving
        // the thumb between those points does not seek.
        this.progress_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ServiceMediaPlayer.seekTo(seekBar.getProgress());
                updateProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                ServiceMediaPlayer.seekTo(seekBar.getProgress());
                updateProgress(seekBar.getProgress());

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });


        this.backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Shares the file only if it still exists.
        this.img_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((new File(file)).exists()) {
                    sendFile(file);
                }
            }
        });

        this.img_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((new File(file)).exists()) {
                    // Pauses and starts the blink before opening the editor. The editor's result
                    // comes back in onActivityResult under request code 1.
                    if (ServiceMediaPlayer.isPlaying()) {
                        ServiceMediaPlayer.pause();
                        setPlayPauseState(0);
                    }
                    try {
                        // The raw file path is passed as the intent's data Uri, and setClassName
                        // keeps the intent inside this package.
                        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file));
                        intent.setClassName(getPackageName(), RingtoneEditActivity.class.getName());
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        this.img_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((new File(file)).exists()) {
                    showDetailDialog();
                }
            }
        });

        this.img_delete.setOnClickListener(this.deleteListener);
        this.img_rename.setOnClickListener(this.renameListener);
    }

    /**
     * Builds a rename dialog for path after forcing the soft keyboard open. If the file no longer
     * exists, the dialog is built but not shown. On OK it renames through
     * UtilsFun.renameFileUtils. On success it refreshes the list screen, recomputes currentIndex
     * from the re-sorted adapter, and points file, fileName and the title at the new path.
     */
    public void showRenameDialog(String path) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_rename_file);

        TextView btn_ok = (TextView) dialog.findViewById(R.id.btn_ok);
        TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        edit_filename = (EditText) dialog.findViewById(R.id.edt_file_name);
        File mfile = new File(path);
        if (mfile.exists()) {
            final String parent = mfile.getParent();
            final String name = mfile.getName();
            // Splits the name at the last '.' so only the base name can be edited, and extension
            // keeps the dot, for example "take1.m4a" becomes "take1" and ".m4a". A name with no
            // '.' is edited whole and extension is empty.
            int dot = name.lastIndexOf(".") < 0 ? name.length() : name.lastIndexOf(".");
            final String extension = name.substring(dot);
            String cutname = name.substring(0, dot);
            edit_filename.setText(cutname);
            edit_filename.setSelection(cutname.length());



            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The typed text goes through UtilsFun.cutSpaceCharFirst and is then combined
                    // with the parent and extension saved when the dialog opened.
                    String newName = UtilsFun.cutSpaceCharFirst(edit_filename.getText().toString());
                    boolean result = UtilsFun.renameFileUtils(filePlayActivity, null, parent, name, newName, extension);
                    if (!result) {
                        warningDialog(getResources().getString(R.string.error_file_was_not_be_rename));
                    } else {
                        // For example, parent "/storage/rec", new name "take2" and extension
                        // ".m4a" give "/storage/rec/take2.m4a".
                        String newPath = parent + "/" + newName + extension;
                        UtilsFun.sendBroadcastFile(filePlayActivity, newPath);

                        UtilsFun.sendBroadcastFile(filePlayActivity, newPath);

                        // The list is re-sorted before the new index is looked up, because a
                        // rename can move the item under the current sort order. The shared
                        // playlist index is updated only while ServiceMediaPlayer.isStopped is
                        // false.
                        if (ListFileActivity.getInstance() != null && ListFileActivity.getInstance().fileAdapter != null) {
                            ListFileActivity.getInstance().fileAdapter.refresh();
                            ListFileActivity.getInstance().applySortOrder(SoundRecorderPreferenceActivity.getSortType(FilePlayActivity.this));
                            ListFileActivity.getInstance().fileAdapter.notifyDataSetChanged();

                            currentIndex = ListFileActivity.getInstance().fileAdapter.indexOfPath(newPath);

                            if (!ServiceMediaPlayer.isStopped) {
                                PlaylistManager.setCurrentIndex(currentIndex);
                            }
                        }
                        file = newPath;
                        fileName = newName + extension;
                        tv_title.setText(fileName);

                        refreshPager();
                    }
                    // The keyboard is hidden whether or not the rename succeeded.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_filename.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_filename.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });

            this.dialog.show();
        }
    }

    /**
     * Shows a one-button alert. It is kept in alertDialog so the button's handler can dismiss it.
     */
    public void warningDialog(String message) {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_warning))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        alertDialog.dismiss();
                    }

                })
                .create();

        alertDialog.show();
    }

    /**
     * Shows the name, the file's last-modified time under the create_time label, the path, the
     * size and a duration. The duration comes from the player's current length, not from the file
     * itself.
     */
    public void showDetailDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_detail);

        File fileDetail = new File(file);
        TextView dialog_name = (TextView) dialog.findViewById(R.id.dialog_detail_name);
        dialog_name.setText(getResources().getString(R.string.detail_name) + ": " + fileName);

        long lastModified = fileDetail.lastModified();
        // The pattern puts two spaces between the date and the time and uses the device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault()).format(new Date(lastModified));
        TextView dialog_time = (TextView) dialog.findViewById(R.id.dialog_detail_time_creat);
        dialog_time.setText(getResources().getString(R.string.create_time) + " " + time);

        TextView location = (TextView) dialog.findViewById(R.id.dialog_detail_location);
        location.setText(getResources().getString(R.string.detail_location) + ": " + file);

        TextView size = (TextView) dialog.findViewById(R.id.dialog_detail_size);
        size.setText(getResources().getString(R.string.detail_size) + ": " + VoicerecApp.formatSize(fileDetail.length()));

        TextView duration = (TextView) dialog.findViewById(R.id.dialog_detail_duration);
        duration.setText(getResources().getString(R.string.duration) + " " + formatTime(ServiceMediaPlayer.getDuration()));

        TextView noteLocation = (TextView) dialog.findViewById(R.id.note_location);

        // The text passed to noteStorage depends on whether the path contains the external storage
        // root captured in onCreate.
        if (file.contains(storagePath)) {
            noteLocation.setText(UtilsFun.noteStorage(this, false));
        } else {
            noteLocation.setText(UtilsFun.noteStorage(this, true));
        }

        dialog.show();
    }

    private String storagePath;

    /**
     * Only asks the service to play. UI setup and startPlayback happen in PlayHandler when message
     * 1 arrives.
     */
    public void playFile(String path) {
        ServiceMediaPlayer.play(filePlayActivity, path);

    }
    /**
     * Syncs the title, the shared playlist index, the pager and the navigation buttons to
     * currentIndex and fileName. The icon switches to pause only if the player is already playing.
     */
    public void setupPlayback() {
        tv_title.setText(fileName);
        PlaylistManager.setCurrentIndex(currentIndex);
        refreshPager();
        updateNavButtons();
        btnNext.setEnabled(true);

        if (ServiceMediaPlayer.isPlaying()) {
            btn_state.setImageResource(R.drawable.btn_pause);
        }
    }

    /**
     * Sets the seek bar range to the duration in milliseconds, shows it formatted, and runs the
     * progress loop, which then reposts itself.
     */
    public void updateDuration() {

        progress_seekbar.setMax(ServiceMediaPlayer.getDuration());
        durationText.setText(formatTime(ServiceMediaPlayer.getDuration()));
        updateProgressLoop();
    }

    /**
     * Handles message 0. It resets the UI to the start and clears the shared index. Then, for list
     * items only, it chooses what follows: repeat-all with auto-next wraps through the list,
     * auto-next alone stops after the last item, and repeat-all alone replays the same file. With
     * neither set, playback stays ended.
     */
    public void onPlaybackComplete() {
        btnNext.setEnabled(false);
        btn_state.setImageResource(R.drawable.btn_play);
        setAdsVisible(false);
        updateProgress(0);
        resetPager();

        if (!UtilsFun.isCutFile) {
            // Closes an open rename dialog and its keyboard, because the current file may be about
            // to change.
            if (dialog != null && dialog.isShowing()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit_filename.getWindowToken(), 0);
                dialog.dismiss();
            }
            if (SoundRecorderPreferenceActivity.isRepeatAll(filePlayActivity) && SoundRecorderPreferenceActivity.isAutoNext(filePlayActivity)) {
                playNextRepeat();
            } else if (SoundRecorderPreferenceActivity.isAutoNext(filePlayActivity)) {
                playNext();
            } else if (SoundRecorderPreferenceActivity.isRepeatAll(filePlayActivity)) {
                replayCurrent();
            }
        }
    }

    /**
     * Advances one item and plays it. At the last index nothing happens, so playback ends there.
     * Unlike the navigation buttons, it reads items from audioList.
     */
    private void playNext() {
        try {
            if (currentIndex != audioList.getItems().size() - 1) {
                currentIndex++;
                stopPlayback();
                fileName = audioList.getItems().get(currentIndex).getFile().getName();
                file = audioList.getItems().get(currentIndex).getFile().getAbsolutePath();
                playFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void replayCurrent() {
        playFile(file);
    }

    /**
     * Wraps around the list. With 3 items, index 2 goes to 0, and any other index i goes to i + 1.
     */
    private void playNextRepeat() {
        try {

            if (currentIndex == audioList.getItems().size() - 1) {
                currentIndex = 0;
                stopPlayback();

                fileName = audioList.getItems().get(currentIndex).getFile().getName();
                file = audioList.getItems().get(currentIndex).getFile().getAbsolutePath();


                playFile(file);
            } else {
                currentIndex++;
                stopPlayback();

                fileName = audioList.getItems().get(currentIndex).getFile().getName();
                file = audioList.getItems().get(currentIndex).getFile().getAbsolutePath();
                playFile(file);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reposts itself every 100 ms even while paused. Only the display update is skipped when the
     * player is not playing, so the loop runs until its callback is removed.
     */
    public void updateProgressLoop() {
        if (ServiceMediaPlayer.isPlaying()) {
            progress_seekbar.setProgress(ServiceMediaPlayer.getPosition());
            long second = ServiceMediaPlayer.getPosition() / 1000;

            String time;
            // A position of one hour or more uses the three-field remainFormat (hours, minutes,
            // seconds). Otherwise it shows mm:ss, for example 754000 ms gives 754 s, which formats
            // as "12:34".
            if (second >= 3600) {
                time = String.format(Locale.US, remainFormat, second / 3600, (second / 60) % 60, second % 60);
            } else {

                time = String.format(Locale.US, "%02d:%02d", (second / 60) % 60, second % 60, Locale.US);
            }
            elapse_time.setText(time);
        }
        progressHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * For example, 3723000 ms is 3723 s, which gives 1 hour, 2 minutes and 3 seconds through
     * remainFormat. 59000 ms gives "00:59".
     */
    private String formatTime(long duration) {
        long second = duration / 1000;
        String time;
        // Same split as updateProgressLoop.
        if (second >= 3600) {
            time = String.format(Locale.US, remainFormat, second / 3600, (second / 60) % 60, second % 60);
        } else {

            time = String.format(Locale.US, "%02d:%02d", (second / 60) % 60, second % 60);
        }
        return time;
    }

    /**
     * Stops the player and the progress loop and ends any blink. It is called before each switch
     * to another item.
     */
    public void stopPlayback() {
        try {
            setPlayPauseState(1);

            ServiceMediaPlayer.stop();

            progressHandler.removeCallbacks(progressRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like stopPlayback, but the player is left running. Only the blink and the progress loop are
     * stopped.
     */
    private void pauseProgressUpdates() {
        try {
            setPlayPauseState(1);
            progressHandler.removeCallbacks(progressRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the instance dead for PlayHandler and stops its loops. The player is stopped only for
     * a cut file, so list playback continues after the screen closes.
     */
    @Override
    public void onDestroy() {
        this.destroyed = true;
        pauseProgressUpdates();

        if(UtilsFun.isCutFile) {
            ServiceMediaPlayer.stop();
        }

        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Hands the file to AppUtils.shareFile. A null path shows the no-file alert. A failure inside
     * shareFile is caught and printed by the inner block, so the error alert is reached only by an
     * exception outside it.
     */
    public void sendFile(String filePath) {

        File file;
        if (filePath != null) {

            try {
                file = new File(filePath);
                try {
                    AppUtils.shareFile(filePlayActivity, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                showAlertDialog(getResources().getString(R.string.title_warning), getResources().getString(R.string.error_to_send_file));
                e.printStackTrace();
            }
        } else {
            showAlertDialog(getResources().getString(R.string.title_warning), getResources().getString(R.string.delete_file_no_file));
        }
    }

    /**
     * Builds and shows a one-button alert and returns it; the button dismisses the dialog it was
     * called with.
     */
    private AlertDialog showAlertDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Each return to the screen refreshes the duration and runs the progress loop. If the service
     * reports it is stopped, the pager and progress reset to the start. Keep-screen-on is added
     * from the preference but not cleared here.
     */
    @Override
    public void onResume() {
        updateDuration();

        if (ServiceMediaPlayer.isStopped) {
            resetPager();
            updateProgress(0);
        }
        if (SoundRecorderPreferenceActivity.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    /**
     * Handles the editor opened by the split button. The path in the result extra becomes the
     * current file as a cut file, so message 1 switches the screen to single-file behaviour. For
     * example, "/a/b/c.mp3" gives the fileName "c.mp3".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && resultCode == RESULT_OK) {

            dotFirst.setVisibility(View.GONE);
            dotSecond.setVisibility(View.GONE);
            // Ends any blink from the pause done before the editor opened.
            setPlayPauseState(1);

            file = intent.getStringExtra("result");
            fileName = file.substring(file.lastIndexOf("/") + 1, file.length());
            UtilsFun.isCutFile = true;
            playFile(file);

        }
    }

    /**
     * Back first closes the skip panel if it is open. Otherwise it stops a cut file and clears the
     * shared index, or publishes currentIndex while playback is active. It then clears the index
     * if the adapter item at that position no longer exists, refreshes and re-sorts the list
     * screen, and finishes.
     */
    @Override
    public void onBackPressed() {
        if(timerLayout.isShown()) {
           setAdsVisible(false);
        } else {
            if(UtilsFun.isCutFile) {
                ServiceMediaPlayer.stop();
                PlaylistManager.setCurrentIndex(-1);
                UtilsFun.isCutFile = false;
            } else if(PlaybackFlags.isActive()) {
                PlaylistManager.setCurrentIndex(currentIndex);
            }

            if(ListFileActivity.getInstance() != null && ListFileActivity.getInstance().fileAdapter != null) {
                if(currentIndex >= 0 && currentIndex < ListFileActivity.getInstance().fileAdapter.getCount()) {
                    if(!ListFileActivity.getInstance().fileAdapter.getItem(currentIndex).getFile().exists()) {
                        PlaylistManager.setCurrentIndex(-1);
                        PlaybackFlags.setActive(false);
                    }
                }
                ListFileActivity.getInstance().fileAdapter.refresh();
                ListFileActivity.getInstance().applySortOrder(SoundRecorderPreferenceActivity.getSortType(FilePlayActivity.this));
                ListFileActivity.getInstance().fileAdapter.notifyDataSetChanged();
            }
            finish();
        }
    }

    /**
     * State 1 stops blinking and leaves the icon visible. Any other value (the code passes 0) sets
     * the pause image and starts blinkRunnable after delay ms.
     */
    public void setPlayPauseState(int state) {
        switch (state) {

            case 1:
              blinkHandler.removeCallbacks(blinkRunnable);
                btn_state.setVisibility(View.VISIBLE);
                break;
            default:
                btn_state.setImageResource(R.drawable.btn_pause);
                blinkHandler.postDelayed(blinkRunnable, delay );

                break;
        }

    }

    /**
     * Creates a new adapter with pageCount pages and attaches it to the pager. The added listener
     * records pageIndex and marks the matching dot as selected.
     */
    public void setupPager(final int pageCount) {
        pagerAdapter = new FilePagerAdapter(getSupportFragmentManager());
        pagerAdapter.setPageCount(pageCount);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolledCompat(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) { }

            public void onPageStateCompat(int state){}

            @Override
            public void onPageSelected(int position) {
                pageIndex = position;

                // Only two dots exist, so page positions beyond 1 leave them unchanged.
                if (pageIndex == 0) {

                    dotFirst.setImageResource(R.drawable.ic_dot_sel);
                    dotSecond.setImageResource(R.drawable.ic_dot);
                } else if (pageIndex == 1) {

                    dotSecond.setImageResource(R.drawable.ic_dot_sel);
                    dotFirst.setImageResource(R.drawable.ic_dot);
                }
            }
        });

    }

    /**
     * Reattaches the same adapter and reselects pageIndex so the pages are redrawn after the file
     * or the shared playlist index changes.
     */
    public void refreshPager() {
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(pageIndex);
    }

    /**
     * Same as refreshPager, but the shared playlist index is first cleared to -1.
     */
    public void resetPager() {
        PlaylistManager.setCurrentIndex(-1);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(pageIndex);
    }

    /**
     * Greys out previous at index 0 and next at the last index; a one-item list disables both.
     * Without a list it does nothing, so single-file mode keeps the state set in onCreate.
     */
    private void updateNavButtons() {
        if (audioList != null) {

            if (currentIndex == audioList.getItems().size() - 1) {
                btn_last.setEnabled(false);
                btn_last.setAlpha(0.5f);
            } else {
                btn_last.setEnabled(true);
                btn_last.setAlpha(1.0f);
            }
            if (currentIndex == 0) {
                btn_first.setEnabled(false);
                btn_first.setAlpha(0.5f);
            } else {
                btn_first.setEnabled(true);
                btn_first.setAlpha(1.0f);
            }
        }
    }

    /**
     * Sets the elapsed text and the seek bar to pos in milliseconds without touching the player.
     */
    public void updateProgress(int pos) {
        elapse_time.setText(formatTime(pos));
        progress_seekbar.setProgress(pos);
    }

    /**
     * true shows the skip panel in place of layout_ads, and false does the reverse. onBackPressed
     * checks the panel's visibility to decide whether back only closes it.
     */
    public void setAdsVisible(boolean visible) {
        final LinearLayout lnAds = (LinearLayout) findViewById(R.id.layout_ads);
        if(visible) {
            timerLayout.setVisibility (View.VISIBLE);
            if (lnAds != null) {
                lnAds.setVisibility(View.GONE);
            }
        } else {
            timerLayout.setVisibility (View.GONE);
            if (lnAds != null) {
                lnAds.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wires the close button and six skip targets of 5, 30 and 60 seconds in each direction, all
     * routed through seekBy.
     */
    private void bindSkipButtons() {
        final ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        final LinearLayout lnForward5 = (LinearLayout) findViewById(R.id.ln_forw_5);
        final LinearLayout lnForward30 = (LinearLayout) findViewById(R.id.ln_forw_30);
        final LinearLayout lnForward60 = (LinearLayout) findViewById(R.id.ln_forw_60);
        final LinearLayout lnBackward5 = (LinearLayout) findViewById(R.id.ln_backw_5);
        final LinearLayout lnBackward30 = (LinearLayout) findViewById(R.id.ln_backw_30);
        final LinearLayout lnBackward60 = (LinearLayout) findViewById(R.id.ln_backw_60);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAdsVisible(false);
            }
        });

        lnForward5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(5000, true);
            }
        });
        lnForward30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(30000, true);
            }
        });
        lnForward60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(60000, true);
            }
        });

        lnBackward5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(5000, false);
            }
        });
        lnBackward30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(30000, false);
            }
        });
        lnBackward60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(60000, false);
            }
        });
    }

    /**
     * delta is in milliseconds. Going forward past the end seeks to the duration and shows the
     * play icon with blinking stopped. For example, at 50000 in a 60000 ms file, +30000 gives
     * 80000, so it seeks to 60000. Going backward clamps at 0.
     */
    public void seekBy(int delta, boolean forward) {
        if (forward) {
            try {
                int duration = ServiceMediaPlayer.getDuration();
                int target = ServiceMediaPlayer.getPosition() + delta;
                if (target > duration) {
                    ServiceMediaPlayer.seekTo(duration);
                    updateProgress(duration);
                    btn_state.setImageResource(R.drawable.btn_play);
                    setPlayPauseState(1);
                } else {
                    ServiceMediaPlayer.seekTo(target);
                    updateProgress(target);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int target = ServiceMediaPlayer.getPosition() - delta;
            if (target < 0) {
                ServiceMediaPlayer.seekTo(0);
                updateProgress(0);
            } else {
                ServiceMediaPlayer.seekTo(target);
                updateProgress(target);
            }
        }
    }

    public Context getHostContext() {
        return this;
    }

    /**
     * Stop sets stopped so the next play press reloads the file. It also clears the active flag,
     * clears the shared index through resetPager, and shows zero progress.
     */
    View.OnClickListener btnStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopped = true;
            PlaybackFlags.setActive(false);
            stopPlayback();
            btn_state.setImageResource(R.drawable.btn_play);
            progress_seekbar.setProgress(0);
            elapse_time.setText("00:00");
            resetPager();
        }
    };

    /**
     * Static entry point that lets other code post to the current screen's PlayHandler. It does
     * nothing before any instance has assigned handler. The path travels in the bundle under
     * key_path_play, which message 30 reads.
     */
    public static void sendMessageWithPath(int type, String path) {
        if (handler != null) {
            Message message = Message.obtain(null, type);
            Bundle bundle = new Bundle();
            bundle.putString("key_path_play", path);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Posts a message carrying one int. Message 29 reads arg1 as the new currentIndex.
     */
    public static void sendMessageWithArg(int type, int onlyArg) {
        if (handler != null) {
            Message message = Message.obtain(null, type);
            message.arg1 = onlyArg;
            handler.sendMessage(message);
        }
    }

    private static Handler handler;

    /**
     * Created in onCreate, so it runs on the main thread and may change views directly. Messages
     * are handled as follows: 0 runs completion handling, 1 sets up and starts playback, 2
     * disables the file actions, 3 replays file, 29 sets the index, and 30 switches to a given
     * path.
     */
    class PlayHandler extends Handler {
        public PlayHandler() { }

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 0:
                    onPlaybackComplete();
                    break;
                case 1:
                    // Turns the file actions back on after message 2 disabled them.
                    img_detail.setEnabled(true);
                    img_upload.setEnabled(true);
                    img_split.setEnabled(true);
                    img_delete.setEnabled(true);
                    img_rename.setEnabled(true);

                    setupPlayback();
                    updateDuration();
                    // startPlayback runs only after the UI, the seek bar range and the progress
                    // loop are in place.
                    ServiceMediaPlayer.startPlayback();
                    btn_state.setImageResource(R.drawable.btn_pause);

                    // A cut file gets a single page, no shared index, and disabled navigation,
                    // repeat and auto-next. A list item marks playback active, which onBackPressed
                    // relies on to publish currentIndex.
                    if (UtilsFun.isCutFile) {
                        PlaybackFlags.setActive(false);
                        PlaylistManager.setCurrentIndex(-1);

                        setupPager(1);
                        refreshPager();

                        btn_last.setEnabled(false);
                        btn_first.setEnabled(false);
                        btn_last.setAlpha(0.5f);
                        btn_first.setAlpha(0.5f);

                        repeat.setEnabled(false);
                        auto_next.setEnabled(false);

                        repeat.setImageResource(R.drawable.ic_repeat_dis);
                        auto_next.setImageResource(R.drawable.ic_auto_next_dis);

                    } else {
                        PlaybackFlags.setActive(true);
                    }

                    break;
                case 2:

                    // The file actions stay disabled until message 1 enables them again.
                    img_detail.setEnabled(false);
                    img_upload.setEnabled(false);
                    img_split.setEnabled(false);
                    img_delete.setEnabled(false);
                    img_rename.setEnabled(false);
                    break;
                case 3:
                    playFile(file);
                    break;
                case 29:
                    currentIndex = msg.arg1;
                    break;
                // Switches to the path from sendMessageWithPath. The blink stops and the pager
                // resets before play is requested, and the shared index is cleared again after the
                // request.
                case 30:
                    Bundle bundle = msg.getData();
                    file = bundle.getString("key_path_play");

                    File f = new File(file);
                    fileName = f.getName();

                    setPlayPauseState(1);

                    resetPager();
                    playFile(file);
                    PlaylistManager.setCurrentIndex(-1);
                    break;
            }
        }
    }
}
