/*
 * Robolectric tests of AudioTranscoder: trimming to a start and length, fading in and out, mixing
 * queued chunks with and without repeat, and the failure code for an unreadable input. The start
 * helper runs the transcoder, waits up to 10 s for the callback's result code, and checks that the
 * thread named "Test" has ended. transcode writes in.wav at 8000 Hz, expects code 0, and reads
 * out.wav back. Each test passes -1 for the start, end and fade values it does not exercise.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioTranscoderTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void trimsToTheStretchFromStartToEnd() throws Exception {
        short[] ramp = new short[8000];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = (short) i;
        }
        // At 8000 Hz, 250 ms is 2000 samples and 500 ms is 4000.
        short[] out = transcode(1, ramp, 250, 500, -1, -1, false, null, false);
        // 250 ms in and 500 ms long, to within one 256-sample codec buffer at the end.
        assertTrue(out.length >= 4000 && out.length <= 4256);
        // Each ramp value equals its index, so the output must be the unbroken stretch that starts
        // at sample 2000.
        assertArrayEquals(Arrays.copyOfRange(ramp, 2000, 2000 + out.length), out);
    }

    @Test
    public void fadesInAndOutOnMonoAndStereo() throws Exception {
        for (int channels = 1; channels <= 2; channels++) {
            short[] input = Wav.tone(24000 * channels, 8000);
            short[] out = transcode(channels, input, -1, -1, 1000, 1000, false, null, false);
            // Stereo input also gives 24000 samples, so the output is mono.
            assertEquals(24000, out.length);
            // The first 128 samples must be silent.
            assertEquals(0, Wav.level(out, 0, 128));
            assertTrue(Wav.level(out, 0, 4000) < Wav.level(out, 4000, 8000));
            // 8192 and 15872 are the 256-sample boundaries just after the 1000 ms fade-in ends at
            // 8000 and just before the fade-out starts at 16000, so this stretch must keep full
            // level.
            assertEquals(8000, Wav.level(out, 8192, 15872));
            assertTrue(Wav.level(out, 16128, 20000) > Wav.level(out, 20000, 24000));
        }
    }

    @Test
    public void mixesQueuedChunksAgainOnlyWithRepeat() throws Exception {
        for (int channels = 1; channels <= 2; channels++) {
            // A stereo recording is downmixed first, so each of its 512-byte buffers takes a
            // 128-sample chunk.
            int chunkSize = 256 / channels;
            // Both channels of a stereo frame share their value in Wav.tone, so the downmix equals
            // recording[i * channels].
            short[] recording = Wav.tone(1024 * channels, 1000);
            LinkedList<AudioChunk> chunks = new LinkedList<>();
            for (int value : new int[] {3000, -5000}) {
                ArrayList<Short> samples = new ArrayList<>();
                for (int i = 0; i < chunkSize; i++) {
                    samples.add((short) value);
                }
                chunks.add(new AudioChunk(samples, 0L, 512, 0));
            }
            DecodeResult background = new DecodeResult(chunks, 1, 64);
            for (boolean repeat : new boolean[] {true, false}) {
                short[] out = transcode(channels, recording, -1, -1, -1, -1, true, background, repeat);
                // 1024 mono samples span 4 chunks of 256, or 8 chunks of 128 for stereo.
                assertEquals(1024, out.length);
                for (int i = 0; i < out.length; i++) {
                    int chunk = i / chunkSize;
                    short mono = recording[i * channels];
                    // With repeat, the chunks alternate 3000 and -5000 across the whole output;
                    // without it only the first two chunks are mixed and the rest is the recording
                    // alone.
                    short expected = repeat || chunk < 2 ? (short) ((mono + (chunk % 2 == 0 ? 3000 : -5000)) / 2) : mono;
                    assertEquals(expected, out[i]);
                }
            }
        }
    }

    @Test
    public void reportsFailureForAnInputItCannotRead() throws Exception {
        // A missing input must report -1.
        assertEquals(-1, start(new File(dir, "missing.wav"), -1, -1, -1, -1, false, null, false));
    }

    private short[] transcode(int channels, short[] input, int startMs, int endMs, int fadeInMs, int fadeOutMs,
                              boolean mix, ChunkProvider chunks, boolean repeat) throws Exception {
        File in = Wav.write(new File(dir, "in.wav"), channels, input);
        assertEquals(0, start(in, startMs, endMs, fadeInMs, fadeOutMs, mix, chunks, repeat));
        return Wav.read(new File(dir, "out.wav"));
    }

    private int start(File in, int startMs, int endMs, int fadeInMs, int fadeOutMs, boolean mix, ChunkProvider chunks,
                      boolean repeat) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Starts at 1, a code that no test expects, so a callback that never set it cannot pass.
        AtomicInteger code = new AtomicInteger(1);
        new AudioTranscoder(in.getPath(), new File(dir, "out.wav").getPath(), startMs, endMs, fadeInMs, fadeOutMs, mix,
                chunks, repeat, "Test").start(result -> {
                    code.set(result);
                    done.countDown();
                    return Unit.INSTANCE;
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Wav.assertThreadsEnd("Test");
        return code.get();
    }
}
