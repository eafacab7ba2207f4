/*
 * Hosts the recorder, player and settings pages in a three-tab pager and drives them from one
 * shared VoicerecApp, whose recordState the handlers read and write. Button taps first play a
 * short click animation, and the animation's end callback changes the state and starts
 * RecorderService, PlayerService or ListenerService; stopping is handed to RecordStopListener. A
 * 100 ms Timer, started from onResume and stopped in onPause, posts PositionTimerTask to the UI
 * thread, where it redraws the waveform, pulse, clock and playback controls for the current state.
 * Launch intents are routed by handleLaunchIntent, and permission results come back under request
 * codes 10, 11 and 108.
 */
package fenvarex.microphone.recording.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.common.BillingActivity;
import app.common.ExitAdDialog;
import app.common.LicenseChecker;
import app.common.PermissionCallback;
import app.common.RateDialog;
import app.common.RemoveAdsPrompt;
import app.common.SocialLinks;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

// recordState: 0 idle, 1 listening, 2 recording, 3 playing, 4 recording paused
public class MainActivity extends BillingActivity
{
    /**
     * The three fragments are created once with the activity, and MainPagerAdapter.getItem hands
     * them out for positions 0, 1 and 2.
     */
    RecorderFragment recorderFragment = new RecorderFragment();
    PlayerFragment recordingsFragment = new PlayerFragment();
    SettingsFragment settingsFragment = new SettingsFragment();
    MainPagerAdapter pagerAdapter;
    androidx.appcompat.app.ActionBar actionBar;
    Toolbar toolbar;
    TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Set to this in onCreate and used where an inner callback needs the activity, as for
     * RecordingDialogs.
     */
    MainActivity self = null;
    /**
     * The tab listener's onTabUnselected writes the position being left here, so onTabSelected can
     * tell when the user moves to a lower tab.
     */
    public int currentTab = 0;
    /**
     * onCreate maps the values 1, 2 and 3 to the titles of tabs 0, 1 and 2. onResume moves to tab
     * 0 before auto-recording when this is anything other than 1.
     */
    public int startTab = 1;

    public VoicerecApp app;

    ImageButton recordButton;
    ImageButton stopButton;
    ImageButton pauseButton;
    ImageView recordIndicator;
    ImageView pulseIndicator;
    TextView statusText;
    TextView outputInfoText;
    TextView elapsedText;
    TextView hoursText;
    TextView minutesText;
    TextView secondsText;

    /**
     * Holds the last scale given to the pulse animation. PositionTimerTask reads it to decide
     * whether a quiet level is lifted to 0.4.
     */
    float pulseScale = 0.0f;

    RelativeLayout noRecordingsLayout;
    RelativeLayout playerLayout;
    ImageButton playButton;
    ImageButton pausePlayButton;
    ImageButton prevButton;
    ImageButton nextButton;
    SeekBar volumeBar;
    SeekBar seekBar;
    TextView positionText;
    TextView remainingText;
    ListView trackList;
    RecordingListAdapter trackAdapter;
    TextView titleText;

    public int currentMenu;
    /**
     * Counts UI timer ticks in the listening, recording, paused and playing states. Even ticks
     * trigger the button updates and the pulse adjustments.
     */
    public int tickCount = 0;
    public int previousTab = 0;

    /**
     * Time of the last accepted record or stop press. isClickAllowed requires a gap of more than
     * 1000 ms from it, and both buttons share this gap.
     */
    long lastRecordClickTime = 0;
    /**
     * Cleared by disableClicksBriefly and set back 1000 ms later.
     */
    boolean clicksEnabled = true;
    /**
     * Track path seen on the previous playing tick, so the list is refreshed and scrolled only
     * when playback moves to another file.
     */
    String lastTrackPath = "";
    ExitAdDialog exitAds = null;
    /**
     * The recordState seen by the previous updateControls call. A change from 3 to any other state
     * triggers stopPlaybackIfIdle.
     */
    int lastState = 0;

    /**
     * Both are null when no timer runs. startUiTimer refuses to schedule while either is set, and
     * stopUiTimer nulls both.
     */
    Timer uiTimer;
    PositionTimerTask uiTimerTask;
    /**
     * highlightPaint draws the waveform bars that are marked as highlighted. It copies every
     * barPaint setting and changes only the colour.
     */
    Paint highlightPaint;
    Paint barPaint;

    com.google.android.gms.ads.AdView adView;
    LicenseChecker bannerAds;

    /**
     * onRequestPermissionsResult routes results for request codes 10 and 11 to these two
     * callbacks.
     */
    public RecordPermissionCallback recordPermissionCallback = new RecordPermissionCallback();
    public PhonePermissionCallback phonePermissionCallback = new PhonePermissionCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The application object holds the state shared with the fragments, the services and
        // RecordStopListener. It must be fetched before any code below uses app.
        app = (VoicerecApp)getApplication();
        app.disablePermanentMenuKey(this);

        setContentView(R.layout.activity_main);
        self = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets a custom view so its icon can switch between the selected and the
        // transparent resource. Tab 0 starts with the selected icon and the other two with
        // transparent ones.
        View tabOneView = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView tabOneIcon = (ImageView) tabOneView
                .findViewById(R.id.ivCustomTab);
        tabOneIcon.setImageResource(pagerAdapter.getTabIcon(0));
        View tabTwoView = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView tabTwoIcon = (ImageView) tabTwoView
                .findViewById(R.id.ivCustomTab);
        tabTwoIcon.setImageResource(pagerAdapter.getTabIconTrans(1));
        View tabThreeView = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView tabThreeIcon = (ImageView) tabThreeView
                .findViewById(R.id.ivCustomTab);
        tabThreeIcon.setImageResource(pagerAdapter.getTabIconTrans(2));
        // getTabAt returns tabs here because setupWithViewPager has already created one tab per
        // adapter page, three in all.
        tabLayout.getTabAt(0).setCustomView(tabOneView);
        tabLayout.getTabAt(1).setCustomView(tabTwoView);
        tabLayout.getTabAt(2).setCustomView(tabThreeView);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            public void onTabReselected(TabLayout.Tab tab)
            {
            }

            public void onTabUnselected(TabLayout.Tab tab)
            {
                // Restores the transparent icon and records the tab being left in currentTab,
                // which onTabSelected then compares against.
                ImageView imageView = tab.getCustomView().findViewById(R.id.ivCustomTab);
                imageView.setImageResource(pagerAdapter.getTabIconTrans(tab.getPosition()));
                currentTab = tab.getPosition();
            }

            public void onTabSelected(TabLayout.Tab tab)
            {
                // Keeps the pager in step with a tapped tab. When the pager itself moved, this
                // sets the same item again.
                viewPager.setCurrentItem(tab.getPosition());
                ImageView imageView = tab.getCustomView().findViewById(R.id.ivCustomTab);
                imageView.setImageResource(pagerAdapter.getTabIcon(tab.getPosition()));

                // A move to a tab left of the one just left, for example from 2 to 1, runs
                // checkRecordingAllowed.
                if (tab.getPosition() < currentTab)
                    checkRecordingAllowed();

                if (tab.getPosition() == 0)
                {
                    recorderFragment.onPageSelected();
                    actionBar.setTitle(pagerAdapter.getTabTitle(0));
                }
                else if (tab.getPosition() == 1)
                {
                    recordingsFragment.onPageSelected();
                    actionBar.setTitle(pagerAdapter.getTabTitle(1));
                }
                else if (tab.getPosition() == 2)
                {
                    settingsFragment.showSettingsActionBar();
                    actionBar.setTitle(pagerAdapter.getTabTitle(2));
                }
            }
        });

        // startTab counts from 1 here: 1 shows the title of tab 0, 2 of tab 1 and 3 of tab 2. Any
        // other value leaves the title unset.
        switch (startTab)
        {
            case 1:
                actionBar.setTitle(pagerAdapter.getTabTitle(0));
                break;
            case 2:
                actionBar.setTitle(pagerAdapter.getTabTitle(1));
                break;
            case 3:
                actionBar.setTitle(pagerAdapter.getTabTitle(2));
                break;
        }

        // windowFactor is the pixel size of one dp and scales the waveform. maxSamples is the
        // screen width in pixels and becomes the width of the bitmap in renderWaveform.
        app.windowFactor = app.dpToPx(1);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        app.maxSamples = size.x;

        // Paint for plain waveform bars, using the listening colour.
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setHinting(Paint.HINTING_ON);
        barPaint.setDither(true);
        barPaint.setStrokeWidth(1);
        barPaint.setColor(app.getColorRes(R.color.waveform_lis));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeJoin(Paint.Join.BEVEL);

        highlightPaint = new Paint(barPaint);
        highlightPaint.setColor(app.getColorRes(R.color.waveform_rec));

        // Loads the list and makes sure a current file is set. handleLaunchIntent runs afterwards
        // and may replace that file with a widget path.
        app.reloadFiles();
        app.ensureCurrentFile();

        Intent intent = getIntent();
        handleLaunchIntent(intent);

        // With the screen-on setting, the window stays lit and is shown above the lock screen.
        if (app.settings.screenOn)
        {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        app.loadBannerAd(R.id.layAdMain, app.getStringRes(R.string.ad_id_main), adView, this);
        // Whether the remove-ads prompt can be shown is worked out once here and passed to the
        // billing setup.
        initBilling(app, app.settings, RemoveAdsPrompt.canShowRemoveAdsPrompt(app, app.settings));

        // Without record permissions, the request is made and the interstitial is skipped. A grant
        // restarts the activity through RecordPermissionCallback.onGranted.
        if (!app.hasRecordPermissions())
            requestRecordPermissions();
        else
        {
            app.showInterstitialAd(R.string.ad_id_interstitial, app.settings);
        }

        bannerAds = new LicenseChecker(app, this);
        exitAds = new ExitAdDialog(this, app, app.settings, getString(R.string.ad_id_native_exit_advanced));

        // The remove-ads prompt waits 750 ms, and its button launches the same purchase flow as
        // the menu item.
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                RemoveAdsPrompt prompt = new RemoveAdsPrompt();
                prompt.showRemoveAdsPrompt(MainActivity.this, app, app.settings, new RemoveAdsPrompt.ClickCallback()
                {
                    @Override
                    public void onClick()
                    {
                        launchPurchaseFlow();
                    }
                });
            }
        }, 750);
    }

    /**
     * Shows the recording clock, and while recording it also shows the recorded size and free
     * space. It is called from updateButtons and from RecordStopListener.
     */
    public void updateTimeDisplay()
    {
        long elapsed = app.getElapsedTime();

        // While paused, the clock shows the elapsed value frozen by onClickPauseResume instead of
        // the live one.
        if (app.recordState == 4)
            elapsed = app.pausedElapsed;

        // Outside recording or pause the clock shows zero. While recording, it is left unchanged
        // until recordingStartTime and lastSampleTime are both non-zero; both are reset to 0 when a
        // recording starts or stops.
        if (app.recordState != 2 && app.recordState != 4)
            elapsed = 0;
        else if (app.recordingStartTime == 0 || app.lastSampleTime == 0)
            return;

        // Splits milliseconds into hours, minutes and seconds. For example, 3725000 ms is 3725 s,
        // giving 1 hour, 2 minutes and 5 seconds, shown as 1, 02 and 05. Hours wrap after 24.
        long totalSeconds = elapsed / 1000;
        long sec = totalSeconds % 60;
        long min = totalSeconds / 60 % 60;
        long hour = totalSeconds / 3600 % 24;
        String minZero = min < 10 ? "0" : "";
        String secZero = sec < 10 ? "0" : "";
        hoursText.setText("" + hour);
        minutesText.setText(minZero + min);
        secondsText.setText(secZero + sec);

        // updateStats runs before the size fields below are read.
        app.updateStats();
        if (app.recordState == 2)
        {
            String str = "";
            // The recorded size appears only once it exceeds 1000; before that, only free space is
            // shown.
            if (app.recordedSize > 1000)
                str = app.getStringRes(R.string.recorded) + ": " + app.formatSize(app.recordedSize) + " ";
            statusText.setText(str + app.getStringRes(R.string.free) + ": " + app.formatSize(app.freeSpace));
        }

        // Because this runs on each display update, the paused icon alternates as blinkPhase
        // changes.
        updatePauseIcon();
    }

    /**
     * Shows stop and pause in place of record while recording or paused; otherwise it shows the
     * record button and its hint. If a view field is still null, the exception is caught and
     * printed.
     */
    public void updateButtons()
    {
        try
        {
            if (app.recordState == 2 || app.recordState == 4)
            {
                recordButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

                updateTimeDisplay();
            }
            else
            {
                recordButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);

                statusText.setText(R.string.press_btn_to_rec);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when the list is empty, since there is no row to scroll to.
     */
    void scrollToCurrentTrack()
    {
        if (app.recordingFiles.size() > 0)
            trackList.smoothScrollToPosition(app.indexOfFile(app.currentPath));
    }

    void setMenuItemsVisible(Menu menu, boolean visible)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            menu.getItem(i).setVisible(visible);
        }
    }

    /**
     * Routes extras from widgets and notifications to a page and an action. The branches are
     * checked in order and the first match wins, and each pager change is posted 500 ms later.
     */
    void handleLaunchIntent(Intent intent)
    {
        // A non-empty WIDGET_ITEM_PATH selects that file and, unless STOP_ACTION is set, starts
        // playing it.
        String path = intent.getStringExtra("WIDGET_ITEM_PATH");
        if (path == null)
            path = "";

        boolean openFile = path.length() > 0;

        if (intent.getBooleanExtra("SHOW_PLAYER", false) || intent.getBooleanExtra("WIDGET_LIST_ITEM_MORE_CLICKED", false) || openFile)
        {
            if (openFile)
                app.setCurrentFile(path);

            viewPager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    viewPager.setCurrentItem(1);

                    // initialized is set so the delayed recording-on-start check in onResume
                    // leaves this launch alone; that check clears the flag again.
                    if (intent.getBooleanExtra("STOP_ACTION", false))
                    {
                        app.initialized = true;
                        onClickPause(null);
                        app.updateNotifications();
                    }
                    else
                    {
                        if (openFile)
                            onClickPlay(null);
                    }
                }
            }, 500);
        }
        else if (intent.getBooleanExtra("SHOW_RECORDER", false))
        {
            viewPager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    viewPager.setCurrentItem(0);

                    // Stop and pause/resume from a notification act on the recorder. With neither
                    // extra, only the page changes and the notifications are not refreshed.
                    if (intent.getBooleanExtra("STOP_ACTION", false))
                    {
                        app.initialized = true;
                        onClickStop(null);
                    }
                    else if (intent.getBooleanExtra("PAUSE_RESUME_ACTION", false))
                    {
                        app.initialized = true;
                        onClickPauseResume(null);
                    }
                    else return;

                    app.updateNotifications();
                }
            }, 500);
        }
        else if (intent.getBooleanExtra("SHOW_CLOSE_STATUS_BAR_TIP", false))
        {
            // Shows the tip at once and then opens the settings page.
            Toast.makeText(this, R.string.status_bar_close_settings_tip, Toast.LENGTH_LONG).show();
            viewPager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    viewPager.setCurrentItem(2);
                }
            }, 500);
        }
        else if (intent.getBooleanExtra("START_RECORDING", false))
        {
            // Opens the recorder and starts recording as if the button were pressed. onClickRecord
            // still asks for permissions first if they are missing.
            viewPager.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    viewPager.setCurrentItem(0);
                    onClickRecord(null);
                }
            }, 500);
        }
    }

    /**
     * Makes the track at index current from position 0, then refreshes, highlights and scrolls to
     * it. Playback switches to it at once only while playing; otherwise it becomes the track
     * onClickPlay will start. An index outside the list throws in get, which is caught and printed
     * before the selection changes.
     */
    void playTrack(int index)
    {
        try
        {
            app.playbackPosition = 0;
            RecordingItem item = app.recordingFiles.get(index);
            app.setCurrentFile(item.path);
            trackAdapter.notifyDataSetChanged();
            updateControls();
            trackList.smoothScrollToPosition(index);
            if (app.recordState == 3)
                app.player.changeSource(item.path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //region Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Intents delivered to the running activity take the same route as the launch intent in
        // onCreate.
        handleLaunchIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Back is handled at key-up: a forced rating dialog comes first, then the exit ad, and the
        // activity finishes only when neither shows. The key-up is consumed either way, while
        // key-down and other keys get the default handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_UP)
                {
                    RateDialog rateDialog = new RateDialog();
                    if (!rateDialog.forceShowRateDialog(this, app, app.settings, app.settings.ratingConditionAppSpecific))
                    {
                        if (!exitAds.showIfReady(app, app.settings))
                            finish();
                    }
                    return(true);
                }
                break;
        }

        return(super.dispatchKeyEvent(event));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // 108 is the request code requestWriteSettings uses for the system write-settings
            // screen. On return, a granted permission opens the set-as dialog for pendingFile, and
            // a refusal shows a message.
            if (requestCode == 108)
            {
                // Check if the permission has been granted
                if (Settings.System.canWrite(this))
                {
                    new RecordingDialogs(app, self).showSetAsDialog(app.pendingFile);
                }
                else
                {
                    app.showOkDialog(app.getStringRes(R.string.perm_write_setts_rejected_msg), this, null);
                }
            }
        }
    }

    public void onClickSort(MenuItem item)
    {
        RecordingDialogs dialogs = new RecordingDialogs(app, this);
        dialogs.showSortDialog();
    }

    public void onMoreAppsMenuItem(MenuItem item)
    {
        try
        {
            app.openMoreApps();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onRemoveAdsMenuItem(MenuItem item)
    {
        try
        {
            launchPurchaseFlow();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            // Request codes 10 and 11 match requestRecordPermissions and requestPhonePermission.
            // Granted only when every requested permission is granted.
            if (requestCode == 10)
            {
                if (allGranted(grantResults))
                    recordPermissionCallback.onGranted();
                else
                    recordPermissionCallback.onRejected();
            }
            else if (requestCode == 11)
            {
                if (allGranted(grantResults))
                    phonePermissionCallback.onGranted();
                else
                    phonePermissionCallback.onRejected();
            }
            else
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when there is at least one entry and every entry is granted. An empty
     * array, which the platform delivers for a cancelled request, counts as rejected, and
     * {GRANTED, DENIED} gives false.
     */
    private static boolean allGranted(int[] grantResults)
    {
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        return grantResults.length > 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Every item is first shown on the player page when it has recordings and hidden
        // otherwise. The four items below then override that on any page.
        if (viewPager.getCurrentItem() == 1 && app.recordingFiles.size() > 0)
            setMenuItemsVisible(menu, true);
        else
            setMenuItemsVisible(menu, false);

        menu.findItem(R.id.action_send_feedback).setVisible(true);
        menu.findItem(R.id.action_follow_us).setVisible(true);
        menu.findItem(R.id.action_more_apps).setVisible(app.isNetworkAvailable() && app.canShowAds());
        // Remove ads is offered only when monetizerAdsMode is 0.
        menu.findItem(R.id.action_remove_ads).setVisible(app.settings.monetizerAdsMode == 0);

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    public void onSendFeedbackMenuItem(MenuItem item)
    {
        try
        {
            app.sendFeedback(this, "M");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onFollowUsMenuItem(MenuItem item)
    {
        try
        {
            SocialLinks.showFollowDialog(app, this, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onClickSwipeRight(View view)
    {
        // Jumps to the settings page (2); onClickSwipeLeft jumps to the recorder page (0).
        viewPager.setCurrentItem(2);
    }

    public void onClickSwipeLeft(View view)
    {
        viewPager.setCurrentItem(0);
    }

    //endregion

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            // inCall is true while the activity is resumed and false after onPause, and
            // updateStatusBar is called after each change.
            app.inCall = true;
            app.updateStatusBar();

            if (app.hasRecordPermissions())
            {
                // Coming back idle switches to listening (1) and starts the UI timer and
                // ListenerService. Recording, paused or playing only restart the timer, and a
                // state that is already listening changes nothing here.
                if (app.recordState == 0)
                {
                    app.recordState = 1;
                    startUiTimer();
                    startService(new Intent(this, ListenerService.class));
                }
                else if (app.recordState == 2 || app.recordState == 4 || app.recordState == 3)
                    startUiTimer();

                Handler h = new Handler();
                // After 500 ms, recording on start fires unless recording, pause or playback is
                // active or a launch intent set initialized. The flag is cleared every time, so it
                // suppresses only this one check.
                h.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (app.settings.recOnStart)
                        {
                            if (app.recordState != 3 && app.recordState != 2 &&
                                    app.recordState != 4 && !app.initialized)
                            {
                                if (startTab != 1)
                                    viewPager.setCurrentItem(0);
                                onClickRecord(null);
                                app.showLongToast(R.string.record_on_start_toast);
                            }
                        }

                        app.initialized = false;
                    }
                }, 500);
            }

            // A file waiting for the set-as dialog is shown 250 ms later on the player page once
            // writing system settings is allowed, or without that check below API 23.
            if (app.pendingFile != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)))
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        viewPager.setCurrentItem(1);
                        new RecordingDialogs(app, self).showSetAsDialog(app.pendingFile);
                    }
                }, 250);
            }
            // Purchases are queried on every resume, and the menu is invalidated so
            // onPrepareOptionsMenu runs again with the current state.
            queryPurchases();
            invalidateOptionsMenu();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Advances once the click animation ends, wrapping from the last track to 0; with 5
     * recordings, index 4 goes to 0.
     */
    public void onClickNext(View view)
    {
        disableClicksBriefly();

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                int newIndex = app.indexOfCurrentFile() + 1;
                if (newIndex > app.recordingFiles.size() - 1)
                    newIndex = 0;
                playTrack(newIndex);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        nextButton.startAnimation(anim);
    }

    /**
     * Stops playback and returns to idle (0), not to listening, then refreshes the list to reflect
     * the stopped state.
     */
    public void onClickPause(View view)
    {
        try
        {
            disableClicksBriefly();

            playButton.setVisibility(View.VISIBLE);
            pausePlayButton.setVisibility(View.GONE);
            app.stopPlayer();
            app.recordState = 0;
            trackAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Toggles between recording (2) and paused (4) once the button animation ends. Below API 24
     * only format 1 can pause, so other formats get a toast and a snackbar linking to settings
     * instead.
     */
    public void onClickPauseResume(View view)
    {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                try
                {
                    if (app.settings.recordingFormat != 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    {
                        app.showLongToast(R.string.pause_disabled_info_2);
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.layCoordinator), R.string.change_settings, Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.settings, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                viewPager.setCurrentItem(2);
                            }
                        });
                        snackbar.show();
                    }
                    else if (app.recordState == 2)
                    {
                        app.recordState = 4;
                        app.showShortToast(R.string.recording_paused);
                        // Pausing stores its start time and freezes the elapsed value the clock
                        // shows while paused.
                        app.pauseStartTime = System.currentTimeMillis();
                        app.pausedElapsed = app.getElapsedTime();

                        // For format 1 the recorder is not called here; only the state and timing
                        // change.
                        if (app.settings.recordingFormat != 1)
                            app.recorder.pause();
                    }
                    else if (app.recordState == 4)
                    {
                        app.recordState = 2;
                        app.showShortToast(R.string.recording_resumed);
                        // Resuming adds the pause length to totalPausedTime: paused at 10000 ms
                        // and resumed at 15000 ms adds 5000. The pause fields then return to 0.
                        app.totalPausedTime += System.currentTimeMillis() - app.pauseStartTime;
                        app.pauseStartTime = 0;
                        app.pausedElapsed = 0;

                        if (app.settings.recordingFormat != 1)
                            app.recorder.resume();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        pauseButton.startAnimation(anim);
    }

    /**
     * Draws app.amplitudeSamples as vertical bars centred in a bitmap that is maxSamples wide and
     * 128 * windowFactor high. Each sample is rebased on the minimum amplitude, scaled to 0-128
     * units of the current range, and multiplied by windowFactor to get pixels.
     */
    public Bitmap renderWaveform()
    {
        int samples = 0;
        int scaleFactor = 0;
        int halfScale;
        int top;
        int bottom;
        int left;
        int right;

        try
        {
            samples = app.maxSamples;
            scaleFactor = 128 * app.windowFactor;
            halfScale = scaleFactor / 2;

            Bitmap bitmap = Bitmap.createBitmap(samples, scaleFactor, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            int maxAmp = app.getMaxAmplitude();
            int minAmp = app.getMinAmplitude();
            // If max and min are equal, every sample is at the minimum and gets the smallest bar:
            // with range 128 a clamped value of 1 scales to 1 unit.
            int range = maxAmp - minAmp;
            if (range == 0) range = 128;

            // Runs from the last sample down to 0. Each bar's x position depends only on its index
            // i.
            for (int i = app.amplitudeSamples.size() - 1; i >= 0; i--)
            {
                // values of 1000 and above mark bars drawn with the highlight paint
                int rawVal = app.amplitudeSamples.get(i);
                boolean highlightBar = rawVal >= 1000;

                // The remainder drops the highlight offset before rebasing, and a value at or
                // below the minimum is drawn one unit high.
                int val = rawVal % 1000 - minAmp;
                if (val <= 0) val = 1;

                // With minimum 10 and maximum 60 (range 50), raw 1050 is highlighted, 50 - 10 =
                // 40, and 40 / 50 * 128 gives 102 units.
                val = (int)((double)val / (double)range * (double)128);

                // With windowFactor 3 the bitmap is 384 high, so a 102-unit bar spans from 192 -
                // 153 = 39 to 39 + 306 = 345, centred on 192.
                top = halfScale - app.windowFactor * val / 2;
                bottom = top + app.windowFactor * val;
                // Bars are windowFactor * windowStep wide with one pixel between them. With
                // windowFactor 3 and windowStep 2, bar 2 starts at 2*3*2 + 2 = 14 and ends at 20.
                // Bars past the bitmap width fall outside the canvas.
                left = i * app.windowFactor * app.windowStep + i;
                right = left + app.windowFactor * app.windowStep;

                if (highlightBar)
                    canvas.drawRect(left, top, right, bottom, highlightPaint);
                else
                    canvas.drawRect(left, top, right, bottom, barPaint);
            }

            return bitmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Bitmap.createBitmap(samples, scaleFactor, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Syncs the play/pause buttons, time labels and seek bar with the app's playback fields. It
     * runs on playing and idle timer ticks and after track changes.
     */
    public void updateControls()
    {
        try
        {
            if (app.recordState == 3)
            {
                playButton.setVisibility(View.GONE);
                pausePlayButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
                pausePlayButton.setVisibility(View.GONE);
            }
            if (app.playbackDuration > 0)
            {
                String position = RecordingItem.formatDuration(app.playbackPosition);

                // If the formatted position contains a minus sign, the labels and bar are reset
                // just as when no duration is known.
                if (position.indexOf("-") < 0)
                {
                    positionText.setText(position);
                    // Remaining time is prefixed with a minus; at 30000 of 120000 ms the bar is at
                    // 25 of 100.
                    remainingText.setText("-" + RecordingItem.formatDuration(app.playbackDuration - app.playbackPosition));

                    seekBar.setMax(100);
                    // Multiplied as a long, so positions past about 6 hours do not overflow.
                    seekBar.setProgress((int) ((long) app.playbackPosition * 100 / app.playbackDuration));
                }
                else
                {
                    positionText.setText("0:00");
                    remainingText.setText("0:00");
                    seekBar.setMax(100);
                    seekBar.setProgress(0);
                }
            }
            else
            {
                positionText.setText("0:00");
                remainingText.setText("0:00");
                seekBar.setMax(100);
                seekBar.setProgress(0);
            }

            // Leaving the playing state, detected by comparing with the previous call, runs
            // stopPlaybackIfIdle once.
            if (lastState == 3 && app.recordState != 3)
                stopPlaybackIfIdle();

            lastState = app.recordState;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updatePauseIcon()
    {
        // below API 24 pausing is only available for recording format 1
        if (app.settings.recordingFormat != 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            pauseButton.setImageResource(R.drawable.btn_pause_resume_off);
        }
        else if (app.recordState == 2)
        {
            pauseButton.setImageResource(R.drawable.btn_pause_resume);
        }
        else if (app.recordState == 4)
        {
            // While paused, blinkPhase selects between the alternate and the normal pause icon.
            if (!app.blinkPhase)
                pauseButton.setImageResource(R.drawable.btn_pause_resume_odd);
            else
                pauseButton.setImageResource(R.drawable.btn_pause_resume);
        }
    }

    /**
     * Reapplies the current settings unless the state is recording (2) or playing (3).
     */
    public void stopPlaybackIfIdle()
    {
        if (app.recordState != 2 && app.recordState != 3)
            app.applySettings(app.settings);
    }

    /**
     * Does nothing while recording or playing. Otherwise it offers the rating dialog and reapplies
     * settings only if that dialog was not shown.
     */
    public void checkRecordingAllowed()
    {
        if (app.recordState == 2 || app.recordState == 3)
            return;

        RateDialog rateDialog = new RateDialog();
        if (!rateDialog.showRateDialog(this, app, app.settings, app.settings.ratingConditionAppSpecific))
        {
            app.applySettings(app.settings);
        }
    }

    /**
     * Timer task run every 100 ms from startUiTimer. Its body is posted to the UI thread because
     * it touches views, and exceptions are printed so a bad tick does not crash the activity.
     */
    public class PositionTimerTask extends TimerTask
    {
        public void run()
        {
            MainActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // A recording the app halted for low space is reported and then
                        // stopped once. The flag is cleared first so it fires only once.
                        if (app.autoStopped)
                        {
                            app.autoStopped = false;
                            app.showToast(app.getStringRes(R.string.not_enough_memory) + " (" + app.formatSize(app.freeSpace) + ")");
                            onClickStop(null);
                        }

                        // Listening, recording and paused share this branch, but the waveform and
                        // pulse are redrawn only when not paused.
                        if (app.recordState == 1 || app.recordState == 2 || app.recordState == 4)
                        {
                            if (app.recordState != 4)
                            {
                                if (recordIndicator != null)
                                    recordIndicator.setImageBitmap(renderWaveform());

                                if (pulseIndicator != null)
                                {
                                    // The pulse scale is the last level divided by 90 and capped
                                    // at 1: 27 gives 0.3 and 120 gives 1.
                                    float scale = (float)app.lastLevelDb / 90;

                                    if (scale > 1) scale = 1;

                                    // On even ticks, a level under 0.4 is lifted to 0.4 when the
                                    // previous pulse was also under 0.4. Any scale under 0.5 then
                                    // gets 0 to 0.145 added (nextInt(30) times 0.005), so 0.3
                                    // becomes 0.4 to 0.545 after a quiet pulse.
                                    if (tickCount % 2 == 0)
                                    {
                                        if (scale < 0.4 && pulseScale < 0.4)
                                            scale = 0.4f;
                                        if (scale < 0.5)
                                        {
                                            float randScale = (new Random(System.currentTimeMillis()).nextInt(30)) * 0.005f;
                                            scale += randScale;
                                        }
                                    }

                                    pulseScale = scale;
                                    // Scales around the view centre. The view is visible during
                                    // the 800 ms animation and hidden when it ends, and each 100
                                    // ms tick starts a new animation.
                                    ScaleAnimation anim = new ScaleAnimation(scale, scale, scale, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    anim.setAnimationListener(new Animation.AnimationListener()
                                    {
                                        @Override
                                        public void onAnimationStart(Animation animation)
                                        {
                                            pulseIndicator.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation)
                                        {
                                            pulseIndicator.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {}
                                    });
                                    anim.setDuration(800);
                                    pulseIndicator.startAnimation(anim);
                                }
                            }

                            // Buttons and clock refresh on every other tick, roughly every 200 ms.
                            if (tickCount % 2 == 0)
                                updateButtons();
                        }
                        else if (app.recordState == 3)
                        {
                            updateControls();
                            if (!lastTrackPath.equals(app.currentPath))
                            {
                                trackAdapter.notifyDataSetChanged();
                                trackList.smoothScrollToPosition(app.indexOfCurrentFile());
                            }
                            lastTrackPath = app.currentPath;
                        }
                        else
                        {
                            // In idle, the controls and buttons are kept current, but the method
                            // returns before tickCount advances.
                            updateControls();
                            updateButtons();
                            return;
                        }

                        tickCount++;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Serves the three fragment fields for pager positions 0-2 and supplies titles and selected or
     * transparent icons by tab position. Any other position falls back to the recorder fragment,
     * an empty title or icon 0.
     */
    class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter 
    {
        public MainPagerAdapter(androidx.fragment.app.FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) 
        {
            switch (position) 
            {
                case 0:
                    return recorderFragment;
                case 1:
                    return recordingsFragment;
                case 2:
                    return settingsFragment;
            }
            return recorderFragment;
        }

        @Override
        public int getCount() 
        {
            return 3;
        }

        public String getTabTitle(int position) 
        {
            String tabTitle = "";
            switch (position) 
            {
                case 0:
                    tabTitle = getString(R.string.recorder);
                    break;
                case 1:
                    tabTitle = getString(R.string.player);
                    break;
                case 2:
                    tabTitle = getString(R.string.settings);
                    break;
            }

            return tabTitle;
        }

        public int getTabIcon(int position) 
        {
            switch (position) 
            {
                case 0:
                    return R.drawable.ic_tab_rec;
                case 1:
                    return R.drawable.ic_tab_pla;
                case 2:
                    return R.drawable.ic_tab_set;
            }
            return 0;
        }

        public int getTabIconTrans(int position) 
        {
            switch (position) 
            {
                case 0:
                    return R.drawable.ic_tab_rec_trans;
                case 1:
                    return R.drawable.ic_tab_pla_trans;
                case 2:
                    return R.drawable.ic_tab_set_trans;
            }
            return 0;
        }

        /**
         * No page title is given; the tabs show only the custom icon views set up in onCreate.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Empties app.selectedPaths and refreshes the list, but only when something was selected. Any
     * exception is swallowed without output.
     */
    public void clearSelection()
    {
        try
        {
            if (app.selectedPaths.size() > 0)
            {
                app.selectedPaths.clear();
                recordingsFragment.refreshList();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Handles the result of the record and storage request (code 10).
     */
    class RecordPermissionCallback implements PermissionCallback
    {
        @Override
        public void onRejected()
        {
            app.showLongToast(R.string.perms_main_rejected_msg);
            // A rejection asks again with a rationale under the same code 10, so the next result
            // comes back here.
            app.requestPermissionsWithRationale(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    getString(R.string.voicerec_app_name), getString(R.string.perms_main_rationale_msg),
                    "Go to Settings->Permissions and allow audio recording (microphone) and access storage to use Voice Recorder.", MainActivity.this, 10);
        }

        @Override
        public void onGranted()
        {
            // A grant reinitialises settings and recreates the activity with its original intent,
            // so onCreate runs again with permissions in place.
            app.initSettings();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Keeps the stop-on-call setting in line with the phone-state permission: a rejection turns it
     * off both in memory and in stored settings, and a grant turns it on.
     */
    class PhonePermissionCallback implements PermissionCallback
    {
        @Override
        public void onRejected()
        {
            app.showLongToast(R.string.perm_phone_state_rejected_msg);
            app.settings.stopOnCall = false;
            app.settings.setBooleanSetting("StopOnCall", false);

            if (settingsFragment != null)
            {
                // The preference screen is rebuilt from XML so its controls show the changed
                // value.
                settingsFragment.setPreferenceScreen(null);
                settingsFragment.addPreferencesFromResource(R.xml.settings);
                settingsFragment.setupPreferences();
            }

            // After a rejection, the request is repeated with a rationale under code 11.
            app.requestPermissionsWithRationale(new String[] {Manifest.permission.READ_PHONE_STATE},
                    getString(R.string.voicerec_app_name), getString(R.string.perm_phone_state_rationale_msg), "",
                    MainActivity.this, 11);
        }

        @Override
        public void onGranted()
        {
            app.settings.stopOnCall = true;
            app.settings.setBooleanSetting("StopOnCall", true);

            if (settingsFragment != null)
            {
                settingsFragment.setPreferenceScreen(null);
                settingsFragment.addPreferencesFromResource(R.xml.settings);
                settingsFragment.setupPreferences();
            }
        }
    }

    /**
     * Reloads the files, selects and scans the newest one, and switches to the player page. After
     * 500 ms it animates that file's row.
     */
    public void refreshAfterRecording()
    {
        app.reloadFiles();
        app.ensureCurrentFile();
        updateControls();
        recordingsFragment.refreshList();
        String latest = app.findLatestFile();
        if (latest != null && latest.length() > 0)
        {
            app.setCurrentFile(latest);
            app.scanNewFile(latest);
        }

        viewPager.setCurrentItem(1, true);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // getChildAt takes the visible row index, so the first visible position is
                    // taken off. The row is only animated when it is among the visible children.
                    View currentView = trackList.getChildAt(app.indexOfFile(latest) - trackList.getFirstVisiblePosition());
                    // For example, latest at index 12 with row 8 first visible is child 4. A row
                    // scrolled out of view gives null, and then no animation runs.
                    if (currentView != null)
                    {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.new_recording);
                        currentView.startAnimation(anim);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    //region Buttons

    public void onClickRecord(View view)
    {
        try
        {
            // Without permissions, the request replaces the recording. A grant restarts the
            // activity, and the button must then be pressed again.
            if (!app.hasRecordPermissions())
            {
                requestRecordPermissions();
                return;
            }

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final MainActivity host = this;
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationEnd(Animation animation)
                {
                    // The start takes effect only if more than 1000 ms have passed since the last
                    // accepted record or stop.
                    if (isClickAllowed())
                    {
                        // Recording needs free space of at least maxRecordingSize; otherwise a
                        // toast shows the free amount and nothing changes. When allowed, listening
                        // first releases its guard, and playback is stopped through onClickPause.
                        if (app.freeSpace < app.settings.maxRecordingSize)
                        {
                            app.showToast(app.getStringRes(R.string.not_enough_memory) + " (" + app.formatSize(app.freeSpace) + ")");
                            return;
                        }
                        else if (app.recordState == 1)
                            app.releaseGuard();
                        else if (app.recordState == 3)
                            onClickPause(null);

                        // Timing fields are zeroed for the new take, and updateTimeDisplay waits
                        // until they are set again.
                        app.recordingStartTime = 0;
                        app.lastSampleTime = 0;
                        app.pauseStartTime = 0;
                        app.totalPausedTime = 0;
                        app.pausedElapsed = 0;

                        app.recordState = 2;

                        // The buttons are swapped only when all three are non-null.
                        if (recordButton != null && stopButton != null && pauseButton != null)
                        {
                            recordButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.VISIBLE);
                        }

                        lastRecordClickTime = System.currentTimeMillis();

                        app.releaseGuard();

                        // RecorderService is started in the foreground after the state is already
                        // 2, so the next timer tick shows recording.
                        Intent intent = new Intent(host, RecorderService.class);
                        androidx.core.content.ContextCompat.startForegroundService(host, intent);
                    }
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });

            recordButton.startAnimation(anim);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The stop itself runs in RecordStopListener when the button animation ends, with this
     * activity passed as both arguments.
     */
    public void onClickStop(View view)
    {
        try
        {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final MainActivity host = this;
            anim.setAnimationListener(new RecordStopListener(this, host));

            stopButton.startAnimation(anim);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Debounce shared by record and stop: a press at 5800 ms after one accepted at 5000 ms gives
     * 800, which is not over 1000, so it is ignored.
     */
    boolean isClickAllowed()
    {
        return System.currentTimeMillis() - lastRecordClickTime > 1000;
    }

    /**
     * Starts or resumes playback through PlayerService, and refuses while recording or paused.
     */
    public void onClickPlay(View view)
    {
        disableClicksBriefly();

        if (app.recordState == 2 || app.recordState == 4)
        {
            app.showShortToast(R.string.stop_rec_before_play);
            return;
        }

        playButton.setVisibility(View.GONE);
        pausePlayButton.setVisibility(View.VISIBLE);
        app.recordState = 3;

        // A track played to its end restarts from 0.
        if (app.playbackDuration == app.playbackPosition)
            app.playbackPosition = 0;

        Intent intent = new Intent(this, PlayerService.class);
        androidx.core.content.ContextCompat.startForegroundService(this, intent);

        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Clears clicksEnabled and sets it again after 1000 ms on the main handler.
     */
    public void disableClicksBriefly()
    {
        clicksEnabled = false;
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                clicksEnabled = true;
            }
        }, 1000);
    }

    /**
     * While playing past the first 1000 ms, the current track restarts. Otherwise a position under
     * 1000 ms steps back one track, wrapping from 0 to the last, and any other position replays
     * the current track from 0 through playTrack.
     */
    public void onClickPrev(View view)
    {
        disableClicksBriefly();

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                if (app.recordState == 3 && app.playbackPosition > 1000)
                {
                    app.playbackPosition = 0;
                    app.player.seek(0);
                    seekBar.setProgress(0);
                }
                else
                {
                    int newIndex = app.indexOfCurrentFile();
                    if (app.playbackPosition < 1000)
                    {
                        newIndex = app.indexOfCurrentFile() - 1;
                        // With 5 recordings, index 0 wraps to 4.
                        if (newIndex < 0)
                            newIndex = app.recordingFiles.size() - 1;
                    }
                    playTrack(newIndex);
                }
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        prevButton.startAnimation(anim);
    }

    //endregion

    @Override
    protected void onPause()
    {
        // Stops the UI timer. A listening state drops to idle so onResume starts listening again,
        // while recording and playback states are kept.
        super.onPause();
        app.inCall = false;
        app.updateStatusBar();
        stopUiTimer();

        if (app.recordState == 1)
            app.recordState = 0;

        app.updateWidgets();
    }

    /**
     * Schedules PositionTimerTask at once and then every 100 ms; a call while it is already
     * running is ignored.
     */
    public void startUiTimer()
    {
        if (uiTimer != null || uiTimerTask != null)
            return;

        uiTimer = new Timer();
        uiTimerTask = new PositionTimerTask();
        uiTimer.schedule(uiTimerTask, 0, 100);
    }

    /**
     * Cancels the task and the timer and purges cancelled tasks. Both fields end up null so
     * startUiTimer can schedule again.
     */
    public void stopUiTimer()
    {
        if (uiTimerTask != null)
            uiTimerTask.cancel();
        uiTimerTask = null;
        if (uiTimer != null)
        {
            uiTimer.cancel();
            uiTimer.purge();
        }
        uiTimer = null;
    }

    /**
     * For the new mode, reloads the banner and the menu, and also the settings screen when the
     * fragment has a preference manager.
     */
    @Override
    public void onMonetizationModeChanged()
    {
        try
        {
            app.loadBannerAd(R.id.layAdMain, app.getStringRes(R.string.ad_id_main), adView, this);
            invalidateOptionsMenu();
            if (settingsFragment.getPreferenceManager() != null)
            {
                settingsFragment.setPreferenceScreen(null);
                settingsFragment.addPreferencesFromResource(R.xml.settings);
                settingsFragment.setupPreferences();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        // bannerAds.checkLicense and the end of the billing connection run before the superclass
        // teardown.
        bannerAds.checkLicense();
        endBillingConnection();
        super.onDestroy();
    }

    /**
     * Asks for microphone and storage access under code 10; the result reaches
     * RecordPermissionCallback through onRequestPermissionsResult.
     */
    public void requestRecordPermissions()
    {
        app.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                recordPermissionCallback, this, 10);
    }

    /**
     * Asks for phone-state access under code 11, answered through PhonePermissionCallback.
     */
    public void requestPhonePermission()
    {
        app.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, phonePermissionCallback, this, 11);
    }

    /**
     * Opens the set-as dialog for pendingFile, on API 23 and above first getting permission to
     * write system settings. Below API 23, or with the permission already granted, the dialog
     * opens at once.
     */
    public void requestWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
        {
            app.showOkDialog(app.getStringRes(R.string.perm_write_setts_rationale_msg), this, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable()
                    {
                        @TargetApi(23)
                        @Override
                        public void run()
                        {
                            if (Settings.System.canWrite(MainActivity.this))
                            {
                                Intent mIntent = new Intent(MainActivity.this, MainActivity.class);
                                startActivity(mIntent);
                            }
                            else
                            {
                                // app.counter limits the poll to about 60 tries, then resets it.
                                // The counter is shared across calls and not reset when permission
                                // is granted.
                                if (app.counter < 60)
                                    handler.postDelayed(this, 1000);
                                else
                                    app.counter = 0;
                                app.counter++;
                            }
                        }
                    };
                    // The system screen is opened for result 108, and a poll every 1000 ms
                    // relaunches MainActivity as soon as the permission shows as granted.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 108);
                    handler.postDelayed(runnable, 1000);
                }
            });
        }
        else
            new RecordingDialogs(app, self).showSetAsDialog(app.pendingFile);
    }

}
