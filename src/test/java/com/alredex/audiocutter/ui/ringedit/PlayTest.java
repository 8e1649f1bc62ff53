/*
 * Checks playback: the one-time ad before the first play, where a play ends depending on where it
 * starts relative to the selection, taps on the waveform, rewind and forward steps, and the error
 * dialog when the player fails. Positions are compared through at, which adds playOffsetMs to the
 * MediaPlayer position and allows 150 ms of slack. At the song's opening zoom one pixel is 62.5
 * ms, so pixel 100 is 6250 ms.
 */
package com.alredex.audiocutter.ui.ringedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The player's position in file time is ms, give or take the frames that the host drew. */
    private void at(int ms, AudioEditActivity e) {
        // Idling first lets posted playback updates run before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        int position = e.mediaPlayer.getCurrentPosition() + e.playOffsetMs;
        assertTrue("at " + position, Math.abs(position - ms) < 150);
    }

    @Test
    public void playShowsTheAdOnceAndStopsAtTheEndMarker() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        e.playPauseButton.performClick();
        // The first play shows the ad toast and clears interstitialAd, so the later play leaves
        // the toast count at 1.
        assertEquals("A short ad before playing.", ShadowToast.getTextOfLatestToast());
        assertNull(e.interstitialAd);
        assertTrue(e.isPlaying);
        assertEquals("Pause", e.playPauseButton.getContentDescription());
        // Clips.frames is given 16000, past the 15000 ms end marker, so playback must have stopped
        // at the marker.
        Clips.frames(e, 16000);
        assertFalse(e.isPlaying);
        at(15000, e);
        assertEquals("Play", e.playPauseButton.getContentDescription());

        e.playPauseButton.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        e.onKeyDown(KeyEvent.KEYCODE_SPACE, null);
        assertFalse(e.isPlaying);
    }

    @Test
    public void whereSelectionPlaybackStartsDecidesWhereItEnds() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        e.startPos = 100;
        e.endPos = 200;
        // Starting before the selection, at pixel 50, ends at its start: 100 × 62.5 = 6250 ms.
        e.startPlaybackAt(50);
        assertEquals(6250, e.playEndMs);
        e.startPlaybackAt(0);
        // Starting past the selection end, at pixel 250, plays to the end of the 20-second clip.
        e.startPlaybackAt(250);
        assertEquals(20000, e.playEndMs);
        e.stopPlayback();
        // Starting inside the selection, at pixel 150, ends at its end, 200 × 62.5 = 12500 ms,
        // with the player at 150 × 62.5 = 9375 ms.
        e.startPlaybackAt(150);
        assertEquals(12500, e.playEndMs);
        at(9375, e);
    }

    @Test
    public void tapsPlaySeekAndStop() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        // A tap at x 40 starts playback near 40 × 62.5 = 2500 ms.
        Clips.touch(e.waveformView, MotionEvent.ACTION_DOWN, 40);
        Clips.touch(e.waveformView, MotionEvent.ACTION_UP, 40);
        assertTrue(e.isPlaying);
        at(2500, e);
        // scrollPos is read before the tap, because the expected seek target is the tapped pixel
        // plus the current scroll.
        int pixel = 100 + e.scrollPos;
        Clips.touch(e.waveformView, MotionEvent.ACTION_DOWN, 100);
        Clips.touch(e.waveformView, MotionEvent.ACTION_UP, 100);
        at(e.waveformView.pixelsToMs(pixel), e);
        // A third tap, at x 250, leaves playback stopped.
        Clips.touch(e.waveformView, MotionEvent.ACTION_DOWN, 250);
        Clips.touch(e.waveformView, MotionEvent.ACTION_UP, 250);
        assertFalse(e.isPlaying);
    }

    @Test
    public void rewindForwardAndSetHereWhilePlaying() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        // Pixel 64 is 4000 ms; each forward press adds 5000 ms and each rewind takes 5000 ms off.
        e.startPlaybackAt(64);
        at(4000, e);
        e.forwardButton.performClick();
        at(9000, e);
        e.setStartHereView.performClick();
        // Set-start-here takes the play position: 9000 / 62.5 = 144 pixels, within 3.
        assertEquals(144, e.startPos, 3);
        e.forwardButton.performClick();
        at(14000, e);
        // The second forward from 14000 ms stops at the 15000 ms end marker instead of going on to
        // 19000.
        e.forwardButton.performClick();
        at(15000, e);
        e.rewindButton.performClick();
        at(10000, e);
        // Set-end-here at 10000 ms gives 160 pixels and stops playback.
        e.setEndHereView.performClick();
        assertEquals(160, e.endPos, 3);
        assertFalse(e.isPlaying);
        e.playPauseButton.performClick();
        e.rewindButton.performClick();
        at(e.waveformView.pixelsToMs(e.startPos), e);
        e.playPauseButton.performClick();

        e.forwardButton.performClick();
        // After forward and some frames, the view scrolls so that the end marker sits at the
        // centre: scrollPos = endPos - viewWidth / 2.
        Clips.frames(e, 3000);
        assertEquals(e.endPos - e.viewWidth / 2, e.scrollPos);
    }

    @Test
    public void aFailingPlayerShowsTheErrorAndItsButtonCloses() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        // With no media info and an IOException registered for the clip's source, play fails and
        // shows the error dialog, and its button closes the editor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ShadowMediaPlayer.addException(DataSource.toDataSource(e.filePath), new IOException("broken"));
        e.playPauseButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The clip could not be played.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(e.isFinishing());
    }
}
