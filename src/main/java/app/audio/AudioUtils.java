/*
 * Converts PCM sizes to durations, assuming two bytes per sample.
 */
package app.audio;

public class AudioUtils {
  public static long bytesToMicros(int bytes, int sampleRate, int numChannels) {
    // For example, 88200 bytes at 44100 Hz stereo gives 88200 × 1000000 / 176400 = 500000 µs.
    return ((long)bytes) * 1000000 / (sampleRate * 2 * numChannels);
  }

  public static long shortsToMicros(int shorts, int sampleRate, int numChannels) {
    return AudioUtils.bytesToMicros(shorts * 2, sampleRate, numChannels);
  }
}
