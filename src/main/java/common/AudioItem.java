package common;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.Serializable;

/**
 * One recording of the list: its file, whether it is ticked in select mode, and its duration,
 * read once when first asked for.
 */
public class AudioItem implements Serializable {
    private final File file;
    private boolean selected = false;
    /**
     * -1 means not read yet; 0 after a failed read, so a bad file is not read again.
     */
    private long duration = -1;

    public AudioItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Duration in ms, 0 when it cannot be read. */
    public long getDuration() {
        if (duration < 0) {
            // Set to 0 first, so that any failure below leaves 0 and the read is not retried.
            duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                // extractMetadata may return null; parseLong then throws and the duration stays 0.
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                // unreadable file: 0
            } finally {
                try {
                    // Released in every case so the native retriever is not kept open.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return duration;
    }
}
