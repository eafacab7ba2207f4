package com.android.misoundrecorder;

import common.AppUtils;

/**
 * Recorder state shared between the recording services and the screens: whether a recording is
 * running, the file it writes, the removable SD card, and the free-space texts that
 * UtilsFun.checkSpaceAndSaveValue fills in.
 */
public class RecorderService {
    /** Root of the removable SD card, or null when there is none; looked up when this class is first used. */
    public static String pathExtSDCard = AppUtils.getSdCardPath();
    /** Set when a recording is handed to the cut editor. */
    public static boolean isStartCut = false;
    /** True when the free space could not be computed; the texts below are then not shown. */
    public static boolean isCantCalFreeSpace = true;
    /**
     * Empty until UtilsFun.checkSpaceAndSaveValue fills them.
     */
    public static String storageMemory = "";
    public static String storageMemorySDCard = "";
    /** Remaining recording time, as ", 12h 05m)": readers drop the first two characters. */
    public static String storageTime = ", ";
    /**
     * Updated only when a card is found, so without one the last values stay.
     */
    public static String storageTimeSDCard = ", ";

    /**
     * Static, so this state is shared by every screen and service in the process and is lost when
     * the process ends.
     */
    private static boolean recording = false;
    private static String filePath;

    public static boolean isRecording() {
        return recording;
    }

    public static void setRecording(boolean isRecording) {
        recording = isRecording;
    }

    /** Path of the file being (or last) recorded, or null. */
    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {
        // May be null when no file is known.
        filePath = path;
    }
}
