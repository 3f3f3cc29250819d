/*
 * Turns interleaved 16-bit PCM from one channel layout and sample rate to another, each limited to
 * mono or stereo. convert checks the channel counts first, then remixes into a new direct buffer,
 * then resamples that into a second buffer. The returned buffer is rewound and limited to exactly
 * the samples the resampler produced.
 */
package app.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import remix.ChannelMixer;
import remix.DefaultChannelMixer;
import resample.DefaultRateConverter;
import resample.RateConverter;

public class AudioConverter {
  private final ChannelMixer mixer;
  private final RateConverter resampler;

  public AudioConverter() {
    mixer = new DefaultChannelMixer();
    resampler = new DefaultRateConverter();
  }

  /**
   * Runs before any allocation, so a layout other than 1 or 2 channels fails without touching the
   * input.
   */
  private void checkChannelCounts(int inChannels, int outChannels) {
    if (inChannels != 1 && inChannels != 2) {
      throw new UnsupportedOperationException("Input channel count (" + inChannels + ") not supported.");
    }

    if (outChannels != 1 && outChannels != 2) {
      throw new UnsupportedOperationException("Output channel count (" + outChannels + ") not supported.");
    }
  }

  private ShortBuffer allocateShortBuffer(int capacity) {
    // A short is two bytes, so the byte capacity is doubled. Native order keeps the short view's
    // values the same as the platform's own shorts.
    ShortBuffer buf = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    ((Buffer) buf).clear();
    ((Buffer) buf).limit(capacity);
    return buf;
  }

  public ShortBuffer convert(
    ShortBuffer inShorts,
    int inSampleRate,
    int inChannels,
    int outSampleRate,
    int outChannels
  ) {
    checkChannelCounts(inChannels, outChannels);
    int inSampleCount = inShorts.remaining();
    int outChannelCount = mixer.getRemixedSize(inSampleCount, inChannels, outChannels);
    ShortBuffer mixed = allocateShortBuffer(outChannelCount);
    mixer.remix(inShorts, inChannels, mixed, outChannels);
    ((Buffer) mixed).rewind();
    // Scales the mixed count by the rate ratio and rounds up, e.g. 1000 shorts from 44100 Hz to
    // 48000 Hz gives ceil(1088.4) = 1089. The allocation below adds 10 shorts of headroom.
    int outSampleCount = (int)Math.ceil((double)outChannelCount * outSampleRate / inSampleRate);
    ShortBuffer out = allocateShortBuffer(outSampleCount + 10);
    resampler.resample(mixed, inSampleRate, out, outSampleRate, outChannels);
    ((Buffer) out).limit(out.position());
    ((Buffer) out).rewind();
    return out;
  }
}
