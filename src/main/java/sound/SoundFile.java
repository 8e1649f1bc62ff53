/*
 * Loads 16-bit PCM WAV files or microphone recordings into one byte array and derives a peak level
 * for each frame, which callers use to find silence and to choose frames to write out again.
 * create parses the RIFF chunks in one forward pass and hands the data chunk to readData. readData
 * reads that chunk in blocks and feeds each block to addGains. record collects raw chunks, writes
 * them behind a canonical header and computes the gains in one go. The constructor sizes the gains
 * array to the frame count, and writeFile and getByteOffset turn frame numbers into byte offsets
 * with frameBytes.
 */
package sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** A 16-bit PCM WAV sound held in memory, with one gain level per frame of {@link #SAMPLES_PER_FRAME} samples. */
public class SoundFile {
    /** Receives progress while a file is read or recorded. */
    public interface ProgressListener {
        boolean onProgress(double fractionComplete); // return false to stop early
        boolean onChunk(byte[] chunk);                // a recorded chunk; return value is ignored
    }

    /**
     * Samples per channel in one frame; at 44100 Hz a frame lasts 1024 / 44100 seconds, about 23
     * ms.
     */
    public static final int SAMPLES_PER_FRAME = 1024;
    public static final int RECORD_SAMPLE_RATE = 44100;
    /**
     * readData reads this many frames per block and reports progress once per block, so a mono
     * file is read 64 * 2048 = 131072 bytes at a time.
     */
    private static final int FRAMES_PER_BLOCK = 64;

    private final int sampleRate;
    private final int channels;
    private final byte[] data;
    private final int dataLength;
    /**
     * File offset of the first sample byte: 44 for a recording, or the position just after the
     * data chunk header for a loaded file.
     */
    private final int dataStart;
    private final int[] frameGains;

    private SoundFile(int sampleRate, int channels, byte[] data, int dataLength, int dataStart, int[] gains) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.data = data;
        this.dataLength = dataLength;
        this.dataStart = dataStart;
        // addGains grows its array by doubling, so here it is cut or zero-padded to
        // ceil(dataLength / frameBytes) entries; mono data of 5000 bytes gives (5000 + 2047) /
        // 2048 = 3 frames.
        this.frameGains = Arrays.copyOf(gains, (int) ((dataLength + frameBytes(channels) - 1L) / frameBytes(channels)));
    }

    /** Reads a WAV file sequentially; returns null if the name does not end with ".wav". */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        if (!new File(path).getName().toLowerCase(Locale.ROOT).endsWith(".wav")) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            byte[] riff = new byte[12], head = new byte[8];
            readHeader(in, riff, "not a RIFF file (too short)");
            if (!"RIFF".equals(id(riff, 0)) || !"WAVE".equals(id(riff, 8))) {
                throw new IOException("not a RIFF/WAVE file");
            }
            // pos tracks the file offset as chunks are passed, so the start of the data chunk can
            // be kept as dataStart.
            long pos = 12;
            int channels = 0, sampleRate = 0;
            while (true) {
                // channels stays 0 until a fmt chunk is read, and that decides which missing chunk
                // the error names.
                readHeader(in, head, channels == 0 ? "no fmt chunk" : "no data chunk");
                String id = id(head, 0);
                // Chunk sizes are unsigned 32-bit, so the int is masked into a long rather than
                // read as negative.
                long size = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
                pos += 8;
                if (id.equals("fmt ")) {
                    if (size < 16) {
                        throw new IOException("fmt chunk too short");
                    }
                    byte[] fmt = new byte[16];
                    readHeader(in, fmt, "truncated fmt chunk");
                    ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // In the fmt chunk, format code 1 means uncompressed PCM; bytes 2, 4 and 14
                    // hold the channels, the sample rate and the bits per sample.
                    int format = f.getShort(0), bits = f.getShort(14);
                    channels = f.getShort(2);
                    sampleRate = f.getInt(4);
                    if (format != 1 || bits != 16) {
                        throw new IOException("only 16-bit PCM WAV is supported");
                    } else if ((channels != 1 && channels != 2) || sampleRate <= 0) {
                        throw new IOException("only mono or stereo WAV with a valid sample rate is supported");
                    }
                    // Only 16 bytes of fmt are parsed; the rest, plus the pad byte that follows
                    // any odd-sized chunk, is skipped to stay aligned with the next chunk header.
                    skip(in, size - 16 + (size & 1));
                } else if (id.equals("data")) {
                    if (channels == 0) {
                        throw new IOException("data chunk before fmt chunk");
                    }
                    // The loop ends at the data chunk; any chunks after it are never read.
                    return readData(in, size, channels, sampleRate, (int) pos, listener);
                } else {
                    skip(in, size + (size & 1));
                }
                pos += size + (size & 1);
            }
        }
    }

    /** Reads the data chunk block by block, stopping at EOF or when the listener asks to. */
    private static SoundFile readData(InputStream in, long size, int channels, int sampleRate, int dataStart,
                                      ProgressListener listener) throws IOException {
        int frameBytes = frameBytes(channels);
        int blockAlign = 2 * channels;
        // The byte count is capped below the largest array size and rounded down to whole sample
        // frames: stereo has blockAlign 4, so a size of 10003 becomes 10000.
        long limit = Math.min(size, Integer.MAX_VALUE - 8);
        limit -= limit % blockAlign;
        // The buffer starts at 1 MiB at most and doubles only as data arrives, never past limit,
        // so an overstated chunk size is not allocated all at once.
        byte[] data = new byte[(int) Math.min(limit, 1 << 20)];
        int[] gains = new int[0];
        int length = 0;
        while (length < limit) {
            // Each block is a whole number of frames except possibly the last, so every addGains
            // call starts on a frame boundary.
            int want = (int) Math.min(FRAMES_PER_BLOCK * frameBytes, limit - length);
            if (data.length < length + want) {
                data = Arrays.copyOf(data, (int) Math.min(limit, Math.max(2L * data.length, length + want)));
            }
            int got = 0, n;
            // read may return fewer bytes than asked for, so it is repeated until the block is
            // full or the stream ends.
            while (got < want && (n = in.read(data, length + got, want - got)) > 0) {
                got += n;
            }
            // A partial sample frame at the end of the stream is dropped, so length stays a
            // multiple of blockAlign.
            got -= got % blockAlign;
            gains = addGains(gains, data, length, length + got, channels);
            length += got;
            // A short block means the stream ended; otherwise the listener sees length / size and
            // can stop the read early, which leaves a shorter sound.
            if (got < want || listener != null && !listener.onProgress(length / (double) size)) {
                break;
            }
        }
        return new SoundFile(sampleRate, channels, data, length, dataStart, gains);
    }

    /** Records mono 16-bit audio from the microphone until the listener's onProgress (seconds) returns false. */
    public static SoundFile record(String path, ProgressListener listener) throws IOException {
        // The buffer is at least 4096 bytes even when the device minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        try {
            recorder.startRecording();
            while (true) {
                int n = recorder.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code; zero writes nothing but still
                // asks the listener whether to stop.
                if (n < 0) {
                    throw new IOException("AudioRecord.read failed: " + n);
                }
                if (n > 0) {
                    byte[] chunk = Arrays.copyOf(buffer, n);
                    listener.onChunk(chunk);
                    recorded.write(chunk);
                }
                // Progress is given in seconds of mono 16-bit audio: 88200 bytes / 2 / 44100 = 1.0
                // s. The listener is called here without a null check.
                if (!listener.onProgress(recorded.size() / 2.0 / RECORD_SAMPLE_RATE)) {
                    break;
                }
            }
        } finally {
            // The nested finally lets release run even if stop throws.
            try {
                recorder.stop();
            } finally {
                recorder.release();
            }
        }
        byte[] data = recorded.toByteArray();
        // An odd trailing byte cannot form a sample, so it is left out of the file and out of
        // dataLength.
        int length = data.length - data.length % 2;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            writeWavHeader(out, RECORD_SAMPLE_RATE, 1, length);
            out.write(data, 0, length);
        }
        // 44 is the length of the header just written, so byte offsets match the saved file.
        return new SoundFile(RECORD_SAMPLE_RATE, 1, data, length, 44, addGains(new int[0], data, 0, length, 1));
    }

    /** Writes the 44-byte canonical header of a 16-bit PCM WAV file. */
    public static void writeWavHeader(OutputStream out, int sampleRate, int channels, int dataBytes) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header: 44 - 8 + dataBytes.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate and block align follow from 16-bit samples: 44100 Hz mono gives 88200 bytes
        // per second and 2 bytes per sample frame.
        b.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        out.write(b.array());
    }

    public String getFileType() {
        return "WAV";
    }

    public int getFrameCount() {
        return frameGains.length;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channels;
    }

    public int getBitrateKbps() {
        // 16 bits per sample; 44100 Hz stereo gives 1411.2, which rounds to 1411.
        return (int) Math.round(sampleRate * channels * 16 / 1000.0);
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /** The peak level (0..32768) of each frame. */
    public int[] getFrameGains() {
        return frameGains;
    }

    /** The byte of the file where the frame starts, clamped to the end of the data. */
    public int getByteOffset(int frame) {
        // Long arithmetic keeps large frame numbers from overflowing before the clamp; mono frame
        // 3 gives dataStart + 6144, and a frame past the end gives dataStart + dataLength.
        return dataStart + (int) Math.max(0, Math.min((long) frame * frameBytes(channels), dataLength));
    }

    /** Writes frames startFrame..startFrame+numFrames (clamped to the data) as a new WAV file. */
    public void writeFile(File outFile, int startFrame, int numFrames) throws IOException {
        long frameBytes = frameBytes(channels);
        // Both ends are clamped to the data and end never comes before start, so a numFrames of
        // zero or less writes a header with no samples.
        int start = (int) Math.max(0, Math.min(startFrame * frameBytes, dataLength));
        int end = (int) Math.max(start, Math.min((startFrame + (long) numFrames) * frameBytes, dataLength));
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
            writeWavHeader(out, sampleRate, channels, end - start);
            out.write(data, start, end - start);
        }
    }

    private static int frameBytes(int channels) {
        // A frame is 2048 bytes in mono and 4096 in stereo.
        return SAMPLES_PER_FRAME * 2 * channels;
    }

    /** Appends the gains of the frames in d[from..to) (from is frame-aligned) to gains, growing it as needed. */
    private static int[] addGains(int[] gains, byte[] d, int from, int to, int channels) {
        int frameBytes = frameBytes(channels);
        // Counts the frames touched by [0, to), rounded up, so a trailing partial frame still gets
        // an entry.
        int lastFrame = (int) ((to + frameBytes - 1L) / frameBytes);
        if (gains.length < lastFrame) {
            gains = Arrays.copyOf(gains, Math.max(lastFrame, 2 * gains.length));
        }
        for (int i = from; i + 2 * channels <= to; i += 2 * channels) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                // Decodes a little-endian sample: the low byte is masked to unsigned, and the high
                // byte carries the sign through the short cast.
                sum += (short) ((d[i + 2 * c] & 0xff) | (d[i + 2 * c + 1] << 8));
            }
            int frame = i / frameBytes;
            // Channels are averaged before the absolute value is taken, so stereo samples 1000 and
            // -3000 give |-2000 / 2| = 1000; a frame's gain is the largest such value.
            gains[frame] = Math.max(gains[frame], Math.abs(sum / channels));
        }
        return gains;
    }

    /**
     * Turns an early end of stream into an IOException that names what was missing.
     */
    private static void readHeader(DataInputStream in, byte[] b, String message) throws IOException {
        try {
            in.readFully(b);
        } catch (EOFException e) {
            throw new IOException(message, e);
        }
    }

    /** Skips n bytes by reading them, since pipes cannot seek. */
    private static void skip(InputStream in, long n) throws IOException {
        byte[] scratch = new byte[4096];
        while (n > 0) {
            // A zero-length read just loops again; only end of stream (-1) is an error.
            int r = in.read(scratch, 0, (int) Math.min(scratch.length, n));
            if (r < 0) {
                throw new IOException("truncated WAV chunk");
            }
            n -= r;
        }
    }

    private static String id(byte[] b, int off) {
        return new String(b, off, 4, StandardCharsets.US_ASCII);
    }
}
