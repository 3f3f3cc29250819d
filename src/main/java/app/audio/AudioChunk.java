/*
 * Immutable holder for one decoded buffer: its mono samples, presentation time and the codec
 * buffer's size and offset.
 */
package app.audio;

import java.util.ArrayList;

public final class AudioChunk {
    private final ArrayList<Short> shortArrList;
    /**
     * AudioDecoder fills the time, size and offset from the codec's BufferInfo; size and offset
     * count the codec's output bytes, not the samples in the list.
     */
    private final long timestampUs;
    private final int size;
    private final int offset;

    public AudioChunk(ArrayList<Short> shortArrList, long timestampUs, int size, int offset) {
        this.shortArrList = shortArrList;
        this.timestampUs = timestampUs;
        this.size = size;
        this.offset = offset;
    }

    public final ArrayList<Short> getShortArrList() {
        return shortArrList;
    }
}
