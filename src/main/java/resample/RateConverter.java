package resample;

import java.nio.ShortBuffer;

/**
 * Converts interleaved 16-bit PCM from one sample rate to another.
 */
public interface RateConverter {
  /** Reads every remaining short of in and writes the resampled frames to out. */
  void resample(ShortBuffer in, int inSampleRate, ShortBuffer out, int outSampleRate, int channels);
}
