/*
 * Checks how the selection and the view move: dragging markers, arrow keys, typed times, the plus,
 * minus and reset buttons, dragging and flinging the waveform, pinch and button zoom, and a
 * rotation. assertBoxes runs frames before it reads the start and end boxes, so text updated on a
 * later frame is in place. At the song's opening zoom one pixel is 62.5 ms, and the 20-second song
 * spans 320 pixels.
 */
package com.alredex.audiocutter.ui.ringedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void assertBoxes(AudioEditActivity e, String start, String end) {
        Clips.frames(e, 200);
        assertEquals(start, e.startTimeView.getText().toString());
        assertEquals(end, e.endTimeView.getText().toString());
    }

    @Test
    public void markersKeysTypedTimesAndButtonsMoveTheSelection() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        // Dragging the start marker 30 pixels right moves the end marker by the same amount, from
        // 240 (15.00 s) to 270.
        Clips.touch(e.startMarker, MotionEvent.ACTION_DOWN, 100);
        Clips.touch(e.startMarker, MotionEvent.ACTION_MOVE, 130);
        Clips.touch(e.startMarker, MotionEvent.ACTION_UP, 130);
        assertEquals(270, e.endPos);
        Clips.touch(e.endMarker, MotionEvent.ACTION_DOWN, 200);
        // The end marker is dragged 500 pixels left, past the start at 30, and one right arrow
        // then moves it one pixel: 30 × 62.5 = 1875 ms shows as 1.88 and 31 × 62.5 = 1937.5 ms as
        // 1.94.
        Clips.touch(e.endMarker, MotionEvent.ACTION_MOVE, -300);
        Clips.touch(e.endMarker, MotionEvent.ACTION_UP, -300);
        e.endMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        e.endMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Key up must clear markerKeyDown.
        assertFalse(e.markerKeyDown);
        assertBoxes(e, "1.88", "1.94");

        e.endTimeView.requestFocus();
        // A typed time past the clip's end is clamped to its last pixel, 320, which is 20 s.
        e.endTimeView.setText("99");
        assertEquals(320, e.endPos);
        // A time with three decimals leaves the box empty.
        e.endTimeView.setText("1.234");
        assertEquals("", e.endTimeView.getText().toString());
        e.startTimeView.requestFocus();
        // 2.5 s is pixel 40, and the plus button moves the start 2 pixels: 42 × 62.5 = 2625 ms,
        // shown as 2.63.
        e.startTimeView.setText("2.5");
        e.startPlusButton.performClick();
        assertBoxes(e, "2.63", "20.00");

        // After reset and minus the start box reads 0.00, and minus cannot take an end typed as 0
        // below 0.
        e.resetStartButton.performClick();
        e.startMinusButton.performClick();
        e.endTimeView.requestFocus();
        e.endTimeView.setText("0");
        e.endMinusButton.performClick();
        assertEquals(0, e.endPos);
        e.resetEndButton.performClick();
        // Reset then plus leaves the end at 20.13, that is 322 × 62.5 = 20125 ms, two pixels past
        // the clip's 320.
        e.endPlusButton.performClick();
        assertBoxes(e, "0.00", "20.13");
    }

    @Test
    public void dragAndFlingScrollWithinTheLimits() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        Clips.touch(e.waveformView, MotionEvent.ACTION_DOWN, 200);
        // The scroll is the drag distance from the down point, 200 - (-400) = 600, clamped to 320;
        // moving back to x 100 gives 100.
        Clips.touch(e.waveformView, MotionEvent.ACTION_MOVE, -400);
        assertEquals(320, e.scrollPos);
        Clips.touch(e.waveformView, MotionEvent.ACTION_MOVE, 100);
        assertEquals(100, e.scrollPos);
        Thread.sleep(300);
        // Lifting after a 300 ms pause must not start playback.
        Clips.touch(e.waveformView, MotionEvent.ACTION_UP, 100);
        assertFalse(e.isPlaying);

        long t = SystemClock.uptimeMillis();
        // Four events 10 ms apart, each 80 pixels further left, make a fling that must end with
        // velocity 0 and scrollPos at 320 - viewWidth / 2.
        for (int i = 0; i < 4; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i,
                i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                300 - 80 * i, 10, 0);
            e.waveformView.dispatchTouchEvent(event);
        }
        Clips.frames(e, 2000);
        assertEquals(0, e.scrollVelocity);
        assertEquals(320 - e.viewWidth / 2, e.scrollPos);
    }

    /** Two fingers on the waveform, moved from a span of from to to pixels. */
    private void pinch(AudioEditActivity e, float from, float to) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 in the action's index bits makes the down and up belong to the second
        // finger; the first finger goes down through the single-pointer touch before the loop.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        Clips.touch(e.waveformView, MotionEvent.ACTION_DOWN, 100);
        for (int step = 0; step < 4; step++) {
            // The span is from, then halfway, then to for the last move and for the lift.
            float width = step == 0 ? from : step == 1 ? (from + to) / 2 : to;
            for (int i = 0; i < 2; i++) {
                fingers[i] = new MotionEvent.PointerProperties();
                fingers[i].id = i;
                at[i] = new MotionEvent.PointerCoords();
                // The two fingers sit symmetrically around x 150, half the span on each side.
                at[i].x = 150 + (i == 0 ? -width : width) / 2;
                at[i].y = 50;
            }
            // After the two pointers' properties and coordinates come meta state, button state, a
            // precision of 1 on both axes, then device, edge flags, source and flags, all 0.
            e.waveformView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, actions[step], 2,
                fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void zoomKeepsTheSelectionTimesAndStopsAtItsLimits() throws Exception {
        ActivityController<AudioEditActivity> controller =
            Clips.open(Clips.wav(new File(folder.getRoot(), "a.wav"), 20, 0, 20).getPath());
        AudioEditActivity e = controller.get();
        // Spreading the fingers zooms in to level 4, and pinching from 500 to 250 zooms out one
        // level, to 3.
        pinch(e, 100, 250);
        assertEquals(4, e.waveformView.getZoomLevel());
        pinch(e, 500, 250);
        assertEquals(3, e.waveformView.getZoomLevel());
        e.zoomInButton.performClick();
        // At level 4 the 20-second clip spans 640 pixels, twice the 320 of the song at its opening
        // zoom.
        assertEquals(640, e.maxPos);
        assertEquals(2131623983, shadowOf(e.zoomInButton.getDrawable()).getCreatedFromResId());
        e.zoomInButton.performClick();
        assertEquals("Zoomed in all the way.", ShadowToast.getTextOfLatestToast());
        // Five zoom-outs end with the limit toast; at that zoom the 15 s end marker sits at pixel
        // 30, and one zoom in still shows 0.00 and 15.00.
        for (int i = 0; i < 5; i++) {
            e.zoomOutButton.performClick();
        }
        assertEquals("Zoomed out all the way.", ShadowToast.getTextOfLatestToast());
        assertEquals(30, e.endPos);
        e.zoomInButton.performClick();
        assertBoxes(e, "0.00", "15.00");

        Configuration landscape = new Configuration(e.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After rotating to landscape, the zoom level is 1 and the end marker is at pixel 60, and
        // a right arrow still moves it one pixel.
        controller.configurationChange(landscape);
        Clips.frames(e, 600);
        assertEquals(1, e.waveformView.getZoomLevel());
        assertEquals(60, e.endPos);
        e.endMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(61, e.endPos);
    }
}
