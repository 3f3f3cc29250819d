/*
 * Static helpers for file-level audio steps, built on MediaExtractor and MediaMuxer and always
 * reading track 0 of a file. durationMs reads the duration that the track's format reports. merge
 * writes the first file's samples and then the second's into a sibling ".merge" file. Only after
 * the muxer has stopped and every extractor is released does it move that file over the first
 * path, so a failure before the move leaves the first file as it was. copy overwrites its target.
 * The class keeps no state.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File steps of the mixing pipeline: a track's duration, appending one file's samples to another,
 * and copying.
 */
public final class AudioFiles {
    private AudioFiles() {
    }

    /** The duration of the file's first track, truncated to milliseconds. */
    public static long durationMs(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // KEY_DURATION is in microseconds and the integer division truncates, so 1,499,999 µs
            // gives 1499 ms.
            return extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000;
        } finally {
            // Released in finally, so the extractor is freed even when setDataSource throws or the
            // format has no duration.
            extractor.release();
        }
    }

    /** Rewrites first so that it holds its own samples followed by those of second. */
    public static void merge(String first, String second) throws IOException {
        File merged = new File(first + ".merge");
        MediaExtractor head = new MediaExtractor();
        MediaExtractor tail = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            head.setDataSource(first);
            tail.setDataSource(second);
            // Only the head's format is read, and the tail's samples are written under it; the
            // tail's own format is never consulted.
            MediaFormat format = head.getTrackFormat(0);
            muxer = new MediaMuxer(merged.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = muxer.addTrack(format);
            // MediaMuxer takes tracks only before start, so addTrack has to come first.
            muxer.start();
            writeSamples(head, muxer, track, 0L);
            // The tail's timestamps are shifted by the head's duration so they follow its last
            // sample: with a 4,000,000 µs head, a tail sample at 20,000 µs lands at 4,020,000 µs.
            writeSamples(tail, muxer, track, format.getLong(MediaFormat.KEY_DURATION));
            // stop finishes the MPEG-4 file; the move below must not run before it.
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            head.release();
            tail.release();
        }
        // Reached only when the try block ended without an exception; REPLACE_EXISTING lets the
        // merged file take the first file's place.
        Files.move(merged.toPath(), new File(first).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copy(String from, String to) throws IOException {
        Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Selects track 0 and copies its samples in read order, adding offsetUs to each timestamp,
     * until the extractor runs out.
     */
    private static void writeSamples(MediaExtractor extractor, MediaMuxer muxer, int track, long offsetUs) {
        extractor.selectTrack(0);
        // One buffer is reused for every sample, always filled from offset 0.
        ByteBuffer buffer = ByteBuffer.allocate(1048576);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        // readSampleData returns a negative size once no samples are left, which ends the loop.
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            // The sample flags are carried over unchanged, so sync-sample marks survive the copy.
            info.set(0, size, offsetUs + extractor.getSampleTime(), extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}
