package com.alredex.audiocutter.ui.ringedit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sound.SoundFile;

/** Test clips and the editor opened on them, as the program starts it. */
final class Clips {
    private Clips() {
    }

    /** A mono 16-bit WAV at 8000 Hz: silence, with a loud tone from loudFrom to loudTo seconds. */
    static File wav(File file, double seconds, double loudFrom, double loudTo) throws IOException {
        int rate = 8000;
        int samples = (int) (seconds * rate);
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            double t = i / (double) rate;
            data.putShort((short) (t >= loudFrom && t < loudTo ? 20000 * Math.sin(t * 2000) : 0));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            SoundFile.writeWavHeader(out, rate, 1, samples * 2);
            out.write(data.array());
        }
        // The host's player knows every source as this long.
        ShadowMediaPlayer.setMediaInfoProvider(
            source -> new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 0));
        return file;
    }

    static ActivityController<AudioEditActivity> open(String path) {
        Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(path));
        ActivityController<AudioEditActivity> controller =
            Robolectric.buildActivity(AudioEditActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Waits for the editor's load and player threads, then runs what they posted. */
    static void settle(AudioEditActivity activity) {
        try {
            for (Thread t : new Thread[]{activity.loadThread, activity.prepareThread, activity.saveThread}) {
                if (t != null) {
                    t.join(10000);
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
