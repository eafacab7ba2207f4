/*
 * Turns a SoundFile's per-frame gains into bar heights and paints the visible window of them.
 * setSoundFile builds the frame heights once. A draw rebuilds the per-pixel heights only after a
 * zoom change, a new file or a release, then paints bars from offset onward, the time grid and the
 * playback line. Selection, offset and playback position are plain pixel values that setLevel
 * rescales on zoom. Conversions between seconds, milliseconds and pixels all go through frames per
 * second times the current zoom factor.
 */
package fenvarex.microphone.recording.app.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import common.SoundFile;

import fenvarex.microphone.recording.app.R;

/**
 * Draws the frame gains of a SoundFile as vertical bars, with the selection, the playback
 * position and a time grid. Positions are pixels at the current zoom level; each zoom level
 * doubles the pixels per frame of the one before. Touches and flings go to the listener, which
 * scrolls the view through setParameters.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformUp();

        void waveformFling(float vx);

        void waveformDraw();

        void waveformReset();
    }

    /** Pixels per frame at each zoom level. */
    private static final double[] ZOOM_FACTORS = {1 / 64.0, 1 / 32.0, 1 / 16.0, 1 / 8.0, 1 / 4.0, 1 / 2.0, 1, 2, 4};
    /**
     * Index 6 is one pixel per frame; setSoundFile returns to it for each new file.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 6;
    /** Seconds between time-grid lines; the first at least 50 dp apart is used. */
    private static final int[] GRID_INTERVALS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600};

    private final Paint gridPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final Paint timecodePaint = new Paint();
    private final GestureDetector gestureDetector;

    private WaveformListener listener;
    private int sampleRate;
    private int samplesPerFrame;
    private int numFrames;
    /** Smoothed frame gains scaled to 0..255; null until setSoundFile and after release. */
    private int[] frameHeights;
    /** Bar height of each pixel at the current zoom level, built on the next draw. */
    private int[] pixelHeights;
    private int zoomLevel = DEFAULT_ZOOM_LEVEL;
    private int offset;
    private int selectionStart;
    private int selectionEnd;
    private int playbackPos = -1;
    private float density = 1f;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        gridPaint.setColor(getResources().getColor(R.color.editor_wave_grid));
        selectedPaint.setColor(getResources().getColor(R.color.editor_wave_selected));
        unselectedPaint.setColor(getResources().getColor(R.color.editor_wave_unselected));
        backgroundPaint.setColor(getResources().getColor(R.color.editor_wave_background));
        playbackPaint.setColor(getResources().getColor(R.color.editor_wave_playback));
        playbackPaint.setStrokeWidth(2f);
        timecodePaint.setColor(getResources().getColor(R.color.editor_wave_timecode));
        timecodePaint.setAntiAlias(true);
        timecodePaint.setTextSize(12f);
        // Only flings are handled here. Returning true marks the event that ends a fling as
        // consumed, which onTouchEvent relies on.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (listener != null) {
                    listener.waveformFling(vx);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * gains must hold at least numFrames entries. Smoothing example: gains 0, 30, 60 give averages
     * 15, 30, 45 (edge frames average two values), and scaling to the maximum 45 gives 85, 170,
     * 255.
     */
    public void setSoundFile(SoundFile soundFile) {
        sampleRate = soundFile.getSampleRate();
        samplesPerFrame = soundFile.getSamplesPerFrame();
        numFrames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        // Each frame is averaged with its neighbours, then scaled so the loudest is 255.
        double[] smoothed = new double[numFrames];
        double max = 0;
        for (int i = 0; i < numFrames; i++) {
            int from = Math.max(0, i - 1);
            int to = Math.min(numFrames - 1, i + 1);
            double sum = 0;
            for (int k = from; k <= to; k++) {
                sum += gains[k];
            }
            smoothed[i] = sum / (to - from + 1);
            max = Math.max(max, smoothed[i]);
        }
        frameHeights = new int[numFrames];
        for (int i = 0; i < numFrames; i++) {
            // All-zero gains or zero frames leave max at 0; the check avoids a division by zero
            // and gives flat bars.
            frameHeights[i] = max > 0 ? (int) (255 * smoothed[i] / max) : 0;
        }
        zoomLevel = DEFAULT_ZOOM_LEVEL;
        pixelHeights = null;
    }

    public boolean isInitialized() {
        return frameHeights != null;
    }

    /** Sets the text size of the time grid for the density. */
    public void updateDensity(float density) {
        this.density = density;
        timecodePaint.setTextSize(12 * density);
        invalidate();
    }

    /**
     * Whole waveform width in pixels at the current level, rounded up: 1000 frames at level 0
     * (1/64) give ceil(15.625) = 16.
     */
    public int maxPos() {
        if (!isInitialized()) {
            return 0;
        }
        return (int) Math.ceil(numFrames * ZOOM_FACTORS[zoomLevel]);
    }

    public boolean canZoomIn() {
        return isInitialized() && zoomLevel < ZOOM_FACTORS.length - 1;
    }

    /**
     * Zooming out is allowed only while the waveform at the current level is wider than the view,
     * so it stops once the whole file fits.
     */
    public boolean canZoomOut() {
        return isInitialized() && zoomLevel > 0 && maxPos() > getMeasuredWidth();
    }

    public void zoomIn() {
        if (canZoomIn()) {
            setLevel(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            setLevel(zoomLevel - 1);
        }
    }

    /** Changes the level and rescales the selection and the offset around the view centre. */
    private void setLevel(int level) {
        // Ratio of new to old pixels per frame: 2 for one level in, 0.5 for one level out.
        double scale = ZOOM_FACTORS[level] / ZOOM_FACTORS[zoomLevel];
        zoomLevel = level;
        selectionStart = (int) Math.round(selectionStart * scale);
        selectionEnd = (int) Math.round(selectionEnd * scale);
        int halfWidth = getMeasuredWidth() / 2;
        // Keeps the waveform point at the view centre in place: offset 100 with half width 200
        // puts the centre at 300, which becomes 600 after one level in, so the new offset is 400.
        // Only the left side is clamped.
        offset = (int) Math.round((offset + halfWidth) * scale) - halfWidth;
        if (offset < 0) {
            offset = 0;
        }
        // The cached heights belong to the old level, so they are dropped and rebuilt on the next
        // draw.
        pixelHeights = null;
        invalidate();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Steps one level at a time and stops as soon as a gate refuses, so the final level can differ
     * from the one asked for; without a sound file nothing changes.
     */
    public void setZoomLevel(int level) {
        while (zoomLevel < level && canZoomIn()) {
            zoomIn();
        }
        while (zoomLevel > level && canZoomOut()) {
            zoomOut();
        }
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * No invalidate here, so the new values show on the next draw.
     */
    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    /** The playback cursor in pixels, or -1 for none. */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    private double framesPerSecond() {
        return (double) sampleRate / samplesPerFrame;
    }

    public int secondsToFrames(double seconds) {
        if (!isInitialized()) {
            return 0;
        }
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    /**
     * With 8000 Hz and 800 samples per frame (10 frames per second) at level 6, 2.5 s give 25.5,
     * truncated to 25; at level 7 they give 50. Adding 0.5 before the cast rounds non-negative
     * values to the nearest pixel.
     */
    public int secondsToPixels(double seconds) {
        if (!isInitialized()) {
            return 0;
        }
        return (int) (seconds * framesPerSecond() * ZOOM_FACTORS[zoomLevel] + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        if (!isInitialized()) {
            return 0;
        }
        return pixels / (framesPerSecond() * ZOOM_FACTORS[zoomLevel]);
    }

    /**
     * 1500 ms at 10 frames per second and level 6: 1500 * 10 / 1000 = 15, plus 0.5 and truncation
     * stays 15.
     */
    public int millisecsToPixels(int msecs) {
        if (!isInitialized()) {
            return 0;
        }
        return (int) (msecs * framesPerSecond() * ZOOM_FACTORS[zoomLevel] / 1000.0 + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        if (!isInitialized()) {
            return 0;
        }
        return (int) (pixels * 1000.0 / (framesPerSecond() * ZOOM_FACTORS[zoomLevel]) + 0.5);
    }

    /** Drops the sound file and the heights. Safe off the UI thread: it touches no view. */
    public void release() {
        // Afterwards isInitialized is false, so onDraw paints only the background and the
        // conversions return 0 until setSoundFile runs again.
        frameHeights = null;
        pixelHeights = null;
    }

    /** Bar heights per pixel: frames are interpolated when zoomed in and the loudest kept when zoomed out. */
    private int[] buildPixelHeights() {
        // At factor 1 and above, pixel p lies at frame p / factor, blended with the next frame: at
        // factor 2, pixel 3 is frame 1.5, halfway between frames 1 and 2. Below 1, pixel p takes
        // the loudest of frames p / factor up to (p + 1) / factor, cut at numFrames: at factor
        // 1/4, pixel 2 covers frames 8 to 11.
        double factor = ZOOM_FACTORS[zoomLevel];
        int[] heights = new int[maxPos()];
        for (int p = 0; p < heights.length; p++) {
            if (factor >= 1) {
                double position = p / factor;
                int frame = Math.min((int) position, numFrames - 1);
                int next = Math.min(frame + 1, numFrames - 1);
                double fraction = position - (int) position;
                heights[p] = (int) (frameHeights[frame] + (frameHeights[next] - frameHeights[frame]) * fraction);
            } else {
                int from = (int) (p / factor);
                int to = Math.min((int) ((p + 1) / factor), numFrames);
                for (int f = from; f < to; f++) {
                    heights[p] = Math.max(heights[p], frameHeights[f]);
                }
            }
        }
        return heights;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        // The heights are built on the first draw after a reset of the cache and reused while the
        // view only scrolls.
        int[] heights = pixelHeights;
        if (isInitialized()) {
            if (heights == null) {
                heights = buildPixelHeights();
                pixelHeights = heights;
            }
            int center = height / 2;
            // Stops at the view's right edge or the end of the waveform; positions below 0, from a
            // negative offset, are skipped.
            for (int x = 0; x < width && offset + x < heights.length; x++) {
                int pos = offset + x;
                if (pos < 0) {
                    continue;
                }
                Paint paint = pos >= selectionStart && pos < selectionEnd ? selectedPaint : unselectedPaint;
                // Heights 0..255 scale to at most center - 1: in a 201-pixel view the centre is
                // 100, so 255 gives 99 and the line runs from 1 to 200.
                int bar = heights[pos] * (center - 1) / 255;
                canvas.drawLine(x, center - bar, x, center + 1 + bar, paint);
            }
            drawTimeGrid(canvas, width, height);
            // Drawn after the bars and the grid so it lies on top, and only inside the visible
            // window.
            if (playbackPos >= offset && playbackPos < offset + width) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, height, playbackPaint);
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }

    /** A line and an "m:ss" label at whole intervals of at least 50 dp apart. */
    private void drawTimeGrid(Canvas canvas, int width, int height) {
        // Falls back to the largest interval when none reaches the spacing. At 10 frames per
        // second, level 6 and density 2, 50 dp is 100 pixels: 1, 2 and 5 s give 10, 20 and 50, so
        // 10 s is used.
        int interval = GRID_INTERVALS[GRID_INTERVALS.length - 1];
        for (int candidate : GRID_INTERVALS) {
            if (secondsToPixels(candidate) >= 50 * density) {
                interval = candidate;
                break;
            }
        }
        // First whole interval at or after the left edge: offset 250 pixels is 25 s, ceil(2.5) =
        // 3, so the first line is at 30 s.
        int firstSecond = (int) Math.ceil(pixelsToSeconds(offset) / interval) * interval;
        int maxPos = maxPos();
        for (int second = firstSecond; ; second += interval) {
            int pixel = secondsToPixels(second);
            int x = pixel - offset;
            if (x >= width || pixel > maxPos) {
                break;
            }
            canvas.drawLine(x, 0, x, height, gridPaint);
            // Minutes are not padded, seconds are: 75 s gives 1:15.
            String label = (second / 60) + ":" + String.format(Locale.US, "%02d", second % 60);
            canvas.drawText(label, x + 2 * density, timecodePaint.getTextSize(), timecodePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. Only the fling's last event returns true, so a
        // fling reaches waveformFling and skips waveformUp.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.waveformUp();
                break;
            default:
                break;
        }
        return true;
    }
}
