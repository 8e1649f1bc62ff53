package com.alredex.audiocutter.ui.ringedit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import sound.SoundFile;

/**
 * Starts the editor in its host on -Dclip (a WAV path, or record) and prints what the screen shows
 * once loading ends. Not part of the test run: mvn -q test -Dtest=EditorStart -Dclip=...
 */
@RunWith(RobolectricTestRunner.class)
public class EditorStart {
    @Test
    public void start() throws Exception {
        String clip = System.getProperty("clip", "record");
        AudioEditActivity e;
        if (clip.equals("record")) {
            e = RecordTest.recording(true);
            RecordTest.stopAfter(e, 2000);
        } else {
            int ms = 1000;
            try {
                SoundFile sound = SoundFile.create(clip, null);
                ms = (int) (sound.getFrameCount() * 1000L * sound.getSamplesPerFrame() / sound.getSampleRate());
            } catch (Exception unreadable) {
                // The editor shows what is wrong with it.
            }
            int duration = ms;
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
            e = Clips.open(new File(clip).getAbsolutePath()).get();
        }
        Clips.frames(e, 200);
        System.out.println("title: " + e.getTitle());
        System.out.println("info:  " + e.infoView.getText());
        System.out.println("start: " + e.startTimeView.getText() + "   end: " + e.endTimeView.getText());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
