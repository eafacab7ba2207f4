package common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import fenvarex.microphone.recording.app.R;
import fenvarex.microphone.recording.app.VoicerecApp;

/**
 * Helpers shared by the screens and services: banner placement, sharing and copying recordings,
 * toasts, starting the recording services and finding the removable SD card.
 */
public class AppUtils {
    /**
     * Puts the banner into the container. The same AdView is moved between containers (the screen
     * and its dialogs), so it is taken out of its old parent first.
     */
    public static void addAdView(LinearLayout container, AdView adView) {
        // A view can have only one parent; adding it while it is still attached elsewhere throws
        // IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Cleared first so the container holds only this banner.
        container.removeAllViews();
        container.addView(adView);
    }

    /**
     * Opens the share chooser for one recording, as the main screen shares it (VoicerecApp.shareFiles).
     */
    public static void shareFile(Context context, File file) {
        // context must be an Activity of this app: it is cast to Activity, and its application to
        // VoicerecApp.
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(file.getPath());
        ((VoicerecApp) context.getApplicationContext()).shareFiles(paths, (Activity) context);
    }

    public static void showSelectItemWarning(Context context) {
        Toast.makeText(context, context.getString(R.string.select_item_warning), Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies src to dest. Returns false without copying when dest already exists.
     */
    public static boolean copyFileToSdCard(Context context, String src, String dest) throws IOException {
        File destFile = new File(dest);
        // An existing dest is never overwritten.
        if (destFile.exists()) {
            return false;
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                // Copied in 8 KB chunks until read returns -1 at end of file.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed even when a read or write fails; the IOException still
                // reaches the caller, and a partly written dest is left behind.
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a recording service; from Android O on as a foreground service, which then calls
     * startForeground itself.
     */
    public static void serviceStart(Context context, Intent intent) {
        // Below Android O this is a plain startService.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Root of a removable SD card mounted under /storage, or null when there is none.
     */
    public static String getSdCardPath() {
        // listFiles returns null when /storage cannot be listed.
        File[] volumes = new File("/storage").listFiles();
        if (volumes == null) {
            return null;
        }
        for (File volume : volumes) {
            try {
                // Folders that are not storage volumes throw IllegalArgumentException and are
                // skipped; the first removable volume found wins.
                if (Environment.isExternalStorageRemovable(volume)) {
                    return volume.getPath();
                }
            } catch (IllegalArgumentException e) {
                // not a storage volume
            }
        }
        return null;
    }
}
