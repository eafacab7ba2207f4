package app.common;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;
import java.text.DateFormat;

import app.common.base.util.StringParser;
import app.common.base.util.TimeHelper;
import fenvarex.microphone.recording.app.AppSettings;
import fenvarex.microphone.recording.app.VoicerecApp;

/**
 * Application base with the shared helpers (resources, toasts, dialogs, permissions, feedback,
 * store links) and the ads: banner, interstitial, and whether ads may show at all.
 */
public class MonetizedApplication extends Application
{
	// minimum time between two interstitials
	static final long INTERSTITIAL_INTERVAL_MILLIS = 1000L * 60 * 3;

	// set by initAdsSdk
	public int installCount = 0;
	/**
	 * Empty until initAdsSdk fills them. An empty moreAppsUrl turns the more-apps entry off
	 * through isMoreAppsEnabled.
	 */
	public String moreAppsUrl = "";
	public String productId = "";
	public String admobAppId = "";
	public String licenseKey = "";

	public StringParser stringParser = new StringParser();
	public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	public TimeHelper timeHelper = new TimeHelper();

	/**
	 * Settings do not exist yet here, so only the ads constants are set; isAdsEnabled is not
	 * called.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before MobileAds.initialize, because that call reads admobAppId; in the other
		// order it would get the empty default.
		initAdsSdk();
		MobileAds.initialize(this, admobAppId);
	}

	/**
	 * Hook that fills installCount, moreAppsUrl, productId, admobAppId and licenseKey.
	 */
	public void initAdsSdk()
	{
	}

	public boolean isAdsEnabled()
	{
		return true;
	}

	public boolean canShowAds()
	{
		// Every ad path checks this, so overriding isAdsEnabled turns off banners and
		// interstitials together.
		return isAdsEnabled();
	}

	/**
	 * Install hook, called once the settings are loaded. The first launch time it stands for is
	 * already kept by AppSettings' constructor, so there is nothing left to record.
	 */
	public void pingInstall(AppSettings settings)
	{
	}

	public boolean hasPermissions(String[] permissions)
	{
		for (String permission : permissions)
		{
			// One missing permission is enough to return false; an empty array returns true.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * Asks for the permissions unless all are granted; the activity's onRequestPermissionsResult
	 * reports the answer.
	 */
	public void requestPermissions(String[] permissions, PermissionCallback callback, Activity activity, int requestCode)
	{
		// When all permissions are already granted, onGranted runs at once. Otherwise the callback
		// is not used here.
		if (hasPermissions(permissions))
			callback.onGranted();
		else
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * Explains why the permissions are needed and asks again on OK. When the system will not ask
	 * any more, only settingsHint is shown (if any).
	 */
	public void requestPermissionsWithRationale(final String[] permissions, String title, String rationale, String settingsHint, final Activity activity, final int requestCode)
	{
		// shouldShowRequestPermissionRationale is false both before the first request and after
		// "don't ask again". In both cases no request is made here.
		boolean canAsk = false;
		for (String permission : permissions)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
				canAsk = true;
		}

		if (!canAsk)
		{
			if (settingsHint != null && settingsHint.length() > 0)
				showOkDialog(settingsHint, activity, null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(rationale);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			}
		});
		builder.setNegativeButton(Strings.cancel, null);
		builder.show();
	}

	/**
	 * Lets every app that can handle the intent read the uri.
	 */
	public void grantUriPermissionsToActivities(Intent intent, Uri uri)
	{
		// MATCH_DEFAULT_ONLY limits the grant to activities that an implicit start of the intent
		// could reach.
		for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
		{
			grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	/**
	 * Makes the overflow menu show on devices with a hardware menu key; failures are ignored.
	 */
	public void disablePermanentMenuKey(Activity activity)
	{
		try
		{
			ViewConfiguration config = ViewConfiguration.get(activity);
			// Reflection on a private framework field. When it is missing or inaccessible, the
			// exception is swallowed and the device keeps its menu key behaviour.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		}
		catch (Exception e)
		{
		}
	}

	public int dpToPx(int dp)
	{
		// Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, so 26 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	public int getColorRes(int colorRes)
	{
		return ContextCompat.getColor(this, colorRes);
	}

	public String getStringRes(int stringRes)
	{
		return getResources().getString(stringRes);
	}

	public void showShortToast(int stringRes)
	{
		Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(int stringRes)
	{
		Toast.makeText(this, stringRes, Toast.LENGTH_LONG).show();
	}

	public void showToast(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Message dialog with one OK button; onOk may be null (OK only closes it).
	 */
	public void showOkDialog(String message, Activity activity, DialogInterface.OnClickListener onOk)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onOk);
		builder.show();
	}

	/**
	 * Shows a banner in the container once one loads; until then, and when ads may not show, the
	 * container is empty and hidden.
	 */
	public void loadBannerAd(int containerId, String adUnitId, AdView adView, Activity activity)
	{
		final ViewGroup container = activity.findViewById(containerId);
		if (container == null) return;
		// The container is cleared and hidden before the ads check, so a screen whose ads were
		// just removed also loses its old banner.
		container.removeAllViews();
		container.setVisibility(View.GONE);
		if (!canShowAds()) return;

		// A passed-in AdView is reused; otherwise a new one is made for this activity.
		final AdView banner = (adView != null) ? adView : new AdView(activity);
		banner.setAdSize(AdSize.SMART_BANNER);
		banner.setAdUnitId(adUnitId);
		banner.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				// Checked again because ads may have been removed while the request was loading.
				if (!canShowAds()) return;
				container.removeAllViews();
				container.addView(banner);
				container.setVisibility(View.VISIBLE);
			}
		});
		banner.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Loads an interstitial and shows it when it arrives, if ads may show, the device is online
	 * and the last one was shown long enough ago.
	 */
	public void showInterstitialAd(int adUnitIdRes, final AppSettings settings)
	{
		if (!canShowAds() || !isNetworkAvailable()) return;
		// INTERSTITIAL_INTERVAL_MILLIS is 180000 ms. A stored time of 0 always passes this check.
		if (System.currentTimeMillis() - settings.lastInterstitialShowMillis < INTERSTITIAL_INTERVAL_MILLIS) return;

		final InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getStringRes(adUnitIdRes));
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				if (!canShowAds()) return;
				interstitialAd.show();
				// The time is stored when the ad is shown, not when it is requested, so a load
				// that never arrives does not start the wait.
				settings.lastInterstitialShowMillis = System.currentTimeMillis();
				settings.setLongSetting("LastInterstitialShowMillis", settings.lastInterstitialShowMillis);
			}
		});
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Reapplies the stored settings.
	 */
	public void applySettings(AppSettings settings)
	{
		// The cast holds only when the application is a VoicerecApp; any other subclass throws
		// ClassCastException here.
		settings.loadSettings((VoicerecApp) this);
	}

	public boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null ConnectivityManager counts as offline.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Opens a mail to the developer; the subject names the app, its version and where the user
	 * came from (tag).
	 */
	public void sendFeedback(Activity activity, String tag)
	{
		String version = "";
		try
		{
			// If the version cannot be read, the subject carries an empty version.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
		}

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@recorder.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getApplicationInfo().loadLabel(getPackageManager()) + " " + version + " (" + tag + ")");
		try
		{
			// A missing mail app is caught and logged, so the caller never sees the exception.
			activity.startActivity(Intent.createChooser(intent, getStringRes(Strings.send_feedback)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isMoreAppsEnabled()
	{
		return moreAppsUrl != null && moreAppsUrl.length() > 0;
	}

	/**
	 * True when an app (the store) can open market:// links.
	 */
	public boolean isStoreAvailable()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		return !getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public void openMoreApps()
	{
		try
		{
			// NEW_TASK is required because this starts from the application context, not from an
			// activity.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
