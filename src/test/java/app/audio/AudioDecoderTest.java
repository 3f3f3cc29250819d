package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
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
    @Test
    public void decodesStereoToMonoChunksScaledByGain() throws Exception {
        short[] stereo = new short[2000];
        for (int i = 0; i < stereo.length; i++) {
            stereo[i] = (short) (i % 2 == 0 ? 10 * i : -3 * i);
        }
        File file = Wav.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "stereo.wav"), 2, stereo);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<DecodeResult> result = new AtomicReference<>();
        new AudioDecoder(file.getPath(), 1.5).decode(decoded -> {
            result.set(decoded);
            done.countDown();
            return Unit.INSTANCE;
        });
        done.await(10, TimeUnit.SECONDS);

        assertNotNull(result.get().getAudioChunks());
        ArrayList<Short> samples = new ArrayList<>();
        for (AudioChunk chunk : result.get().getAudioChunks()) {
            samples.addAll(chunk.getShortArrList());
        }
        assertEquals(1000, samples.size());
        for (int frame = 0; frame < 1000; frame++) {
            int mono = (stereo[2 * frame] + stereo[2 * frame + 1]) / 2;
            assertEquals((short) (int) (mono * 1.5), (short) samples.get(frame));
        }
        assertEquals(125, result.get().getDurationMs());
    }
}
