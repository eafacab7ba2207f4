/*
 * Builds the recorder's settings screen from an XML resource backed by a private
 * shared-preferences file, and keeps each preference in step with the application's settings
 * object. onCreatePreferences loads the resource and calls setupPreferences, which passes the
 * listed keys through updatePreference to attach this fragment as change listener, seed defaults
 * and refresh summaries, and adds click handlers for the folder, feedback, store, purchase and
 * social items. onPreferenceChange copies each edited value into app.settings, refreshes the
 * summaries that depend on it and saves. MainActivity's settingsFragment, startTab and previousTab
 * fields are shared with the activity.
 */
package fenvarex.microphone.recording.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.common.SocialLinks;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

	/**
	 * Set in onAttach and again in onCreatePreferences; showSettingsActionBar treats null as "not
	 * yet attached".
	 */
	MainActivity mainActivity;
	/**
	 * Only assigned in onCreatePreferences, and every update method dereferences it, so none of
	 * them may run before that callback.
	 */
	VoicerecApp app;

	public void updateSampleRatePref() {
		Preference pref = findPreference("SampleRate");
		// The settings object returns a string resource id for the current rate, which
		// getStringRes turns into the displayed text.
		pref.setSummary(app.getStringRes(app.settings.getSampleRateLabel()));
	}

	public void updateStopOnCallPref() {
		Preference pref = findPreference("StopOnCall");
		boolean on = true;
		// An audio source value of 4 disables the option and shows the not-available summary; any
		// other value enables it with the normal summary.
		if (app.settings.audioSource == 4) {
			pref.setSummary(R.string.stop_on_call_not_available);
			on = false;
		} else
			pref.setSummary(R.string.stop_on_call_summary);

		pref.setEnabled(on);
	}

	void updateVersionNamePref() {
		try {
			Preference pref = findPreference("VersionName");
			// getPackageInfo can throw a checked exception; it is only logged, leaving the summary
			// as declared in the XML.
			PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
			String versionName = pInfo.versionName;
            pref.setSummary(getResources().getString(R.string.version) + " " + versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The cast assumes the host is MainActivity; the fragment registers itself there and
		// records the tab it replaces before marking tab 3 as current.
		mainActivity = (MainActivity) getActivity();
		mainActivity.settingsFragment = this;
		mainActivity.previousTab = mainActivity.startTab;
		mainActivity.startTab = 3;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		mainActivity = (MainActivity) getActivity();
		app = (VoicerecApp) mainActivity.getApplication();
		// Name and mode must be set before addPreferencesFromResource so the inflated preferences
		// read and write the "SaAppSettings" file instead of the default one.
		getPreferenceManager().setSharedPreferencesName("SaAppSettings");

		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.settings);

		setupPreferences();
	}


	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		String key = pref.getKey();

		if (key.equals("AudioSource")) {
			// List preferences deliver their value as a string, which parseOption turns into the
			// integer option stored in settings before the summary is rebuilt from it.
			app.settings.audioSource = app.stringParser.parseOption(value.toString(), 1);
			updateAudioSourcePref();
			updateStopOnCallPref();		// stop on call availability depends on the audio source
		} else if (key.equals("RecordingFormat")) {
			app.settings.recordingFormat = app.stringParser.parseOption(value.toString(), 2);
			updateRecordingFormatPref();
			// On devices below Android N (API 24), choosing any format other than 1 shows a long
			// toast about pause being disabled.
			if (app.settings.recordingFormat != 1  && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				app.showLongToast(R.string.pause_disabled_info);
		} else if (key.equals("SampleRate")) {
			app.settings.sampleRate = app.stringParser.parseOption(value.toString(), 2);
			updateSampleRatePref();
		} else if (key.equals("EncoderBitate")) {
			app.settings.encoderBitrate = app.stringParser.parseOption(value.toString(), 4);
			updateEncoderBitratePref();
		} else if (key.equals("AskForFilename")) {
			// The Boolean casts require these keys to be two-state preferences in the XML; any
			// other value type throws ClassCastException.
			app.settings.askForFilename = (Boolean) value;
		} else if (key.equals("StatusBarEnabled")) {
			app.settings.statusBarEnabled = (Boolean) value;
			app.updateStatusBar();
		} else if (key.equals("RecordStereo")) {
			app.settings.stereo = (Boolean) value;
		} else if (key.equals("StopLowMem")) {
			app.settings.stopLowMem = (Boolean) value;
		} else if (key.equals("RecOnStart")) {
			app.settings.recOnStart = (Boolean) value;
		} else if (key.equals("StopOnCall")) {
			app.settings.stopOnCall = (Boolean) value;

			// Turning the option on without phone-state permission reverts it, persists false,
			// rebuilds the screen and asks for the permission, returning before saveSettings runs.
			if (app.settings.stopOnCall && !app.hasPhoneStatePermission()) {
				app.settings.stopOnCall = false;
				app.settings.setBooleanSetting("StopOnCall", false);

				// Re-inflating creates fresh Preference objects that read the stored false, so
				// setupPreferences must run again to reattach listeners and summaries.
				setPreferenceScreen(null);
				addPreferencesFromResource(R.xml.settings);

				setupPreferences();
				mainActivity.requestPhonePermission();
				return true;
			}
		} else if (key.equals("ScreenOn")) {
			app.settings.screenOn = (Boolean) value;
		} else if (key.equals("AddToLib")) {
			app.settings.addToLib = (Boolean) value;
		} else if (key.equals("LedNotf")) {
			app.settings.ledNotification = (Boolean) value;
		} else if (key.equals("RecordingsFolder")) {
			// No value is copied for the folder; only its summary and the memory figures are
			// refreshed from settings.
			updateRecordingsFolderPref();
		}

		// Every branch except the permission-denied one ends here, and returning true lets the
		// preference keep the new value.
		app.settings.saveSettings();
		return true;
	}

	/**
	 * Registers this fragment as change listener and seeds the preference's default from the
	 * current settings value, refreshing the summary for keys that have one. The key strings,
	 * including "EncoderBitate", must match the XML and onPreferenceChange exactly.
	 */
	void updatePreference(Preference pref) {
		String key = pref.getKey();
		pref.setOnPreferenceChangeListener(this);

		if (key.equals("AudioSource")) {
			pref.setDefaultValue(app.settings.audioSource);
			updateAudioSourcePref();
		} else if (key.equals("RecordingFormat")) {
			pref.setDefaultValue(app.settings.recordingFormat);
			updateRecordingFormatPref();
		} else if (key.equals("SampleRate")) {
			pref.setDefaultValue(app.settings.sampleRate);
			updateSampleRatePref();
		} else if (key.equals("EncoderBitate")) {
			pref.setDefaultValue(app.settings.encoderBitrate);
			updateEncoderBitratePref();

		} else if (key.equals("AskForFilename")) {
			pref.setDefaultValue(app.settings.askForFilename);
		} else if (key.equals("RecordStereo")) {
			pref.setDefaultValue(app.settings.stereo);
		} else if (key.equals("StopLowMem")) {
			pref.setDefaultValue(app.settings.stopLowMem);
		} else if (key.equals("RecOnStart")) {
			pref.setDefaultValue(app.settings.recOnStart);
		} else if (key.equals("StopOnCall")) {
			pref.setDefaultValue(app.settings.stopOnCall);
			updateStopOnCallPref();
		} else if (key.equals("ScreenOn")) {
			pref.setDefaultValue(app.settings.screenOn);
		} else if (key.equals("AddToLib")) {
			pref.setDefaultValue(app.settings.addToLib);
		} else if (key.equals("LedNotf")) {
			pref.setDefaultValue(app.settings.ledNotification);
		} else if (key.equals("RecordingsFolder")) {
			pref.setDefaultValue(app.settings.recordingsFolder);
			updateRecordingsFolderPref();
		} else if (key.equals("StatusBarEnabled")) {
			pref.setDefaultValue(app.settings.statusBarEnabled);
		} else if (key.equals("VersionName")) {
			updateVersionNamePref();
		} else if (key.equals("AvailableMemory")) {
			updateAvailableMemoryPref();
		}
	}


	/**
	 * Re-marks tab 3 as current and clears the other selection; before onAttach has run,
	 * mainActivity is null and nothing happens.
	 */
	public void showSettingsActionBar() {
		if (mainActivity != null) {
			// fragment already attached to activity
			mainActivity.previousTab = mainActivity.startTab;
			mainActivity.startTab = 3;

			mainActivity.clearSelection();
			mainActivity.invalidateOptionsMenu();
		}
	}

	void setupPreferences() {
		// Runs before the StopOnCall preference is seeded, so its default already reflects the
		// forced false.
		if (!app.hasPhoneStatePermission()) {		// if phone state permission is not granted disable stop on call checkbox
			app.settings.stopOnCall = false;
			app.settings.setBooleanSetting("StopOnCall", false);
		}

		updatePreference(findPreference("AudioSource"));
		updatePreference(findPreference("RecordingFormat"));
		updatePreference(findPreference("SampleRate"));
		updatePreference(findPreference("EncoderBitate"));
		updatePreference(findPreference("StatusBarEnabled"));
		updatePreference(findPreference("AskForFilename"));
		updatePreference(findPreference("RecordStereo"));
		updatePreference(findPreference("StopLowMem"));
		updatePreference(findPreference("RecOnStart"));
		updatePreference(findPreference("StopOnCall"));
		updatePreference(findPreference("ScreenOn"));
		updatePreference(findPreference("AddToLib"));
		updatePreference(findPreference("LedNotf"));

		// Handled apart from the loop above because it also needs a click handler.
		Preference recordingsFolder = findPreference("RecordingsFolder");
		updatePreference(recordingsFolder);
		recordingsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Without ready media storage only a toast is shown; returning false leaves the
				// default click handling in place.
				if (app.mediaReady)
					new RecordingDialogs(app, mainActivity).showFolderChooser();
				else
					app.showLongToast(R.string.storage_not_available);
				return false;
			}
		});

		updatePreference(findPreference("VersionName"));
		updatePreference(findPreference("AvailableMemory"));

		Preference sendFeedback = findPreference("SendFeedback");
		sendFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				app.sendFeedback(mainActivity, "S");
				return false;
			}
		});

		Preference moreApps = findPreference("MoreApps");
		// The item stays only when both checks pass; otherwise it is removed from the
		// "SettsAboutCategory" group.
		if (app.isMoreAppsEnabled() && app.isStoreAvailable()) {
			moreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					app.openMoreApps();
					return false;
				}
			});
		} else {
			PreferenceCategory category = findPreference("SettsAboutCategory");
			category.removePreference(moreApps);
		}

		Preference removeAds = findPreference("RemoveAds");
		// Ads mode 1 removes the purchase item from "GeneralCategory"; any other mode wires it to
		// the activity's purchase flow.
		if (app.settings.monetizerAdsMode == 1) {
			PreferenceCategory category = findPreference("GeneralCategory");
			category.removePreference(removeAds);
		} else {
			removeAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					mainActivity.launchPurchaseFlow();
					return false;
				}
			});
		}

		// findPreference results are dereferenced directly, so each of these keys must exist in
		// R.xml.settings or a NullPointerException is thrown.
		findPreference("Facebook").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SocialLinks.openFacebook(mainActivity);
				return false;
			}
		});

		findPreference("Instagram").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SocialLinks.openInstagram(mainActivity);
				return false;
			}
		});

		findPreference("Twitter").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SocialLinks.openTwitter(mainActivity);
				return false;
			}
		});
	}

	public void updateAudioSourcePref() {
		Preference pref = findPreference("AudioSource");
		pref.setSummary(app.getStringRes(app.settings.getAudioSourceLabel()));
	}

	void updateAvailableMemoryPref() {
		try {
			// getActivity returns null once detached; the resulting exception is caught and only
			// logged.
			VoicerecApp applicationContext = (VoicerecApp) getActivity().getApplication();
			applicationContext.updateStats();

			Preference availableMemory = findPreference("AvailableMemory");
			// For example, 2 GB free of 8 GB gives 25.0, and 99.9 would display as 99 after the
			// int cast truncates it.
			double percent = 100.0 * (double) applicationContext.freeSpace / (double) applicationContext.totalSpace;

			// replaceFirst fills the first occurrence of each of "#1", "#2" and "#3" in turn with
			// the formatted free size, total size and percentage.
			availableMemory.setSummary(app.getStringRes(R.string.available_memory_info)
					.replaceFirst("#1", VoicerecApp.formatSize(applicationContext.freeSpace))
					.replaceFirst("#2", VoicerecApp.formatSize(applicationContext.totalSpace))
					.replaceFirst("#3", ((int) percent) + "%"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateEncoderBitratePref() {
		Preference bitratePref = findPreference("EncoderBitate");

		// Bitrate applies only to formats other than 1; format 1 disables the option and shows the
		// not-available text.
		if (app.settings.recordingFormat != 1) {
			bitratePref.setSummary(app.getStringRes(app.settings.getEncoderBitrateLabel()));
			bitratePref.setEnabled(true);
		} else {
			bitratePref.setSummary(app.getStringRes(R.string.encoder_bitrate_not_available));
		    bitratePref.setEnabled(false);	// disable bitrate option
		}
	}

	public void updateRecordingFormatPref() {
		Preference pref = findPreference("RecordingFormat");
		pref.setSummary(app.getStringRes(app.settings.getRecordingFormatLabel()));

		// Bitrate availability depends on the format, so it is refreshed every time the format
		// summary is.
		updateEncoderBitratePref();
	}

	public void updateRecordingsFolderPref() {
		Preference pref = findPreference("RecordingsFolder");
		pref.setSummary(app.settings.recordingsFolder);

		// The memory summary is recomputed whenever the folder summary changes.
		updateAvailableMemoryPref();
	}

}
