/*
 * Implements ChannelMixer for interleaved 16-bit PCM: equal counts copy, one input channel
 * duplicates to two, and anything else averages pairs.
 */
package remix;

import java.nio.ShortBuffer;

/**
 * Mono to stereo copies each sample to both channels; stereo to mono averages each frame; the
 * same count copies.
 */
public class DefaultChannelMixer implements ChannelMixer {
  @Override
  public int getRemixedSize(int inSamples, int inChannels, int outChannels) {
    // Counts whole frames, then scales them: 6 stereo shorts are 3 frames and give 3 mono shorts,
    // and an odd leftover short is dropped.
    return inSamples / inChannels * outChannels;
  }

  @Override
  public void remix(ShortBuffer in, int inChannels, ShortBuffer out, int outChannels) {
    if (inChannels == outChannels) {
      out.put(in);
    } else if (inChannels == 1) {
      while (in.hasRemaining()) {
        short sample = in.get();
        out.put(sample);
        out.put(sample);
      }
    } else {
      while (in.remaining() >= 2) {
        // The sum is an int, so two shorts cannot overflow before halving; division truncates
        // toward zero, so -1 and -2 give -1.
        out.put((short) ((in.get() + in.get()) / 2));
      }
    }
  }
}
