/*
 * Checks how edits become versions: a cut writes the selection as a new file appended to history,
 * trim drops the silence at both ends, previous and next step through history, a new cut from an
 * older version drops the newer ones, clear returns to the original, and save hands the current
 * version back as the activity result. The helper cut sets startPos and endPos, clicks
 * playSelectionButton and settles, then returns the file it produced.
 */
package com.alredex.audiocutter.ui.ringedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VersionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Cuts the selection from start to end pixel (62.5 ms each) into the next version. */
    private String cut(AudioEditActivity e, int start, int end) {
        e.startPos = start;
        e.endPos = end;
        e.playSelectionButton.performClick();
        Clips.settle(e);
        return e.filePath;
    }

    private void assertToast(String text, View button) {
        button.performClick();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutWritesTheSelectionAsTheNextVersion() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        // Pixels 80 to 160 at 62.5 ms each run from 5000 to 10000 ms, a 5-second cut.
        e.startPos = 80;
        e.endPos = 160;
        e.playAllButton.performClick();
        assertEquals("Saving\u2026", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Clips.settle(e);
        assertEquals(Arrays.asList(e.outputPath), e.history);
        assertEquals(e.outputPath, e.filePath);
        // A 44-byte WAV header plus 5 s × 8192 samples per second × 2 bytes, for 16-bit mono,
        // makes 81964 bytes.
        assertEquals(44 + 5 * 8192 * 2, new File(e.outputPath).length());
        assertTrue(e.infoView.getText().toString().endsWith("5.00 seconds"));
        // After a cut, the save button's text takes this color value.
        assertEquals(0xFF1565C0, e.saveButton.getCurrentTextColor());
    }

    @Test
    public void trimDropsTheSilenceAtBothEnds() throws Exception {
        // Trimming this 20-second clip leaves 5 seconds, the same 81964 bytes as the cut above,
        // and adds one version.
        File clip = Clips.wav(folder.newFile("quiet.wav"), 20, 5, 10);
        AudioEditActivity e = Clips.open(clip.getPath()).get();
        e.trimButton.performClick();
        Clips.settle(e);
        assertEquals(1, e.history.size());
        assertEquals(44 + 5 * 8192 * 2, new File(e.filePath).length());
    }

    @Test
    public void versionsStepBackForwardAndClear() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        String initial = e.filePath;
        assertToast("There are no versions to clear.", e.clearHistoryButton);
        String first = cut(e, 0, 160);
        String second = cut(e, 0, 80);
        // Right after a cut the newest version is current, so next only toasts.
        assertToast("This is the newest version.", e.nextItemButton);
        e.previousItemButton.performClick();
        Clips.settle(e);
        assertEquals(first, e.filePath);
        e.previousItemButton.performClick();
        Clips.settle(e);
        assertEquals(initial, e.filePath);
        assertEquals(2131623978, shadowOf(e.previousItemButton.getDrawable()).getCreatedFromResId());
        // At the initial file, previous only toasts.
        assertToast("This is the original file.", e.previousItemButton);
        e.nextItemButton.performClick();
        Clips.settle(e);
        assertEquals(first, e.filePath);

        // Cutting while the first version is current discards the newer second version, so history
        // becomes first, then third.
        String third = cut(e, 0, 40);
        assertEquals(Arrays.asList(first, third), e.history);
        assertFalse(e.history.contains(second));

        // Clear asks ConfirmDialog first; after it, history is empty and the initial file is
        // current again.
        e.clearHistoryButton.performClick();
        RecordTest.press(e, "ConfirmDialog", DialogInterface.BUTTON_POSITIVE);
        Clips.settle(e);
        assertTrue(e.history.isEmpty());
        assertEquals(initial, e.filePath);
    }

    @Test
    public void saveReturnsTheCurrentVersionUnlessThereIsNoneOrItIsEmpty() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        assertToast("Nothing has changed yet.", e.saveButton);
        // Equal start and end pixels cut an empty clip; saving it deletes the file and shows a
        // dialog, and the editor stays open.
        String empty = cut(e, 100, 100);
        e.saveButton.performClick();
        Clips.settle(e);
        assertFalse(new File(empty).exists());
        assertEquals("The saved clip was empty and has been deleted.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(e.isFinishing());

        // Previous steps back from the empty version, so the next cut is a normal clip of pixels 0
        // to 100, which is 6.25 s.
        e.previousItemButton.performClick();
        Clips.settle(e);
        String kept = cut(e, 0, 100);
        e.saveButton.performClick();
        Clips.settle(e);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Intent result = shadowOf(e).getResultIntent();
        // The result carries the version's file name, its path and a song type of 0.
        assertEquals(new File(kept).getName(), result.getStringExtra("result_edit_name"));
        assertEquals(kept, result.getStringExtra("result_edit_outpath"));
        assertEquals(0, result.getIntExtra("result_edit_songtype", -1));
    }
}
