/*
 * Subclasses the AndroidX FileProvider without changes, giving the app a provider class of its
 * own.
 */
package fenvarex.microphone.recording.app;

public class ShareFileProvider extends androidx.core.content.FileProvider {
}
