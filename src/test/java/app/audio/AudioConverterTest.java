/*
 * Plain JUnit tests of AudioConverter.convert, which remixes the channel count first and then
 * resamples. The helper wraps an array, converts it, and drains the returned buffer into a new
 * array.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ShortBuffer;

import org.junit.Test;

public class AudioConverterTest {
    private final AudioConverter converter = new AudioConverter();

    @Test
    public void remixesBetweenMonoAndStereo() {
        // Stereo pairs average to mono: 10 and 30 give 20, 50 and 70 give 60, 0 and -10 give -5;
        // mono samples are duplicated to both channels.
        assertArrayEquals(new short[] {20, 60, -5}, convert(new short[] {10, 30, 50, 70, 0, -10}, 8000, 2, 8000, 1));
        assertArrayEquals(new short[] {7, 7, -9, -9}, convert(new short[] {7, -9}, 8000, 1, 8000, 2));
    }

    @Test
    public void resamplesEachChannelAfterTheRemix() {
        // Four mono frames become stereo, then 8000 to 16000 Hz gives 8 frames with midpoints in
        // between and the last frame repeated.
        assertArrayEquals(new short[] {0, 0, 50, 50, 100, 100, 150, 150, 200, 200, 250, 250, 300, 300, 300, 300},
                convert(new short[] {0, 100, 200, 300}, 8000, 1, 16000, 2));
        // The downmix gives 20, 60, 100, 140, and halving the rate keeps frames 0 and 2.
        assertArrayEquals(new short[] {20, 100}, convert(new short[] {10, 30, 50, 70, 90, 110, 130, 150}, 16000, 2, 8000, 1));
    }

    @Test
    public void refusesOtherChannelCounts() {
        // Three channels on either side must throw.
        assertThrows(UnsupportedOperationException.class, () -> convert(new short[6], 8000, 3, 8000, 1));
        assertThrows(UnsupportedOperationException.class, () -> convert(new short[6], 8000, 1, 8000, 3));
    }

    private short[] convert(short[] in, int inRate, int inChannels, int outRate, int outChannels) {
        ShortBuffer out = converter.convert(ShortBuffer.wrap(in), inRate, inChannels, outRate, outChannels);
        short[] samples = new short[out.remaining()];
        out.get(samples);
        return samples;
    }
}
