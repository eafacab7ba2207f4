package common;

/**
 * Local broadcast sent when the recorder's last file was renamed or deleted.
 */
public class BroadcastActions {
    public static final String ACTION_PATH_CHANGED = "fenvarex.microphone.recording.app.ACTION_PATH_CHANGED";
    /**
     * Key of the path extra sent with ACTION_PATH_CHANGED.
     */
    public static final String EXTRA_PATH = "extra_path";
}
