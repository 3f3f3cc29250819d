/*
 * Mixes interleaved 16-bit PCM down by averaging each pair of consecutive samples, which halves
 * the sample count. Both public methods first copy the remaining samples through readFrames, which
 * advances the source buffer's position. They then add each pair as int before halving. downsample
 * returns a new flipped ShortBuffer, while feedEncoder writes the averages straight into the
 * caller's byte buffer.
 */
package audio;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public final class ChannelMixer {
    /**
     * The class holds no fields besides this instance, so shared calls keep no state between them.
     */
    public static final ChannelMixer instance = new ChannelMixer();
    
    private ChannelMixer () {
    }
    
    // Reads the buffer frame by frame, `channels` samples per frame
    private ArrayList<Short> readFrames(ShortBuffer shortSamples, int channels) {
        int remaining = shortSamples.remaining();
        ArrayList<Short> shortArrayList = new ArrayList<>();
        // Frame starts run 0, channels, 2*channels and so on below remaining, and channels must be
        // positive or step throws. For a frame-aligned buffer, the list holds all remaining
        // samples in buffer order.
        IntProgression progression = RangesKt.step(RangesKt.until(0, remaining), channels);
        int i = progression.getFirst();
        int last = progression.getLast();
        int step = progression.getStep();
        if (step > 0 && i <= last || step < 0 && last <= i) {
            while (true) {
                int c = 0;
                while (c < channels) {
                    shortArrayList.add(shortSamples.get());
                    c++;
                }
                if (i == last) {
                    break;
                }
                i += step;
            }
        }
        return shortArrayList;
    }
    
    // Averages each pair of adjacent samples into one
    public final ShortBuffer downsample(ShortBuffer shortSample, int channels) {
        Intrinsics.checkNotNullParameter(shortSample, "shortSample");
        // Capacity is read before readFrames moves the position, so 4 remaining samples give room
        // for 2 averages.
        ShortBuffer newShortBuffer = ShortBuffer.allocate(shortSample.remaining() / 2);
        ArrayList<Short> shortArrayList = readFrames(shortSample, channels);
        IntProgression progression = RangesKt.step(RangesKt.until(0, shortArrayList.size()), 2);
        int i = progression.getFirst();
        int last = progression.getLast();
        int step = progression.getStep();
        if (step > 0 && i <= last || step < 0 && last <= i) {
            while (true) {
                // Adding as int keeps a short from overflowing: 30000 and 30000 give 60000, then
                // 30000. Division truncates toward zero, so 41 and 30 give 35.
                newShortBuffer.put((short) ((shortArrayList.get(i) + shortArrayList.get(i + 1)) / 2));
                if (i == last) {
                    break;
                }
                i += step;
            }
        }
        Intrinsics.checkNotNullExpressionValue(newShortBuffer, "newShortBuffer");
        // Flipped, so the averaged samples are ready to be read.
        ((Buffer) newShortBuffer).flip();
        return newShortBuffer;
    }
    
    // Averages each pair of adjacent samples and writes them to the encoder input
    public final void feedEncoder(ByteBuffer buff, ByteBuffer encoderInputBuffer, int channels) {
        Intrinsics.checkNotNullParameter(buff, "buff");
        Intrinsics.checkNotNullParameter(encoderInputBuffer, "encoderInputBuffer");
        // This sets buff's own byte order to native before the view is made. The view starts at
        // buff's position, and readFrames advances only the view.
        ShortBuffer shortSamples = buff.order(ByteOrder.nativeOrder()).asShortBuffer();
        Intrinsics.checkNotNullExpressionValue(shortSamples, "shortSamples");
        ArrayList<Short> shortArrayList = readFrames(shortSamples, channels);
        IntProgression progression = RangesKt.step(RangesKt.until(0, shortArrayList.size()), 2);
        int i = progression.getFirst();
        int last = progression.getLast();
        int step = progression.getStep();
        if (step > 0 && i <= last || step < 0 && last <= i) {
            while (true) {
                int shortAvg = (shortArrayList.get(i) + shortArrayList.get(i + 1)) / 2;
                // Each average is written at encoderInputBuffer's current position in that
                // buffer's own byte order, with no flip afterwards.
                encoderInputBuffer.putShort((short) shortAvg);
                if (i == last) {
                    return;
                }
                i += step;
            }
        }
    }
}
