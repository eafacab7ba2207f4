package common;

/**
 * Whether list playback is active, shared by the list screen and the player screen.
 */
public class PlaybackFlags {
    /**
     * Static, so both screens see one value. It is false at process start.
     */
    private static boolean active = false;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
