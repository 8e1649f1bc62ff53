/*
 * Turns raw input on a focusable image into listener calls: touch down, move and up become start,
 * move and release with the screen-level x; gaining focus is reported; d-pad and enter keys become
 * move or enter events. A key-down counter, reset on every key up, sizes each d-pad step. Every
 * call is skipped while no listener is set.
 */
package com.alredex.audiocutter.ui.widget.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A focusable selection handle. Touches, focus, d-pad keys and draws are reported to a
 * {@link MarkerListener}; holding a d-pad key moves the marker in growing steps.
 */
public class MarkerView extends ImageView {

    /** Receives the marker's touch, focus, key and draw events. */
    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float x);
        void onMarkerTouchMove(MarkerView marker, float x);
        void onMarkerReleased(MarkerView marker);
        void onMarkerFocus(MarkerView marker);
        void onMarkerMoveLeft(MarkerView marker, int pixelOffset);
        void onMarkerMoveRight(MarkerView marker, int pixelOffset);
        void onMarkerKeyUp();
        void onMarkerEnter(MarkerView marker);
        void onMarkerDrawn();
    }

    private MarkerListener listener;
    /** Key-down events (repeats included) since the last key up; drives the step size. */
    private int keyCount;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action ignores pointer-index bits; pointer down/up and ACTION_CANCEL fall to
        // default, so a cancelled gesture reports no release.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taking focus on touch triggers onFocusChanged, so the listener also hears
                // onMarkerFocus for the touched marker.
                requestFocus();
                if (listener != null) {
                    // getRawX is the screen x, so drag positions stay consistent even as the
                    // marker view itself moves under the finger.
                    listener.onMarkerTouchStart(this, event.getRawX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onMarkerTouchMove(this, event.getRawX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onMarkerReleased(this);
                }
                break;
            default:
                break;
        }

        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && listener != null) {
            listener.onMarkerFocus(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.onMarkerDrawn();
        }
    }

    /** D-pad left / right move the marker by a step that grows while the key is held. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Counted before the key code is checked, so any key, not just the d-pad, raises the count
        // until a key up.
        keyCount++;
        // Step is floor(sqrt(1 + keyCount / 2)): presses 1 to 5 give 1 (sqrt of 1.5 to 3.5), the
        // 6th gives 2 (sqrt 4), the 16th gives 3 (sqrt 9).
        int step = (int) Math.sqrt(1 + keyCount / 2.0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (listener != null) {
                    listener.onMarkerMoveLeft(this, step);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (listener != null) {
                    listener.onMarkerMoveRight(this, step);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (listener != null) {
                    listener.onMarkerEnter(this);
                }
                return true;
            default:
                // Other keys get ImageView's default handling.
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key up resets the count, so the next press starts again at a step of 1.
        keyCount = 0;
        if (listener != null) {
            listener.onMarkerKeyUp();
        }

        return super.onKeyUp(keyCode, event);
    }
}
