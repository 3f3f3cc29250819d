/*
 * Stand-in for the phone's media extractor, a device that does not run here: a Robolectric shadow
 * of android.media.MediaExtractor that reads 16-bit PCM WAV files as one raw audio track.
 */
package wav;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class WavMediaExtractor {
    private byte[] data = new byte[0];
    private int channels;
    private int sampleRate;
    private int position;
    private int lastRead;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (file.remaining() < 12 || file.getInt(0) != 0x46464952 || file.getInt(8) != 0x45564157) {
            throw new IOException("Not a WAV file: " + path);
        }
        file.position(12);
        while (file.remaining() >= 8) {
            int id = file.getInt();
            int size = Math.min(file.getInt(), file.remaining());
            if (id == 0x20746d66) { // "fmt "
                channels = file.getShort(file.position() + 2);
                sampleRate = file.getInt(file.position() + 4);
            } else if (id == 0x61746164) { // "data"
                data = Arrays.copyOfRange(file.array(), file.position(), file.position() + size);
            }
            file.position(file.position() + size + (size & 1));
        }
        if (channels == 0) {
            throw new IOException("WAV file without a format: " + path);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, timeUs(data.length));
        format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * channels * 16);
        return format;
    }

    /**
     * Does nothing, so reads work without it, while a real extractor reads only from selected
     * tracks.
     */
    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (position >= data.length) {
            return -1;
        }
        // Copies as many bytes as fit, rounded down to an even count, where a real extractor gives
        // one sample per call.
        lastRead = Math.min(data.length - position, (buffer.limit() - offset) / 2 * 2);
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        target.put(data, position, lastRead);
        return lastRead;
    }

    @Implementation
    protected boolean advance() {
        // Steps past only what the last read returned, so advance without a read stays put; a real
        // extractor always moves to the next sample.
        position += lastRead;
        lastRead = 0;
        return position < data.length;
    }

    @Implementation
    protected long getSampleTime() {
        return position < data.length ? timeUs(position) : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        long frame = timeUs * sampleRate / 1000000;
        position = (int) Math.min(frame * channels * 2, data.length);
        lastRead = 0;
    }

    @Implementation
    protected void release() {
    }

    private long timeUs(int bytes) {
        return bytes / (2L * channels) * 1000000 / sampleRate;
    }
}
