/*
 * Checks recording with a simulated microphone: the permission request and refusal, loading the
 * finished recording as the first file with everything selected, writing chunks through the WAV
 * encoder while recording, and the error on a failed read. The static helpers are shared with
 * other test classes. recording calls microphone, grants the permission, opens the editor on
 * "record" and presses InfoDialog's positive button, and stopAfter then presses Stop and waits for
 * the record thread. AppConfig.encodeWhileRecording is a static switch that restore turns off
 * after each test.
 */
package com.alredex.audiocutter.ui.ringedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import config.AppConfig;
import sound.SoundFile;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /** The host's microphone, paced as in real time: silence, or a failed read. */
    static void microphone(boolean works) {
        // Giving every source a 1000 ms media info means a player opened on the recorded file can
        // prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping for size / 2 bytes per sample / 44100 samples per second paces
                    // reads like real audio, so 8820 bytes take 100 ms.
                    Thread.sleep(size * 1000L / 2 / 44100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with -1, an error count, rather than data.
                    return -1;
                }
                // -3 is AudioRecord's invalid-operation error value, so with works false every
                // read fails.
                return works ? size : -3;
            }
        });
    }

    static void press(AudioEditActivity e, String tag, int button) {
        // Idling before the lookup commits a dialog fragment shown by posted work, and idling
        // after the click runs the effects of the click.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) e.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor in record mode with the microphone allowed, and starts recording. */
    static AudioEditActivity recording(boolean works) {
        microphone(works);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Clips.open takes the literal "record" in place of a file path.
        AudioEditActivity e = Clips.open("record").get();
        press(e, "InfoDialog", DialogInterface.BUTTON_POSITIVE);
        return e;
    }

    /** Lets the recording run for about ms, then presses the recording dialog's stop button. */
    static void stopAfter(AudioEditActivity e, int ms) throws InterruptedException {
        // The sleep is in real time because the microphone paces its reads with Thread.sleep.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
        e.recordingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s for the record thread to end after Stop, then settles the editor.
        e.recordThread.join(10000);
        Clips.settle(e);
    }

    @After
    public void restore() {
        AppConfig.encodeWhileRecording = false;
    }

    @Test
    public void withoutThePermissionTheDialogAsksAgainAndRefusalShowsTheTip() {
        microphone(true);
        AudioEditActivity e = Clips.open("record").get();
        press(e, "InfoDialog", DialogInterface.BUTTON_POSITIVE);
        // Without the grant, the positive button requests the permission with code 8888, and
        // InfoDialog stays up so that it can ask again.
        assertEquals(8888, shadowOf(e).getLastRequestedPermission().requestCode);
        assertNotNull(e.getSupportFragmentManager().findFragmentByTag("InfoDialog"));
        // A result of -1 is PackageManager.PERMISSION_DENIED, which brings the tip toast; the
        // dialog's negative button then closes the editor.
        e.onRequestPermissionsResult(8888, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("Recording needs the microphone permission.", ShadowToast.getTextOfLatestToast());
        press(e, "InfoDialog", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(e.isFinishing());
    }

    @Test
    public void recordingLoadsAsTheFirstFileWithAllSelected() throws Exception {
        AudioEditActivity e = recording(true);
        assertEquals(android.view.View.VISIBLE, e.recordButton.getVisibility());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After 300 ms the dialog shows the elapsed time as minutes, seconds and tenths, for
        // example 00:00.3.
        assertTrue(shadowOf(e.recordingDialog).getMessage().toString().matches("00:0\\d\\.\\d"));
        assertEquals("Stop", e.recordingDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        stopAfter(e, 0);
        assertFalse(e.recordingDialog.isShowing());
        // The recording becomes both the current and the initial file, so it counts as the
        // original rather than a version.
        assertEquals(e.tempFileName, e.filePath);
        assertEquals(e.tempFileName, e.initialFilePath);
        // 706 kbps is 44100 × 16 bits × 1 channel = 705600 bits per second, rounded.
        assertTrue(e.infoView.getText().toString().startsWith("WAV, 44100 Hz, 1 channel, 706 kbps"));
        assertEquals(e.maxPos, e.endPos);
        assertFalse(e.chunkList.isEmpty());

        // Recording again first asks ConfirmDialog; cancelling the recording dialog during that
        // second recording closes the editor.
        e.recordButton.performClick();
        press(e, "ConfirmDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(e.isRecording);
        e.recordingDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        e.recordThread.join(10000);
        assertTrue(e.isFinishing());
    }

    @Test
    public void theEncoderWritesTheChunksAsTheyArrive() throws Exception {
        AppConfig.encodeWhileRecording = true;
        AudioEditActivity e = recording(true);
        stopAfter(e, 200);
        // Joining the encode thread gives its output file its final length before it is measured.
        e.recordEncodeThread.join(10000);
        // Chunks read after stop() may stay in the list; the rest are in the encoder's WAV.
        long encoded = new File(e.wavEncoder.outputPath).length();
        for (byte[] chunk : e.chunkList) {
            encoded += chunk.length;
        }
        assertEquals(new File(e.tempFileName).length(), encoded);
        assertEquals(44100, SoundFile.create(e.wavEncoder.outputPath, null).getSampleRate());
    }

    @Test
    public void aFailedRecordingShowsTheError() throws Exception {
        AudioEditActivity e = recording(false);
        // With every read failing, the record thread ends by itself, and idling then shows the
        // error dialog.
        e.recordThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The recording failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
