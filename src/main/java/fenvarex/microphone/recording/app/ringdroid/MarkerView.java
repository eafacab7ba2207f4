/*
 * Forwards touches, focus gains and key presses on a marker image to one MarkerListener, and falls
 * back to plain ImageView handling while none is set. A touch also requests focus for the marker,
 * and a gained focus is reported through markerFocus. Each key release ends an adjustment through
 * markerAdjustDone.
 */
package fenvarex.microphone.recording.app.ringdroid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end marker over the waveform. Drags report the raw screen x, because the marker
 * itself moves while it is dragged. The left and right keys step it, faster while a key is held.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float pos);

        void markerTouchMove(MarkerView marker, float pos);

        void markerTouchEnd(MarkerView marker);

        void markerLeft(MarkerView marker, int velocity);

        void markerRight(MarkerView marker, int velocity);

        void markerAdjustDone();

        void markerFocus(MarkerView marker);

        void markerReset(MarkerView marker);
    }

    private MarkerListener listener;
    /** Key presses since the key went down; the step grows with it. */
    private int keyRepeats;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    /**
     * Every action returns true once a listener is set, so the view keeps getting the move and up
     * events of the gesture; cancel and any other action are swallowed without a call.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                listener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.markerTouchEnd(this);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus && listener != null) {
            listener.markerFocus(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Any key down counts a repeat, handled or not. The step is (int) sqrt(1 + repeats / 2) with
     * integer division: 1 repeat gives 1, 6 give sqrt(4) = 2, 16 give sqrt(9) = 3. Centre and
     * Enter ask for a reset instead of a step.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null) {
            keyRepeats++;
            int velocity = (int) Math.sqrt(1 + keyRepeats / 2);
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    listener.markerLeft(this, velocity);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    listener.markerRight(this, velocity);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    listener.markerReset(this);
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any key release resets the count, so the next press steps by 1 again. It also ends the
     * adjustment for keys that onKeyDown did not handle.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyRepeats = 0;
        if (listener != null) {
            listener.markerAdjustDone();
        }
        return super.onKeyUp(keyCode, event);
    }
}
