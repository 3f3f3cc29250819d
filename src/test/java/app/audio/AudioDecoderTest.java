/*
 * Robolectric tests of AudioDecoder. decode reads a file and passes a DecodeResult to a callback:
 * stereo input becomes mono chunks scaled by the gain, and unreadable input gives null chunks. The
 * helper blocks on a latch for up to 10 s, then checks that the thread named "AudioDecoderParser"
 * has ended.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void decodesStereoToMonoChunksScaledByGain() throws Exception {
        short[] stereo = new short[2000];
        for (int i = 0; i < stereo.length; i++) {
            // Even (left) and odd (right) indices get different slopes, so each frame's two
            // channels differ and the downmix is visible.
            stereo[i] = (short) (i % 2 == 0 ? 10 * i : -3 * i);
        }
        DecodeResult result = decode(Wav.write(new File(dir, "stereo.wav"), 2, stereo));

        assertNotNull(result.getAudioChunks());
        ArrayList<Short> samples = new ArrayList<>();
        for (AudioChunk chunk : result.getAudioChunks()) {
            samples.addAll(chunk.getShortArrList());
        }
        assertEquals(1000, samples.size());
        for (int frame = 0; frame < 1000; frame++) {
            int mono = (stereo[2 * frame] + stereo[2 * frame + 1]) / 2;
            // Expected value is the truncated average, times 1.5, cast to int, then to short:
            // frame 1 has 20 and -9, giving 5 and then 7.
            assertEquals((short) (int) (mono * 1.5), (short) samples.get(frame));
        }
        // 1000 mono frames at Wav's 8000 Hz last 125 ms.
        assertEquals(125, result.getDurationMs());
    }

    @Test
    public void handsBackNullChunksForAFileItCannotRead() throws Exception {
        File file = new File(dir, "not-audio.wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertNull(decode(file).getAudioChunks());
    }

    private DecodeResult decode(File file) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<DecodeResult> result = new AtomicReference<>();
        new AudioDecoder(file.getPath(), 1.5).decode(decoded -> {
            result.set(decoded);
            done.countDown();
            // The callback is a Kotlin function type, so it has to return Unit.
            return Unit.INSTANCE;
        });
        // The await result is ignored; if the callback never runs, decode returns null.
        done.await(10, TimeUnit.SECONDS);
        Wav.assertThreadsEnd("AudioDecoderParser");
        return result.get();
    }
}
