package com.alredex.audiocutter.ui.ringedit;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import sound.SoundFile;

/** Test clips and the editor opened on them, as the program starts it. */
final class Clips {
    private Clips() {
    }

    /** A content provider with one table, columns and rows; it keeps each update's values by row id. */
    public static class Rows extends ContentProvider {
        static String[] columns;
        static Object[][] rows;
        static final Map<String, ContentValues> updates = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            updates.put(uri.getLastPathSegment(), values);
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }
    }

    /** A mono 16-bit WAV at 8192 Hz (1024 samples, a frame, are 125 ms): silence, with a loud tone from loudFrom to loudTo seconds. */
    static File wav(File file, double seconds, double loudFrom, double loudTo) throws IOException {
        int rate = 8192;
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
        frames(controller.get(), 200);
        return controller;
    }

    /** The editor opened on a 20 s clip: 160 frames, 2 pixels a frame, 62.5 ms a pixel. */
    static AudioEditActivity song(File folder) throws IOException {
        return open(wav(new File(folder, "song.wav"), 20, 0, 20).getPath()).get();
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets ms of host time pass, drawing a frame of the screen every 20 ms as a device would. */
    static void frames(AudioEditActivity activity, int ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Waits for the editor's threads and actions, running what they post, until all have ended. */
    static void settle(AudioEditActivity activity) {
        try {
            do {
                for (Thread t : new Thread[]{activity.loadThread, activity.prepareThread, activity.saveThread}) {
                    if (t != null) {
                        t.join(10000);
                    }
                }
                while (activity.ringtoneActions.isBusy()) {
                    Thread.sleep(5);
                }
                shadowOf(Looper.getMainLooper()).idle();
            } while (activity.loadThread != null && activity.loadThread.isAlive()
                || activity.saveThread != null && activity.saveThread.isAlive()
                || activity.ringtoneActions.isBusy());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
