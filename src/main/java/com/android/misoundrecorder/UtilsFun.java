package com.android.misoundrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaScannerConnection;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.util.Locale;

import common.AppUtils;

import fenvarex.microphone.recording.app.R;

/**
 * Helpers of the recordings screens: bundle keys, renaming, media-scanner updates, warnings and
 * the free-space / remaining-time texts kept in RecorderService.
 */
public class UtilsFun {
    public static final String EXTRACT_FILE_INFO = "extract_file_info";
    public static final String EXTRACT_FILE_INFO_POST = "extract_file_info_post";
    public static final String EXTRACT_KIND_INFO = "extract_kind_info";

    /** True while a single file (an opened path or a cut result) plays instead of the list. */
    public static boolean isCutFile = false;

    /** Characters a file name may not contain. */
    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

    /** Tells the media store that the file at path was added, changed or removed. */
    public static void sendBroadcastFile(Context context, String path) {
        // A null MIME type lets the scanner go by the extension; with no callback, completion is
        // not reported.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static String cutSpaceCharFirst(String text) {
        // Removes only leading spaces; tabs and trailing spaces stay. A text of only spaces
        // becomes empty.
        while (text.startsWith(" ")) {
            text = text.substring(1);
        }
        return text;
    }

    /** True when the text holds a character that a file name may not contain. */
    public static boolean hasInvalidNameChar(String text) {
        for (char c : text.toCharArray()) {
            // Any one listed character rejects the whole text: "a/b" fails on '/'.
            if (INVALID_NAME_CHARS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames parentDir/oldFileName to parentDir/newName + extension. Returns false for an empty
     * or invalid name, an existing target, or a failed rename.
     */
    public static boolean renameFileUtils(Context context, Dialog dialog, String parentDir, String oldFileName,
                                          String newName, String extension) {
        // A name of only spaces is rejected, but spaces around an otherwise valid name are kept in
        // the file name.
        if (newName.trim().length() == 0 || hasInvalidNameChar(newName)) {
            return false;
        }
        // extension is appended with no separator, so "take" and ".m4a" give "take.m4a".
        File newFile = new File(parentDir + "/" + newName + extension);
        // An existing file is never overwritten; the caller gets false, as for any other failure.
        if (newFile.exists()) {
            return false;
        }
        if (!new File(parentDir + "/" + oldFileName).renameTo(newFile)) {
            return false;
        }
        // The dialog closes only after a successful rename, so the user can still correct the
        // name.
        if (dialog != null) {
            dialog.dismiss();
        }
        return true;
    }

    public static void dialogWarning(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The note shown under a save location: internal storage or SD card. */
    public static String noteStorage(Context context, boolean isSdCard) {
        return context.getString(isSdCard ? R.string.note_storage_sd_card : R.string.note_storage_internal);
    }

    /**
     * Looks up the removable SD card when none is known yet, then computes the free space and the recording time it
     * leaves (at the current sample rate and channel mode, 16-bit PCM) for path and for the card,
     * and stores the texts in RecorderService.
     */
    public static void checkSpaceAndSaveValue(Context context, String path) {
        // The lookup is repeated on every call while none is known, so a card inserted later is
        // picked up.
        if (RecorderService.pathExtSDCard == null) {
            RecorderService.pathExtSDCard = AppUtils.getSdCardPath();
        }
        try {
            long free = new StatFs(path).getAvailableBytes();
            RecorderService.storageMemory = Formatter.formatFileSize(context, free);
            RecorderService.storageTime = recordTimeText(context, free);
            // Without a card the SD texts keep their last values.
            if (RecorderService.pathExtSDCard != null) {
                long freeSd = new StatFs(RecorderService.pathExtSDCard).getAvailableBytes();
                RecorderService.storageMemorySDCard = Formatter.formatFileSize(context, freeSd);
                RecorderService.storageTimeSDCard = recordTimeText(context, freeSd);
            }
            RecorderService.isCantCalFreeSpace = false;
        } catch (Exception e) {
            RecorderService.isCantCalFreeSpace = true;
        }
    }

    private static String recordTimeText(Context context, long freeBytes) {
        int channels = SoundRecorderPreferenceActivity.getMode(context) == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        // 16-bit PCM is 2 bytes per sample: 44100 Hz stereo gives 176400 bytes per second. 2L
        // keeps the product in long.
        long bytesPerSecond = SoundRecorderPreferenceActivity.getSampleRate(context) * 2L * channels;
        // Whole minutes, rounded down: 1073741824 bytes at 176400 bytes per second gives 6086 s,
        // so 101 minutes.
        long minutes = freeBytes / bytesPerSecond / 60;
        // 101 minutes gives ", 1h 41m)". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, ", %dh %02dm)", minutes / 60, minutes % 60);
    }
}
