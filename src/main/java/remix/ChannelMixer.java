package remix;

import java.nio.ShortBuffer;

/**
 * Remixes interleaved 16-bit PCM from one channel count to another.
 */
public interface ChannelMixer {
  /** The number of shorts that remixing inSamples shorts gives. */
  int getRemixedSize(int inSamples, int inChannels, int outChannels);

  /** Reads every remaining short of in and writes the remixed frames to out. */
  void remix(ShortBuffer in, int inChannels, ShortBuffer out, int outChannels);
}
