package com.alredex.audiocutter.ui.ringedit;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensWavAndShowsItsFigures() throws Exception {
        File clip = Clips.wav(folder.newFile("song.wav"), 20, 0, 20);
        AudioEditActivity editor = Clips.open(clip.getPath()).get();
        assertEquals("song", editor.getTitle().toString());
        assertEquals("WAV, 8192 Hz, 1 channel, 131 kbps, 20.00 seconds", editor.infoView.getText().toString());
        assertEquals("0.00", editor.startTimeView.getText().toString());
        assertEquals("15.00", editor.endTimeView.getText().toString());
    }
}
