/*
 * Stand-in for the phone's media muxer, a device that does not run here: a Robolectric shadow of
 * android.media.MediaMuxer that writes the samples it is given as a 16-bit PCM WAV file, each at
 * the place its presentation time gives, as a container's timeline does (a gap stays silent).
 */
package wav;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class WavMediaMuxer {
    private String path;
    private int channels = 1;
    private int sampleRate = 44100;
    private byte[] samples = new byte[0];
    private int size;

    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        return 0;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        int at = (int) Math.round(info.presentationTimeUs * sampleRate / 1e6) * channels * 2;
        if (samples.length < at + info.size) {
            samples = Arrays.copyOf(samples, Math.max(at + info.size, samples.length * 2));
        }
        ByteBuffer source = buffer.duplicate();
        source.position(info.offset);
        source.get(samples, at, info.size);
        size = Math.max(size, at + info.size);
    }

    @Implementation
    protected void stop() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x46464952).putInt(36 + size).putInt(0x45564157);
        header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.putInt(0x61746164).putInt(size);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(samples, 0, size);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void release() {
    }
}
