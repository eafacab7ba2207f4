/*
 * Builds an exit confirmation dialog with a native ad slot, and shows it only after an ad has
 * loaded. The constructor checks network, ad permission and rating state, then builds the dialog
 * with No (cancel) and Yes (cancel and finish the activity) buttons, and starts loadAds. The
 * loader's callbacks inflate an app-install or content ad layout, bind it and swap it into the
 * placeholder frame, while the ad listener sets adLoaded. Callers then use showIfReady, which
 * rechecks the same conditions, shows the dialog and clears adLoaded; clicking the ad also closes
 * the dialog and finishes the activity.
 */
package app.common;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import fenvarex.microphone.recording.app.AppSettings;

public class ExitAdDialog
{
	BaseActivity activity;
	/**
	 * Set by the AdLoader's onAdLoaded callback and cleared after each show, so one loaded ad
	 * allows one display of the dialog.
	 */
	public boolean adLoaded = false;
	/**
	 * Both dialog and dialogView stay null when the constructor returns early or throws before
	 * creating them; later uses check for null.
	 */
	AlertDialog dialog;
	View dialogView;
	String adUnitId;

	public ExitAdDialog(BaseActivity context, MonetizedApplication app, AppSettings settings, String adUnitId)
	{
		try
		{
			activity = context;
			this.adUnitId = adUnitId;

			// If any check fails, no dialog is built and no ad is requested, so adLoaded stays
			// false and showIfReady returns false.
			if (!app.isNetworkAvailable() || !app.canShowAds() || !settings.isRatingDone()) return;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(app.getStringRes(Strings.do_you_want_to_exit_q));
			dialogView = context.getLayoutInflater().inflate(Layouts.exit_dialog, null);
			builder.setView(dialogView);
			builder.setNegativeButton(app.getStringRes(Strings.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int i)
				{
					dialog.cancel();
				}
			});
			builder.setPositiveButton(app.getStringRes(Strings.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int i)
				{
					dialog.cancel();
					// context is the same object stored in activity, so Yes closes the dialog and
					// then ends that activity.
					context.finish();
				}
			});
			dialog = builder.create();

			// Called last so dialogView and dialog are already set before any ad request goes out
			// and the callbacks can find them.
			loadAds();
		}
		catch (Exception ex)
		{
			// Any exception here leaves the object partly built; because adLoaded is still false,
			// showIfReady will return false.
			ex.printStackTrace();
		}
	}

	private void loadAds()
	{
		AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId);
		builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener()
		{
			@Override
			public void onAppInstallAdLoaded(NativeAppInstallAd ad)
			{
				if (dialogView != null)
				{
					FrameLayout frameLayout = dialogView.findViewById(Ids.fl_adplaceholder);
					if (frameLayout != null)
					{
						if (activity != null)
						{
							NativeAppInstallAdView adView = (NativeAppInstallAdView)activity.getLayoutInflater().inflate(Layouts.ad_app_install, null);
							// The placeholder is cleared and refilled only when binding succeeded,
							// so a failed bind leaves whatever it held before.
							if (adView != null && bindAppInstallAd(ad, adView))
							{
								frameLayout.removeAllViews();
								frameLayout.addView(adView);
							}
						}
					}
				}
			}
		});
		// Content ads take the same path as app-install ads, but with their own layout and binder.
		builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener()
		{
			@Override
			public void onContentAdLoaded(NativeContentAd ad)
			{
				if (dialogView != null)
				{
					FrameLayout frameLayout = dialogView.findViewById(Ids.fl_adplaceholder);
					if (frameLayout != null)
					{
						if (activity != null)
						{
							NativeContentAdView adView = (NativeContentAdView)activity.getLayoutInflater().inflate(Layouts.ad_content, null);
							if (adView != null && bindContentAd(ad, adView))
							{
								frameLayout.removeAllViews();
								frameLayout.addView(adView);
							}
						}
					}
				}
			}
		});

		// Video in native ads starts muted.
		VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
		NativeAdOptions.Builder adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setAdChoicesPlacement(2);
		builder.withNativeAdOptions(adOptions.build());

		builder.withAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				// Set for any successful load, independently of whether the bind in the
				// type-specific listener succeeded.
				adLoaded = true;
			}

			@Override
			public void onAdClicked()
			{
				// A click on the ad is treated like confirming exit: the dialog is cancelled and
				// the activity finished.
				if (dialog != null) dialog.cancel();
				if (activity != null) activity.finish();
			}
		});

		AdLoader adLoader = builder.build();
		adLoader.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Registers each asset view with the ad view, then fills it from the ad. Any exception, such
	 * as a missing view, a failed cast or a null icon, is caught and returns false, so the caller
	 * never attaches a half-bound view.
	 */
	private boolean bindAppInstallAd(NativeAppInstallAd ad, NativeAppInstallAdView adView)
	{
		try
		{
			adView.setHeadlineView(adView.findViewById(Ids.appinstall_headline));
			adView.setBodyView(adView.findViewById(Ids.appinstall_body));
			adView.setCallToActionView(adView.findViewById(Ids.appinstall_call_to_action));
			adView.setIconView(adView.findViewById(Ids.appinstall_app_icon));
			adView.setPriceView(adView.findViewById(Ids.appinstall_price));
			adView.setStarRatingView(adView.findViewById(Ids.appinstall_stars));

			((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
			((TextView)adView.getBodyView()).setText(ad.getBody());
			((Button)adView.getCallToActionView()).setText(ad.getCallToAction());
			((ImageView)adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
			MediaView mediaView = adView.findViewById(Ids.appinstall_media);
			adView.setMediaView(mediaView);

			// INVISIBLE rather than GONE keeps the view's space, so the layout does not shift when
			// an ad has no price or rating.
			if (ad.getPrice() == null)
			{
				adView.getPriceView().setVisibility(View.INVISIBLE);
			}
			else
			{
				adView.getPriceView().setVisibility(View.VISIBLE);
				((TextView)adView.getPriceView()).setText(ad.getPrice());
			}

			if (ad.getStarRating() == null)
			{
				adView.getStarRatingView().setVisibility(View.INVISIBLE);
			}
			else
			{
				((RatingBar)adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
				adView.getStarRatingView().setVisibility(View.VISIBLE);
			}

			// Called only after every asset view is registered and filled.
			adView.setNativeAd(ad);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same scheme as bindAppInstallAd, with content-ad assets and no icon, price or rating. Any
	 * exception returns false.
	 */
	private boolean bindContentAd(NativeContentAd ad, NativeContentAdView adView)
	{
		try
		{
			adView.setHeadlineView(adView.findViewById(Ids.contentad_headline));
			adView.setBodyView(adView.findViewById(Ids.contentad_body));
			adView.setCallToActionView(adView.findViewById(Ids.contentad_call_to_action));
			adView.setAdvertiserView(adView.findViewById(Ids.contentad_advertiser));

			((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
			((TextView)adView.getBodyView()).setText(ad.getBody());
			((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
			((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());
			MediaView mediaView = adView.findViewById(Ids.contentad_media);
			adView.setMediaView(mediaView);

			adView.setNativeAd(ad);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true only when an ad has loaded, the same three conditions as the constructor still
	 * hold, and the dialog exists. Because adLoaded is cleared on showing, after one load the
	 * first call returns true and the next returns false until another ad loads.
	 */
	public boolean showIfReady(MonetizedApplication app, AppSettings settings)
	{
		if (!adLoaded || !app.isNetworkAvailable() || !app.canShowAds() || !settings.isRatingDone()) return false;

		if (dialog != null)
		{
			dialog.show();
			adLoaded = false;
			return true;
		}

		return false;
	}
}
