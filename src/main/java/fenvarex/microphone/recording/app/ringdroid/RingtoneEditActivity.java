/*
 * Hosts an audio editor that decodes a file, or a new recording, into a SoundFile on one
 * background thread. Another thread prepares a MediaPlayer and tests whether byte-range seeking is
 * accurate. Selection, scroll and playhead values are kept as waveform pixels at the current zoom,
 * and WaveformView converts them to milliseconds, seconds or frames for playback and saving.
 * editMode decides whether the selection is kept alone, cut out of the middle, or played twice,
 * and the preview copies that with one or two chained player parts tracked in PlaybackController.
 * Saving writes the result on SaveThread, registers it in MediaStore and closes the screen; worker
 * threads hand their results to the UI through handler posts.
 */
package fenvarex.microphone.recording.app.ringdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import common.SaveDialog;
import common.AdBannerLoader;
import common.AdConfig;
import common.SoundFile;
import common.GuideDialog;
import common.PlaybackController;
import common.AppUsage;
import common.SeekTester;
import common.AudioMetadata;
import common.AppUtils;

import fenvarex.microphone.recording.app.R;

public class RingtoneEditActivity extends Activity
        implements MarkerView.MarkerListener, WaveformView.WaveformListener {

    /**
     * Decoded audio, null until AudioLoadThread finishes. The waveform, the frame byte offsets
     * used for range playback and all three save writers read from it.
     */
    public SoundFile soundFile;
    /**
     * The input file set by loadAudioFile. Both loader threads, range playback and the default
     * name in showSaveDialog use it.
     */
    public File file;

    /**
     * Set only for a recording made through the record intent; onDestroy deletes this file and its
     * MediaStore row at tempUri.
     */
    private String tempPath;
    private Uri tempUri;

    /**
     * Path chosen by saveRingtone; onSaveComplete returns it to the caller in the result extra.
     */
    private String outputPath;
    /**
     * The intent data as a string: a file path, or the word record, which is replaced by the
     * recording's path once onActivityResult receives it.
     */
    private String inputPath;
    private long loadStartTime;
    public MediaPlayer mediaPlayer;
    /**
     * Absolute milliseconds at which the current player's data begins. It equals startPlayPosition
     * when only a byte range was loaded and stays 0 when the player holds the whole file, so
     * getCurrentPosition() plus this is a position in the source file.
     */
    public int playbackBase;
    public boolean isPlaying;
    /**
     * True after a keyboard nudge of a marker until markerAdjustDone or markerFocus clears it;
     * while set, waveformDraw doesn't redraw just to ease the scroll toward targetOffset.
     */
    private boolean userAdjusting;
    /**
     * Lets updateDisplay set the background and waveform layout params once per inflation;
     * onConfigurationChanged clears it before initViews rebuilds the views.
     */
    private boolean layoutInitialized;

    private String title;
    private String artist;
    private String album;
    private int trackLength;
    private String fileType;

    private int extraHeight;
    private ImageView playPreviewButton;
    private Button playButton;
    private Button rewButton;
    private Button ffwdButton;

    private ImageView zoomInButton;
    private ImageView zoomOutButton;

    private ImageView saveButton;
    private ImageView guideButton;

    private ImageView backButton;
    private LinearLayout trimLayout;
    private LinearLayout middleLayout;
    private LinearLayout duplicateLayout;
    /**
     * 0 keeps only the selection, 1 removes it and joins the parts on either side, and 2 plays it
     * a second time right after the first. It drives the length label, the preview playback and
     * SaveThread.
     */
    public int editMode;
    /**
     * Set from the save dialog's reply: 3 marks the MediaStore entry as a ringtone, 2 as a
     * notification, 1 as an alarm and 0 as music.
     */
    public int saveType;

    private ImageView waveBackground;

    private SeekBar previewSeekBar;

    private TextView sizeText;
    private TextView audioNameText;
    private TextView currentTimeText;

    private Button startAheadButton;
    private Button startBackButton;
    private Button endAheadButton;
    private Button endBackButton;

    private String extension;

    /**
     * Cleared when the loading dialog is cancelled. ProgressUpdater returns it to the decoder on
     * each report, and AudioLoadThread checks it to choose between showing the file and leaving.
     */
    public boolean keepLoading;
    /**
     * Time of the last progress bar update, used to throttle updates to about one every 100 ms.
     */
    public long lastProgressUpdate;

    public WaveformView waveformView;
    public TextView startText;
    public TextView endText;
    private TextView infoText;

    /**
     * Width of the whole waveform in pixels at the current zoom. Every marker and scroll clamp
     * uses it, so it has to be read again after any zoom change.
     */
    public int maxPos;
    /**
     * Selection bounds in waveform pixels at the current zoom, not in time; formatTime,
     * pixelsToMillisecs and secondsToFrames convert them when time or frames are needed.
     */
    public int startPosition;
    public int endPosition;
    /**
     * Absolute millisecond range of the part now playing. updateDisplay stops or chains playback
     * when the position reaches endPlayPosition, and rewind, fast forward and taps on the waveform
     * are bounded by this range.
     */
    public int startPlayPosition;
    public int endPlayPosition;

    /**
     * Current horizontal scroll of the waveform in pixels; targetOffset is where updateDisplay
     * moves it, one step per redraw.
     */
    public int startOffset;
    public int targetOffset;

    /**
     * Set during a marker or waveform drag. It pauses the easing and fling steps in updateDisplay
     * and makes setScrollTarget ignore new targets.
     */
    private boolean touchDragging;
    private float touchStart;
    private int offsetStart;
    private long waveformTouchStartMsec;
    public float density;
    private int startMarkerTopMargin;
    private int endMarkerBottomMargin;
    private int screenWidth;
    private int screenHeight;
    private int smallButtonSize;
    private int largeButtonSize;
    public MarkerView startMarker;
    public MarkerView endMarker;

    /**
     * Marker positions when a marker drag began. Each move event sets positions from these plus
     * the total finger travel, not from the previous move.
     */
    private int touchInitialStartPos;
    private int touchInitialEndPos;
    /**
     * Fling speed, taken negated from the gesture. updateDisplay scrolls by a thirtieth of it per
     * redraw and reduces it by 80 each time until it reaches zero.
     */
    private int flingVelocity;
    /**
     * Positions last written into the time fields by PollTask; -1 forces the next poll to rewrite
     * both.
     */
    public int lastDisplayedStartPos;
    public int lastDisplayedEndPos;

    /**
     * Result of the seek test, set on SeekTestThread. Only when true does playback load a byte
     * range of the file instead of seeking in the whole file.
     */
    public boolean seekSupported;
    /**
     * Created on the UI thread in onCreate. The worker threads post their results through it, and
     * it runs the poll, marker and zoom tasks.
     */
    public Handler handler;
    public Runnable pollRunnable = new PollTask();

    public ProgressDialog progressDialog;
    /**
     * Measured waveform width, refreshed on every waveformDraw; half of it is used to centre a
     * marker or the playhead when a scroll target is set.
     */
    private int viewWidth;
    /**
     * Track whether each marker is shown, so updateDisplay only changes alpha or posts a show task
     * when the state really changes.
     */
    public boolean startMarkerVisible;
    public boolean endMarkerVisible;
    public PlaybackController playbackController;

    /**
     * True for playback started by the preview button and false for the plain play button; each
     * button first stops only the other kind of playback.
     */
    public boolean selectionPlaying = false;
    /** The completion listener of what plays. */
    private MediaPlayer.OnCompletionListener playbackCompletion;
    /**
     * Kept in a field so initViews can put the file details back after the views are rebuilt on a
     * configuration change.
     */
    private String infoString = "";

    Context activityContext;
    public AdView adView;
    /**
     * Counts failed banner loads; loadAdBanner picks the next unit from it.
     */
    public int adRetryCount = 0;

    /**
     * Maps seek bar positions, which lie on the edited output's timeline, back to the player. In
     * mode 0 the progress goes straight to seekTo. In modes 1 and 2 the section from
     * playbackController decides: sections 0 and 2 first restart the first or second part and then
     * seek, while section 1 only seeks in the current player. During the second part the offset is
     * subtracted, so with offset 10000 a progress of 12500 seeks to 2500.
     */
    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled; the setProgress calls from updatePlaybackProgress would
            // otherwise turn into seeks.
            if (fromUser) {
                int section = playbackController.getSection(progress);
                switch (editMode) {
                    case 0:
                        mediaPlayer.seekTo(progress);
                        break;
                    case 1:
                        if (section == 0) {
                            playbackController.setSecondPart(false);
                            // isPlaying is cleared so playSegment starts this part instead of
                            // taking the call as a request to stop.
                            isPlaying = false;
                            playbackController.setFirstPart(true);
                            playSegment(playbackController.isFirstPart(), 0, 0, startPosition);
                            if (playbackController.isSecondPart()) {
                                mediaPlayer.seekTo(progress - playbackController.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (section == 1) {
                            if (playbackController.isSecondPart()) {
                                mediaPlayer.seekTo(progress - playbackController.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (section == 2) {
                            playbackController.setSecondPart(true);
                            isPlaying = false;
                            playbackController.setFirstPart(false);
                            // Second part of the cut preview: from the end marker to the end of
                            // the file.
                            playSegment(playbackController.isFirstPart(), 0, endPosition, maxPos);
                            if (playbackController.isSecondPart()) {
                                mediaPlayer.seekTo(progress - playbackController.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        }
                        return;
                    case 2:
                        if (section == 0) {
                            playbackController.setSecondPart(false);
                            // isPlaying is cleared so playSegmentRepeating starts this part
                            // instead of taking the call as a request to stop.
                            isPlaying = false;
                            playbackController.setFirstPart(true);
                            // First part of the duplicate preview runs from 0 to the end marker;
                            // the second part repeats from the start marker to the end.
                            playSegmentRepeating(playbackController.isFirstPart(), 0, 0, endPosition);
                            if (playbackController.isSecondPart()) {
                                mediaPlayer.seekTo(progress - playbackController.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (section == 1) {
                            if (playbackController.isSecondPart()) {
                                mediaPlayer.seekTo(progress - playbackController.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (section == 2) {
                            playbackController.setSecondPart(true);
                            isPlaying = false;
                            playbackController.setFirstPart(false);
                            playSegmentRepeating(playbackController.isFirstPart(), 0, startPosition, maxPos);
                            if (playbackController.isSecondPart()) {
                                mediaPlayer.seekTo(progress - playbackController.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private View.OnClickListener guideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new GuideDialog(RingtoneEditActivity.this, true).show();
        }
    };

    /**
     * Returning true consumes the touch, so the seek bar can only be dragged while a preview is
     * playing.
     */
    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return !playbackController.isPreviewActive();
        }
    };

    /**
     * Edits typed into a focused time field move the matching marker. Text that doesn't parse is
     * ignored, and an end past the file is clamped to maxPos; typing 99 into the end field of a 30
     * s file leaves the end marker at maxPos. Only a focused field is read, so text that PollTask
     * writes into an unfocused field doesn't feed back into the markers.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            if (startText.hasFocus()) {
                try {
                    startPosition = waveformView.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            if (endText.hasFocus()) {
                try {
                    if (maxPos < waveformView.secondsToPixels(Double.parseDouble(endText.getText().toString()))) {
                        endPosition = maxPos;
                    } else {
                        endPosition = waveformView.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                    }
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            // The length label is refreshed after every edit, even one that didn't parse.
            updateTimeDisplay();
        }
    };

    private View.OnClickListener trimClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            editMode = 0;
            updateModeButtons();
            updateTimeDisplay();
            // Each mode button stops playback, so a preview built for the old mode doesn't keep
            // running.
            stopPlayback();
        }
    };

    private View.OnClickListener middleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            editMode = 1;
            updateModeButtons();
            updateTimeDisplay();
            stopPlayback();
        }
    };

    private View.OnClickListener duplicateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editMode = 2;
            updateModeButtons();
            updateTimeDisplay();
            stopPlayback();
        }
    };

    private PopupMenu popupMenu = null;

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * While playing, jumps 5000 ms back but not before startPlayPosition; otherwise it focuses the
     * start marker, which scrolls it toward the centre.
     */
    private View.OnClickListener rewClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() - 5000;
                if (newPos < startPlayPosition) {
                    newPos = startPlayPosition;
                }
                mediaPlayer.seekTo(newPos);
                return;
            }
            startMarker.requestFocus();
            markerFocus(startMarker);
        }
    };

    private int stepCount = 5;
    /**
     * While playing, jumps 5000 ms ahead but not past endPlayPosition; otherwise it focuses the
     * end marker, which scrolls it toward the centre.
     */
    private View.OnClickListener ffwdClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() + 5000;
                if (newPos > endPlayPosition) {
                    newPos = endPlayPosition;
                }
                mediaPlayer.seekTo(newPos);
                return;
            }
            endMarker.requestFocus();
            markerFocus(endMarker);
        }
    };

    /**
     * Zooming rescales every pixel position, so start, end, maxPos and the scroll offset are all
     * read back from the waveform. targetOffset is set to the same offset so no eased scroll
     * follows.
     */
    private View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            waveformView.zoomIn();
            startPosition = waveformView.getStart();
            endPosition = waveformView.getEnd();
            maxPos = waveformView.maxPos();
            startOffset = waveformView.getOffset();
            targetOffset = startOffset;
            updateZoomButtons();
            updateDisplay();
        }
    };

    /**
     * Same read-back as zoom in, since zooming out also changes every pixel value.
     */
    private View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            waveformView.zoomOut();
            startPosition = waveformView.getStart();
            endPosition = waveformView.getEnd();
            maxPos = waveformView.maxPos();
            startOffset = waveformView.getOffset();
            targetOffset = startOffset;
            updateZoomButtons();
            updateDisplay();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            showSaveDialog();
        }
    };

    private Handler progressHandler = new Handler();

    /**
     * Runs updatePlaybackProgress, which posts this runnable again every 100 ms; onDestroy removes
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            updatePlaybackProgress();
        }
    };

    /**
     * While playing, moves the start marker to the current absolute playback time converted to
     * pixels.
     */
    private View.OnClickListener setStartClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                startPosition = waveformView.millisecsToPixels(
                        mediaPlayer.getCurrentPosition() + playbackBase);
                updateDisplay();
            }
        }
    };

    /**
     * While playing, moves the end marker to the current playback time and then stops playback.
     */
    private View.OnClickListener setEndClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                endPosition = waveformView.millisecsToPixels(
                        mediaPlayer.getCurrentPosition() + playbackBase);
                updateDisplay();
                stopPlayback();
            }
        }
    };

    /**
     * Plain playback from the start marker. A running preview is stopped first; a running plain
     * playback is stopped by playFrom itself, so the button acts as a toggle.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying && selectionPlaying) {
                stopPlayback();
            }
            selectionPlaying = false;
            playFrom(startPosition);
        }
    };

    /**
     * Plays what a save would produce. The duration passed as the seek bar max is the output
     * length: for a 60 s file with a 10 s to 20 s selection it is 50000 ms in mode 1 and 70000 in
     * mode 2. The offset is the output time where the second part begins, 10000 and 20000 in that
     * example.
     */
    private View.OnClickListener playPreviewClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying && !selectionPlaying) {
                stopPlayback();
            }
            selectionPlaying = true;
            switch (editMode) {

                case 0:
                    playFrom(startPosition);
                    break;
                case 1:
                    int cutMiddleDuration = waveformView.pixelsToMillisecs(maxPos)
                            - (waveformView.pixelsToMillisecs(endPosition)
                            - waveformView.pixelsToMillisecs(startPosition));
                    playbackController.setOffset(
                            waveformView.pixelsToMillisecs(startPosition));
                    playbackController.setFirstPart(true);
                    playSegment(playbackController.isFirstPart(), cutMiddleDuration, 0, startPosition);
                    break;
                case 2:
                    int duplicateDuration = waveformView.pixelsToMillisecs(maxPos)
                            + (waveformView.pixelsToMillisecs(endPosition)
                            - waveformView.pixelsToMillisecs(startPosition));
                    playbackController.setOffset(
                            waveformView.pixelsToMillisecs(endPosition));
                    playbackController.setFirstPart(true);
                    playSegmentRepeating(playbackController.isFirstPart(), duplicateDuration, 0,
                            endPosition);
                    break;
                default:
                    playFrom(startPosition);
                    break;
            }

        }
    };

    /**
     * Infers the navigation bar from the difference between the app's usable display size and the
     * real one. A usable 1080x1920 and a real 1080x2040 give a bottom bar of 1080x120. Below API
     * 13, or when the sizes match, it returns (0, 0).
     */
    public static Point getNavBarSize(Context context) {
        if (Build.VERSION.SDK_INT < 13) {
            return new Point();
        }
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Size of the area available to the app, without system decorations such as a navigation bar.
     */
    public static Point getDisplaySize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display d = windowManager.getDefaultDisplay();
        final Point size = new Point();
        d.getSize(size);
        return size;
    }

    public static Point getRealDisplaySize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display d = windowManager.getDefaultDisplay();
        final Point size = new Point();
        // getRealSize exists from API 17, and API 14 to 16 reach the raw size getters by
        // reflection. Any reflection failure, or an older release, leaves the point at (0, 0).
        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            } catch (IllegalAccessException ignored) {
            } catch (NoSuchMethodException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
        return size;
    }

    /**
     * Hides the ad area on screens at most 479 dp tall; 800 px at density 2.0 is 400 dp and gets
     * hidden.
     */
    private void hideAdsIfSmall(float heightDp) {
        LinearLayout layoutAds = findViewById(R.id.layout_ads);
        if (heightDp <= 479f) {
            layoutAds.setVisibility(View.GONE);
        }
    }


    /**
     * Inflates the layout and wires every control. It runs from onCreate and again on each
     * configuration change, so it can't assume fresh state. When audio is already loaded, its
     * cache is cleared and it is given to the new waveform view, so maxPos is correct before the
     * first updateDisplay.
     */
    private void initViews() {
        setContentView(R.layout.editor);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Screen height in density-independent pixels, which decides whether the ad area is
        // hidden.
        float heightDp = metrics.heightPixels / metrics.density;

        hideAdsIfSmall(heightDp);
        if (screenHeight <= 800) {
            stepCount = 6;
        }
        // Button sizes and marker margins in dp converted to pixels; at density 3.0, 10 dp becomes
        // 30 px.
        smallButtonSize = (int) (46 * density);
        largeButtonSize = (int) (48 * density);
        startMarkerTopMargin = (int) (10 * density);
        endMarkerBottomMargin = (int) (10 * density);

        startText = findViewById(R.id.starttext);
        startText.addTextChangedListener(textWatcher);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(textWatcher);

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);

        playPreviewButton = findViewById(R.id.play_preview);
        playPreviewButton.setOnClickListener(playPreviewClickListener);

        extraHeight =
                getNavBarSize(RingtoneEditActivity.this).y;

        sizeText = findViewById(R.id.time_size_preview);

        currentTimeText = findViewById(R.id.timer_current_preview);
        rewButton = findViewById(R.id.rew);
        rewButton.setOnClickListener(rewClickListener);

        ffwdButton = findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(ffwdClickListener);

        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInClickListener);
        zoomInButton.bringToFront();
        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutClickListener);
        zoomOutButton.bringToFront();

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);

        trimLayout = findViewById(R.id.btn_trim);
        trimLayout.setOnClickListener(trimClickListener);

        previewSeekBar = findViewById(R.id.seekbar_preview);
        previewSeekBar.setOnTouchListener(previewTouchListener);
        previewSeekBar.setOnSeekBarChangeListener(seekChangeListener);

        middleLayout = findViewById(R.id.btn_middle);
        middleLayout.setOnClickListener(middleClickListener);

        duplicateLayout = findViewById(R.id.btn_duplicate);
        duplicateLayout.setOnClickListener(duplicateClickListener);

        guideButton = findViewById(R.id.btn_guide);
        guideButton.setOnClickListener(guideClickListener);

        saveButton = findViewById(R.id.btn_save_preview);
        saveButton.setOnClickListener(saveClickListener);

        startBackButton = findViewById(R.id.start_time_back);
        startBackButton.setOnClickListener(startTimeBackListener);

        startAheadButton = findViewById(R.id.start_time_ahead);
        startAheadButton.setOnClickListener(startTimeAheadListener);

        endBackButton = findViewById(R.id.end_time_back);
        endBackButton.setOnClickListener(endTimeBackListener);

        endAheadButton = findViewById(R.id.end_time_ahead);
        endAheadButton.setOnClickListener(endTimeAheadListener);

        waveBackground = findViewById(R.id.wave_background);
        updatePlayButton();

        waveformView = findViewById(R.id.waveform);
        waveformView.setListener(this);

        infoText = findViewById(R.id.info);
        infoText.setText(infoString);

        maxPos = 0;
        // -1 never equals a real position, so the next PollTask rewrites both time fields.
        lastDisplayedStartPos = -1;
        lastDisplayedEndPos = -1;
        if (soundFile != null) {
            soundFile.clearCache();
            waveformView.setSoundFile(soundFile);
            waveformView.updateDensity(density);
            maxPos = waveformView.maxPos();
        }
        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1.0f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;
        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1.0f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        audioNameText = findViewById(R.id.audio_name);
        audioNameText.setText(getDisplayFileName());


        updateDisplay();
    }

    /**
     * Shows the file's name when the path points to an existing file, otherwise the input string
     * unchanged.
     */
    private String getDisplayFileName() {
        String displayName = inputPath;
        File file = new File(inputPath);

        if (file.exists()) {
            displayName = file.getName();
        }
        return displayName;
    }

    /**
     * Shows the length of the output the current mode would save: the selection, the file minus
     * the selection, or the file plus it. With maxPos 600 and a selection from 100 to 250 pixels
     * that is 150, 450 or 750 pixels, formatted as seconds.
     */
    public void updateTimeDisplay() {
        String lengthText;

        switch (editMode) {
            case 0:
                lengthText = formatTime(endPosition - startPosition);
                break;
            case 1:
                lengthText = formatTime(maxPos - (endPosition - startPosition));
                break;
            case 2:
                lengthText = formatTime(maxPos + (endPosition - startPosition));
                break;
            default:
                lengthText = "00:00";
                break;
        }
        sizeText.setText(lengthText);
    }

    /**
     * Moves the start time back by 0.01 s, not below 0, then rewrites the field with two decimals.
     * The comma is replaced because String.format follows the locale, while Double.parseDouble
     * only accepts a dot. If the text doesn't parse, the click does nothing.
     */
    View.OnClickListener startTimeBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double startPos = Double.parseDouble(startText.getText().toString());
                startPos -= 0.01;
                if (startPos < 0)
                    startPos = 0;
                startPosition = waveformView.secondsToPixels(startPos);
                startText.setText(String.format("%.2f", startPos).replace(",", "."));
                updateTimeDisplay();
                updateDisplay();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Moves the end time back by 0.01 s, not below 0; the same formatting and parse handling apply
     * as for the start field.
     */
    View.OnClickListener endTimeBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double endPos = Double.parseDouble(endText.getText().toString());
                endPos -= 0.01;
                if (endPos < 0)
                    endPos = 0;
                endPosition = waveformView.secondsToPixels(endPos);
                endText.setText(String.format("%.2f", endPos).replace(",", "."));
                updateTimeDisplay();
                updateDisplay();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Moves the start time ahead by 0.01 s and rewrites the field with two decimals.
     */
    View.OnClickListener startTimeAheadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double startPos = Double.parseDouble(startText.getText().toString());
                startPos += 0.01;
                if (startPos < 0)
                    startPos = 0;
                startPosition = waveformView.secondsToPixels(startPos);
                startText.setText(String.format("%.2f", startPos).replace(",", "."));
                updateTimeDisplay();
                updateDisplay();
            } catch (Exception e) {
            }
        }
    };

    /**
     * The end only moves while the new position stays within maxPos, so at the end of the file
     * further clicks do nothing.
     */
    View.OnClickListener endTimeAheadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                double endPos = Double.parseDouble(endText.getText().toString());
                endPos += 0.01;
                if (endPos < 0)
                    endPos = 0;
                if (maxPos >= waveformView.secondsToPixels(endPos)) {
                    endPosition = waveformView.secondsToPixels(endPos);
                    endText.setText(String.format("%.2f", endPos).replace(",", "."));
                    updateTimeDisplay();
                    updateDisplay();
                }

            } catch (Exception e) {
            }
        }
    };

    /**
     * Reads the tags for the window title, shows a cancellable horizontal progress dialog and
     * starts two threads. SeekTestThread sets seekSupported and prepares the MediaPlayer, and
     * AudioLoadThread decodes into soundFile. Either thread may finish first; the play methods
     * return early while mediaPlayer is still null.
     */
    private void loadAudioFile() {
        file = new File(inputPath);
        extension = getFileExtension(file);

        AudioMetadata audioMetadata = new AudioMetadata(this, inputPath);
        title = audioMetadata.title;
        artist = audioMetadata.artist;
        album = audioMetadata.album;
        trackLength = audioMetadata.trackLength;
        fileType = audioMetadata.fileType;

        String titleLabel = title;
        // The artist is appended only when it is present, as in Song - Artist.
        if (artist != null && artist.length() > 0) {
            titleLabel += " - " + artist;
        }
        setTitle(titleLabel);

        loadStartTime = System.currentTimeMillis();
        lastProgressUpdate = System.currentTimeMillis();
        keepLoading = true;

        progressDialog = new ProgressDialog(RingtoneEditActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();

        final AudioLoadThread loadThread = new AudioLoadThread(
                new ProgressUpdater());
        final SeekTestThread seekThread = new SeekTestThread();

        // Range playback stays off until the test thread reports that seeking is accurate.
        seekSupported = false;
        seekThread.start();

        loadThread.start();
    }

    /**
     * The extension keeps its leading dot, for example ".mp3". A missing file, or a name without a
     * dot, gives ".null".
     */
    private String getFileExtension(File file) {
        String extension = ".null";
        if (file.exists() && file.getName().contains(".")) {
            extension = file.getName()
                    .substring(file.getName().lastIndexOf("."));
        }
        return extension;
    }

    /**
     * Formats seconds with two rounded decimals. For 2.996 the fraction rounds to 100, which
     * carries into the whole part and prints as 3.00; 1.5 prints 1.50; 4.07 gives fraction 7 and
     * prints 4.07 with the zero added.
     */
    private String formatDecimal(double x) {
        int xWhole = (int) x;
        int xFrac = (int) (100 * (x - xWhole) + 0.5);

        if (xFrac >= 100) {
            xWhole++;
            xFrac -= 100;
            if (xFrac < 10) {
                xFrac *= 10;
            }
        }

        if (xFrac < 10) {
            return xWhole + ".0" + xFrac;
        }
        return xWhole + "." + xFrac;
    }

    /**
     * Runs on the UI thread after decoding. It binds the sound to the waveform, resets the scroll,
     * touch and fling state, and sets the selection to 0 to 15 s with the end clamped to maxPos,
     * so a 10 s file starts fully selected. The info line lists type, sample rate, bitrate and
     * length.
     */
    public void onAudioLoaded() {
        waveformView.setSoundFile(soundFile);
        waveformView.updateDensity(density);
        maxPos = waveformView.maxPos();
        lastDisplayedStartPos = -1;
        lastDisplayedEndPos = -1;

        touchDragging = false;

        startOffset = 0;
        targetOffset = 0;

        flingVelocity = 0;

        resetMarkers();
        endPosition = endPosition > maxPos ? maxPos : endPosition;

        infoString = soundFile.getFiletype()
                + ", "
                + soundFile.getSampleRate()
                + " Hz, "
                + soundFile.getAvgBitrateKbps()
                + " kbps, " + formatTime(maxPos) + " " + getResources().getString(R.string.time_seconds);
        infoText.setText(infoString);
        updateZoomButtons();
        updateDisplay();
    }

    // Called when we're done saving the ringtone.
    public void onSaveComplete(CharSequence title, String outputPath, File outFile, int duration) {
        long fileSize = outFile.length();
        // A file of 512 bytes or less counts as a failed save and is deleted.
        if (fileSize <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();

        } else { // Looks like the save worked. Now do the UI stuff
            // Asks the media scanner to index the new file.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outFile.getAbsolutePath())));
            sendBroadcast(scanFileIntent);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outputPath);
            values.put(MediaStore.MediaColumns.TITLE, title.toString());
            values.put(MediaStore.MediaColumns.SIZE, fileSize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, getResources().getText(R.string.artist_name) + "");
            values.put(MediaStore.Audio.Media.DURATION, duration);

            // One flag is set for each saveType value from 0 to 3.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, saveType == 3);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveType == 2);
            values.put(MediaStore.Audio.Media.IS_ALARM, saveType == 1);
            values.put(MediaStore.Audio.Media.IS_MUSIC, saveType == 0);


            // Inserts the row into the audio table that fits the output path's storage.
            Uri insertUri = MediaStore.Audio.Media.getContentUriForPath(outputPath);
            Uri newUri = getContentResolver()
                    .insert(insertUri,
                            values);
            this.setResult(RESULT_OK, new Intent().setData(newUri));

            // Counts successful saves in this activity's private preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            int successCount = prefs.getInt("success_count", 0);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("success_count", successCount + 1);
            ed.commit();

            // This result replaces the one set above, so the caller gets the saved path in the
            // result extra rather than the MediaStore URI.
            Intent intent = new Intent();
            intent.putExtra("result", this.outputPath);
            setResult(RESULT_OK, intent);

            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            goBack();
        }
    }

    /**
     * Non-cancellable error dialog; only the message is shown, and OK closes the editor.
     */
    public void showLoadError(CharSequence errorName, CharSequence message, final Exception exception) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goBack();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Runs after every edit and on each redraw cycle. It follows the playhead, steps the fling or
     * eased scroll, then gives the markers and offset to the waveform and positions both markers.
     * An eased step moves a tenth of the remaining distance while it is more than 10 pixels and 1
     * pixel otherwise: from 100 toward 200 it moves 10, then 9, and so on.
     */
    public synchronized void updateDisplay() {
        if (isPlaying) {
            if (mediaPlayer == null) {
                return; // we're not ready yet
            }
            // Absolute playback time in ms, converted to a pixel that becomes the centre of the
            // next scroll target.
            int now = mediaPlayer.getCurrentPosition() + playbackBase;
            int playbackPos = waveformView.millisecsToPixels(now);
            waveformView.setPlayback(playbackPos);
            setScrollTarget(playbackPos - (viewWidth / 2));
            // In two-part previews the end of the first part is handled by its completion
            // listener, so the end-of-range stop only applies outside the first part. A player
            // holding the whole file (no byte range loaded) doesn't complete there, so the
            // listener is run when the part's end is reached.
            if (now >= endPlayPosition && !playbackController.isFirstPart()) {
                stopPlayback();
            } else if (now >= endPlayPosition && !playbackController.isPreviewActive()) {
                playbackCompletion.onCompletion(mediaPlayer);
            }

        }

        if (!touchDragging) {
            if (flingVelocity != 0) {
                // A fling of 900 moves 30 pixels this frame and leaves 820 for the next; once it
                // is within 80 of zero it stops.
                int offsetDelta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                startOffset += offsetDelta;

                // The view's centre can't pass maxPos and the offset can't go below 0; reaching
                // either bound ends the fling.
                if (startOffset + (viewWidth / 2) > maxPos) {
                    startOffset = maxPos - (viewWidth / 2);
                    flingVelocity = 0;
                }
                if (startOffset < 0) {
                    startOffset = 0;
                    flingVelocity = 0;
                }
                targetOffset = startOffset;
            } else {
                // With no fling, the offset eases toward targetOffset unless a drag is in
                // progress.
                int delta = targetOffset - startOffset;

                if (delta > 10) {
                    delta = delta / 10;
                } else if (delta > 0) {
                    delta = 1;
                } else if (delta < -10) {
                    delta = delta / 10;
                } else if (delta < 0) {
                    delta = -1;
                } else {
                    delta = 0;
                }
                startOffset += delta;
            }
        }
        waveformView.setParameters(startPosition, endPosition, startOffset);
        waveformView.invalidate();

        // Each marker is centred on its position in view coordinates. A marker wholly left of the
        // view becomes transparent and is parked at x 0, and a posted task makes it visible again
        // once it scrolls back.
        int startX = startPosition - startOffset - (startMarker.getWidth() / 2);
        if ((startX + startMarker.getWidth()) < 0) {
            if (startMarkerVisible) {
                startMarker.setAlpha(0f);
                startMarkerVisible = false;
            }
            startX = 0;
        } else {
            if (!startMarkerVisible) {
                handler.postDelayed(new StartMarkerShowTask(), 0);
            }
        }

        int endX = endPosition - startOffset - (endMarker.getWidth() / 2);
        if ((endX + endMarker.getWidth()) < 0) {
            if (endMarkerVisible) {
                endMarker.setAlpha(0f);
                endMarkerVisible = false;
            }
            endX = 0;
        } else {
            if (!endMarkerVisible) {
                handler.postDelayed(new EndMarkerShowTask(), 0);
            }
        }

        // Layout params for the background and waveform are set only once per inflation.
        if (!layoutInitialized) {
            AbsoluteLayout.LayoutParams waveLayoutParams = new AbsoluteLayout.LayoutParams(
                    screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
            waveBackground.setLayoutParams(waveLayoutParams);

            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    0, 0);
            waveformView.setLayoutParams(params);
            layoutInitialized = true;
        }

        AbsoluteLayout.LayoutParams startMarkerParams = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                startX, startMarkerTopMargin);
        startMarker.setLayoutParams(startMarkerParams);

        // The end marker sits at the bottom of the waveform: its top is the waveform height minus
        // its own height and margin.
        AbsoluteLayout.LayoutParams endMarkerParams = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                AbsoluteLayout.LayoutParams.WRAP_CONTENT, endX,
                waveformView.getMeasuredHeight() - endMarker.getHeight()
                        - endMarkerBottomMargin);
        endMarker.setLayoutParams(endMarkerParams);
    }

    /**
     * With nothing playing, both buttons show play; otherwise only the button that started
     * playback shows pause.
     */
    private void updatePlayButton() {
        if (!isPlaying) {
            playPreviewButton.setImageResource(R.drawable.ic_play_result);
            playButton.setBackgroundResource(R.drawable.ic_play_cut);
        } else if (selectionPlaying) {
            playPreviewButton.setImageResource(R.drawable.ic_pause_result);
        } else {
            playButton.setBackgroundResource(R.drawable.ic_pause_cut);
        }
    }

    /**
     * Default selection of 0 to 15 s in pixels; onAudioLoaded clamps the end for shorter files.
     */
    private void resetMarkers() {
        startPosition = waveformView.secondsToPixels(0.0);
        endPosition = waveformView.secondsToPixels(15.0);
    }

    /**
     * Limits a pixel position to the range 0 to maxPos.
     */
    private int clampPosition(int pos) {
        if (pos < 0) {
            return 0;
        } else if (pos > maxPos) {
            return maxPos;
        } else {
            return pos;
        }
    }

    /**
     * Records both markers and hides the keyboard, which may still be open from a time field.
     */
    @Override
    public void markerTouchStart(MarkerView marker, float pos) {
        touchDragging = true;
        touchStart = pos;
        touchInitialStartPos = startPosition;
        touchInitialEndPos = endPosition;
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(marker.getWindowToken(), 0);
    }

    @Override
    public void markerTouchMove(MarkerView marker, float pos) {
        // Dragging the start marker shifts the whole selection by the finger's travel; dragging
        // the end marker moves only the end, which can't pass the start. For start 100, end 250
        // and a move of +30, the selection becomes 130 to 280. Each bound is clamped separately,
        // so pushing against maxPos shortens the selection.
        float delta = pos - touchStart;

        if (marker == startMarker) {
            startPosition = clampPosition((int) (touchInitialStartPos + delta));
            endPosition = clampPosition((int) (touchInitialEndPos + delta));
        } else {

            endPosition = clampPosition((int) (touchInitialEndPos + delta));
            if (endPosition < startPosition)
                endPosition = startPosition;
        }
        updateDisplay();
    }

    @Override
    public void markerTouchEnd(MarkerView marker) {
        // Scrolls the released marker to the centre of the view.
        touchDragging = false;
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }


    /**
     * Keyboard nudge to the left. Moving the start moves the end by the distance actually moved
     * after clamping. When the selection is empty, nudging the end marker moves both bounds
     * together; otherwise only the end moves.
     */
    @Override
    public void markerLeft(MarkerView marker, int velocity) {
        userAdjusting = true;
        if (marker == startMarker) {
            int saveStart = startPosition;
            startPosition = clampPosition(startPosition - velocity);
            endPosition = clampPosition(endPosition - (saveStart - startPosition));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            if (endPosition == startPosition) {
                startPosition = clampPosition(startPosition - velocity);
                endPosition = startPosition;
            } else {
                endPosition = clampPosition(endPosition - velocity);
            }

            scrollToEndMarker();
        }
        updateDisplay();

    }

    /**
     * Moving the start right moves the end by the distance actually moved, each capped at maxPos;
     * the end marker moves alone.
     */
    @Override
    public void markerRight(MarkerView marker, int velocity) {
        userAdjusting = true;
        if (marker == startMarker) {
            int saveStart = startPosition;
            startPosition += velocity;
            if (startPosition > maxPos)
                startPosition = maxPos;
            endPosition += (startPosition - saveStart);
            if (endPosition > maxPos)
                endPosition = maxPos;

            scrollToStartMarker();
        }
        if (marker == endMarker) {
            endPosition += velocity;
            if (endPosition > maxPos)
                endPosition = maxPos;

            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void markerAdjustDone() {
        userAdjusting = false;
        updateDisplay();
    }

    /**
     * Centres the view on the start marker and redraws at once; setStartScrollTarget only sets the
     * target and leaves the redraw to a later call.
     */
    private void scrollToStartMarker() {
        int targetOffset = startPosition - (viewWidth / 2);
        scrollToOffset(targetOffset);
    }

    private void setStartScrollTarget() {
        int targetOffset = startPosition - (viewWidth / 2);
        setScrollTarget(targetOffset);
    }

    private void scrollToEndMarker() {
        int targetOffset = endPosition - (viewWidth / 2);
        scrollToOffset(targetOffset);
    }

    private void setEndScrollTarget() {
        int targetOffset = endPosition - (viewWidth / 2);
        setScrollTarget(targetOffset);
    }

    /**
     * Sets the scroll target and redraws immediately.
     */
    private void scrollToOffset(int targetOffset) {
        setScrollTarget(targetOffset);
        updateDisplay();
    }

    /**
     * Ignored during a drag so the finger stays in control. The target is clamped to 0 through
     * maxPos minus half the view width: with maxPos 1000 and viewWidth 800, a target of 700
     * becomes 600, and when maxPos is less than half the width it becomes 0.
     */
    private void setScrollTarget(int targetOffset) {
        if (touchDragging)
            return;
        this.targetOffset = targetOffset;
        if (this.targetOffset + (viewWidth / 2) > maxPos) {
            this.targetOffset = maxPos - (viewWidth / 2);
        }
        if (this.targetOffset < 0) {
            this.targetOffset = 0;
        }
    }

    /**
     * Converts pixels to seconds text at the current zoom; returns an empty string while
     * waveformView is null or not initialized.
     */
    public String formatTime(int pixels) {
        if (waveformView != null && waveformView.isInitialized()) {
            return formatDecimal(waveformView.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    public void updateZoomButtons() {
        zoomInButton.setEnabled(waveformView.canZoomIn());
        zoomOutButton.setEnabled(waveformView.canZoomOut());
    }

    /**
     * Clears all three mode backgrounds and then highlights the active mode; any other value
     * highlights the first.
     */
    public void updateModeButtons() {
        trimLayout.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        middleLayout.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        duplicateLayout.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));

        switch (editMode) {
            case 0:
                trimLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_kind_editor));
                break;
            case 1:
                middleLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_kind_editor));
                break;
            case 2:
                duplicateLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_kind_editor));
                break;
            default:
                trimLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_kind_editor));
                break;
        }
    }

    /**
     * Pauses rather than stops, so a whole-file player stays prepared and playFrom can seek and
     * start it again. It also resets the seek bar, the time text, every PlaybackController flag
     * and the playhead. It holds the activity lock, the same one used by updateDisplay and the
     * play methods.
     */
    public void stopPlayback() {
        synchronized (this) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            previewSeekBar.setProgress(0);
            currentTimeText.setText("0.00");
            playbackController.setOffset(0);
            playbackController.setFirstPart(false);
            playbackController.setSecondPart(false);
            playbackController.setPreviewActive(false);
            waveformView.setPlayback(-1);
            isPlaying = false;
            updatePlayButton();
        }
    }

    /**
     * Starts plain playback from a pixel, or stops if anything is playing. The end depends on
     * where pos lies: before the start marker it plays up to the start, after the end marker up to
     * the end of the file, otherwise up to the end marker. With markers at 100 and 300, pos 50
     * plays 50 to 100 and pos 350 plays to maxPos.
     */
    public void playFrom(int pos) {
        synchronized (this) {
            if (isPlaying) {
                stopPlayback();
                return;
            }
            if (mediaPlayer == null) {
                return;
            }

            try {
                startPlayPosition = waveformView.pixelsToMillisecs(pos);
                if (pos < startPosition) {
                    endPlayPosition = waveformView.pixelsToMillisecs(startPosition);
                } else if (pos > endPosition) {
                    endPlayPosition = waveformView.pixelsToMillisecs(maxPos);
                } else {
                    endPlayPosition = waveformView.pixelsToMillisecs(endPosition);
                }
                playbackBase = 0;
                double startTime = startPlayPosition * 0.001;
                // Times become frames and then byte offsets, so the player can load just this
                // range; a negative offset skips the range path and the whole file is used.
                int startFrame = waveformView.secondsToFrames(startTime);
                double endTime = endPlayPosition * 0.001;
                int endFrame = waveformView.secondsToFrames(endTime);
                int startByte = soundFile.getFrameByteOffset(startFrame);
                int endByte = soundFile.getFrameByteOffset(endFrame);

                if (seekSupported) {
                    if (startByte >= 0 && endByte >= 0) {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The descriptor is only needed while setDataSource runs, so the stream is
                        // closed right after it.
                        FileInputStream subsetInputStream = new FileInputStream(file.getAbsolutePath());
                        mediaPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
                        subsetInputStream.close();
                        mediaPlayer.prepare();
                        playbackBase = startPlayPosition;
                        if (selectionPlaying)
                            playbackController.setPreviewActive(true);
                        previewSeekBar.setMax(mediaPlayer.getDuration());
                        updatePlaybackProgress();
                    }
                }
                isPlaying = true;

                // playbackBase is still 0 only when the range path was skipped, so the whole-file
                // player seeks to the start time itself.
                if (playbackBase == 0) {
                    mediaPlayer.seekTo(startPlayPosition);
                }
                mediaPlayer.start();
                // The listener is replaced on every start so that playbackCompletion matches the
                // current kind of playback.
                mediaPlayer.setOnCompletionListener(playbackCompletion = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });
                updateDisplay();
                updatePlayButton();

            } catch (Exception e) {
                showErrorDialog(e, R.string.play_error);
            }
        }
    }

    /**
     * firstPart is set when this is the first part. When it finishes, the completion
     * listener chains the second part, endPosition to maxPos, which makes the playback skip the
     * selection. max, when positive, becomes the seek bar range.
     */
    public void playSegment(final boolean firstPart, final int max, final int startPos,
                            int endPos) {
        synchronized (this) {
            if (isPlaying) {
                stopPlayback();
                return;
            }
            if (mediaPlayer == null) {
                return;
            }

            // When the selection starts at 0 the first part would be empty, so playback goes
            // straight to the second part.
            try {
                if (firstPart) {
                    if (startPos == startPosition) {
                        isPlaying = false;
                        playSegment(false, max, endPosition,
                                maxPos);
                        return;
                    }
                }
            } catch (Exception e) {
                showErrorDialog(e, R.string.play_error);
            }

            startPlayPosition = waveformView.pixelsToMillisecs(startPos);
            endPlayPosition = waveformView.pixelsToMillisecs(endPos);
            playbackBase = 0;
            double startTime = startPlayPosition * 0.001;
            int startFrame = waveformView.secondsToFrames(startTime);
            double endTime = endPlayPosition * 0.001;
            int endFrame = waveformView.secondsToFrames(endTime);
            int startByte = soundFile.getFrameByteOffset(startFrame);
            int endByte = soundFile.getFrameByteOffset(endFrame);
            if (seekSupported) {
                if (startByte >= 0 && endByte >= 0) {
                    try {
                        // Unlike playFrom, each part gets a new MediaPlayer: the previous one is
                        // released and replaced before the byte range is loaded.
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream subsetInputStream = new FileInputStream(file.getAbsolutePath());
                        mediaPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
                        subsetInputStream.close();
                        mediaPlayer.prepare();
                        if (selectionPlaying)
                            playbackController.setPreviewActive(true);
                        playbackBase = startPlayPosition;
                        // Only the first call passes a positive max; chained parts pass 0 and keep
                        // the seek bar range already set.
                        if (max > 0)
                            previewSeekBar.setMax(max);

                        updatePlaybackProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Exception trying to play file subset");
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            mediaPlayer.prepare();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        playbackBase = 0;
                    }
                }
            }

            isPlaying = true;

            if (playbackBase == 0) {
                mediaPlayer.seekTo(startPlayPosition);
            }
            mediaPlayer.start();
            // When the first part completes, the second part plays from the end marker to the end
            // of the file; when the second completes, the preview ends.
            mediaPlayer.setOnCompletionListener(playbackCompletion = new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer mp) {
                    if (firstPart) {
                        playbackController.setSecondPart(true);
                        isPlaying = false;
                        playbackController.setFirstPart(false);
                        playSegment(
                                playbackController.isFirstPart(),
                                0,
                                endPosition,
                                maxPos);
                    } else {
                        stopPlayback();
                    }
                }
            });
            updateDisplay();
            updatePlayButton();
        }
    }

    /**
     * Duplicate preview: the first part runs from startPos to endPos, and its completion starts a
     * second part from the start marker to the end of the file, so the selection plays twice. With
     * an empty selection the file plays once from 0 to maxPos as a single part. The byte-range
     * loading, fallback and offset handling match playSegment.
     */
    public void playSegmentRepeating(final boolean firstPart, final int max, final int startPos,
                                     final int endPos) {
        synchronized (this) {
            if (isPlaying) {
                stopPlayback();
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            try {
                if (firstPart) {
                    if (endPosition == startPosition) {
                        isPlaying = false;
                        playSegmentRepeating(false, max, 0,
                                maxPos);
                        return;
                    }
                }
            } catch (Exception e) {
                showErrorDialog(e, R.string.play_error);
            }

            startPlayPosition = waveformView.pixelsToMillisecs(startPos);
            endPlayPosition = waveformView.pixelsToMillisecs(endPos);
            playbackBase = 0;
            double startTime = startPlayPosition * 0.001;
            int startFrame = waveformView.secondsToFrames(startTime);
            double endTime = endPlayPosition * 0.001;
            int endFrame = waveformView.secondsToFrames(endTime);
            int startByte = soundFile.getFrameByteOffset(startFrame);
            int endByte = soundFile.getFrameByteOffset(endFrame);
            if (seekSupported) {
                if (startByte >= 0 && endByte >= 0) {
                    try {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Looping is off so that completion fires and can chain the next part.
                        mediaPlayer.setLooping(false);
                        FileInputStream subsetInputStream = new FileInputStream(file.getAbsolutePath());
                        mediaPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
                        subsetInputStream.close();
                        mediaPlayer.prepare();
                        if (selectionPlaying)
                            playbackController.setPreviewActive(true);

                        playbackBase = startPlayPosition;
                        if (max > 0)
                            previewSeekBar.setMax(max);

                        updatePlaybackProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Exception trying to play file subset");
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            mediaPlayer.prepare();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        playbackBase = 0;
                    }
                }
            }
            isPlaying = true;

            if (playbackBase == 0) {
                mediaPlayer.seekTo(startPlayPosition);
            }
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(playbackCompletion = new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer mp) {
                    if (firstPart) {
                        playbackController.setSecondPart(true);
                        isPlaying = false;
                        playbackController.setFirstPart(false);
                        playSegmentRepeating(
                                playbackController.isFirstPart(),
                                0,
                                startPosition,
                                maxPos);
                    } else {
                        stopPlayback();
                    }

                }
            });
            updateDisplay();
            updatePlayButton();
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the recorder result from the settings
     * result.
     */
    private static final int REQUEST_CODE_RECORD = 1;

    private static final int REQUEST_CODE_SETTING = 2;

    /* Called when the activity is finally destroyed. */
    @Override
    public void onDestroy() {
        Log.i("RingtoneMaker", "EditActivity OnDestroy");
        // Pending poll and progress callbacks are removed so they don't run against a destroyed
        // activity.
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
        progressHandler.removeCallbacks(progressRunnable);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A recording made for this session is deleted from disk and from MediaStore; failures are
        // reported in a dialog.
        if (tempPath != null) {
            try {
                if (!new File(tempPath).delete()) {
                    showErrorDialog(new Exception(), R.string.delete_tmp_error);
                }
                getContentResolver().delete(tempUri,
                        null, null);
            } catch (Exception e) {
                showErrorDialog(e, R.string.delete_tmp_error);
            }
        }
        super.onDestroy();
    }

    /**
     * The record request returns the new audio's content URI; its file path becomes inputPath and
     * loading starts. A cancelled or empty result closes the editor, and so does any return from
     * settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        switch (requestCode) {
            case REQUEST_CODE_SETTING:
                goBack();
                break;

            case REQUEST_CODE_RECORD:
                if (resultCode != RESULT_OK) {
                    goBack();
                } else {
                    if (dataIntent == null) {
                        goBack();
                    } else {
                        tempUri = dataIntent.getData();
                        tempPath = getPathFromUri(tempUri);
                        inputPath = tempPath;
                        loadAudioFile();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The zoom level is read before the views are rebuilt and restored 500 ms later by
     * ZoomRestoreTask, which also reads maxPos again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int originZoomLevel = waveformView.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        layoutInitialized = false;
        initViews();
        updateZoomButtons();
        handler.postDelayed(new ZoomRestoreTask(originZoomLevel), 500);
    }

    /**
     * Called when a key is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Space starts plain playback from the start marker, or stops any playback already
        // running.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                playbackController.setPreviewActive(false);
                playFrom(startPosition);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Records where the drag began and the offset at that moment, and stops any fling.
     */
    @Override
    public void waveformTouchStart(float x) {
        touchDragging = true;
        touchStart = x;
        offsetStart = startOffset;
        flingVelocity = 0;
        waveformTouchStartMsec = System.currentTimeMillis();
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left scrolls forward: the offset is the starting offset plus the finger's
        // leftward travel, clamped to 0 through maxPos. From offset 200, moving 50 px left gives
        // 250.
        startOffset = clampPosition((int) (offsetStart + (touchStart - x)));
        updateDisplay();
    }

    /**
     * A touch shorter than 300 ms counts as a tap, and touchStart plus startOffset turns its x
     * into a waveform pixel. While playing, a tap inside the play range seeks there, minus
     * playbackBase for a range-loaded player, and a tap outside stops playback; when idle, plain
     * playback starts from the tap.
     */
    @Override
    public void waveformUp() {
        touchDragging = false;
        targetOffset = startOffset;
        long clockDuration = System.currentTimeMillis() - waveformTouchStartMsec;
        if (clockDuration < 300) {
            if (isPlaying) {
                int seekMsec = waveformView.pixelsToMillisecs(
                        (int) (touchStart + startOffset));
                if (seekMsec < startPlayPosition || seekMsec >= endPlayPosition) {
                    stopPlayback();
                } else {
                    mediaPlayer.seekTo(seekMsec - playbackBase);
                }
            } else {
                playbackController.setPreviewActive(false);
                playFrom((int) (touchStart + startOffset));
            }
        }
    }

    /**
     * Hands the gesture's speed, negated, to updateDisplay, which decays it frame by frame.
     */
    @Override
    public void waveformFling(float vx) {
        touchDragging = false;
        targetOffset = startOffset;
        flingVelocity = (int) (-vx);
        updateDisplay();
    }

    /**
     * Called on each waveform draw. It records the view width and calls updateDisplay again while
     * the scroll is easing, playback is running or a fling is decaying, which keeps those
     * animations going.
     */
    @Override
    public void waveformDraw() {
        viewWidth = waveformView.getMeasuredWidth();
        if (targetOffset != startOffset && !userAdjusting) {
            updateDisplay();
        } else if (isPlaying) {
            updateDisplay();
        } else if (flingVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void waveformReset() {
    }

    /**
     * Scrolls toward the focused marker and redraws 100 ms later.
     */
    @Override
    public void markerFocus(MarkerView marker) {
        userAdjusting = false;
        if (marker == startMarker) {
            setStartScrollTarget();
        } else {
            setEndScrollTarget();
        }
        handler.postDelayed(new RedrawTask(), 100);
    }

    @Override
    public void markerReset(MarkerView marker) {
    }

    /**
     * Show the save ringtone dialog.
     */
    public void showSaveDialog() {
        // Playback stops, the soft keyboard is forced up, and the file name without its extension
        // is offered as the default. The dialog replies with a Message: arg1 becomes saveType and
        // obj is the title passed to saveRingtone.
        if (isPlaying) {
            stopPlayback();
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        SaveDialog saveDialog = new SaveDialog(this, getResources(), fileName, Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        saveType = msg.arg1;
                        saveRingtone((CharSequence) msg.obj);
                    }
                })
        );
        saveDialog.show();
    }

    /**
     * Decodes the file off the UI thread and posts one outcome to handler: unsupported format,
     * success, cancellation or a read error.
     */
    class AudioLoadThread extends Thread {
        final SoundFile.ProgressListener listener;

        AudioLoadThread(SoundFile.ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                soundFile = SoundFile.create(file.getAbsolutePath(), listener);
                if (soundFile == null) {
                    progressDialog.dismiss();
                    // The message names the file's last extension in lower case, so clip.OGG
                    // reports ogg; a name without a dot gets the no-extension message.
                    String[] components = file.getName().toLowerCase(Locale.getDefault()).split("\\.");
                    String errorMessage;
                    if (components.length < 2) {
                        errorMessage = getResources().getString(R.string.no_extension_error);
                    } else {
                        errorMessage = getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                    }
                    handler.post(new UnsupportedExtensionTask(errorMessage));
                    return;
                }
                progressDialog.dismiss();
                // If loading was cancelled, the editor closes instead of showing the file.
                if (keepLoading) {
                    handler.post(new LoadSuccessTask());
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            goBack();
                        }
                    });
                }
            } catch (final Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
                handler.post(new ReadErrorTask(e));
            }
        }

        class UnsupportedExtensionTask implements Runnable {
            final String message;

            UnsupportedExtensionTask(String message) {
                this.message = message;
            }

            public void run() {
                showLoadError("UnsupportedExtension", message, new Exception());
            }
        }

        class LoadSuccessTask implements Runnable {
            public void run() {
                onAudioLoaded();
            }
        }

        class ReadErrorTask implements Runnable {
            final Exception exception;

            ReadErrorTask(Exception exception) {
                this.exception = exception;
            }

            public void run() {
                showLoadError("ReadError", getResources().getText(R.string.read_error), exception);
            }
        }
    }

    /**
     * Cancelling the loading dialog only clears keepLoading; the loader thread sees it on its next
     * progress report.
     */
    class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            keepLoading = false;
        }
    }

    /**
     * Writes the output off the UI thread. Mode 0 writes one frame range, and modes 1 and 2 write
     * two ranges back to back, each given as a start and a length. The finished file is then
     * opened again with SoundFile.create, so an exception while reading it back goes to the error
     * path.
     */
    class SaveThread extends Thread {
        final String outputPath;
        final int startFrame;
        final int endFrame;
        final CharSequence title;
        final int duration;
        final int secondStartFrame;
        final int secondEndFrame;
        final int fileSaveMode;

        SaveThread(int fileSaveMode, String outputPath, int startFrame, int endFrame, int secondStartFrame, int secondEndFrame, CharSequence title, int duration) {
            this.outputPath = outputPath;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.title = title;
            this.duration = duration;
            this.secondStartFrame = secondStartFrame;
            this.secondEndFrame = secondEndFrame;
            this.fileSaveMode = fileSaveMode;
        }

        @Override
        public void run() {
            File outFile = new File(outputPath);
            try {
                switch (fileSaveMode) {
                    case 0:
                        soundFile.writeFile(outFile, this.startFrame, this.endFrame - this.startFrame);
                        break;
                    case 1:
                        soundFile.writeFileCutMiddle(outFile, this.startFrame, this.endFrame - this.startFrame, this.secondStartFrame, this.secondEndFrame - this.secondStartFrame);
                        break;
                    case 2:
                        soundFile.writeFileDuplicate(outFile, this.startFrame, this.endFrame - this.startFrame, this.secondStartFrame, this.secondEndFrame - this.secondStartFrame);
                        break;
                }
                SoundFile.create(outputPath, new AlwaysContinueListener());
                progressDialog.dismiss();
                handler.post(new SaveSuccessTask(outFile));
                UtilsFun.sendBroadcastFile(activityContext, outFile.getPath());
            } catch (final Exception e) {
                progressDialog.dismiss();
                CharSequence errorMessage;
                Exception errorException;
                // A no-space failure is recognised by its exception message and shown without an
                // exception; other failures keep theirs.
                if ("No space left on device".equals(e.getMessage())) {
                    errorMessage = getResources().getText(R.string.no_space_error);
                    errorException = null;
                } else {
                    errorMessage = getResources().getText(R.string.write_error);
                    errorException = e;
                }
                handler.post(new WriteErrorTask(errorMessage, errorException));
            }
        }

        /**
         * Never asks the reading back of the saved file to stop.
         */
        class AlwaysContinueListener implements SoundFile.ProgressListener {
            @Override
            public boolean onProgress(double fractionComplete) {
                return true;
            }
        }

        /**
         * Runs onSaveComplete on the UI thread; anything it throws becomes a write-error dialog.
         */
        class SaveSuccessTask implements Runnable {
            final File outFile;

            SaveSuccessTask(File outFile) {
                this.outFile = outFile;
            }

            public void run() {
                try {
                    onSaveComplete(title, outputPath, outFile, duration);
                } catch (Throwable e) {
                    e.printStackTrace();
                    showErrorDialog(new Exception(e), R.string.write_error);
                }
            }
        }

        class WriteErrorTask implements Runnable {
            final CharSequence message;
            final Exception exception;

            WriteErrorTask(CharSequence message, Exception exception) {
                this.message = message;
                this.exception = exception;
            }

            public void run() {
                showLoadError("WriteError", message, exception);
            }
        }
    }

    /**
     * Updates the bar at most every 100 ms: with a max of 100 and a fraction of 0.37 it shows 37.
     * Each report returns keepLoading to the decoder.
     */
    class ProgressUpdater implements SoundFile.ProgressListener {
        @Override
        public boolean onProgress(double fractionComplete) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastProgressUpdate) > 100) {
                progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                lastProgressUpdate = currentTime;
            }
            return keepLoading;
        }
    }

    /**
     * Runs the seek accuracy test, then prepares a MediaPlayer over the whole file. mediaPlayer is
     * assigned only after prepare succeeds, so the play methods, which return while it is null,
     * never get an unprepared player.
     */
    class SeekTestThread extends Thread {
        @Override
        public void run() {
            seekSupported = SeekTester.canSeekAccurately(getPreferences(Context.MODE_PRIVATE));
            System.out.println("Seek test done, creating media player.");

            // Load the sound file into a MediaPlayer
            try {
                // Create and prepare the MediaPlayer
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(file.getAbsolutePath());
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                mediaPlayer = player;

            } catch (final IOException e) {
                handler.post(new SeekErrorTask(e));
            }
        }

        class SeekErrorTask implements Runnable {
            final IOException exception;

            SeekErrorTask(IOException exception) {
                this.exception = exception;
            }

            public void run() {
                showLoadError("ReadError", getResources().getText(R.string.read_error), exception);
            }
        }
    }

    /**
     * Posted after a marker gets focus so the scroll toward it begins.
     */
    class RedrawTask implements Runnable {
        public void run() {
            updateDisplay();
        }
    }

    /**
     * After a configuration change, focuses the start marker, puts back the earlier zoom level and
     * reads maxPos again, since the rebuilt waveform starts at its own zoom.
     */
    class ZoomRestoreTask implements Runnable {
        final int originZoomLevel;

        ZoomRestoreTask(int originZoomLevel) {
            this.originZoomLevel = originZoomLevel;
        }

        public void run() {
            startMarker.requestFocus();
            markerFocus(startMarker);
            waveformView.setZoomLevel(originZoomLevel);
            waveformView.updateDensity(density);
            maxPos = waveformView.maxPos();
            updateZoomButtons();
            updateDisplay();
        }
    }

    /**
     * Every 200 ms, writes the marker times into the time fields when they have changed. A focused
     * field is skipped so the user's typing isn't overwritten.
     */
    class PollTask implements Runnable {
        public void run() {

            if (startPosition != lastDisplayedStartPos
                    && !startText.hasFocus()) {
                startText.setText(formatTime(startPosition));
                lastDisplayedStartPos = startPosition;
            }

            if (endPosition != lastDisplayedEndPos
                    && !endText.hasFocus()) {
                endText.setText(formatTime(endPosition));
                lastDisplayedEndPos = endPosition;
            }
            handler.postDelayed(pollRunnable, 200);
        }
    }

    /**
     * Shows the start marker again once it has scrolled back into view.
     */
    class StartMarkerShowTask implements Runnable {
        public void run() {
            startMarkerVisible = true;
            startMarker.setAlpha(1f);
        }
    }

    /**
     * Shows the end marker again once it has scrolled back into view.
     */
    class EndMarkerShowTask implements Runnable {
        public void run() {
            endMarkerVisible = true;
            endMarker.setAlpha(1f);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {

        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {

        }
    }

    /**
     * Without intent data the editor closes at once. The data string record launches a recorder
     * and leaves loading to onActivityResult; any other value is loaded right away. The handler
     * and PlaybackController are created before loading starts because the loader threads and
     * playback use them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        tempPath = null;
        tempUri = null;
        mediaPlayer = null;
        isPlaying = false;
        layoutInitialized = false;

        final Intent intent = getIntent();
        if (intent == null || intent.getData() == null) {
            goBack();
            return;
        }

        inputPath = intent.getData().toString();
        soundFile = null;
        userAdjusting = false;
        editMode = 0;
        if (inputPath.equals("record")) {
            try {
                Intent i = new Intent(ACTION_SOUND_RECORD);
                startActivityForResult(i, REQUEST_CODE_RECORD);
            } catch (Exception e) {
                showErrorDialog(e, R.string.record_error);
            }
        }
        handler = new Handler();
        playbackController = new PlaybackController();
        initViews();
        activityContext = RingtoneEditActivity.this;
        handler.postDelayed(pollRunnable, 200);
        if (!inputPath.equals("record")) {
            loadAudioFile();
        }
        updateTimeDisplay();

        // Show the guide dialog
        if (!AppUsage.isGuideDisabled(this) && AppUsage.getOpenCount(this) < 3) {
            GuideDialog guideDialog = new GuideDialog(this, false);
            guideDialog.show();
        }


        if (AdConfig.isAdEnabled) {
            loadAdBanner(getString(R.string.banner_bottom_0));
        }
    }

    /**
     * Loads a banner into adView. On failure the view is hidden and detached and the next unit is
     * tried: the first failure loads banner_bottom_1, the second banner_bottom_2, and a third
     * resets the count to 0 without retrying. A successful load resets the count and adds the view
     * to the layout.
     */
    public void loadAdBanner(String unitId) {
        if (AdConfig.isAdEnabled) {
            adView = AdBannerLoader.loadBanner(getActivityContext(), unitId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }

                    if (adRetryCount < 2) {
                        if (!(adView == null || adView.getParent() == null)) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadAdBanner(getString(R.string.banner_bottom_1));
                            return;
                        } else if (adRetryCount == 2) {
                            loadAdBanner(getString(R.string.banner_bottom_2));
                            return;
                        } else {
                            return;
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
                    attachAdToLayout();
                }
            });
        }
    }

    /**
     * Puts the loaded banner into the ads container through AppUtils.
     */
    public void attachAdToLayout() {
        LinearLayout llAds = findViewById(R.id.ll_ads);
        AppUtils.addAdView(llAds, adView);
    }

    /**
     * Chooses a free output path, converts the selection to frames for the current mode and starts
     * SaveThread behind a non-cancellable spinner. A start after the end is pulled back to the
     * end. Mode 1 saves 0 to the start and then the end to the whole length; mode 2 saves 0 to the
     * end and then the start to the whole length, so the selection appears twice.
     */
    public void saveRingtone(final CharSequence title) {
        String outPath = buildOutputPath(title, extension);
        if (outPath == null) {
            showErrorDialog(new Exception(), R.string.no_unique_filename);
            return;
        }
        outputPath = outPath;

        double startTime = waveformView.pixelsToSeconds(startPosition);
        double endTime = waveformView.pixelsToSeconds(endPosition);

        if (startTime > endTime) {
            startTime = endTime;
        }

        int startFrame = 0;
        int endFrame = 0;
        int secondStartFrame = 0;
        int secondEndFrame = 0;
        int duration = 0;

        switch (editMode) {
            case 0:
                startFrame = waveformView.secondsToFrames(startTime);
                endFrame = waveformView.secondsToFrames(endTime);
                duration = (int) ((endTime - startTime) * 1000);
                break;
            case 1: {
                double totalTime = waveformView.pixelsToSeconds(maxPos);
                startFrame = waveformView.secondsToFrames(0.0);
                endFrame = waveformView.secondsToFrames(startTime);
                secondStartFrame = waveformView.secondsToFrames(endTime);
                secondEndFrame = waveformView.secondsToFrames(totalTime);
                // duration is in milliseconds, truncated. For 60 s total with the selection 10 s
                // to 20 s, mode 0 gives 10000, mode 1 gives 50000 and mode 2 gives 70000.
                duration = (int) ((totalTime - (endTime - startTime)) * 1000);
                break;
            }
            case 2: {
                double totalTime = waveformView.pixelsToSeconds(maxPos);
                startFrame = waveformView.secondsToFrames(0.0);
                endFrame = waveformView.secondsToFrames(endTime);
                secondStartFrame = waveformView.secondsToFrames(startTime);
                secondEndFrame = waveformView.secondsToFrames(totalTime);
                duration = (int) ((totalTime + (endTime - startTime)) * 1000);
                break;
            }
            default:
                break;
        }

        // Show a progress dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final SaveThread thread = new SaveThread(editMode, outPath, startFrame, endFrame, secondStartFrame, secondEndFrame, title, duration);
        thread.start();
    }

    static final String ACTION_SOUND_RECORD = "android.provider.MediaStore.RECORD_SOUND";

    /**
     * Tries base plus extension, then base_1 up to base_99, in the folder from getChangSavePath,
     * which is created if needed. A name counts as free when opening it for reading fails: for
     * Song and .mp3, with Song.mp3 present, it returns Song_1.mp3. After 100 taken names it
     * returns null.
     */
    private String buildOutputPath(CharSequence title, String outputFileSuffix) {
        String outputDirectory = SoundRecorderPreferenceActivity.getChangSavePath(this);
        File outDirFile = new File(outputDirectory);
        outDirFile.mkdirs();
        String baseFilename = UtilsFun.cutSpaceCharFirst(title.toString());
        for (int fileIncrement = 0; fileIncrement < 100; ++fileIncrement) {
            String fullPath;
            if (fileIncrement > 0) {
                fullPath = outputDirectory + "/" + baseFilename + "_" + fileIncrement + outputFileSuffix;
            } else {
                fullPath = outputDirectory + "/" + baseFilename + outputFileSuffix;
            }
            try {
                new RandomAccessFile(new File(fullPath), "r").close();
            } catch (Exception e) {
                return fullPath;
            }
        }
        return null;
    }

    /**
     * A non-null exception gives a failure title and sets RESULT_CANCELED; in either case OK
     * closes the editor.
     */
    private void showResultDialog(Exception exception, CharSequence message) {
        CharSequence title;
        if (exception != null) {
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            title = getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(RingtoneEditActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goBack();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows a result dialog with the text of a string resource.
     */
    private void showErrorDialog(Exception exception, int messageResourceId) {
        showResultDialog(exception, getResources().getText(messageResourceId));
    }

    /**
     * All exits go through onBackPressed so the player and audio resources are released before
     * finishing.
     */
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The player is stopped while playing and always released, and an IllegalStateException is
        // ignored. The reference is dropped either way.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (IllegalStateException ignored) {
        }
        mediaPlayer = null;

        // The sound's cache and the waveform's resources are released before the activity
        // finishes.
        if (soundFile != null) {
            soundFile.clearCache();
        }

        if (waveformView != null) {
            waveformView.release();
        }
        finish();
    }

    /**
     * Queries the URI for all columns and reads the file path from the DATA column of the first
     * row; an empty result returns null.
     */
    private String getPathFromUri(Uri audioUri) {
        ContentResolver cr = getContentResolver();
        String[] filePathColumn = null;
        Cursor cursor = cr.query(audioUri, filePathColumn, "", filePathColumn, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        } else {
            cursor.moveToFirst();
            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            cursor.close();
            return filePath;
        }
    }

    /**
     * While a preview plays, copies the player position to the seek bar and the time text, adding
     * the controller's offset during the second part so the bar follows the output timeline. The
     * text has two decimals, with a comma turned into a dot. It posts itself again every 100 ms
     * whether or not anything is playing.
     */
    public void updatePlaybackProgress() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying() && playbackController.isPreviewActive()) {
                int progress;
                String text;
                if (playbackController.isSecondPart()) {
                    progress = mediaPlayer.getCurrentPosition() + playbackController.getOffset();
                    previewSeekBar.setProgress(progress);
                } else {
                    progress = mediaPlayer.getCurrentPosition();
                    previewSeekBar.setProgress(progress);
                }
                text = String.format("%.2f", progress / 1000.0);
                try {
                    text = text.replace(",", ".");
                } catch (NullPointerException e) {
                }
                currentTimeText.setText(text);
            }
        }
        progressHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * Returns the activity itself, for use inside listeners where this would mean the listener.
     */
    public Context getActivityContext() {
        return this;
    }
}
