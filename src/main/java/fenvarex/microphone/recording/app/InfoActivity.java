/*
 * Shows the app's information screen and wires each row to an outside action: a privacy page in
 * the browser, a store page, a feedback email, a share sheet with the store link, and a back
 * button. When AdConfig.isAdEnabled is set, it also shows the remove-ads row and loads a bottom
 * banner. If a banner fails, loadAd retries with a second and then a third unit id, counting
 * attempts in adRetryCount. A loaded banner is placed into the ll_ads container. The activity's
 * pause, resume and destroy callbacks forward to adView, so the current banner follows the
 * screen's life cycle.
 */
package fenvarex.microphone.recording.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import common.FeedbackHelper;
import common.AdBannerLoader;
import common.AdConfig;
import common.AppUtils;

public class InfoActivity extends Activity {
    /**
     * The banner returned by the latest loadAd call. Each retry destroys the failed banner before
     * loading the next one, and onDestroy releases whichever one is current.
     */
    public AdView adView;
    Context context;
    TextView feedbackView;
    LinearLayout moreAppLayout;
    LinearLayout privacyPolicyLayout;
    LinearLayout rateAppLayout;
    LinearLayout removeAdsLayout;
    LinearLayout shareAppLayout;
    /**
     * Number of failed loads in the current fallback chain: 0 means the first unit is in use, and
     * 1 and 2 mean the later ones. It is reset to 0 on success or after the third unit fails.
     */
    public int adRetryCount = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.app_info_content)).setText(getResources().getString(R.string.app_info) + " " + getResources().getString(R.string.name_version_code));
        this.feedbackView = (TextView) findViewById(R.id.tv_feedback);
        this.context = this;
        this.rateAppLayout = (LinearLayout) findViewById(R.id.layout_rate_app);
        this.shareAppLayout = (LinearLayout) findViewById(R.id.layout_share_app);
        this.moreAppLayout = (LinearLayout) findViewById(R.id.layout_more_app);
        this.privacyPolicyLayout = (LinearLayout) findViewById(R.id.layout_privacy_policy);

        this.privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/"));
                // resolveActivity returns null when no app can open the page, so the tap is
                // ignored instead of throwing ActivityNotFoundException.
                if (browserIntent.resolveActivity(InfoActivity.this.getPackageManager()) != null) {
                    InfoActivity.this.startActivity(browserIntent);
                }
            }
        });

        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InfoActivity.this.onBackPressed();
            }
        });
        this.removeAdsLayout = (LinearLayout) findViewById(R.id.layout_remove_ads);

        this.removeAdsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // startActivity throws when no app handles the view intent; the catch keeps the
                // tap from crashing the screen.
                try {
                    InfoActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=audiorecording.microphone.recording.app")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The remove-ads row keeps the visibility the layout gives it unless ads are enabled.
        if (AdConfig.isAdEnabled){
            removeAdsLayout.setVisibility(View.VISIBLE);
        }
        // A tap on this row sends a feedback email through FeedbackHelper, using title_mail as the
        // subject.
        this.rateAppLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedbackHelper.sendEmail(InfoActivity.this, "feedback@recorder.example", InfoActivity.this.getResources().getString(R.string.title_mail));
            }
        });

        this.shareAppLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction("android.intent.action.SEND");
                // The shared link is built from this app's own package name, so it follows
                // whichever package is installed.
                sendIntent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=" + InfoActivity.this.getPackageName());
                sendIntent.setType("text/plain");
                InfoActivity.this.startActivity(Intent.createChooser(sendIntent, InfoActivity.this.getResources().getString(R.string.common_share_with)));
            }
        });
        this.moreAppLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // The more-apps row is hidden from view.
        moreAppLayout.setVisibility(View.GONE);
        this.feedbackView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // SENDTO with a mailto URI narrows the choice to email apps. The empty catch
                // covers the case where none is installed.
                Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setData(Uri.parse("mailto:feedback@recorder.example"));
                intent.putExtra("android.intent.extra.SUBJECT", InfoActivity.this.getResources().getString(R.string.title_mail));
                try {
                    InfoActivity.this.startActivity(Intent.createChooser(intent, InfoActivity.this.getResources().getString(R.string.settings_feed_back)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        if(AdConfig.isAdEnabled) {
            loadAd(getString(R.string.banner_bottom_0));
        }
    }

    /**
     * Loads a banner for the given unit id and keeps the returned view in adView, so the listener
     * below can hide, detach or show it. Does nothing when ads are disabled.
     */
    public void loadAd(String unitId) {
        if (AdConfig.isAdEnabled) {
            adView = AdBannerLoader.loadBanner(getAdContext(), unitId, new AdListener() {
                // Worked trace: the first unit fails with the count at 0, so its banner is hidden,
                // detached and destroyed, the count becomes 1, and banner_bottom_1 loads. If that
                // fails, the count becomes 2 and banner_bottom_2 loads. A third failure finds the
                // count at 2, skips the retry, resets the count to 0 and leaves the banner hidden.
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (InfoActivity.this.adView != null) {
                        InfoActivity.this.adView.setVisibility(View.GONE);
                    }
                    // On failure, fall back to the next banner unit, at most twice
                    if (InfoActivity.this.adRetryCount < 2) {
                        // The failed banner may already sit in a container from an earlier load,
                        // so it is detached before being destroyed.
                        if (!(InfoActivity.this.adView == null || InfoActivity.this.adView.getParent() == null)) {
                            ((ViewGroup) InfoActivity.this.adView.getParent()).removeView(InfoActivity.this.adView);
                        }
                        // The next unit replaces adView, so the failed banner is released here.
                        if (InfoActivity.this.adView != null) {
                            InfoActivity.this.adView.destroy();
                        }
                        InfoActivity.this.adRetryCount++;
                        if (InfoActivity.this.adRetryCount == 1) {
                            InfoActivity.this.loadAd(InfoActivity.this.getString(R.string.banner_bottom_1));
                        } else if (InfoActivity.this.adRetryCount == 2) {
                            InfoActivity.this.loadAd(InfoActivity.this.getString(R.string.banner_bottom_2));
                        }
                    } else {
                        InfoActivity.this.adRetryCount = 0;
                    }
                }

                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success ends the fallback chain, so a later failure starts the retries
                    // again from banner_bottom_1.
                    InfoActivity.this.adRetryCount = 0;
                    if (InfoActivity.this.adView != null) {
                        InfoActivity.this.adView.setVisibility(View.VISIBLE);
                    }
                    InfoActivity.this.showAdInLayout();
                }
            });
        }
    }

    /**
     * Called from onAdLoaded once the banner is ready; AppUtils.addAdView places adView into the
     * ll_ads container.
     */
    public void showAdInLayout() {
        LinearLayout containerLayout = findViewById(R.id.ll_ads);
        AppUtils.addAdView(containerLayout, adView);
    }

    public void onPause() {
        // adView stays null when ads are disabled, which is why each life-cycle method checks it
        // first.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /**
     * The banner is created with the activity itself as its context.
     */
    public Context getAdContext() {
        return this;
    }
}
