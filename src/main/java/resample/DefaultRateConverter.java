/*
 * Implements RateConverter for interleaved 16-bit PCM. Equal rates copy the input straight
 * through. Other rates map each output frame to a fractional input position and blend the two
 * neighbouring input frames, channel by channel.
 */
package resample;

import java.nio.ShortBuffer;

/**
 * The same rate copies; another rate interpolates linearly between neighbouring frames, each
 * channel on its own.
 */
public class DefaultRateConverter implements RateConverter {
  @Override
  public void resample(ShortBuffer in, int inSampleRate, ShortBuffer out, int outSampleRate, int channels) {
    if (inSampleRate == outSampleRate) {
      out.put(in);
      return;
    }
    int start = in.position();
    int inFrames = in.remaining() / channels;
    // Output frames are rounded up, with long math to avoid overflow: 4 frames from 8000 to 16000
    // Hz give (64000 + 7999) / 8000 = 8.
    long outFrames = ((long) inFrames * outSampleRate + inSampleRate - 1) / inSampleRate;
    for (long frame = 0; frame < outFrames; frame++) {
      double position = (double) frame * inSampleRate / outSampleRate;
      int first = (int) position;
      // Near the end the second neighbour is clamped to the last input frame, so trailing output
      // frames repeat it.
      int second = Math.min(first + 1, inFrames - 1);
      double fraction = position - first;
      for (int channel = 0; channel < channels; channel++) {
        short a = in.get(start + first * channels + channel);
        short b = in.get(start + second * channels + channel);
        out.put((short) Math.round(a + (b - a) * fraction));
      }
    }
    // The absolute gets leave the position unchanged, so it is moved past every whole frame read;
    // an incomplete trailing frame stays unread.
    in.position(start + inFrames * channels);
  }
}
