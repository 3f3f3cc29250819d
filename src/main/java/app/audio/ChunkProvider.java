/*
 * Gives out a list of decoded audio chunks, or null when there are none.
 */
package app.audio;

import java.util.LinkedList;

/**
 * Source of the decoded chunks that AudioTranscoder mixes into its input; null when there are none.
 */
public interface ChunkProvider {
    LinkedList<AudioChunk> getAudioChunks();
}
