/*
 * Unit tests of small helpers: ChannelMixer.instance from the audio package, AudioUtils
 * conversions from sizes to microseconds, LogarithmUtils, and Boxing. The mixer is checked both on
 * a ShortBuffer downsample and on feedEncoder, which writes averaged frames into a byte buffer.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.AudioUtils;
import audio.ChannelMixer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.Test;
import util.boxing.Boxing;
import util.math.LogarithmUtils;

public class HelpersTest {
    @Test
    public void channelMixerAveragesPairs() {
        ShortBuffer mono = ChannelMixer.instance.downsample(ShortBuffer.wrap(new short[] {1, 3, 5, 7, -2, -4}), 2);
        short[] samples = new short[mono.remaining()];
        mono.get(samples);
        // (1+3)/2 = 2, (5+7)/2 = 6, (-2-4)/2 = -3.
        assertArrayEquals(new short[] {2, 6, -3}, samples);

        // Both byte buffers use native order, the order that asShortBuffer and getShort use when
        // writing and reading the shorts here.
        ByteBuffer stereo = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        stereo.asShortBuffer().put(new short[] {10, 20, 30, 41});
        ByteBuffer encoderInput = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        ChannelMixer.instance.feedEncoder(stereo, encoderInput, 1);
        assertEquals(15, encoderInput.getShort(0));
        // (30+41)/2 truncates 35.5 to 35.
        assertEquals(35, encoderInput.getShort(2));
    }

    @Test
    public void audioUtilsConvertSizesToMicros() {
        // 176400 bytes of 16-bit stereo at 44100 Hz are 44100 frames, one second.
        assertEquals(1000000, AudioUtils.bytesToMicros(176400, 44100, 2));
        // 8000 mono shorts at 16000 Hz last half a second.
        assertEquals(500000, AudioUtils.shortsToMicros(8000, 16000, 1));
    }

    @Test
    public void logarithmAndBoxing() {
        assertEquals(3.0, LogarithmUtils.computeLogarithm(8, 2), 1e-12);
        // Bases 1 and 0 must give NaN.
        assertTrue(Double.isNaN(LogarithmUtils.computeLogarithm(8, 1)));
        assertTrue(Double.isNaN(LogarithmUtils.computeLogarithm(8, 0)));
        assertEquals(Boolean.TRUE, Boxing.boxBoolean(true));
        assertEquals((byte) 4, Boxing.boxByte((byte) 4));
        assertEquals(2.5, Boxing.boxDouble(2.5));
        assertEquals(1.5f, Boxing.boxFloat(1.5f));
        assertEquals(7, Boxing.boxInt(7));
        assertEquals(9L, Boxing.boxLong(9L));
    }
}
