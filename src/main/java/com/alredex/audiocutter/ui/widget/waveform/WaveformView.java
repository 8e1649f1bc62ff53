/*
 * Renders a sound file's per-frame gains as vertical bars and converts between seconds,
 * milliseconds, frames and waveform pixels at one of five zoom levels. The zoom level picks pixels
 * per frame from PIXELS_PER_FRAME, and zoomIn/zoomOut rescale the stored selection and offset so
 * the view centre holds still. Touches go first to the pinch detector, then the fling detector,
 * and only otherwise become scroll start, drag and end calls. Every conversion reads the current
 * sound file and zoom, so pixel values computed before a zoom change are in the old scale.
 */
package com.alredex.audiocutter.ui.widget.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import sound.SoundFile;

/**
 * Draws the gain envelope of a {@link SoundFile} as one vertical bar per pixel column, with the
 * selection, scroll offset and playback cursor given in waveform pixels at the current zoom.
 * Touch gestures are reported to a {@link WaveformListener}; the view keeps no scroll state of
 * its own beyond what {@link #setParameters} hands it.
 */
public class WaveformView extends View {

    /** Receives scroll, fling, pinch-zoom and draw notifications. */
    public interface WaveformListener {
        void onScrollStart(float x);
        void onScrollDrag(float x);
        void onScrollEnd();
        void onFling(float velocity);
        void onZoomIn();
        void onZoomOut();
        void onWaveformDrawn();
    }

    /**
     * Each level doubles the scale: level 0 puts 4 frames in one pixel, level 2 one frame per
     * pixel, level 4 four pixels per frame.
     */
    private static final double[] PIXELS_PER_FRAME = {0.25, 0.5, 1, 2, 4};
    private static final int MAX_ZOOM = PIXELS_PER_FRAME.length - 1;
    /**
     * Level 3 is 2 pixels per frame; setSoundFile returns to it.
     */
    private static final int DEFAULT_ZOOM = 3;
    private static final int COLOR_SELECTED = 0xFF4FC3F7;
    private static final int COLOR_UNSELECTED = 0xFF607D8B;
    private static final int COLOR_PLAYBACK = 0xFFFFFFFF;
    private static final float BAR_WIDTH = 1f;
    private static final float PLAYBACK_WIDTH = 2f;

    private final Paint selectedPaint = newPaint(COLOR_SELECTED, BAR_WIDTH);
    private final Paint unselectedPaint = newPaint(COLOR_UNSELECTED, BAR_WIDTH);
    private final Paint playbackPaint = newPaint(COLOR_PLAYBACK, PLAYBACK_WIDTH);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    private WaveformListener listener;
    private SoundFile soundFile;
    private int zoomLevel = DEFAULT_ZOOM;
    /**
     * All three are waveform pixels at the current zoom, with 0 at the first frame; offset is the
     * waveform pixel drawn at the view's left edge.
     */
    private int start, end, offset;
    /**
     * -1 hides the playback cursor.
     */
    private int playback = -1;
    /**
     * Span at the last zoom step, not at the pinch start: it is reset each time a step fires, so
     * one long pinch can yield several steps.
     */
    private float scaleStartSpan;
    /**
     * Set once a fling is detected, cleared on the next ACTION_DOWN; while set, touch events are
     * not reported as scrolling.
     */
    private boolean flung;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        Gestures gestures = new Gestures();
        gestureDetector = new GestureDetector(context, gestures);
        scaleDetector = new ScaleGestureDetector(context, gestures);
    }

    /** Reports flings with their velocity; pinch spans become zoom steps (1.25x in, 0.8x out). */
    private class Gestures extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // Flings are ignored while a pinch is in progress.
            if (scaleDetector.isInProgress()) {
                return false;
            }
            flung = true;
            if (listener != null) {
                listener.onFling(vx);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector d) {
            scaleStartSpan = d.getCurrentSpan();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector d) {
            float span = d.getCurrentSpan();
            // Example: base span 200 px; at 260 the ratio is 1.3 > 1.25, so zoom in fires and 260
            // becomes the base, and the next step needs a span above 325.
            float ratio = scaleStartSpan > 0 ? span / scaleStartSpan : 1f;
            // A base of 0 cannot be divided by, so the current span becomes the base and no step
            // fires this time.
            if (scaleStartSpan <= 0 || ratio > 1.25f || ratio < 0.8f) {
                scaleStartSpan = span;
            }
            if (listener != null && ratio > 1.25f) {
                listener.onZoomIn();
            } else if (listener != null && ratio < 0.8f) {
                listener.onZoomOut();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector d) {
        }
    }

    private static Paint newPaint(int color, float width) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(width);
        return p;
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /** Shows a new sound file at the default zoom with an empty selection and no cursor. */
    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        zoomLevel = DEFAULT_ZOOM;
        start = end = offset = 0;
        playback = -1;
        invalidate();
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    /** Scales the stroke widths by the screen density. */
    public void applyDensity(float density) {
        selectedPaint.setStrokeWidth(BAR_WIDTH * density);
        unselectedPaint.setStrokeWidth(BAR_WIDTH * density);
        playbackPaint.setStrokeWidth(PLAYBACK_WIDTH * density);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** Sets the zoom level, clamped to 0..4; stored positions are left as they are. */
    public void setZoomLevel(int level) {
        // E.g. 7 becomes 4 and -2 becomes 0.
        zoomLevel = Math.max(0, Math.min(MAX_ZOOM, level));
    }

    public boolean canZoomIn() {
        return zoomLevel < MAX_ZOOM;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    /** Doubles the scale, rescaling positions so the centre of the view stays put. */
    public void zoomIn() {
        if (!canZoomIn()) {
            return;
        }

        int half = viewWidth() / 2;
        zoomLevel++;
        start *= 2;
        end *= 2;
        // The centre waveform pixel is offset + half; doubling it and taking half off keeps it
        // centred. E.g. half 200, offset 100: centre 300 becomes 600, new offset 400. Clamped at 0
        // near the start.
        offset = Math.max(0, (offset + half) * 2 - half);
        invalidate();
    }

    /** Halves the scale, rescaling positions so the centre of the view stays put. */
    public void zoomOut() {
        if (!canZoomOut()) {
            return;
        }

        int half = viewWidth() / 2;
        zoomLevel--;
        start /= 2;
        end /= 2;
        // Reverse of zoomIn: offset 400 with half 200 gives 600 / 2 - 200 = 100. Integer halving
        // drops odd pixels, e.g. a start of 301 becomes 150.
        offset = Math.max(0, (offset + half) / 2 - half);
        invalidate();
    }

    /** Width of the whole waveform in pixels at the current zoom. */
    public int getMaxPos() {
        // Frame count times pixels per frame, truncated; e.g. 1000 frames at level 3 gives 2000
        // pixels.
        return soundFile == null ? 0 : (int) (soundFile.getFrameCount() * pixelsPerFrame());
    }

    public int secondsToFrames(double seconds) {
        // Seconds times sample rate over samples per frame gives frames, rounded by adding 0.5;
        // e.g. 2 s at 44100 Hz with 1152 samples per frame is 76.56, so 77.
        return (int) (seconds * sampleRate() / samplesPerFrame() + 0.5);
    }

    public int secondsToPixels(double seconds) {
        // Same frame count scaled by pixels per frame before rounding; the 2 s example at level 3
        // is 153.125, so 153.
        return (int) (seconds * sampleRate() / samplesPerFrame() * pixelsPerFrame() + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        if (soundFile == null) {
            return 0;
        }

        // Unrounded inverse of secondsToPixels: pixels to frames, frames to samples, samples to
        // seconds.
        return pixels / pixelsPerFrame() * samplesPerFrame() / sampleRate();
    }

    public int msToPixels(int ms) {
        // The double cast keeps ms times sample rate from overflowing int; 60000 ms times 44100
        // already exceeds the int range.
        double frames = ms * (double) sampleRate() / (1000.0 * samplesPerFrame());
        return (int) (frames * pixelsPerFrame() + 0.5);
    }

    public int pixelsToMs(int pixels) {
        // Rounded to the nearest ms; at level 3 with 1152 samples per frame and 44100 Hz, 100
        // pixels is 50 frames, 57600 samples, 1306 ms.
        return (int) (pixels / pixelsPerFrame() * samplesPerFrame() * 1000.0 / sampleRate() + 0.5);
    }

    /** Sets the selection start / end and the left-edge scroll offset, in waveform pixels. */
    public void setParameters(int start, int end, int offset) {
        // Stores the values as given, with no clamping and no invalidate, so nothing changes on
        // screen until a redraw is requested.
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    /** Sets the playback cursor pixel, or -1 to hide it. */
    public void setPlayback(int pos) {
        // Like setParameters, this does not request a redraw.
        playback = pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new gesture clears the fling flag left by the previous one.
        if (action == MotionEvent.ACTION_DOWN) {
            flung = false;
        }

        // The pinch detector sees every event first; while it is scaling, no scroll or fling
        // handling happens.
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) {
            return true;
        }

        // A fling is recognised on the ACTION_UP that ends it, so that gesture sends onFling and
        // no onScrollEnd.
        gestureDetector.onTouchEvent(event);
        if (flung) {
            return true;
        }

        if (listener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                // getX is relative to this view, unlike the screen x that MarkerView reports.
                listener.onScrollStart(event.getX());
            } else if (action == MotionEvent.ACTION_MOVE) {
                listener.onScrollDrag(event.getX());
            } else if (action == MotionEvent.ACTION_UP) {
                listener.onScrollEnd();
            }
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        float centre = height / 2f;
        double ppf = pixelsPerFrame();
        int maxPos = getMaxPos();
        int[] gains = soundFile.getFrameGains();
        for (int x = 0; x < width; x++) {
            // pos is the waveform pixel under column x; reaching the waveform's end stops the
            // loop, and negative positions (offset below 0) are skipped.
            int pos = offset + x;
            if (pos >= maxPos) {
                break;
            }
            if (pos < 0) {
                continue;
            }
            // Pixel to frame divides by pixels per frame: at level 0 pixel 10 reads frame 40; at
            // level 4 pixels 8 to 11 all read frame 2.
            int frame = (int) (pos / ppf);
            if (frame >= gains.length) {
                break;
            }
            // Half-height is the gain as a fraction of 32768 times half the view height; e.g. gain
            // 16384 on a 200 px view reaches 50 px each side of the centre line.
            float half = gains[frame] / 32768f * (height / 2f);
            // The selection is half-open: the start pixel is drawn as selected, the end pixel is
            // not.
            Paint paint = pos >= start && pos < end ? selectedPaint : unselectedPaint;
            canvas.drawLine(x, centre - half, x, centre + half, paint);
        }

        // The cursor is turned into a column and drawn only when it falls inside the view.
        int playX = playback - offset;
        if (playback >= 0 && playX >= 0 && playX < width) {
            canvas.drawLine(playX, 0, playX, height, playbackPaint);
        }

        if (listener != null) {
            listener.onWaveformDrawn();
        }
    }

    private int viewWidth() {
        // Prefers the measured width and uses getWidth when the measured width is 0; only the zoom
        // centre uses this.
        int w = getMeasuredWidth();
        return w > 0 ? w : getWidth();
    }

    private double pixelsPerFrame() {
        return PIXELS_PER_FRAME[zoomLevel];
    }

    private int sampleRate() {
        return soundFile == null ? 0 : soundFile.getSampleRate();
    }

    private int samplesPerFrame() {
        return soundFile == null ? 0 : soundFile.getSamplesPerFrame();
    }
}
