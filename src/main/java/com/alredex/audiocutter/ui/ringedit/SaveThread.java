/*
 * Runs the write of one frame range off the UI thread, then reports back on the UI thread: on
 * success it hides the loading dialog and passes outPath to onPathChanged; on any exception it
 * hides the dialog and shows the error with the save_failed text.
 */
package com.alredex.audiocutter.ui.ringedit;

import com.alredex.audiocutter.R;

import java.io.File;

/** Writes the selected frames of the editor's clip to outPath, which becomes the next version. */
public class SaveThread extends Thread {
    private final AudioEditActivity activity;
    private final String outPath;
    private final int startFrame;
    private final int endFrame;

    public SaveThread(AudioEditActivity activity, String outPath, int startFrame, int endFrame) {
        this.activity = activity;
        this.outPath = outPath;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    @Override
    public void run() {
        try {
            // The count passed is endFrame - startFrame; e.g. frames 100 to 250 write 150 frames,
            // starting at frame 100.
            activity.soundFile.writeFile(new File(outPath), startFrame, endFrame - startFrame);
            activity.runOnUiThread(() -> {
                activity.hideLoading();
                activity.onPathChanged(outPath);
            });
        } catch (Exception e) {
            activity.runOnUiThread(() -> {
                activity.hideLoading();
                activity.showResult(e, activity.getText(R.string.save_failed));
            });
        }
    }
}
