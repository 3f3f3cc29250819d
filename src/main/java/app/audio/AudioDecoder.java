/*
 * Decodes the first audio track of a file into mono 16-bit sample chunks, each scaled by a gain,
 * and reports them through a callback. decode posts startDecoding to a handler thread, which opens
 * a MediaExtractor and starts a MediaCodec in callback mode. The codec callback feeds extractor
 * samples into the codec and collects its output into the shared chunks list. At end of stream, or
 * on any error, releaseResources frees the codec and extractor, quits the thread and reports a
 * DecodeResult. On errors, reset clears the list first, so the result carries null chunks.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public final class AudioDecoder {
    private final String inputFile;
    /**
     * Both start at 1 and are overwritten from the selected track's format. channelCount decides
     * whether output is copied as is or downmixed.
     */
    private int channelCount;
    private int sampleRate;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private long durationMs;
    /**
     * A new list is made for each decode. reset sets it to null, which marks failure in the
     * reported result and stops further chunks from being added.
     */
    private LinkedList<AudioChunk> chunks;
    private HandlerThread thread;
    private Handler handler;
    private final AudioConverter converter;
    private final double gain;
    /**
     * inputEnded stops reads once the end-of-stream buffer is queued. releaseResources clears both
     * flags for the next decode.
     */
    private boolean inputEnded;
    private boolean outputEnded;
    private Function1<? super DecodeResult, Unit> callback;
    private MediaCodec.Callback codecCallback;

    public AudioDecoder(String inputFile, double gain) {
        this.inputFile = inputFile;
        this.gain = gain;
        this.channelCount = 1;
        this.sampleRate = 1;

        this.converter = new AudioConverter();
        // The thread starts here so that the first decode can post to it at once.
        this.thread = new HandlerThread("AudioDecoderParser");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
        this.codecCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int i) {
                // After end of stream has been queued, later input buffers are left unqueued.
                if (inputEnded) {
                    return;
                }
                MediaExtractor extractor = AudioDecoder.this.extractor;
                if (extractor != null) {
                    try {
                        ByteBuffer inputBuffer = codec.getInputBuffer(i);
                        if (inputBuffer != null) {
                            // A size of zero or less means the extractor has no samples left, so
                            // an empty end-of-stream buffer is queued instead.
                            int inputSize = extractor.readSampleData(inputBuffer, 0);
                            if (inputSize > 0) {
                                codec.queueInputBuffer(i, 0, inputSize, extractor.getSampleTime(), extractor.getSampleFlags());
                                // Advancing only after queuing makes the next callback read the
                                // following sample.
                                extractor.advance();
                            } else {
                                codec.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputEnded = true;
                            }
                        }
                    } catch (IllegalStateException e) {
                        // Raised when the codec is no longer running; the decode is dropped and
                        // reported with a null chunk list.
                        reset();
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo info) {
                try {
                    boolean released = false;
                    // Codec config buffers carry no samples
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(bufferIndex, false);
                        return;
                    } else {
                        ByteBuffer byteBuffer = codec.getOutputBuffer(bufferIndex);
                        if (byteBuffer != null) {
                            ArrayList<Short> samples = new ArrayList<>();
                            ShortBuffer buffer;
                            int index;
                            // Mono output is reinterpreted in native order without conversion.
                            // Multichannel output goes through the converter at an unchanged rate.
                            if (channelCount == 1) {
                                buffer = byteBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                            } else {
                                // Downmix to mono at the same sample rate
                                buffer = converter.convert(byteBuffer.asShortBuffer(), sampleRate, channelCount, sampleRate, 1);
                            }

                            // Runs once per remaining short; an empty buffer skips the loop and
                            // yields no chunk.
                            IntProgression indices = RangesKt.step(RangesKt.until(0, buffer.remaining()), 1);
                            // index only counts iterations; each buffer.get() advances the
                            // buffer's own position to supply the next sample.
                            index = indices.getFirst();
                            int last = indices.getLast();
                            int stepValue = indices.getStep();
                            if (stepValue > 0 && index <= last || stepValue < 0 && last <= index) {
                                while (true) {
                                    // The product is truncated toward zero, e.g. -3 × 0.5 = -1.5
                                    // becomes -1. A product outside short range wraps when
                                    // narrowed, e.g. 20000 × 2 = 40000 is stored as -25536.
                                    samples.add((short)((int)(buffer.get() * gain)));

                                    if (index == last) {
                                        break;
                                    }

                                    index += stepValue;
                                }
                            }

                            LinkedList chunks = AudioDecoder.this.chunks;
                            // A list nulled by reset after a failure drops the chunk. An empty
                            // buffer adds nothing.
                            if (chunks != null && !samples.isEmpty()) {
                                chunks.add(new AudioChunk(samples, info.presentationTimeUs, info.size, info.offset));
                            }

                            AudioDecoder.this.codec.releaseOutputBuffer(bufferIndex, false);
                            // Recorded so the end-of-stream branch does not release the same index
                            // twice.
                            released = true;
                        }
                    }

                    // End of stream
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!released) {
                            AudioDecoder.this.codec.releaseOutputBuffer(bufferIndex, false);
                        }

                        outputEnded = true;
                        // Reports the collected chunks, which is the success path.
                        releaseResources(true);
                    }
                } catch (IllegalStateException e) {
                    reset();
                }

            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException exception) {
                // Codec errors end the decode the same way as an IllegalStateException: no chunks
                // and resources freed.
                reset();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            }
        };
    }

    /**
     * Runs on the handler thread. IllegalStateException, a file that cannot be read and a file with
     * no audio track reset and report a null chunk list; anything else is rethrown on that thread
     * rather than to the caller of decode.
     */
    private static void startDecoding(AudioDecoder decoder, Function1 callback) {
        try {
            try {
                decoder.callback = callback;
                // A fresh list per decode, so chunks from an earlier run are never reported again.
                decoder.chunks = new LinkedList<AudioChunk>();

                decoder.extractor = new MediaExtractor();
                decoder.extractor.setDataSource(decoder.inputFile);
                // Throws InvalidParameterException when no track has a channel count; the catch
                // below handles that.
                MediaFormat format = decoder.selectAudioTrack(decoder.extractor);
                decoder.channelCount = format.getInteger("channel-count");
                decoder.sampleRate = format.getInteger("sample-rate");
                // Microseconds to milliseconds, e.g. 5,250,000 becomes 5250.
                decoder.durationMs = format.getLong("durationUs") / 1000;
                String mime = format.getString("mime");
                decoder.codec = MediaCodec.createDecoderByType(mime);
                // No output surface is given, so decoded PCM is read from the output buffers in
                // the callback.
                decoder.codec.configure(format, null, null, 0);
                decoder.codec.setCallback(decoder.codecCallback);
                decoder.codec.start();
            } catch (IllegalStateException | IOException | InvalidParameterException e2) {
                decoder.reset();
            }

        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    /**
     * Stops and releases the codec, then the extractor. An IllegalStateException from either is
     * swallowed, because a failed codec may already be stopped. The callback receives the chunks
     * list, which is null after reset, a fixed result code of 1, and the last read duration.
     */
    private void releaseResources(boolean success) {
        try {
            if (codec != null) {
                codec.stop();
            }
            if (codec != null) {
                codec.release();
            }
        } catch (IllegalStateException ignored) {
        }

        // Cleared even when stop or release threw, so later calls skip the codec.
        codec = null;

        try {
            if (extractor != null) {
                extractor.release();
            }
        } catch (IllegalStateException ignored) {
        }

        extractor = null;
        inputEnded = false;
        outputEnded = false;
        // The decode is over, so its thread ends once the messages already due are handled; a
        // later decode makes a new one.
        thread.quitSafely();

        Function1<? super DecodeResult, Unit> callback = this.callback;
        if (callback != null) {
            callback.invoke(new DecodeResult(chunks, 1, durationMs));
        }
    }

    private void reset() {
        // Nulled before releasing so that the callback sees a failure.
        chunks = null;
        releaseResources(false);
    }

    /**
     * Picks the first track whose format has a channel count; any later audio tracks are ignored.
     */
    private MediaFormat selectAudioTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);

            if (format.containsKey("channel-count")) {
                extractor.selectTrack(i);
                return format;
            }
        }

        throw new InvalidParameterException("File contains no audio track");
    }

    public final void decode(Function1<? super DecodeResult, Unit> callback) {
        Runnable run = () -> startDecoding(this, callback);
        // Handler.post returns false once the looper has quit, which happens after every finished
        // decode.
        if (!handler.post(run)) {
            // The thread of the last decode has quit.
            thread = new HandlerThread("AudioDecoderParser");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(run);
        }
    }

    // Rethrows what startDecoding does not handle, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. The declared
        // return type lets callers write throw.
        throw (T) thrown;
    }
}
