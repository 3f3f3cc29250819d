/*
 * Stand-in for the phone's media muxer, a device that does not run here: a Robolectric shadow of
 * android.media.MediaMuxer that writes every sample it is given, in the order given, as a 16-bit
 * PCM WAV file. Like a real muxer, it refuses a sample whose presentation time does not move
 * forward.
 */
package wav;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class WavMediaMuxer {
    private String path;
    private int channels = 1;
    private int sampleRate = 44100;
    private final ByteArrayOutputStream samples = new ByteArrayOutputStream();
    private long lastTimeUs = -1;

    /**
     * The format argument is ignored and stop always writes WAV, where a real muxer writes the
     * container this value names.
     */
    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Always returns 0, so all samples land in one track; a real muxer numbers tracks from 0
        // in the order they are added.
        return 0;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (info.presentationTimeUs <= lastTimeUs) {
            throw new IllegalStateException("Presentation time " + info.presentationTimeUs + " does not move forward");
        }
        lastTimeUs = info.presentationTimeUs;
        byte[] bytes = new byte[info.size];
        ByteBuffer source = buffer.duplicate();
        source.position(info.offset);
        source.get(bytes);
        samples.write(bytes, 0, bytes.length);
    }

    @Implementation
    protected void stop() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        int size = samples.size();
        header.putInt(0x46464952).putInt(36 + size).putInt(0x45564157);
        header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.putInt(0x61746164).putInt(size);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            samples.writeTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void release() {
    }
}
