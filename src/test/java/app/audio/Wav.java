/*
 * Test helpers for 16-bit PCM WAV files with the plain 44-byte header: writing and reading
 * samples, building a tone, measuring mean level, and waiting for named threads. read skips
 * exactly 44 bytes without parsing them, so it fits files laid out as write lays them out. Every
 * byte is little-endian, as WAV requires.
 */
package app.audio;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Writes and reads the 16-bit PCM WAV files that the media stand-in in stubs/ works on. */
final class Wav {
    /**
     * The default rate of the three-argument write.
     */
    static final int RATE = 8000;

    static File write(File file, int channels, short[] samples) throws IOException {
        return write(file, channels, RATE, samples);
    }

    static File write(File file, int channels, int rate, short[] samples) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 36 header bytes plus the data.
        out.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16);
        // Format tag 1 is PCM; the byte rate is rate × channels × 2 bytes.
        out.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2);
        // The block align is one frame's bytes, followed by the bit depth and the data length in
        // bytes.
        out.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short sample : samples) {
            out.putShort(sample);
        }
        Files.write(file.toPath(), out.array());
        return file;
    }

    static short[] read(File file) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        in.position(44);
        short[] samples = new short[in.remaining() / 2];
        // The short view inherits the little-endian order set on in.
        in.asShortBuffer().get(samples);
        return samples;
    }

    /** A tone of the given length whose every sample is amplitude or minus amplitude. */
    static short[] tone(int length, int amplitude) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // The sign flips every 4 samples, giving an 8-sample period: 1000 Hz at 8000 Hz.
            samples[i] = (short) ((i / 4) % 2 == 0 ? amplitude : -amplitude);
        }
        return samples;
    }

    /** The mean absolute sample from start to end. */
    static long level(short[] samples, int start, int end) {
        long sum = 0;
        for (int i = start; i < end; i++) {
            sum += Math.abs(samples[i]);
        }
        // Integer division truncates the mean.
        return sum / (end - start);
    }

    /** Fails unless every thread of that name ends within a second. */
    static void assertThreadsEnd(String name) throws InterruptedException {
        // Every live thread with that name is joined, not only the first.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(1000);
                assertFalse(name, thread.isAlive());
            }
        }
    }
}
