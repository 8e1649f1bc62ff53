package audio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sound.SoundFile;
import util.FileNames;

/** Appends recorded 16-bit mono chunks to a WAV file while recording goes on, and finishes its header at the end. */
public class WavEncoder {
    private static final String TAG = "WavEncoder";
    public final String outputPath = FileNames.concat(UUID.randomUUID().toString(), ".wav");
    private volatile boolean stopped;

    /** Writes the chunks that appear in the list until {@link #stop()} is called and the list is drained. */
    public void encode(List<byte[]> chunks) {
        try (RandomAccessFile file = new RandomAccessFile(outputPath, "rw")) {
            file.setLength(0);
            file.write(new byte[44]);
            int written = 0;
            List<byte[]> pending = new ArrayList<>();
            while (true) {
                boolean finishing = stopped; // read before draining, so chunks added before stop() are kept
                synchronized (chunks) {
                    while (!chunks.isEmpty()) {
                        pending.add(chunks.remove(0));
                    }
                }
                for (byte[] chunk : pending) {
                    file.write(chunk);
                    written += chunk.length;
                }
                if (!pending.isEmpty()) {
                    pending.clear();
                } else if (finishing) {
                    break;
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        stopped = true;
                    }
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream(44);
            SoundFile.writeWavHeader(header, SoundFile.RECORD_SAMPLE_RATE, 1, written);
            file.seek(0);
            file.write(header.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + outputPath, e);
        }
    }

    /** Asks {@link #encode} to write what is left and finish the file. */
    public void stop() {
        stopped = true;
    }
}
