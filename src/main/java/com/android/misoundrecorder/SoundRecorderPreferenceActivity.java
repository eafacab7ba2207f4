/*
 * Stores and reads the sound recorder's settings through Android SharedPreferences, using only
 * static getter and setter pairs that keep no state between calls except the last SD card path.
 * The settings cover audio format and bitrate, channel mode and sample rate, the save folder and
 * earlier folders, list sorting, an auto-record time window, a password lock, playback repeat
 * options, file name prefixes and gain. Values are spread over the default preferences and four
 * named files, so a getter and its setter must use the same file and key. Every setter writes with
 * commit, which blocks until the value is on disk. Several numbers are kept as strings and parsed
 * with Integer.parseInt, so a non-numeric stored string makes the getter throw
 * NumberFormatException.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.preference.PreferenceManager;

import common.AppUtils;

import fenvarex.microphone.recording.app.R;

/**
 * Every member is static and each method fetches its SharedPreferences afresh on each call, so
 * callers need no setup and there is no call order to keep.
 */
public class SoundRecorderPreferenceActivity {
    private static final String KEY_IS_HANDLER_DBGAIN = "pref_key_is_handler_dbgain";
    private static final String KEY_DBGAIN = "pref_key_dbgain";
    /**
     * Name of a private preferences file, not a key: it holds the custom save path written by
     * setChangSavePath and the earlier paths written by setPathRecorderOld.
     */
    public static final String PATH_LOCATION_RECORDER = "location_recorder";
    private static final String SAVE_LOCATION = "pref_key_save_location";
    private static final String KEY_SAVE_PATH_OLD_1 = "path_recorder_old_1";
    private static final String KEY_SAVE_PATH_OLD_2 = "path_recorder_old_2";
    private static final String KEY_SAVE_PATH_OLD_3 = "path_recorder_old_3";
    /**
     * Key in the PATH_LOCATION_RECORDER file that holds the position number last passed to
     * setPathRecorderOld.
     */
    public static final String KEY_TURN_PATH_OLD = "int_turn_path_old";
    private static final String SAVE_FOLDER_NAME = "pref_key_save_path";
    private static final String LOCALIZATION = "pref_key_localization";
    private static final String SAMPLE_RATE = "pref_key_sample_rate";
    private static final String MODE = "pref_key_mode";
    private static final String QUALITY = "pref_key_quality";
    private static final String RECORD_TYPE = "pref_key_record_type";
    private static final String KEY_IS_PREFIX = "pref_key_is_prefix_file";
    private static final String KEY_AUTO_NEXT = "pref_key_auto_next";
    private static final String KEY_REPEAT_ONE = "pref_key_repeat_one";
    private static final String KEY_REPEAT_ALL = "pref_key_repeat_all";
    /**
     * The keys SORT_ASCENDING, PREF_KEY_SORT_DIRECTION and SORT_TYPE all live in the default
     * preferences.
     */
    public static final String SORT_ASCENDING = "sort_ascending";
    public static final String PREF_KEY_SORT_DIRECTION = "pref_key_sort_direction";
    public static final String SORT_TYPE = "pref_soft_type";
    /**
     * Sort codes stored as an int under SORT_TYPE; getSortType returns SORT_TYPE_DATE when nothing
     * is stored.
     */
    public static final int SORT_TYPE_DATE = 1;
    public static final int SORT_TYPE_DURATION = 3;
    public static final int SORT_TYPE_NAME = 2;
    public static final int SORT_TYPE_SIZE = 4;
    public static final String PREF_KEEP_SCREEN_ALWAY_ON = "pref_keep_screen_alway_on";
    public static final String PREF_KEEP_NOTIFICATION = "pref_keep_notification";
    /**
     * Extension codes stored as an int in the TYPE_FILE file by setExtension; they are separate
     * from the string RECORD_TYPE value in the default preferences that getIsOgg and getIs3gp
     * read.
     */
    public static final int EXTENSION_MP3 = 0;
    public static final int EXTENSION_WAV = 1;
    public static final String PREF_KEY_PASS_ENABLE = "pref_key_pass_enable";
    public static final String PREF_KEY_PASS = "pref_key_pass";
    /**
     * Name of the private file holding the password and its on/off flag, kept apart from the
     * default preferences.
     */
    public static final String PREF_NAME = "toh_pref";

    /**
     * Name of the private file holding the prefix, gain, playback and list counter settings
     * further down.
     */
    public static final String Preference_Recorder = "recorder_preference";
    private static final String PREFIX_FILE_RECORDER = "pref_key_prefix_file";
    private static final String COUNT_PREFIX_FILE = "pref_key_count_prefix_file";
    private static final String KEY_COUNT_SHOW_ADS_LISTVIEW = "pref_key_show_ads_listview";
    /**
     * Overwritten on every getSavePath call with the current result of AppUtils.getSdCardPath,
     * which may be null.
     */
    private static String sDCardsPath;

    /**
     * The QUALITY choice is stored as a string code. It maps 0 to 160, 2 to 128, 5 to 64, 7 to 32
     * and 9 to 16. Any other number, such as "3", falls through to 128, the same value the default
     * "2" gives.
     */
    public static int getBitrate(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int quality = Integer.parseInt(prefs.getString(QUALITY, "2"));
        if (0 == quality) {
            return 160;
        } else if (2 == quality) {
            return 128;
        } else if (5 == quality) {
            return 64;
        } else if (7 == quality) {
            return 32;
        } else if (9 == quality) {
            return 16;
        }
        return 128;
    }

    public static int getQuality(Context ctx) {
        return 5;
    }

    /**
     * MODE is stored as a string (setChanelConfig writes "" + value), so this parses it back to an
     * int. Unset gives 16.
     */
    public static int getMode(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int mode = Integer.parseInt(prefs.getString(MODE, "16"));
        return mode;
    }

    /**
     * True for every RECORD_TYPE other than "0", so a stored "2" makes both this and getIs3gp
     * true. A caller that branches on both must test getIs3gp first to tell the two apart.
     */
    public static boolean getIsOgg(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean isOgg = !prefs.getString(RECORD_TYPE, "0").equals("0");
        return isOgg;
    }

    public static boolean getIs3gp(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(RECORD_TYPE, "0").equals("2");
    }

    public static float getScale(Context ctx) {
        return 1;
    }

    /**
     * Returns the raw choice string; getSavePath treats "0" as primary external storage and any
     * other value as the SD card.
     */
    public static String getSaveLocation(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String saveLocation = prefs.getString(SAVE_LOCATION, "0");
        return saveLocation;
    }

    /**
     * Builds root + "/" + the file_path resource. For example, a location of "1" with an SD path
     * of "/storage/X" gives "/storage/X/" plus that folder name. If the location is "0" or no SD
     * card path is found, the root is the primary external storage directory.
     */
    public static String getSavePath(Context ctx) {
        String path = "";
        // Refreshed on each call so that a card added or removed since the last call is picked up.
        sDCardsPath = AppUtils.getSdCardPath();
        if(getSaveLocation(ctx).equals("0") || sDCardsPath == null){
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }else{
            path = sDCardsPath;
        }
        return path + "/" + ctx.getResources().getString(R.string.file_path);
    }
    /**
     * Makes sure the stored path ends in the recorder folder name from the file_path resource. It
     * appends that name unless the text after the last '/' already equals it. For example, with a
     * folder name of Rec, "/sdcard/Music" becomes "/sdcard/Music/Rec" and "/sdcard/Rec" stays as
     * it is. A path with no '/' is compared whole, because lastIndexOf returns -1 and substring(0)
     * keeps the full string.
     */
    public static void setChangSavePath(Context ctx, String path) {
        SharedPreferences mPreferences = ctx.getSharedPreferences(PATH_LOCATION_RECORDER, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        String recorderDefault = ctx.getResources().getString(R.string.file_path);
        String dirName = path.substring(path.lastIndexOf("/")+1);
        if ((!dirName.equals(recorderDefault))){
            path = path + "/" + recorderDefault;
        }
        // The literal key "location_recoder" must match the one getChangSavePath reads, and it
        // differs from the PATH_LOCATION_RECORDER file name.
        editor.putString("location_recoder", path);
        // commit writes synchronously on the calling thread, so the new path is on disk before the
        // method returns.
        editor.commit();
    }
    /**
     * Produces the same string that getChangSavePath returns when no custom path has been saved.
     */
    public static String getPathDefault(Context ctx) {
        String path = Environment.getExternalStorageDirectory().toString();
        String recorderDefault = ctx.getResources().getString(R.string.file_path);
        path = path + "/" + recorderDefault;
        return path;
    }
    /**
     * Returns the path saved by setChangSavePath, or external storage + "/" + the file_path
     * resource if none was saved. It reads a different file from getSavePath, so the two can
     * disagree.
     */
    public static String getChangSavePath(Context ctx) {
        String pathDefault = Environment.getExternalStorageDirectory().toString();
        String recorderDefault = ctx.getResources().getString(R.string.file_path);
        SharedPreferences mPreferences = ctx.getSharedPreferences(PATH_LOCATION_RECORDER, Context.MODE_PRIVATE);
        String path = mPreferences.getString("location_recoder", pathDefault + "/" + recorderDefault);
        return path;
    }
    /**
     * Same construction as getPathDefault, but with the file_path_v9 resource as the folder name.
     */
    public static String getV9pathDefault(Context ctx) {
        String path = Environment.getExternalStorageDirectory().toString();
        String recorderV9 = ctx.getResources().getString(R.string.file_path_v9);
        path = path + "/" + recorderV9;
        return path;
    }

    /**
     * The auto-record hours and minutes are kept as strings in the default preferences; each
     * getter returns PREF_NULL_VALUE when a value was never set, so callers detect "unset" by
     * comparing with it rather than with null.
     */
    public static String PREF_ENABLE_AUTO_RECORD = "pref_enable_auto_record";
    public static String PREF_AUTO_RECORD_START_HOUR = "pref_auto_record_start_hour";
    public static String PREF_AUTO_RECORD_START_MINUTE = "pref_auto_record_start_minute";
    public static String PREF_AUTO_RECORD_END_HOUR = "pref_auto_record_end_hour";
    public static String PREF_AUTO_RECORD_END_MINUTE = "pref_auto_record_end_minute";
    public static String PREF_NULL_VALUE = "NULL_VALUE";

    /**
     * The stored boolean is boxed into Boolean and unboxed on return; unset gives false.
     */
    public static boolean isEnableAutoRecord(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean enable = prefs.getBoolean(PREF_ENABLE_AUTO_RECORD, false);
        return enable;
    }

    /**
     * Returns the literal PREF_NULL_VALUE text when no start hour has been saved.
     */
    public static String getAutoRecordStartHour(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hour = prefs.getString(PREF_AUTO_RECORD_START_HOUR, PREF_NULL_VALUE);
        return hour;
    }

    public static String getAutoRecordStartMinute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String minute = prefs.getString(PREF_AUTO_RECORD_START_MINUTE, PREF_NULL_VALUE);
        return minute;
    }

    public static String getAutoRecordEndHour(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hour = prefs.getString(PREF_AUTO_RECORD_END_HOUR, PREF_NULL_VALUE);
        return hour;
    }

    public static String getAutoRecordEndMinute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String minute = prefs.getString(PREF_AUTO_RECORD_END_MINUTE, PREF_NULL_VALUE);
        return minute;
    }

    /**
     * Each auto-record setter writes one key and commits it on its own, so setting a full window
     * takes five separate disk writes.
     */
    public static void setAutoRecordEnable(Context context, boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_ENABLE_AUTO_RECORD, enable);
        editor.commit();
    }

    public static void setAutoRecordStartHour(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(PREF_AUTO_RECORD_START_HOUR, value);
        editor.commit();
    }

    public static void setAutoRecordStartMinute(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(PREF_AUTO_RECORD_START_MINUTE, value);
        editor.commit();
    }

    public static void setAutoRecordEndHour(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(PREF_AUTO_RECORD_END_HOUR, value);
        editor.commit();
    }

    public static void setAutoRecordEndMinute(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(PREF_AUTO_RECORD_END_MINUTE, value);
        editor.commit();
    }

    /**
     * Writes the int as a string under MODE so that getMode's getString and parseInt can read it
     * back. Storing it with putInt instead would make getString throw ClassCastException.
     */
    public static void setChanelConfig(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(MODE, "" + value);
        editor.commit();
    }

    /**
     * Stored as a string for the same reason as MODE. getSampleRate parses it and falls back to
     * 44100 when it is unset.
     */
    public static void setSampleRate(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(SAMPLE_RATE, "" + value);
        editor.commit();
    }

    public static int getSampleRate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(SAMPLE_RATE, "44100"));

    }

    /**
     * Reads an int key, so a value under SORT_TYPE must only ever be written with putInt, as
     * setSortType does.
     */
    public static int getSortType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int sortType = prefs.getInt(SORT_TYPE, SORT_TYPE_DATE);
        return sortType;
    }

    public static void setSortType(Context context, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt(SORT_TYPE, type);
        editor.commit();
    }

    /**
     * Unset gives false; setKeepScreenOn writes the same key in the default preferences.
     */
    public static boolean getKeepScreenOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean on = prefs.getBoolean(PREF_KEEP_SCREEN_ALWAY_ON, false);
        return on;
    }

    public static void setKeepScreenOn(Context context, boolean on) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEEP_SCREEN_ALWAY_ON, on);
        editor.commit();
    }

    /**
     * Unset gives false; pairs with setKeepNotification on the same key.
     */
    public static boolean getKeepNotification(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean on = prefs.getBoolean(PREF_KEEP_NOTIFICATION, false);
        return on;
    }

    public static void setKeepNotification(Context context, boolean on) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEEP_NOTIFICATION, on);
        editor.commit();
    }

    /**
     * Reads from the PREF_NAME file, not the default preferences, and returns PREF_NULL_VALUE when
     * no password has been saved.
     */
    public static String getPass(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String pass = prefs.getString(PREF_KEY_PASS, PREF_NULL_VALUE);
        return pass;
    }

    public static void setPass(Context context, String pass) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(PREF_KEY_PASS, pass);
        editor.commit();
    }

    /**
     * Lock flag in the same PREF_NAME file; unset gives false whether or not a password is stored.
     */
    public static boolean getPassEnable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean passEnable = prefs.getBoolean(PREF_KEY_PASS_ENABLE, false);
        return passEnable;
    }

    public static void setPassEnable(Context context, boolean passEnable) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_PASS_ENABLE, passEnable);
        editor.commit();
    }

    /**
     * Stores the code as a string under RECORD_TYPE. A 0 makes both getIsOgg and getIs3gp false, a
     * 2 makes both true, and any other value makes only getIsOgg true.
     */
    public static void setIsOgg(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(RECORD_TYPE, "" + value);
        editor.commit();
    }

    /**
     * PREF_KEY_SORT_DIRECTION and SORT_ASCENDING are two separate boolean keys, both defaulting to
     * false; writing one does not change the other.
     */
    public static void setSortDirection(Context context, boolean flag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_SORT_DIRECTION, flag);
        editor.commit();
    }

    public static boolean getSortDirection(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sort = prefs.getBoolean(PREF_KEY_SORT_DIRECTION, false);
        return sort;
    }

    public static void setSortAscending(Context context, boolean flag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(SORT_ASCENDING, flag);
        editor.commit();
    }

    public static boolean getSortAscending(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sort = prefs.getBoolean(SORT_ASCENDING, false);
        return sort;
    }

    /**
     * The label depends only on the sample rate: 11025, 16000, 22050 and 44100 map to "11 kHz",
     * "16 kHz", "22 kHz" and "44 kHz". Any other rate, such as 48000, returns an empty string.
     * getMode is still called, so a non-numeric MODE value throws here too.
     */
    public static String showQuality(Context context) {
        int mode = getMode(context);
        int sampleRate = getSampleRate(context);
        String quality = "";
        if (11025 == sampleRate) {
            quality = "11 kHz";
        } else if (16000 == sampleRate) {
            quality = "16 kHz";
        } else if (22050 == sampleRate) {
            quality = "22 kHz";
        } else if (44100 == sampleRate) {
            quality = "44 kHz";
        }

        return quality;
    }

    /**
     * Positions 1 to 3 select one of three stored path slots. Any other position, such as 4,
     * writes the path into slot 1 but still records 4 under KEY_TURN_PATH_OLD.
     */
    public static void setPathRecorderOld(Context context, String path, int position) {
        SharedPreferences mPreferences = context.getSharedPreferences(PATH_LOCATION_RECORDER, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        String pathKey = KEY_SAVE_PATH_OLD_1;
        if(position == 1){
            pathKey = KEY_SAVE_PATH_OLD_1;
        }else if (position == 2){
            pathKey = KEY_SAVE_PATH_OLD_2;
        }else if (position == 3){
            pathKey = KEY_SAVE_PATH_OLD_3;
        }
        // The position and the path go into one editor, so a single commit saves both together.
        editor.putInt(KEY_TURN_PATH_OLD, position);
        editor.putString(pathKey, path);
        editor.commit();
    }
    /**
     * Any type other than EXTENSION_WAV is saved as EXTENSION_MP3, so 5 is stored as 0. The int is
     * kept under the RECORD_TYPE key name but in the TYPE_FILE file, so it cannot clash with the
     * string of the same key name in the default preferences.
     */
    public static void setExtension (Context context, int type){
        SharedPreferences mPreferences = context.getSharedPreferences(TYPE_FILE, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        if(type == EXTENSION_WAV) {
            editor.putInt(RECORD_TYPE, EXTENSION_WAV);
        }else {
            editor.putInt(RECORD_TYPE, EXTENSION_MP3);
        }
        editor.commit();
     }
    /**
     * Returns EXTENSION_MP3 when nothing has been saved.
     */
    public static int getExtension(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(TYPE_FILE, Context.MODE_PRIVATE);
        int typeRecord = mPreferences.getInt(RECORD_TYPE, EXTENSION_MP3);
        return typeRecord;
    }

    /**
     * Name of the private file used by setExtension and getExtension.
     */
    public static final String TYPE_FILE = "pref_key_type_file";
    public static void setPrefixFile(Context context, String prefix){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putString(PREFIX_FILE_RECORDER, prefix);
        editor.commit();
    }
    /**
     * Falls back to the app_name string resource when no prefix has been saved.
     */
    public static String getPrefixFile(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        String prefix = mPreferences.getString(PREFIX_FILE_RECORDER, context.getString(R.string.app_name));
        return prefix;
    }
    public static void setCountPrefixFile(Context context, int count){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putInt(COUNT_PREFIX_FILE, count);
        editor.commit();
    }
    /**
     * The counter starts at 1 when it has never been written; this class only stores it and never
     * increments it.
     */
    public static int getCountPrefixFile(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        int countPre = mPreferences.getInt(COUNT_PREFIX_FILE, 1);
        return countPre;
    }

    public static void setIsPrefix(Context context, boolean isPrefix){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_PREFIX, isPrefix);
        editor.commit();
    }
    /**
     * Unset gives false; the prefix flag and the prefix text are separate keys in the same file.
     */
    public static boolean getIsPrefix(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        boolean isPrefix = mPreferences.getBoolean(KEY_IS_PREFIX, false);
        return isPrefix;
    }
    /**
     * Flag stored next to the gain value in Preference_Recorder. setDbGain and getDbGain do not
     * check it.
     */
    public static void setIsHandler(Context context, boolean isHandler){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_HANDLER_DBGAIN, isHandler);
        editor.commit();
    }
    public static boolean isHandler(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        boolean isHandler = mPreferences.getBoolean(KEY_IS_HANDLER_DBGAIN, false);
        return isHandler;
    }
    public static void setDbGain(Context context, int dbGain){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putInt(KEY_DBGAIN, dbGain);
        editor.commit();
    }
    /**
     * Unset gives 0; the number is returned exactly as setDbGain stored it, with no range check.
     */
    public static int getDbGain(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        int result = mPreferences.getInt(KEY_DBGAIN, 0);
        return result;
    }
    /**
     * Auto-next, repeat-one and repeat-all are independent booleans that all default to false, and
     * nothing here stops more than one of them being true.
     */
    public static void setAutoNext(Context context, boolean autoNext){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_AUTO_NEXT, autoNext);
        editor.commit();
    }
    public static boolean isAutoNext(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        boolean autoNext = mPreferences.getBoolean(KEY_AUTO_NEXT, false);
        return autoNext;
    }
    public static void setRepeatOne(Context context, boolean repeat){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_REPEAT_ONE, repeat);
        editor.commit();
    }
    public static boolean isRepeatOne(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        boolean repeatOne = mPreferences.getBoolean(KEY_REPEAT_ONE, false);
        return repeatOne;
    }
    public static void setRepeatAll(Context context, boolean repeat){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_REPEAT_ALL, repeat);
        editor.commit();
    }
    public static boolean isRepeatAll(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        boolean repeatAll = mPreferences.getBoolean(KEY_REPEAT_ALL, false);
        return repeatAll;
    }
    /**
     * Plain int counter in Preference_Recorder; unset gives 0 and callers must do any incrementing
     * or resetting themselves.
     */
    public static void setCountShowAdsListView(Context context, int count){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        Editor editor = mPreferences.edit();
        editor.putInt(KEY_COUNT_SHOW_ADS_LISTVIEW, count);
        editor.commit();
    }
    public static int getCountShowAdsListView(Context context){
        SharedPreferences mPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
        int count = mPreferences.getInt(KEY_COUNT_SHOW_ADS_LISTVIEW, 0);
        return count;
    }
}
