/*
 * Result passed to the AudioDecoder callback: decoded mono chunks in output order, a result code
 * and the track duration in milliseconds.
 */
package app.audio;

import java.util.LinkedList;

public final class DecodeResult implements ChunkProvider {
    /**
     * Null when decoding failed. AudioDecoder reports a result code of 1 in every case.
     */
    private final LinkedList<AudioChunk> audioChunks;
    private final Integer resultCode;
    private final long durationMs;

    public DecodeResult(LinkedList<AudioChunk> audioChunks, Integer resultCode, long durationMs) {
        this.audioChunks = audioChunks;
        this.resultCode = resultCode;
        this.durationMs = durationMs;
    }

    public final LinkedList<AudioChunk> getAudioChunks() {
        return audioChunks;
    }

    public final long getDurationMs() {
        return durationMs;
    }
}
