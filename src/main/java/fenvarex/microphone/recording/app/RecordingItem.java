/*
 * Holds one recording file's path, name, size, modification time and duration, plus static helpers
 * for probing and formatting. setFile copies the metadata from a File but does not read the
 * duration, which stays -1 until PlayerFragment's DurationLoaderTask or setDurationText probes it.
 */
package fenvarex.microphone.recording.app;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.File;

public class RecordingItem {
    public String path = "";
    public String fileName = "";
    public long size = 0;
    public long lastModified = 0;
    public int durationMs = -1;

    public RecordingItem (){

    }
    public RecordingItem(File file) {
        setFile(file);
    }
    public RecordingItem(String path) {
        File file = new File(path);
        setFile(file);
    }
    public void setFile(File file) {
        path = file.getPath();
        fileName = file.getName();
        lastModified = file.lastModified();
        size = file.length();
    }
    public String getExtension () {
        return extensionOf(fileName);
    }
    public String getBaseName () {
        // Strips the last dot and whatever follows it, so "take.1.m4a" becomes "take.1"; a name
        // without a dot is returned unchanged.
        return fileName.replaceAll("\\.[^.]*$", "");
    }
    public static int probeDuration(String path) {
        // Returns 0 when the file cannot be opened or prepared, and the player is released in
        // every case.
        int retval = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
            retval = mp.getDuration();
            mp.reset();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mp.release();
        }
        return retval;
    }
    public static  String formatDuration(int durationValue) {
        String result = "";
        try {
            // Milliseconds become [h:]m:ss, with minutes zero-padded only when hours are shown:
            // 65000 gives "1:05" and 3725000 gives "1:02:05".
            int formatSec = durationValue/1000 % 60;
            int formatMin = durationValue/1000/60 % 60;
            int formatHour = durationValue/1000/60/60 % 24;
            result = (formatHour>0 ? formatHour+":" : "")+(formatHour>0 && formatMin<10 ? "0" : "")+((formatMin>0) ? formatMin : "0")+":"+(formatSec<10 ? "0" : "")+formatSec;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public static void setDurationText(final TextView textView, final String path, final RecordingItem item) {
        try {
            // The Handler binds to the calling thread's looper, so the TextView update runs there
            // while the probe runs on a new thread. durationMs is written on that background
            // thread before the message is sent.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    Integer retval = (Integer) message.obj;
                    textView.setText(RecordingItem.formatDuration(retval));
                }
            };
            Thread thread = new Thread() {
                @Override
                public void run() {
                    int retval = probeDuration(path);
                    Message message = handler.obtainMessage(1, retval);
                    item.durationMs = retval;
                    handler.sendMessage(message);
                }
            };
            thread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String getDurationText () {
        return formatDuration(durationMs);
    }
    public static String extensionOf (String path) {
        try {
            // Takes the text after the last dot and lowercases it, so "a.b.MP3" gives "mp3"; with
            // no dot, it returns an empty string.
            String[] pathParts = path.split("\\.");
            if (pathParts.length>1) return pathParts[pathParts.length-1].toLowerCase();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getSizeText () {
        return VoicerecApp.formatSize(this.size);
    }
    public String formatModified (VoicerecApp voicerecApp) {
        return voicerecApp.dateFormat.format(voicerecApp.timeHelper.toDate(lastModified, true));
    }

}
