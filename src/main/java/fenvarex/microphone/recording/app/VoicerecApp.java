/*
 * Holds the app-wide state of a voice recorder and player as the Android Application object:
 * settings, the active recorder and player, the recording list, widget ids and level samples.
 * Screens and widgets read and write its public fields directly and call its methods. recordState
 * decides which of three notifications is shown: id 1 for recording or paused, id 2 for playing,
 * and id 3 for the status bar when neither is active. reloadFiles rebuilds recordingFiles from the
 * recordings folder, sortFiles orders it, and updateStats totals it, while the notification and
 * widget methods render the results. initSettings runs from onCreate only when record permissions
 * are held, so later callers may need to run it before using the folder-based methods.
 */
package fenvarex.microphone.recording.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.common.MonetizedApplication;
import app.common.base.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class VoicerecApp extends MonetizedApplication {

	/**
	 * Created in onCreate. Its fields (recordingsFolder, sortOrder, sortDir, statusBarEnabled and
	 * others) are read directly by almost every method, so it must exist before any of them runs.
	 */
	public AppSettings settings;

	// recorder
	public AudioRecorder2 recorder;
	/**
	 * Built by createPlayer and released by stopPlayer; a failed construction leaves the earlier
	 * value in place.
	 */
	public SoundPlayer player;

	/**
	 * Started by checkOtherRecorder and stopped by releaseGuard; a false start result is taken as
	 * the microphone being held elsewhere.
	 */
	public AudioRecorder recordingGuard; // detect if another app is using mic

	/**
	 * Read only by the pre-26 notification paths, where true hides the recorder and player
	 * notifications; the 26+ paths ignore it.
	 */
	public boolean inCall = false;
	boolean initialized = false;

	// files
	public RecordingItem pendingFile = null;
	public int counter = 0;
	public ArrayList<RecordingItem> recordingFiles = new ArrayList<RecordingItem>();
	public ArrayList<RecordingItem> visibleFiles = new ArrayList<RecordingItem>();
	public HashSet<String> selectedPaths = new HashSet<String>();
	/**
	 * Used as a set of home-screen widget ids: every value put is true and only the keys are ever
	 * read.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Boolean> widgetIds = new HashMap<Integer, Boolean>();
	/**
	 * Filled by loadFolders with subfolder names of currentDir plus ".." when not at the root.
	 */
	public ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Directory browsed by loadFolders and shortened by trimDirectory; "/" is the root, where no
	 * ".." entry is added.
	 */
	String currentDir = "";

	boolean mediaReady = true;
	boolean isBusy = false;

	/**
	 * Together with windowFactor and windowStep this caps amplitudeSamples at maxSamples /
	 * (windowFactor * windowStep + 1) entries; with 200, 1 and 2 that is 200 / 3 = 66 samples.
	 */
	public int maxSamples = 200;
	int windowFactor = 1;
	int windowStep = 2;

	/**
	 * Whenever true, each notification swaps its state icon for ic_notf_ph, so flipping it between
	 * refreshes makes the small icon blink.
	 */
	public boolean blinkPhase = false;

	public int recordState = 0; // 0=stopped, 2=recording, 3=playing,
								// 4=recording paused

	// statistics
	public long totalSpace = 0;
	/**
	 * Refreshed only by initSettings and updateStats; addAmplitudeSample compares this possibly
	 * older value with settings.maxRecordingSize for its low-space stop.
	 */
	public long freeSpace = 0;
	/**
	 * Written by updateStats from recordingFiles; recordingCount also feeds the status bar
	 * subtitle.
	 */
	public int recordingCount = 0;
	public int totalDuration = 0;
	public long totalBytes = 0; // bytes

	/**
	 * dB level of the latest sample with the 1000 recording marker stripped, written by
	 * addAmplitudeSample.
	 */
	public int lastLevelDb = 0;

	// player
	public String currentPath = "";
	public int playbackPosition = 0; // position in playback in ms
	/**
	 * Set by setCurrentFile from RecordingItem.probeDuration.
	 */
	public int playbackDuration = 0;

	/**
	 * Rebuilt by setCurrentFile. Both player notification builders read its fileName, so it must
	 * be set before recordState becomes 3.
	 */
	public RecordingItem currentFile;

	// waveform
	public ArrayList<Integer> amplitudeSamples = new ArrayList<Integer>();

	/**
	 * Set true by addAmplitudeSample when low free space forces recordState to 0; nothing in this
	 * class sets it back to false.
	 */
	public boolean autoStopped = false;
    /**
     * Copied by updateStats from the active recorder's current file size, or 0 with no recorder.
     */
    public long recordedSize = 0;
	public long recordingStartTime = 0;

    /**
     * Stamped on each positive sample taken while recording or paused, so getElapsedTime advances
     * only as samples arrive.
     */
    public long lastSampleTime = 0;
    /**
     * A positive value means a pause is in progress; getElapsedTime subtracts the time since this
     * moment.
     */
    public long pauseStartTime = 0;
    public long totalPausedTime = 0;
    /**
     * Shown by the recorder notifications in place of getElapsedTime while recordState is 4.
     */
    public long pausedElapsed = 0;

    /**
     * Adds 0 to 12 dB of jitter to loud samples in addAmplitudeSample.
     */
    Random random = new Random();

	/**
	 * Opens currentPath starting at playbackPosition. Any exception is swallowed, and player keeps
	 * its previous value, which may be null.
	 */
	public void createPlayer() {
		try {
			player = new SoundPlayer(currentPath, playbackPosition);
		} catch (Exception ex) {
		}
	}

	/**
	 * Checks only READ_PHONE_STATE, through the inherited hasPermissions.
	 */
	public boolean hasPhoneStatePermission() {
		return hasPermissions(new String[] { Manifest.permission.READ_PHONE_STATE });
	}

	/**
	 * Uses 1024-based units with 2, 1 or 0 as the rounding argument for values below 10, below 100
	 * and above. For example, 500 gives "500 B", and 1536 gives k = 1.5, which is rounded with 2
	 * and ends in " kB". 5,242,880 gives m = 5.0 with an MB suffix, and zero or negative sizes
	 * give "-".
	 */
	static String formatSize(long size) {
		double k = (double) size / 1024;
		double m = (double) size / 1048576;
		double g = (double) size / 1073741824;
		String strSize = "-";
		if (size <= 0) {
			strSize = "-";
		} else if (size < 1024) {
			strSize = size + " B";
		} else if (k < 1024) {
			if (k < 10) {
				strSize = NumberUtils.round(k, 2) + " kB";
			} else if (k < 100) {
				strSize = NumberUtils.round(k, 1) + " kB";
			} else {
				strSize = NumberUtils.round(k, 0) + " kB";
			}
		} else if (m < 1024) {
			if (m < 10) {
				strSize = NumberUtils.round(m, 2) + " MB";
			} else if (m < 100) {
				strSize = NumberUtils.round(m, 1) + " MB";
			} else {
				strSize = NumberUtils.round(m, 0) + " MB";
			}
		} else {
			// Anything of 1024 MB or more lands here, so there is no larger unit than GB.
			if (g < 10) {
				strSize = NumberUtils.round(g, 2) + " GB";
			} else if (g < 100) {
				strSize = NumberUtils.round(g, 1) + " GB";
			} else {
				strSize = NumberUtils.round(g, 0) + " GB";
			}
		}

		return strSize;
	}

	/**
	 * Creates a new recorder, picks its file and starts it. If start reports failure, the empty
	 * file is deleted and the recording counter is stepped back and saved, so the next recording
	 * reuses the same number. All exceptions are swallowed, and then the notifications are not
	 * refreshed.
	 */
	public void startRecording() {
		try {
			recorder = new AudioRecorder2(this);

			recorder.chooseFilePath();
			recorder.prepare();

			// A false result is the only signal here that the microphone could not be taken.
			// Exceptions from chooseFilePath or prepare skip the cleanup below and the
			// notification refresh.
			if (!recorder.start()) {
				Toast.makeText(this,
						R.string.err_another_app_is_recording,
						Toast.LENGTH_SHORT).show();
				recordState = 0;
				// filePath was chosen before start, so the file is removed to keep a failed
				// attempt out of the list that reloadFiles builds.
				new File(recorder.filePath).delete();
				settings.lastRecordingNumber--;
				settings.setIntSetting("LastRecordingNumber",
						settings.lastRecordingNumber);
			}
			// This method never sets recordState to 2, so the recorder notification appears only
			// if the caller has already put recordState at 2 or 4.
			updateNotifications();
		} catch (Exception ex) {
		}
	}

	public void releaseGuard() {
		try {
			recordingGuard.stopRecording();
		} catch (Exception e) {
		}
	}

	public void stopPlayer() {
		try {
			player.release();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the recorder, releases it, and then rescans the folder. If recordState is still 2 or 4
	 * when this runs, reloadFiles keeps the just-stopped file hidden. ensureCurrentFile runs only
	 * when the file count changed, and it picks the newest file only when no current path is set.
	 */
	public void stopRecording() {
		try {
			recorder.stop();
			recorder.release();
			int prevCount = recordingFiles.size();
			reloadFiles();
			if (prevCount != recordingFiles.size()) {
				ensureCurrentFile();
			}
			updateNotifications();
		} catch (Exception ex) {
		}
	}

	/**
	 * Notification id 2 is shown only while playing. On API 26+ it comes from
	 * createPlayerNotification; older versions build it inline and also hide it during a call. The
	 * final updateStatusBar call keeps notification 3 hidden while playback is shown.
	 */
	public void updatePlayerNotification() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				if (recordState == 3) {
					nMgr.notify(2, createPlayerNotification());
				} else {
					nMgr.cancel(2);
				}
			} else {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				int dr = R.drawable.ic_notf_play;

				if (blinkPhase) {
					dr = R.drawable.ic_notf_ph;
				}

				// currentFile is dereferenced below, so playing without a current file throws and
				// is only logged.
				if (recordState == 3 && !inCall) {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
					mBuilder.setSmallIcon(dr);
					mBuilder.setLargeIcon(bitmap);
					mBuilder.setContentTitle(getStringRes(R.string.playing_ell));
					mBuilder.setTicker(getStringRes(R.string.playing_ell));
					// A green light blinking one second on and one second off; on 26+ the light
					// comes from the player channel instead.
					mBuilder.setLights(0xff00ff00, 1000, 1000);
					Intent notificationIntent = new Intent(this,
							MainActivity.class);
					Intent resultIntent = new Intent(this, MainActivity.class);
					notificationIntent.putExtra("SHOW_PLAYER", true);
					resultIntent.putExtra("SHOW_PLAYER", true);

					String plrString = currentFile.fileName + " "
							+ RecordingItem.formatDuration(playbackPosition);
					mBuilder.setContentText(plrString);
					// The open and stop intents target the same activity, and PendingIntent
					// identity ignores extras. The different request codes 1 and 2 keep
					// FLAG_UPDATE_CURRENT from overwriting one with the other's extras.
					PendingIntent intent = PendingIntent.getActivity(this, 1,
							notificationIntent,
							PendingIntent.FLAG_ONE_SHOT);
					resultIntent.putExtra("STOP_ACTION", true);
					PendingIntent stopIntent = PendingIntent.getActivity(this,
							2, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.addAction(R.drawable.ic_action_stop,
							getStringRes(R.string.stop), stopIntent);

					mBuilder.setContentIntent(intent);

					Notification notif = mBuilder.build();
					// NO_CLEAR and ONGOING stop the user from swiping the notification away;
					// cancel(2) is the only removal path here.
					notif.flags |= Notification.FLAG_NO_CLEAR;
					notif.flags |= Notification.FLAG_ONGOING_EVENT;
					notif.flags |= Notification.FLAG_SHOW_LIGHTS;
					nMgr.notify(2, notif);
				} else {
					nMgr.cancel(2);
				}
			}
			updateStatusBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Notification id 1 is shown while recording (2) or paused (4). On API 26+ it comes from
	 * createRecorderNotification; older versions build it inline and hide it during a call. It
	 * ends with updateStatusBar, which keeps notification 3 hidden meanwhile.
	 */
	public void updateRecorderNotification() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				if (recordState == 2 || recordState == 4) {
					nMgr.notify(1, createRecorderNotification());
				} else {

					nMgr.cancel(1);
				}
			} else {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				if ((recordState == 2 || recordState == 4) && !inCall) {
					int dr = R.drawable.ic_notf_rec;
					int st = R.string.recording_ell;
					if (recordState == 4) {
						dr = R.drawable.ic_notf_rec_paused;
						st = R.string.recording_paused;
					}
					if (blinkPhase) {
						dr = R.drawable.ic_notf_ph;
					}

					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
					mBuilder.setSmallIcon(dr);
					mBuilder.setLargeIcon(bitmap);
					mBuilder.setContentTitle(getStringRes(st));
					mBuilder.setTicker(getStringRes(st));
					mBuilder.setLights(0xffff0000, 1000, 1000);
					Intent notificationIntent = new Intent(this,
							MainActivity.class);
					Intent resultIntent = new Intent(this, MainActivity.class);
					Intent recrIntent = new Intent(this, MainActivity.class);
					notificationIntent.putExtra("SHOW_RECORDER",
							true);
					resultIntent.putExtra("SHOW_RECORDER", true);
					recrIntent.putExtra("SHOW_RECORDER", true);
					// Live elapsed time while recording, frozen pausedElapsed while paused. The
					// cast to int milliseconds holds up to about 24 days.
					long duration = getElapsedTime();
					if (recordState == 4) {
						duration = pausedElapsed;
					}
					long rSize = 0;
					if (recorder != null) {
						rSize = recorder.getFileSize();
					}
					// The size is appended only when positive. For example, 1,572,864 bytes gives
					// m = 1.5, shown in parentheses with an MB suffix after the duration.
					String rcrdString = RecordingItem
							.formatDuration((int) duration)
							+ (rSize > 0 ? " (" + formatSize(rSize) + ")" : "");
					mBuilder.setContentText(rcrdString);
					PendingIntent intent = PendingIntent.getActivity(this, 1,
							notificationIntent,
							PendingIntent.FLAG_ONE_SHOT);
					resultIntent.putExtra("STOP_ACTION", true);
					PendingIntent stopIntent = PendingIntent.getActivity(this,
							2, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.addAction(R.drawable.ic_action_stop, getStringRes(R.string.stop), stopIntent);
					// Before API 26 the pause/resume action is offered only for recordingFormat 1
					// or on API 24+; the 26+ builder always adds it.
					if (settings.recordingFormat == 1
							|| android.os.Build.VERSION.SDK_INT >= 24) {
						recrIntent.putExtra("PAUSE_RESUME_ACTION", true);
						// Request code 3 keeps this PendingIntent apart from the open (1) and stop
						// (2) ones for the same activity.
						PendingIntent pauseIntent = PendingIntent.getActivity(
								this, 3, recrIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.addAction(
								R.drawable.ic_action_pause,
								recordState == 2 ? getStringRes(R.string.pause)
										: getStringRes(R.string.resume),
								pauseIntent);
					}
					mBuilder.setContentIntent(intent);

					Notification notif = mBuilder.build();
					notif.flags |= Notification.FLAG_NO_CLEAR;
					notif.flags |= Notification.FLAG_ONGOING_EVENT;
					// Lights blink only while actively recording, not while paused.
					if (recordState == 2) {
						notif.flags |= Notification.FLAG_SHOW_LIGHTS;
					}

					nMgr.notify(1, notif);
				} else {
					nMgr.cancel(1);
				}
			}
			updateStatusBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recorder first, then player; each refresh ends in updateStatusBar, so the status bar is
	 * recomputed twice per call.
	 */
	void updateNotifications() {
		updateRecorderNotification();
		updatePlayerNotification();
	}

	@TargetApi(16)
	public void updateStatusBar() {
		try {

			if (android.os.Build.VERSION.SDK_INT >= 26) {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				if (settings.statusBarEnabled && recordState != 2
						&& recordState != 4 && recordState != 3) {

					String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID_STATUS_BAR";
					String channelName = "Status bar";
					NotificationChannel notificationChannel = new NotificationChannel(
							NOTIFICATION_CHANNEL_ID, channelName,
							NotificationManager.IMPORTANCE_MIN);
					notificationChannel
							.setDescription("Status bar provides quick access to main recorder functions from the notification area.");
					// Creating a channel whose id already exists updates it instead of adding a
					// second one, so this can run on every refresh.
					nMgr.createNotificationChannel(notificationChannel);

					RemoteViews notificationView = new RemoteViews(
							getPackageName(), R.layout.status_bar);

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							this, NOTIFICATION_CHANNEL_ID);
					mBuilder.setSmallIcon(R.drawable.ic_notf);

					mBuilder.setContent(notificationView);
					String subtitle = getStringRes(R.string.no_recordings);
					// Count comes from the last updateStats run, not from a fresh scan.
					if (recordingCount > 0) {
						subtitle = getStringRes(R.string.recordings)
								+ ": " + recordingCount;
					}
					notificationView.setTextViewText(
							R.id.txtStatusBarSubtitle, subtitle);

					Intent notificationIntent = new Intent(this,
							MainActivity.class);
					// CLEAR_TOP with NEW_TASK lets a tap from the notification shade bring
					// MainActivity to the front of its task.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					PendingIntent intent = PendingIntent.getActivity(this, 0,
							notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notificationView.setOnClickPendingIntent(
							R.id.imgStatusBarIcon, intent);
					notificationView.setOnClickPendingIntent(
							R.id.layStatusBarTxt, intent);

					notificationIntent = new Intent(this, MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra("START_RECORDING", true);
					intent = PendingIntent.getActivity(this, 1,
							notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notificationView.setOnClickPendingIntent(
							R.id.imgStatusBarAddRecording, intent);

					notificationIntent = new Intent(this, MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra("SHOW_CLOSE_STATUS_BAR_TIP", true);
					intent = PendingIntent.getActivity(this, 2,
							notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notificationView.setOnClickPendingIntent(
							R.id.imgStatusBarClose, intent);

					Notification notif = mBuilder.build();
					notif.flags |= Notification.FLAG_NO_CLEAR;
					notif.flags |= Notification.FLAG_ONGOING_EVENT;

					nMgr.notify(3, notif);
				} else {
					nMgr.cancel(3);
				}
			} else {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				if (settings.statusBarEnabled && recordState != 2
						&& recordState != 4 && recordState != 3) {
					RemoteViews notificationView = new RemoteViews(
							getPackageName(), R.layout.status_bar);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
					mBuilder.setSmallIcon(R.drawable.ic_launcher);
					mBuilder.setContent(notificationView);

					String subtitle = getStringRes(R.string.no_recordings);
					if (recordingCount > 0) {
						subtitle = getStringRes(R.string.recordings) + ": " + recordingCount;
					}
					notificationView.setTextViewText(R.id.txtStatusBarSubtitle, subtitle);

					Intent notificationIntent = new Intent(this,
							MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notificationView.setOnClickPendingIntent(R.id.imgStatusBarIcon, intent);
					notificationView.setOnClickPendingIntent(R.id.layStatusBarTxt, intent);

					notificationIntent = new Intent(this, MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra("START_RECORDING", true);
					intent = PendingIntent.getActivity(this, 1, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notificationView.setOnClickPendingIntent(R.id.imgStatusBarAddRecording, intent);

					notificationIntent = new Intent(this, MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra("SHOW_CLOSE_STATUS_BAR_TIP", true);
					intent = PendingIntent.getActivity(this, 2, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notificationView.setOnClickPendingIntent(R.id.imgStatusBarClose, intent);

					// Minimum priority on older versions matches the minimum-importance channel
					// used on 26+.
					if (android.os.Build.VERSION.SDK_INT >= 16)
						mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

					Notification notif = mBuilder.build();
					notif.flags |= Notification.FLAG_NO_CLEAR;
					notif.flags |= Notification.FLAG_ONGOING_EVENT;

					nMgr.notify(3, notif);
				} else {
					nMgr.cancel(3);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every known widget's list is refreshed. When nothing is visible, the widget's views are
	 * rebuilt with the "no recordings" text in the empty view, keeping its list adapter and taps.
	 */
	public void updateWidgets() {
		try {
			// With no known ids the AppWidgetManager lookup is skipped entirely.
			if (widgetIds.keySet().iterator().hasNext()) {
				AppWidgetManager wm = AppWidgetManager.getInstance(this);
				for (Iterator<Integer> iterator = widgetIds.keySet().iterator(); iterator
						.hasNext();) {
					Integer widgetId = iterator.next();
					wm.notifyAppWidgetViewDataChanged(widgetId,
							R.id.listViewWidget);
					if (visibleFiles.size() <= 0) {
						RemoteViews views = WidgetListProvider.buildRemoteViews(this,
								widgetId);
						views.setTextViewText(R.id.empty_view, getResources()
								.getString(R.string.no_recordings));
						wm.updateAppWidget(widgetId, views);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Additions are applied before removals, so an id present in both arrays ends up removed; null
	 * or empty arrays are ignored.
	 */
	public void updateWidgetIds(int[] added, int[] removed) {
		if (added != null && added.length > 0) {
			for (int i = 0; i < added.length; i++) {
				widgetIds.put(added[i], true);
			}
		}
		if (removed != null && removed.length > 0) {
			for (int i = 0; i < removed.length; i++) {
				widgetIds.remove(removed[i]);
			}
		}
	}

	@Override
	public boolean isAdsEnabled() {
		// Ads are off only when monetizerAdsMode is 1.
		return settings.monetizerAdsMode != 1;
	}

	public boolean shareFiles(ArrayList<String> paths, Activity context) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				Intent intent = null;
				if (paths.size() == 1) {
					String path = paths.get(0);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType(getMimeType(path));
					Uri uri = FileProvider.getUriForFile(this,
							"fenvarex.microphone.recording.app.sharefileprovider",
							new File(path));
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					grantUriPermissionsToActivities(shareIntent, uri);

					intent = Intent.createChooser(shareIntent,
							getStringRes(R.string.share_send));

				} else if (paths.size() > 1) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (int i = 0; i < paths.size(); i++) {
						uris.add(FileProvider.getUriForFile(this,
								"fenvarex.microphone.recording.app.sharefileprovider",
								new File(paths.get(i))));
					}
					// Multiple files are shared under a single audio/* type rather than
					// per-file types.
					shareIntent.setType("audio/*");
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

					if (uris.size() > 0) {
						for (int i = 0; i < uris.size(); i++) {
							grantUriPermissionsToActivities(shareIntent,
									uris.get(i));
						}
					}

					intent = Intent.createChooser(shareIntent,
							getStringRes(R.string.share_send));
				} else {
					return true;
				}
				context.startActivity(intent);
			} else {
				Intent intent = null;
				if (paths.size() == 1) {
					String path = paths.get(0);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType(getMimeType(path));
					Uri uri = Uri.fromFile(new File(path));
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					grantUriPermissionsToActivities(shareIntent, uri);
					intent = Intent.createChooser(shareIntent,
							getStringRes(R.string.share_send));

				} else if (paths.size() > 1) {
					Intent shareIntent = new Intent(
							Intent.ACTION_SEND_MULTIPLE);
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (int i = 0; i < paths.size(); i++) {
						uris.add(Uri.fromFile(new File(paths.get(i))));
					}
					shareIntent.setType("audio/*");
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							uris);

					if (uris.size() > 0) {
						for (int i = 0; i < uris.size(); i++) {
							grantUriPermissionsToActivities(shareIntent,
									uris.get(i));
						}
					}

					intent = Intent.createChooser(shareIntent,
							getStringRes(R.string.share_send));
				} else {
					return true;
				}
				context.startActivity(intent);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true unless an exception is thrown. A missing path or a directory is skipped, and
	 * the result of delete is not checked.
	 */
	public boolean deleteRecording(String path) {
		try {
			File f = new File(path);
			if (f.isFile())
				f.delete();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts the chooser from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
	 * Before API 24 nothing starts when no activity resolves the view intent, yet true is still
	 * returned.
	 */
	public boolean openFile(String path) {
		try {
			Intent intent = null;

			if (android.os.Build.VERSION.SDK_INT >= 24) {
				Intent shareIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = FileProvider.getUriForFile(this,
						"fenvarex.microphone.recording.app.sharefileprovider",
						new File(path));
				shareIntent.setDataAndType(uri, getMimeType(path));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				grantUriPermissionsToActivities(shareIntent, uri);

				intent = Intent.createChooser(shareIntent,
						getStringRes(R.string.open_with));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Intent newIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File(path));
				newIntent.setDataAndType(uri, getMimeType(path));
				intent = Intent.createChooser(newIntent,
						getStringRes(R.string.open_with));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (newIntent.resolveActivity(getPackageManager()) != null) {
					grantUriPermissionsToActivities(newIntent, uri);
					startActivity(intent);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inserts one audio row for the file and then broadcasts a scan request for the returned
	 * content URI. Null or empty paths are ignored, and errors are only logged.
	 */
	public void addToMediaStore(String path) {
		try {
			if (path != null && path.length() > 0) {
				RecordingItem f = new RecordingItem(path);
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.MediaColumns.DATA, f.path);
				cv.put(MediaStore.MediaColumns.TITLE, f.getBaseName());
				cv.put(MediaStore.MediaColumns.SIZE, f.size);
				// DATE_ADDED is stored in seconds, hence the division of milliseconds by 1000.
				cv.put(MediaStore.MediaColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
				cv.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(f.path));
				cv.put(MediaStore.Audio.Media.ARTIST, getStringRes(R.string.voicerec_app_name));
				cv.put(MediaStore.Audio.Media.DURATION,
						RecordingItem.probeDuration(f.path));
				cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
				Uri uri = getContentResolver().insert(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
				this
						.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								uri));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initAdsSdk() {
		installCount = 5;
		moreAppsUrl = "market://details?id=fenvarex.microphone.recording.app";
		productId =
	       "iap_voicerec_remove_ads"
			;
		admobAppId = "ca-app-pub-0000000000000000~0000000000";
		licenseKey =
				"YOUR_LICENSE_KEY";
	}

	/**
	 * Adds the file to the media library only when the addToLib setting is on.
	 */
	public void scanNewFile(String path) {

		if (settings.addToLib) {
			addToMediaStore(path);
		}
	}

	/**
	 * Stores each positive amplitude as an integer dB value: 20 * log10(amp), plus 1000 while
	 * actively recording. For example, amp 1000 gives 60, stored as 1060 when recordState is 2 and
	 * as 60 when paused. Zero or negative amplitudes are dropped before anything changes,
	 * including lastSampleTime.
	 */
	public void addAmplitudeSample(int amp) {

		if (amp <= 0) {
			return;
		}

		try {
			double db = 20 * Math.log10(Math.abs((double) amp));
			if (db < 0) {
				db = 0;
			} else if (db >= 85) {
				// Samples at 85 dB or louder get 0 to 12 dB of random jitter added.
				db += random.nextInt(13);
			}
			if (recordState == 2 || recordState == 4) {
				lastSampleTime = System.currentTimeMillis();
				if (recordState == 2) {
					// The 1000 offset marks samples taken while recording; readers strip it with %
					// 1000.
					db = 1000 + db;
				}
				// When low-memory stop is enabled and free space is below the size limit, the
				// state drops to stopped and autoStopped records why. freeSpace is only as fresh as
				// its last refresh in updateStats or initSettings.
				if (settings.stopLowMem && freeSpace < settings.maxRecordingSize) {
					recordState = 0;
					autoStopped = true;
				}
			}
			// A value of exactly 0 (amp 1) is not stored.
			if (db > 0) {
				int val = (int) db;
				// lastLevelDb is the dB part without the 1000 recording marker, e.g. 1060
				// becomes 60.
				lastLevelDb = (val % 1000);
				amplitudeSamples.add(val);

				int size = amplitudeSamples.size();
				// Below this limit the list only grows. With the defaults, limit is 200 / (1 * 2 +
				// 1) = 66.
				int limit = maxSamples
						/ (windowFactor * windowStep + 1);

				int trim = size - limit;
				// At size 66 trim is 0 and the list is copied whole. At 67 trim is 1 and the
				// oldest sample is dropped, so the list stays at 66 after that. A larger trim, for
				// example after maxSamples shrinks, keeps only the newest limit entries.
				if (size >= limit) {
					if (trim == 1) {
						amplitudeSamples.remove(0); // normal case
					} else {
						amplitudeSamples = new ArrayList<Integer>(
								amplitudeSamples.subList(trim, size));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only while playing (3) with currentPath equal to path. If currentPath is null
	 * during playback, the exception path returns true.
	 */
	public boolean isNotPlayingFile(String path) {
		try {
			if ((recordState != 3) || !currentPath.equals(path)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return true;
		}
	}

	public String getMimeType(String path) {
		String mimeType = "audio/*";
		try {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					RecordingItem.extensionOf(path));
			if (mimeType == null || mimeType.length() <= 0) {
				mimeType = "audio/*";
			}
			// Video types are reported as audio, so an mp4 extension mapped to video/mp4 becomes
			// audio/mp4.
			mimeType = mimeType.replaceAll("video/", "audio/");
		} catch (Exception e) {
			e.printStackTrace();
			mimeType = "audio/*";
		}
		return mimeType;
	}

	/**
	 * All three permissions must be held; onCreate skips initSettings otherwise.
	 */
	public boolean hasRecordPermissions() {
		String[] permissions = new String[] {
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };

		return hasPermissions(permissions);
	}

	/**
	 * Free bytes on the volume holding path, or -1 when StatFs fails.
	 */
	@TargetApi(18)
	public long getFreeSpace(String path) {
		long result = -1;
		try {
			android.os.StatFs stat = new android.os.StatFs(path);
			if (android.os.Build.VERSION.SDK_INT >= 18)
				result = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
			else
				result = (long) stat.getFreeBlocks() * stat.getBlockSize();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Renames every file in the recordings folder whose extension is exactly "mp4" so that it ends
	 * in .m4a instead; errors are only logged.
	 */
	public void convertMp4Files() {
		try {

			File recordingsFolder = new File(settings.recordingsFolder);
			File[] files = recordingsFolder.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					RecordingItem r = new RecordingItem(f);
					// matches needs the whole extension to equal "mp4", with case counting, so
					// "MP4" is left alone.
					if (f.isFile() && r.getExtension().matches("mp4")) {
						String fileName = r.path;
						fileName = fileName.replaceFirst("\\.mp4", ".m4a");
						f.renameTo(new File(fileName));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns 0 both for a match at index 0 and when no item matches, so callers must compare the
	 * path at the returned index; reloadFiles does this.
	 */
	public int indexOfFile(String path) {
		int result = 0;
		try {
			for (int i = 0; i < recordingFiles.size(); i++) {
				if (recordingFiles.get(i).path.equals(path)) {
					return i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Elapsed recording time is the last sample timestamp minus the start time and the paused
	 * total. While a pause is in progress (pauseStartTime > 0), the running pause time is also
	 * taken off.
	 */
	public long getElapsedTime() {
		long elapsed = lastSampleTime - recordingStartTime - totalPausedTime;
		if (pauseStartTime > 0) {
			elapsed -= System.currentTimeMillis() - pauseStartTime;
		}
		return elapsed;
	}

	/**
	 * Same 0-for-not-found rule as indexOfFile, applied to currentPath.
	 */
	public int indexOfCurrentFile() {
		int result = 0;
		try {
			for (int i = 0; i < recordingFiles.size(); i++) {
				if (recordingFiles.get(i).path.equals(currentPath)) {
					return i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Total bytes on the volume holding path, or -1 when StatFs fails.
	 */
	@TargetApi(18)
	public long getTotalSpace(String path) {
		long result = -1;
		try {
			android.os.StatFs stat = new android.os.StatFs(path);
			if (android.os.Build.VERSION.SDK_INT >= 18)
				result = stat.getBlockCountLong() * stat.getBlockSizeLong();
			else
				result = (long) stat.getBlockCount() * stat.getBlockSize();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Returns the path of the newest recording in the folder (a file with a recording extension,
	 * as reloadFiles lists), or "" when there are none. As a side effect, recordingFiles is re-sorted.
	 */
	public String findLatestFile() {
		String result = "";
		try {
			long date = 0;
			File recordingsFolder = new File(settings.recordingsFolder);
			File[] files = recordingsFolder.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					RecordingItem r = new RecordingItem(f);
					// A strictly greater date means that on ties the first-listed file wins, and a
					// file with lastModified 0 is never chosen.
					if (isRecording(f, r) && r.lastModified > date) {
						date = r.lastModified;
						result = r.path;
					}
				}
				// Re-sorts recordingFiles with the current sort settings; the scanned array is not
				// used for that.
				sortFiles();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = "";
		}
		return result;
	}

	/**
	 * False on any exception, as well as when the path is not in selectedPaths.
	 */
	public boolean isSelected(String path) {
		boolean result = false;
		try {
			result = selectedPaths.contains(path);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Strips the 1000 recording marker from each sample; an empty list gives 0.
	 */
	public int getMaxAmplitude() {
		int result = 0;
		if (amplitudeSamples == null)
			return result;
		for (int i = 0; i < amplitudeSamples.size(); i++) {
			int val = amplitudeSamples.get(i) % 1000;
			if (val > result) {
				result = val;
			}
		}
		return result;
	}

	/**
	 * A null path selects the newest recording. When the resulting path is empty, currentPath
	 * becomes "", while currentFile, playbackPosition and playbackDuration keep their old values.
	 */
	public void setCurrentFile(String path) {

		currentPath = path;

		if (currentPath == null) {
			currentPath = findLatestFile();
		}
		if (currentPath.length() > 0) {
			currentFile = new RecordingItem(currentPath);

			playbackPosition = 0;
			playbackDuration = RecordingItem
					.probeDuration(currentPath);
		}
	}

	/**
	 * Strips the recording marker and never returns below 10. An empty list returns the starting
	 * value of 10000.
	 */
	public int getMinAmplitude() {
		int result = 10000;
		if (amplitudeSamples == null)
			return 0;
		for (int i = 0; i < amplitudeSamples.size(); i++) {
			int val = amplitudeSamples.get(i) % 1000;
			if (val < result) {
				result = val;
			}
		}
		if (result < 10) {
			result = 10;
		}
		return result;
	}

	/**
	 * Returns null below API 26 or when building fails. It is used only by the 26+ branch of
	 * updatePlayerNotification. The channel has no sound, so frequent refreshes stay silent.
	 */
	public Notification createPlayerNotification() {
		Notification result = null;
		try {
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID_PLAYER";
				String channelName = "Player";
				NotificationChannel notificationChannel = new NotificationChannel(
						NOTIFICATION_CHANNEL_ID, channelName,
						NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel
						.setDescription("Provides quick access to player functions.");
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(0xff00ff00);
				notificationChannel.setSound(null, null);
				nMgr.createNotificationChannel(notificationChannel);

				int dr = R.drawable.ic_notf_play;

				if (blinkPhase) {
					dr = R.drawable.ic_notf_ph;
				}

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
						NOTIFICATION_CHANNEL_ID);
				mBuilder.setSmallIcon(dr);
				mBuilder.setLargeIcon(bitmap);
				mBuilder.setContentTitle(getStringRes(R.string.playing_ell));
				mBuilder.setTicker(getStringRes(R.string.playing_ell));

				Intent notificationIntent = new Intent(this,
						MainActivity.class);
				Intent resultIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("SHOW_PLAYER", true);
				resultIntent.putExtra("SHOW_PLAYER", true);

				String plrString = currentFile.fileName + " "
						+ RecordingItem.formatDuration(playbackPosition);
				mBuilder.setContentText(plrString);
				PendingIntent intent = PendingIntent.getActivity(this, 1,
						notificationIntent,
						PendingIntent.FLAG_ONE_SHOT);

				resultIntent.putExtra("STOP_ACTION", true);
				PendingIntent stopIntent = PendingIntent.getActivity(this, 2,
						resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.addAction(R.drawable.ic_action_stop, getStringRes(R.string.stop),
						stopIntent);
				mBuilder.setContentIntent(intent);

				Notification notif = mBuilder.build();
				notif.flags |= Notification.FLAG_NO_CLEAR;
				notif.flags |= Notification.FLAG_ONGOING_EVENT;

				result = notif;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null below API 26 or when building fails. The paused variant swaps both icon and
	 * title. Unlike the older path, the pause/resume action is always added and no lights flag is
	 * set on the notification itself.
	 */
	public Notification createRecorderNotification() {
		Notification result = null;
		try {
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID_RECORDER";
				String channelName = "Recorder";
				NotificationChannel notificationChannel = new NotificationChannel(
						NOTIFICATION_CHANNEL_ID, channelName,
						NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel
						.setDescription("Provides quick access to recorder functions.");
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(0xffff0000);
				notificationChannel.setSound(null, null);
				nMgr.createNotificationChannel(notificationChannel);

				int dr = R.drawable.ic_notf_rec;
				int st = R.string.recording_ell;
				if (recordState == 4) {
					dr = R.drawable.ic_notf_rec_paused;
					st = R.string.recording_paused;
				}
				if (blinkPhase) {
					dr = R.drawable.ic_notf_ph;
				}

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
						NOTIFICATION_CHANNEL_ID);
				mBuilder.setSmallIcon(dr);
				mBuilder.setLargeIcon(bitmap);
				mBuilder.setContentTitle(getStringRes(st));
				mBuilder.setTicker(getStringRes(st));

				Intent notificationIntent = new Intent(this,
						MainActivity.class);
				Intent resultIntent = new Intent(this, MainActivity.class);
				Intent recrIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("SHOW_RECORDER", true);
				resultIntent.putExtra("SHOW_RECORDER", true);
				recrIntent.putExtra("SHOW_RECORDER", true);
				long duration = getElapsedTime();
				if (recordState == 4) {
					duration = pausedElapsed;
				}
				long rSize = 0;
				if (recorder != null) {
					rSize = recorder.getFileSize();
				}
				String rcrdString = RecordingItem
						.formatDuration((int) duration)
						+ (rSize > 0 ? " (" + formatSize(rSize) + ")" : "");
				mBuilder.setContentText(rcrdString);
				PendingIntent intent = PendingIntent.getActivity(this, 1,
						notificationIntent,
						PendingIntent.FLAG_ONE_SHOT);

				resultIntent.putExtra("STOP_ACTION", true);
				PendingIntent stopIntent = PendingIntent.getActivity(this, 2,
						resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.addAction(R.drawable.ic_action_stop, getStringRes(R.string.stop), stopIntent);

				recrIntent.putExtra("PAUSE_RESUME_ACTION", true);
				PendingIntent pauseIntent = PendingIntent.getActivity(this, 3,
						recrIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.addAction(R.drawable.ic_action_pause,
						recordState == 2 ? getStringRes(R.string.pause) : getStringRes(R.string.resume),
						pauseIntent);
				mBuilder.setContentIntent(intent);

				Notification notif = mBuilder.build();
				notif.flags |= Notification.FLAG_NO_CLEAR;
				notif.flags |= Notification.FLAG_ONGOING_EVENT;

				result = notif;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Settings are always constructed, but initSettings runs only when record and storage
	 * permissions are already held; pingInstall runs either way.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		settings = new AppSettings(this);

		if (hasRecordPermissions()) {
			initSettings();
		}

		pingInstall(settings);
	}

	/**
	 * Loads settings first, because the free-space, folder and mp4 steps below all read values
	 * they set. The recording list itself is not rebuilt here; that is reloadFiles' job.
	 */
	public void initSettings() {
		if (settings != null) {
			settings.loadSettings(this);
		}
		mediaReady = AppSettings
				.isExternalStorageMounted();
		freeSpace = getFreeSpace(settings.recordingsFolder);
		loadFolders();
		loadWidgetIds();
		convertMp4Files();

	}

	/**
	 * Does nothing when a current path is already set or the list is empty; otherwise it selects
	 * the newest recording.
	 */
	public void ensureCurrentFile() {
		if (currentPath == null || currentPath.length() <= 0) {
			if (recordingFiles.size() > 0) {
				setCurrentFile(findLatestFile());
			}
		}
	}

	/**
	 * Drops the last path segment. For example, "/a/b" becomes "/a", and "/a" becomes "", which is
	 * turned into "/". "/" itself does not match the pattern and stays "/".
	 */
	public void trimDirectory() {
		try {
			String newDir = currentDir.replaceAll("(.*)(/.+)$", "$1");
			if (newDir.length() <= 0) {
				newDir = "/";
			}
			currentDir = newDir;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** What the list shows: a file (not a folder) with a recording extension. */
	private static boolean isRecording(File f, RecordingItem r) {
		// The whole extension must match one of the five names, with case counting.
		return f.isFile() && r.getExtension().matches("wav|m4a|mp4|3gp|mp3");
	}

	/**
	 * Rebuilds recordingFiles from the recordings folder and then makes visibleFiles a shallow
	 * copy of it. When the folder cannot be listed, both lists end up empty.
	 */
	public void reloadFiles() {
		recordingFiles.clear();
		File recordingsFolder = new File(settings.recordingsFolder);
		File[] files = recordingsFolder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				RecordingItem r = new RecordingItem(f);
				if (isRecording(f, r)) {
					recordingFiles.add(r);
				}
			}

			// hide the file that is still being recorded
			if (recordState == 2 || recordState == 4) {
				try {
					int index = indexOfFile(recorder.filePath);
					if (recordingFiles.get(index).path.equals(recorder.filePath))
						recordingFiles.remove(index);
				} catch (Exception ex) {
				}
			}

			// sorting by duration
			if (settings.sortOrder == 3) {
				for (int z = 0; z < recordingFiles.size(); z++) {
					RecordingItem item = recordingFiles.get(z);
					if (item.durationMs < 0) { // do not probe twice
						item.durationMs = RecordingItem
								.probeDuration(item.path);
					}
				}
			}

			sortFiles();
		}
		visibleFiles.clear();
		// clone copies the list but shares the RecordingItem objects, so changes to an item show
		// in both lists.
		visibleFiles = (ArrayList<RecordingItem>) recordingFiles.clone();
	}

	/**
	 * Lists the subfolders of currentDir after a ".." entry, except at the root, and sorts them
	 * with ".." included. Nothing is added when currentDir cannot be listed.
	 */
	public void loadFolders() {
		folderNames.clear();
		if (!currentDir.equals("/")) {
			folderNames.add("..");
		}
		File dir = new File(currentDir);
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isDirectory()) {
					folderNames.add(f.getName());
				}
			}
			sortFolders();
		}

	}

	/**
	 * Totals cover recordingFiles only. Unprobed files (negative durationMs) add nothing to
	 * totalDuration until they are probed.
	 */
	public void updateStats() {
		// Refreshes the space figures, then totals count, duration and bytes over recordingFiles.
		// Unprobed items count as 0 ms. It ends by refreshing the status bar with the new count.
		try {
			totalSpace = getTotalSpace(settings.recordingsFolder);
			freeSpace = getFreeSpace(settings.recordingsFolder);
			long fileSize = 0;
			if (recorder != null) {
				fileSize = recorder.getFileSize();
			}
			recordedSize = fileSize;

			recordingCount = recordingFiles.size();
			totalDuration = 0;
			totalBytes = 0;
			for (int i = 0; i < recordingCount; i++) {
				RecordingItem f = recordingFiles.get(i);
				totalDuration += Math.max(0, f.durationMs);
				totalBytes += f.size;
			}
			updateStatusBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Merges the ids the widget provider reports into widgetIds without removing any already
	 * known; failures are ignored.
	 */
	public void loadWidgetIds() {
		try {
			AppWidgetManager wm = AppWidgetManager.getInstance(this);
			int[] ids = wm.getAppWidgetIds(new ComponentName(this,
					WidgetListProvider.class));
			if (ids != null && ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					widgetIds.put(ids[i], true);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Plain String.compareTo, so case counts and uppercase names sort before lowercase ones.
	 */
	public void sortFolders() {
		Collections.sort(folderNames, new Comparator<String>() {

			@Override
			public int compare(String x, String y) {
				return x.compareTo(y);
			}
		});
	}
	
	/**
	 * sortOrder 0 sorts by date, 2 by size, 3 by duration, and any other value by file name.
	 * Ascending is the default, and sortDir 1 reverses it.
	 */
	public void sortFiles() {
		Collections.sort(recordingFiles, new Comparator<RecordingItem>() {

			@Override
			public int compare(RecordingItem lhs, RecordingItem rhs) {
				int res = 0;

				switch (settings.sortOrder) {
				case 0: {
					long temp = lhs.lastModified - rhs.lastModified;
					if (temp != 0) {
						// Reduces a long difference to -1 or 1 instead of casting it, which could
						// overflow int. For example, a difference of 5,000,000,000 ms becomes 1.
						res = (int) (temp / Math.abs(temp));
					} else {
						res = 0;
					}
				}
					break;

				case 2: {
					long temp = lhs.size - rhs.size;
					if (temp != 0) {
						res = (int) (temp / Math.abs(temp));
					} else {
						res = 0;
					}
				}
					break;
				case 3: {
					long temp = lhs.durationMs - rhs.durationMs;
					if (temp != 0) {
						res = (int) (temp / Math.abs(temp));
					} else {
						res = 0;
					}
				}
					break;

				default:
					res = lhs.fileName.compareTo(rhs.fileName);
					break;
				}

				if (settings.sortDir == 1) {
					res = -res;
				}
				return res;
			}
		});
	}

	/**
	 * Starts a fresh guard recorder on each call and shows a short toast when it cannot start; the
	 * guard stays open until releaseGuard stops it.
	 */
	public void checkOtherRecorder() {
		try {
			recordingGuard = new AudioRecorder(this);
			if (!recordingGuard.startRecording()) {
				Toast.makeText(this,
						R.string.err_another_app_is_recording,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}
}
