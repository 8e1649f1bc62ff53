/*
 * Checks how the editor loads a clip: the title and info line for a WAV, starting through a
 * fragment with and without a type label, refusals for unsupported, extensionless and broken
 * files, cancelling a load in progress, the back question, a file chosen through a picker result,
 * and the cleanup on destroy. Most tests open a generated WAV through Clips, then read the views
 * and fields of AudioEditActivity directly.
 */
package com.alredex.audiocutter.ui.ringedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensWavAndShowsItsFigures() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        assertEquals("song", e.getTitle().toString());
        // 131 kbps is 8192 samples per second × 16 bits × 1 channel = 131072 bits per second; the
        // end box reads 15.00 for this 20-second clip, so the initial end marker is not at the
        // clip's end.
        assertEquals("WAV, 8192 Hz, 1 channel, 131 kbps, 20.00 seconds", e.infoView.getText().toString());
        assertEquals("0.00", e.startTimeView.getText().toString());
        assertEquals("15.00", e.endTimeView.getText().toString());
    }

    @Test
    public void fragmentsStartTheEditorWithAndWithoutAType() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "caller").commitNow();
        String path = Clips.wav(folder.newFile("short.wav"), 5, 0, 5).getPath();
        // startForResult puts the path straight into the started intent's data.
        AudioEditActivity.startForResult(fragment, path, 1);
        assertEquals(path, shadowOf(host).getNextStartedActivity().getData().toString());
        // The type given here replaces the file's own in the info line, so the WAV data is
        // reported as FLAC.
        AudioEditActivity.startForResultWithType(fragment, path, "FLAC", 2);
        AudioEditActivity e = Robolectric.buildActivity(AudioEditActivity.class,
            shadowOf(host).getNextStartedActivity()).setup().get();
        Clips.settle(e);
        Clips.frames(e, 200);
        assertEquals("FLAC, 8192 Hz, 1 channel, 131 kbps, 5.00 seconds", e.infoView.getText().toString());
        // For this 5-second clip the end box shows the full length.
        assertEquals("5.00", e.endTimeView.getText().toString());
    }

    @Test
    public void unsupportedBrokenAndCancelledLoads() throws Exception {
        // Each failing open leaves a toast naming the reason; the empty a.mp3 is refused by its
        // extension.
        Clips.open(folder.newFile("a.mp3").getPath());
        assertEquals("This file type is not supported: mp3", ShadowToast.getTextOfLatestToast());
        Clips.open(folder.newFile("noextension").getPath());
        assertEquals("This file has no extension, so its type is unknown.", ShadowToast.getTextOfLatestToast());
        File broken = folder.newFile("b.wav");
        // Only a 12-byte header goes into the file, so the extension is accepted but reading
        // fails.
        Files.write(broken.toPath(), "RIFF....WAVE".getBytes());
        Clips.open(broken.getPath());
        assertEquals("The file could not be read.", ShadowToast.getTextOfLatestToast());

        // A pipe holds the load back until the test writes the clip into it.
        File pipe = new File(folder.getRoot(), "c.wav");
        // mkfifo must exist on the machine running the tests; a reader of a FIFO blocks until a
        // writer opens it.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        AudioEditActivity e = Robolectric.buildActivity(AudioEditActivity.class,
            new Intent("android.intent.action.EDIT", Uri.parse(pipe.getPath()))).setup().get();
        // The progress dialog is cancelled while the load is blocked, and the editor must be
        // finishing once the pipe delivers the clip.
        e.progressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Clips.wav(pipe, 1, 0, 1);
        Clips.settle(e);
        assertTrue(e.isFinishing());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        // Back shows InfoDialog; its negative button keeps the editor open and its positive button
        // closes it.
        e.onBackPressed();
        RecordTest.press(e, "InfoDialog", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(e.isFinishing());
        e.onBackPressed();
        RecordTest.press(e, "InfoDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
    }

    @Test
    public void aPickedFileLoadsAndACancelledPickCloses() throws Exception {
        Clips.Rows.columns = new String[]{"_data"};
        Clips.Rows.rows = new Object[][]{{Clips.wav(folder.newFile("picked.wav"), 5, 0, 5).getPath()}};
        Robolectric.setupContentProvider(Clips.Rows.class, "picker");
        AudioEditActivity e = Clips.song(folder.getRoot());
        // Request code 1 with a data URI loads that file; the same result with no intent closes
        // the editor.
        e.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
        Clips.settle(e);
        assertEquals("picked", e.getTitle().toString());
        e.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(e.isFinishing());
    }

    @Test
    public void closingEndsTheThreadsAndReleasesThePlayerAndActions() throws Exception {
        ActivityController<AudioEditActivity> controller =
            Clips.open(Clips.wav(folder.newFile("d.wav"), 5, 0, 5).getPath());
        MediaPlayer player = controller.get().mediaPlayer;
        // Counts the live threads named ringtone-actions before destroy; the sleep gives the
        // destroyed editor's thread time to end, so the count must drop by one.
        long actions = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("ringtone-actions")).count();
        controller.pause().stop().destroy();
        // Destroy must release the player, leaving it in END state, and clear loadThread.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(controller.get().loadThread);
        Thread.sleep(200);
        assertEquals(actions - 1, Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("ringtone-actions")).count());
    }
}
