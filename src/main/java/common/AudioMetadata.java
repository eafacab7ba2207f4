package common;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Locale;

/**
 * The tags of an audio file. Without a title tag the title is the file name without its
 * extension; fileType is the extension in capitals and trackLength the length in seconds, or -1
 * when unknown.
 */
public class AudioMetadata {

    public String title;
    public String artist = "";
    public String album = "";
    public String fileType;
    public int trackLength = -1;

    public AudioMetadata(Context context, String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // A leading dot does not count as an extension: ".note" keeps the whole name as title and
        // gets an empty fileType.
        title = dot > 0 ? name.substring(0, dot) : name;
        // Locale.US keeps upper-casing independent of the device language, so "mp3" always gives
        // "MP3".
        fileType = dot > 0 ? name.substring(dot + 1).toUpperCase(Locale.US) : "";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty title tag is ignored so the file name stays; empty artist and album tags
            // are kept.
            if (tag != null && tag.length() > 0) {
                title = tag;
            }
            tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (tag != null) {
                artist = tag;
            }
            tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (tag != null) {
                album = tag;
            }
            tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (tag != null) {
                // Duration is in milliseconds and truncated: 2999 ms gives 2. A non-numeric value
                // throws, is caught below and leaves -1.
                trackLength = (int) (Long.parseLong(tag) / 1000);
            }
        } catch (Exception e) {
            // An untagged or unreadable file keeps the values taken from its name.
        } finally {
            try {
                // Release has its own try, so a failing release can't escape the constructor.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
