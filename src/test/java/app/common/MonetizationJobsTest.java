/*
 * Drives the app's monetization features under Robolectric: rate and exit dialogs, the follow,
 * feedback and more-apps menu entries, remove-ads purchases and prompts, and the licence check.
 * Most tests start MainActivity, act through the back key, the toolbar menu, dialog buttons or
 * direct calls, then check settings fields, stored preferences, started intents and toasts.
 * offline() and online() switch the network, and product ownership goes through BillingClient's
 * test hook, which tearDown clears. Each helper drains the main looper after acting, so posted
 * work has run before the checks.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import billing.BillingClient;
import fenvarex.microphone.recording.app.AppSettings;
import fenvarex.microphone.recording.app.MainActivity;
import fenvarex.microphone.recording.app.R;
import fenvarex.microphone.recording.app.SettingsFragment;
import fenvarex.microphone.recording.app.VoicerecApp;

@RunWith(RobolectricTestRunner.class)
public class MonetizationJobsTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    VoicerecApp app;
    AppSettings settings;
    MainActivity activity;

    @Before
    public void setUp() {
        // settings is the application's own object, the same one the started activity works with.
        app = (VoicerecApp) RuntimeEnvironment.getApplication();
        settings = app.settings;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        BillingClient.setOwnedForTest(app.productId, false);
        if (activity != null) activity.stopUiTimer(); // its Timer would move the shared clock of later tests
    }

    /**
     * setup() runs create, start, resume and post-resume; the idle then runs what those steps
     * posted.
     */
    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Runs only tasks already due on the main looper without moving the clock; delayed work needs
     * idleFor.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Rebuilding the menu first makes item visibility follow the current network and ads state.
     */
    Menu menu() {
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void clickMenu(int id) {
        assertTrue(menu().performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Fails unless the latest dialog is still showing; the cast fails for a dialog of another
     * type.
     */
    AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /**
     * Takes the intent off the queue, so each call returns the next started activity.
     */
    Intent nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /**
     * Active network saved by offline() and put back by online(); calling online() first sets
     * null.
     */
    NetworkInfo network;

    void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    void online() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /**
     * With rating done no rate dialog is due and no exit dialog shows, so back closes the
     * activity.
     */
    @Test
    public void backFinishesWhenNoDialogIsDue() {
        settings.setRatingDone(); // the exit dialog is built, but the ad stand-in never fills it
        start();
        back();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAsksForARatingOnceARecordingIsLongEnough() throws Exception {
        // A 20000-byte file of zeros in the recordings folder, over the size that sets the rating
        // condition.
        FileOutputStream out = new FileOutputStream(new File(settings.recordingsFolder, "Recording_1.wav"));
        out.write(new byte[20000]);
        out.close();
        start();
        activity.viewPager.setCurrentItem(1); // the list row of a file > 10000 bytes sets the condition
        idle();
        assertTrue(app.getSharedPreferences("SaAppSettings", 0).getBoolean("RatingConditionAppSpecific", false));

        back();
        AlertDialog rate = dialog();
        assertEquals(app.getString(R.string.rate_dlg_title), ((TextView) rate.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Showing the dialog stores the ask time, checked to lie within a minute of now.
        assertTrue(System.currentTimeMillis() - settings.getLongSetting("LastAskForRateMillis", 0) < 60000);
        assertFalse(activity.isFinishing());
        press(rate, DialogInterface.BUTTON_NEGATIVE); // five stars
        assertTrue(activity.isFinishing());
        assertTrue(settings.isRatingDone());
        assertEquals("market://details?id=fenvarex.microphone.recording.app", nextStarted().getDataString());
        // The toasts come with delays, so the clock moves one second before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.give_us_5_stars_here_in_play_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateDialogOnTabChangeLeadsToFeedbackAndNeverFinishes() {
        settings.ratingConditionAppSpecific = true;
        start();
        activity.viewPager.setCurrentItem(1);
        idle();
        activity.viewPager.setCurrentItem(0); // moving to a lower tab may ask for a rating
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // "don't like"
        assertTrue(settings.isRatingDone());
        // The don't-like answer opens a second dialog offering feedback; yes starts a chooser
        // whose wrapped mail intent is checked.
        AlertDialog prompt = dialog();
        press(prompt, DialogInterface.BUTTON_POSITIVE); // yes, send feedback
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@recorder.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("1.0 (R)"));
        assertFalse(activity.isFinishing());
    }

    /**
     * Each step clears one gate and asserts the next refuses: no condition, an interstitial a
     * minute ago, a rate ask 3 hours ago, then no network. The required gap since the last ask is
     * thus over 3 hours and at most 5.
     */
    @Test
    public void rateDialogGates() {
        start();
        RateDialog rate = new RateDialog();
        assertFalse("no condition", rate.showRateDialog(activity, app, settings, false));
        settings.lastInterstitialShowMillis = System.currentTimeMillis() - 60000;
        assertFalse("interstitial 1 min ago", rate.showRateDialog(activity, app, settings, true));
        app.installCount = 3; // no delay after an interstitial for this count
        settings.lastAskForRateMillis = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
        assertFalse("asked 3 h ago", rate.showRateDialog(activity, app, settings, true));
        settings.lastAskForRateMillis = System.currentTimeMillis() - 5 * 60 * 60 * 1000;
        offline();
        assertFalse("offline", rate.showRateDialog(activity, app, settings, true));
        assertNull(ShadowDialog.getLatestDialog());
        online();
        assertTrue(rate.showRateDialog(activity, app, settings, true));
        // a cancelled forced dialog finishes the activity, the other one does not
        dialog().cancel();
        idle();
        assertFalse(activity.isFinishing());
        // The show above stored a new ask time, so it is cleared to keep the gap gate from
        // refusing the forced call.
        settings.lastAskForRateMillis = 0;
        assertTrue(rate.forceShowRateDialog(activity, app, settings, true));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        settings.setRatingDone();
        settings.lastAskForRateMillis = 0;
        assertFalse("rated", rate.showRateDialog(activity, app, settings, true));
    }

    /**
     * The dialog object is built only with rating done and a network present; showIfReady then
     * needs adLoaded and returns true one time per load.
     */
    @Test
    public void exitDialogShowsOnlyUnderItsGatesOncePerLoadedAd() {
        start();
        ExitAdDialog notRated = new ExitAdDialog(activity, app, settings, "unit");
        assertNull(notRated.dialog);
        settings.setRatingDone();
        offline();
        assertNull(new ExitAdDialog(activity, app, settings, "unit").dialog);
        online();
        ExitAdDialog exit = new ExitAdDialog(activity, app, settings, "unit");
        assertNotNull(exit.dialog);
        idle();
        assertFalse("the ad stand-in never loads", exit.showIfReady(app, settings));
        exit.adLoaded = true; // as when a native ad has loaded
        assertTrue(exit.showIfReady(app, settings));
        assertFalse("once per ad", exit.showIfReady(app, settings));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followUsOpensTheSocialPages() {
        // Two of the three social apps are installed, so their entries must open in-app addresses,
        // while the middle entry has no installed app and gets a web address.
        for (String pkg : new String[] {"com.facebook.katana", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        start();
        String[] expected = {"fb://page/100000000000001", "http://instagram.com/_u/exampleuser", "twitter://user?screen_name=exampleuser"};
        // Each pass opens the menu dialog again and picks the next of its three items.
        for (int which = 0; which < 3; which++) {
            clickMenu(R.id.action_follow_us);
            AlertDialog follow = dialog();
            assertEquals(3, follow.getListView().getCount());
            follow.getListView().performItemClick(null, which, which);
            idle();
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(expected[which], view.getDataString());
        }
    }

    /**
     * The menu entry wraps a SENDTO mail in a chooser; its subject ends in "(M)", where the rating
     * path's mail ends in "(R)".
     */
    @Test
    public void sendFeedbackMailsTheDeveloper() {
        start();
        clickMenu(R.id.action_send_feedback);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.voicerec_app_name) + " 1.0 (M)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * With ads on and a network the store page opens in a new task; without a network the item is
     * hidden.
     */
    @Test
    public void moreAppsOpensTheStoreOnlineWithAdsOn() {
        start();
        clickMenu(R.id.action_more_apps);
        Intent store = nextStarted();
        assertEquals("market://details?id=fenvarex.microphone.recording.app", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        offline();
        assertFalse(menu().findItem(R.id.action_more_apps).isVisible());
    }

    /**
     * Billing reports the product as not owned by default, so the purchase flow leaves ads on and
     * the entry visible.
     */
    @Test
    public void removeAdsGoesToBillingWhichAnswersUnpaid() {
        start();
        clickMenu(R.id.action_remove_ads);
        assertEquals(0, settings.monetizerAdsMode);
        assertTrue(menu().findItem(R.id.action_remove_ads).isVisible());
        assertTrue(app.canShowAds());
    }

    @Test
    public void ownedProductClearsTheBannerAndTheRemoveAdsEntries() {
        start();
        // An empty child and a visible layout play the part of a loaded banner; the purchase must
        // remove both.
        ViewGroup banner = activity.findViewById(R.id.layAdMain);
        banner.addView(new View(activity)); // as if a banner had loaded
        banner.setVisibility(View.VISIBLE);
        // Page 2 holds the settings screen, whose fragment settingsFragment() looks up.
        activity.viewPager.setCurrentItem(2);
        idle();
        BillingClient.setOwnedForTest(app.productId, true);
        settingsFragment().findPreference("RemoveAds").performClick(); // bought from the settings entry
        idle();

        // The purchase must update the field and the stored preference alike, then hide both menu
        // entries and drop the settings entry.
        assertEquals(1, settings.monetizerAdsMode);
        assertEquals(1, settings.getIntSetting("MonetizerAdsMode", 0));
        assertFalse(app.canShowAds());
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(menu().findItem(R.id.action_remove_ads).isVisible());
        assertFalse(menu().findItem(R.id.action_more_apps).isVisible());
        assertNull(settingsFragment().findPreference("RemoveAds"));
    }

    @Test
    public void purchaseMadeElsewhereIsRestoredAtStart() {
        // Ownership set before start is picked up during startup, without any click.
        BillingClient.setOwnedForTest(app.productId, true);
        start();
        assertEquals(1, settings.monetizerAdsMode);
        assertFalse(menu().findItem(R.id.action_remove_ads).isVisible());
    }

    /**
     * Searches the attached fragments and fails the test when the settings page has not been
     * created.
     */
    SettingsFragment settingsFragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        throw new AssertionError("no settings fragment");
    }

    @Test
    public void removeAdsPromptWaitsADayThenThreeDaysBetweenOffers() {
        // A first launch two days back passes the first-day gate, so the offer appears after its
        // delay, which 750 ms covers.
        settings.firstRegisteredLaunchMillis = System.currentTimeMillis() - 2 * DAY;
        start();
        BillingClient.setOwnedForTest(app.productId, true); // bought in the offered flow
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        AlertDialog offer = dialog();
        assertTrue(System.currentTimeMillis() - settings.getLongSetting("LastRemoveAdsDialogShowMillis", 0) < 60000);
        press(offer, DialogInterface.BUTTON_POSITIVE); // "remove ads forever" → purchase flow
        assertEquals(1, settings.monetizerAdsMode);

        // With ads back on, the gates are checked one at a time: offered just now refuses, 4 days
        // ago passes, a first launch half a day ago refuses.
        settings.monetizerAdsMode = 0;
        assertFalse("offered today", RemoveAdsPrompt.canShowRemoveAdsPrompt(app, settings));
        settings.lastRemoveAdsDialogShowMillis = System.currentTimeMillis() - 4 * DAY;
        assertTrue(RemoveAdsPrompt.canShowRemoveAdsPrompt(app, settings));
        settings.firstRegisteredLaunchMillis = System.currentTimeMillis() - DAY / 2;
        assertFalse("first day", RemoveAdsPrompt.canShowRemoveAdsPrompt(app, settings));
        // Offline refuses as well, here with the first launch time cleared.
        settings.firstRegisteredLaunchMillis = 0;
        offline();
        assertFalse("offline", RemoveAdsPrompt.canShowRemoveAdsPrompt(app, settings));
    }

    @Test
    public void licenceRefusalFinishesTheActivity() {
        start();
        // checkLicense does not finish the activity at once; the refusal arrives through the main
        // looper, so the finish shows only after idle.
        new LicenseChecker(app, activity).checkLicense();
        assertFalse(activity.isFinishing());
        idle(); // the licence stand-in refuses
        assertTrue(activity.isFinishing());
    }
}
