/*
 * Decodes the first audio track of a file with asynchronous MediaCodec callbacks, optionally trims
 * it to a start and end time, applies a fade-in, a fade-out or an average with queued PCM chunks,
 * and encodes the result as mono AAC into an MPEG-4 file. Data flows from the extractor into the
 * decoder's input callback. Decoded buffers and free encoder input slots are queued until
 * feedEncoder pairs them, and encoder output goes to writeSample, which holds samples until the
 * output-format callback has started the muxer. Nothing runs until start posts the setup to a
 * dedicated HandlerThread. An encoder end-of-stream buffer or a caught failure ends in
 * releaseResources, which frees the codecs, muxer and extractor, quits the thread and hands the
 * listener 0 on success or -1 after an abort.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;

import audio.ChannelMixer;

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

/**
 * Most per-run state is reset by releaseResources, so start can be called again after the listener
 * has fired.
 */
public final class AudioTranscoder {
    private final String inputPath;
    private final String outputPath;
    /**
     * Both bounds can change in startOnWorker: endMs is filled in or clamped there, and decoder
     * timestamps are shifted back by startMs before they are compared with endMs.
     */
    private int startMs;
    private int endMs;
    private final int fadeInMs;
    private final int fadeOutMs;
    private final boolean mixEnabled;
    private final ChunkProvider chunkProvider;
    private final boolean repeat;
    private final String threadName;
    private MediaExtractor extractor;
    private MediaCodec encoder;
    private MediaCodec decoder;
    private MediaMuxer muxer;
    /**
     * Set once end of stream has been queued into the decoder; from then on the decoder's input
     * callback reads nothing more from the extractor.
     */
    private boolean inputEnded;
    private boolean outputEnded;
    private boolean muxerFinished;
    private boolean muxerStarted;
    /**
     * Stays -1 until the encoder reports its output format and the track is added.
     */
    private int muxerTrackIndex;
    /**
     * Parallel queue with decodedInfos: the n-th index belongs with the n-th BufferInfo, because
     * both are added together in the decoder output callback and polled together in feedEncoder.
     */
    private LinkedList<Integer> decodedIndices;
    private LinkedList<MediaCodec.BufferInfo> decodedInfos;
    private LinkedList<AudioChunk> pendingChunks;
    /**
     * Free encoder input slots, waiting for a decoded buffer to pair with.
     */
    private LinkedList<Integer> encoderInputIndices;
    /**
     * Encoder output that arrived before the muxer started, kept parallel with pendingOutputInfos
     * and drained in the format-changed callback.
     */
    private LinkedList<Integer> pendingOutputIndices;
    private LinkedList<MediaCodec.BufferInfo> pendingOutputInfos;
    private int sourceChannels;
    /**
     * Never assigned after construction, so it stays 1, which matches the channel-count of 1 that
     * createAacFormat requests.
     */
    private int targetChannels;
    private int sampleRate;
    /**
     * Presentation time in microseconds for the next encoder input; it grows by the playing time
     * of each buffer queued, so output timestamps start at 0 whatever startMs is.
     */
    private long timeOffset;
    /**
     * 0 once start is called, -1 after abortTranscode; passed to the listener when the run ends.
     */
    private int result;
    private Function1<? super Integer, Unit> completionListener;
    private HandlerThread worker;
    private Handler handler;
    private MediaCodec.Callback encoderCallback;
    private MediaCodec.Callback decoderCallback;

    /**
     * Only stores settings, starts the worker thread and builds both codec callbacks; codecs,
     * extractor and muxer are created later by startOnWorker.
     */
    public AudioTranscoder(
            final String inputFile,
            final String outputFile,
            final int startMs,
            int endMs,
            int fadeInMs,
            int fadeOutMs,
            final boolean mixEnabled,
            final ChunkProvider chunkProvider,
            final boolean repeat,
            final String handlerThreadName
    ) {
        this.decodedIndices = new LinkedList();
        this.decodedInfos = new LinkedList();
        this.encoderInputIndices = new LinkedList();
        this.pendingOutputIndices = new LinkedList();
        this.pendingOutputInfos = new LinkedList();
        this.sourceChannels = 1;
        this.targetChannels = 1;
        this.sampleRate = 1;
        this.inputPath = inputFile;
        this.outputPath = outputFile;
        this.startMs = startMs;
        this.endMs = endMs;
        this.fadeInMs = fadeInMs;
        this.fadeOutMs = fadeOutMs;
        this.mixEnabled = mixEnabled;
        this.chunkProvider = chunkProvider;
        this.repeat = repeat;
        this.threadName = handlerThreadName;
        this.muxerTrackIndex = -1;
        // The thread is started here so the handler exists before start; start replaces both if
        // this thread has quit.
        final HandlerThread thread = new HandlerThread(handlerThreadName);
        thread.start();
        this.worker = thread;
        this.handler = new Handler(thread.getLooper());
        this.encoderCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // The slot is queued first so feedEncoder can pair it if a decoded buffer is
                // already waiting.
                AudioTranscoder.this.encoderInputIndices.add(index);
                AudioTranscoder.this.feedEncoder();
            }

            @Override
            public void onOutputBufferAvailable(
                    MediaCodec codec,
                    int index,
                    MediaCodec.BufferInfo info
            ) {
                // Every encoder output buffer goes through writeSample, which decides whether to
                // queue or write it.
                AudioTranscoder.this.writeSample(index, info);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                AudioTranscoder.this.abortTranscode();
            }

            @Override
            public void onOutputFormatChanged(
                    MediaCodec codec,
                    MediaFormat format
            ) {
                try {
                    // The guard makes sure the track is added and the muxer started only once per
                    // run.
                    if (!AudioTranscoder.this.muxerStarted) {
                        AudioTranscoder.this.muxerTrackIndex = AudioTranscoder.this.muxer.addTrack(
                                codec.getOutputFormat()
                        );
                        AudioTranscoder.this.muxer.start();
                        // Setting the flag before the drain makes writeSample write each queued
                        // sample instead of queueing it again.
                        AudioTranscoder.this.muxerStarted = true;
                        // Write the samples that arrived before the muxer was started
                        boolean hasPendingSamples = true;
                        while (hasPendingSamples) {
                            // Infos and indices are added together in writeSample, so polling one
                            // of each keeps them paired.
                            MediaCodec.BufferInfo info = AudioTranscoder.this.pendingOutputInfos.poll();
                            if (info != null) {
                                Integer index = AudioTranscoder.this.pendingOutputIndices.poll();
                                AudioTranscoder.this.writeSample(index, info);
                            } else {
                                hasPendingSamples = false;
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    AudioTranscoder.this.abortTranscode();
                }
            }
        };
        this.decoderCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // After end of stream has been queued, further input slots are left unused.
                if (!AudioTranscoder.this.inputEnded) {
                    final MediaExtractor localExtractor = AudioTranscoder.this.extractor;
                    if (localExtractor != null) {
                        try {
                            ByteBuffer inputBuffer = codec.getInputBuffer(index);
                            if (inputBuffer != null) {
                                int chunkSize = localExtractor.readSampleData(inputBuffer, 0);
                                long sampleTimeUs = localExtractor.getSampleTime();
                                // Example: with startMs 2000, a sample at 2500000 µs becomes 2500
                                // ms and then 500 ms, and is queued at 500000 µs.
                                long presentationTimeMs = sampleTimeUs / 1000;
                                if (AudioTranscoder.this.startMs > 0) {
                                    presentationTimeMs -= AudioTranscoder.this.startMs;
                                }

                                // readSampleData gives a negative size at the end of the track, so
                                // this test also catches end of file.
                                if (chunkSize > 0 && presentationTimeMs <= AudioTranscoder.this.endMs) {
                                    codec.queueInputBuffer(
                                            index,
                                            0,
                                            chunkSize,
                                            presentationTimeMs * 1000,
                                            localExtractor.getSampleFlags()
                                    );
                                    // The extractor advances only after its sample has been
                                    // queued, so no sample is skipped.
                                    localExtractor.advance();
                                } else {
                                    // End of stream is queued on an empty buffer at
                                    // end of file or past endMs, and inputEnded stops further
                                    // reads.
                                    codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    AudioTranscoder.this.inputEnded = true;
                                }
                            }
                        } catch (IllegalStateException e) {
                            AudioTranscoder.this.abortTranscode();
                        }

                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(
                    MediaCodec codec,
                    int index,
                    MediaCodec.BufferInfo info
            ) {
                try {
                    // Codec config data holds no PCM, so it is released
                    // without being passed to the encoder.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(index, false);
                    } else {
                        // The decoded buffer stays owned by the decoder until feedEncoder releases
                        // it after copying.
                        AudioTranscoder.this.decodedIndices.add(index);
                        AudioTranscoder.this.decodedInfos.add(info);
                        AudioTranscoder.this.feedEncoder();
                    }
                } catch (IllegalStateException e) {
                    AudioTranscoder.this.abortTranscode();
                }

            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                AudioTranscoder.this.abortTranscode();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            }
        };
    }

    /**
     * Runs on the worker thread and sets up a run in order: load chunks, open the input and pick
     * its track, create the muxer, then configure and start the encoder and the decoder. The muxer
     * exists before either codec starts, because the encoder's format callback adds a track to it.
     */
    private static final void startOnWorker(final AudioTranscoder transcoder) {
        try {
            try {
                transcoder.loadChunks();
                transcoder.extractor = new MediaExtractor();
                transcoder.extractor.setDataSource(transcoder.inputPath);
                // Throws InvalidParameterException when no track has a channel count, which the
                // inner catch turns into an abort.
                MediaFormat inputFormat = transcoder.selectAudioTrack(transcoder.extractor);
                transcoder.sourceChannels = inputFormat.getInteger("channel-count");
                transcoder.sampleRate = inputFormat.getInteger("sample-rate");
                transcoder.muxer = new MediaMuxer(transcoder.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Duration is kept in whole milliseconds, e.g. 10500000 µs becomes 10500.
                int durationMs = (int) (inputFormat.getLong("durationUs") / 1000);
                if (transcoder.startMs > 0) {
                    if (transcoder.endMs <= 0) {
                        // With no end given, the rest of the file after the start is used, e.g.
                        // duration 10000 and startMs 2000 give endMs 8000.
                        transcoder.endMs = durationMs - transcoder.startMs;
                    }

                    // The closest sync sample may fall slightly before or
                    // after startMs.
                    transcoder.extractor.seekTo((long) transcoder.startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }

                // Clamps the end to the duration, and uses the whole duration when no start and no
                // end were given.
                if (transcoder.endMs <= 0 || durationMs < transcoder.endMs) {
                    transcoder.endMs = durationMs;
                }

                MediaFormat encoderFormat = transcoder.createAacFormat(inputFormat);
                String encoderMime = encoderFormat.getString("mime");
                // The encoder is created from the MIME type it is configured with, and its
                // callback is set before start, as asynchronous mode needs.
                transcoder.encoder = MediaCodec.createEncoderByType(encoderMime);
                transcoder.encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                transcoder.encoder.setCallback(transcoder.encoderCallback);
                transcoder.encoder.start();
                String decoderMime = inputFormat.getString("mime");
                transcoder.decoder = MediaCodec.createDecoderByType(decoderMime);
                // The decoder is configured with the input track's own format, so it decodes
                // whatever codec the track uses.
                transcoder.decoder.configure(inputFormat, null, null, 0);
                transcoder.decoder.setCallback(transcoder.decoderCallback);
                transcoder.decoder.start();
            } catch (IllegalStateException | InvalidParameterException e) {
                transcoder.abortTranscode();
            }
        } catch (IOException e) {
            // An input that cannot be read, or no codec for it, ends the run as a failure too.
            transcoder.abortTranscode();
        }

    }

    /**
     * Marks the run as failed before releasing, so the listener receives -1.
     */
    private final void abortTranscode() {
        this.result = -1;
        this.releaseResources();
    }

    /**
     * Picks the first track whose format carries a channel count and selects it on the extractor;
     * later tracks are ignored.
     */
    private final MediaFormat selectAudioTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();

        for (int i = 0; i < trackCount; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.containsKey("channel-count")) {
                extractor.selectTrack(i);
                return format;
            }
        }

        throw new InvalidParameterException("File contains no audio track");
    }

    /**
     * Stops and releases decoder, encoder, muxer and extractor in that order, clears the per-run
     * state, quits the worker thread and then reports result to the listener. Called both on
     * normal end of stream and on abort.
     */
    private final void releaseResources() {
        try {
            MediaCodec decoder = this.decoder;
            if (decoder != null) {
                decoder.stop();
            }

            MediaCodec stoppedDecoder = this.decoder;
            if (stoppedDecoder != null) {
                stoppedDecoder.release();
            }
        } catch (IllegalStateException e) {
            // stop throws in some states; the codec is still released.
            this.decoder.release();
        }

        // Nulled so a later call skips this codec.
        this.decoder = null;

        try {
            MediaCodec encoder = this.encoder;
            if (encoder != null) {
                encoder.stop();
            }

            MediaCodec stoppedEncoder = this.encoder;
            if (stoppedEncoder != null) {
                stoppedEncoder.release();
            }
        } catch (IllegalStateException e) {
            this.encoder.release();
        }

        this.encoder = null;

        try {
            MediaMuxer muxer = this.muxer;
            if (muxer != null) {
                muxer.stop();
            }

            MediaMuxer stoppedMuxer = this.muxer;
            if (stoppedMuxer != null) {
                stoppedMuxer.release();
            }
        } catch (IllegalStateException e) {
            // stop throws when the muxer was never started; it is still released.
            this.muxer.release();
        }

        this.muxer = null;

        try {
            MediaExtractor extractor = this.extractor;
            if (extractor != null) {
                extractor.release();
            }
        } catch (IllegalStateException e) {
        }

        this.extractor = null;
        // Flags and format values go back to their starting values so a later start begins like a
        // new run.
        this.inputEnded = false;
        this.outputEnded = false;
        this.muxerTrackIndex = -1;
        this.muxerStarted = false;
        this.sourceChannels = 1;
        this.sampleRate = 1;
        this.timeOffset = 0L;
        this.pendingChunks = null;
        // The run is over, so its thread ends once the messages already due are handled; a later
        // start makes a new one.
        this.worker.quitSafely();
        // The listener runs on the thread that called releaseResources.
        Function1<? super Integer, Unit> listener = this.completionListener;
        if (listener != null) {
            listener.invoke(this.result);
        }

    }

    /**
     * Queues the provider's chunks only when mixing is on and the provider gives a non-null
     * collection; polling the new queue leaves the provider's collection unchanged.
     */
    private final void loadChunks() {
        if (this.mixEnabled) {
            if (this.chunkProvider != null && this.chunkProvider.getAudioChunks() != null) {
                this.pendingChunks = new LinkedList();
                this.pendingChunks.addAll(this.chunkProvider.getAudioChunks());
            }

        }
    }

    /**
     * Pairs one decoded buffer with one free encoder input slot, fills that slot by mixing,
     * fading, converting channels or copying, and queues it. Both codec callbacks call it, so
     * whichever of the two arrives last for a pair triggers the work.
     */
    private final void feedEncoder() {
        try {
            // At most one pair is handled per call; anything left waits for the next callback.
            if (!this.encoderInputIndices.isEmpty() && !this.decodedIndices.isEmpty()) {
                int outBufferId = this.decodedIndices.poll();
                int encoderInputIdx = this.encoderInputIndices.poll();
                MediaCodec.BufferInfo audioDecoderRawBufferInfo = this.decodedInfos.poll();
                ByteBuffer inputBuffer = this.encoder.getInputBuffer(encoderInputIdx);
                ByteBuffer outBuffer = this.decoder.getOutputBuffer(outBufferId);
                try {
                    if (audioDecoderRawBufferInfo.size >= 0) {
                        // Milliseconds left before the end, e.g. endMs 8000 and a buffer at
                        // 7200000 µs give 800.
                        double timeLeftMs = this.endMs - audioDecoderRawBufferInfo.presentationTimeUs / 1000.0;
                        // Mixing takes priority, so fades are skipped for a buffer that gets a chunk.
                        // An empty buffer, such as the end of stream, gets none.
                        if (this.mixEnabled && audioDecoderRawBufferInfo.size > 0 && this.pendingChunks != null && !this.pendingChunks.isEmpty()) {
                            // Average the next queued chunk with the decoded samples
                            AudioChunk currentChunk = this.pendingChunks.poll();
                            ByteBuffer decodedBuffer = this.decoder.getOutputBuffer(outBufferId);
                            ShortBuffer inputAudioBuffer = decodedBuffer != null
                                    && (decodedBuffer = decodedBuffer.order(ByteOrder.nativeOrder())) != null
                                    ? decodedBuffer.asShortBuffer()
                                    : null;
                            // The encoder takes mono, so other input is downmixed before the mix.
                            if (inputAudioBuffer != null && this.sourceChannels != this.targetChannels) {
                                inputAudioBuffer = ChannelMixer.instance.downsample(inputAudioBuffer, this.targetChannels);
                            }
                            // Samples are read frame by frame, targetChannels at a time; with one
                            // channel and 1024 shorts remaining this reads all 1024.
                            ArrayList<Short> decodedSamples = new ArrayList<>();
                            int inputBufferSize = inputAudioBuffer.remaining();
                            IntProgression frames = RangesKt.step(
                                    RangesKt.until(0, inputBufferSize),
                                    this.targetChannels
                            );
                            for (int frame : frames) {
                                for (int channel = 0; channel < this.targetChannels; ++channel) {
                                    decodedSamples.add(inputAudioBuffer.get());
                                }
                            }

                            // The longer of chunk and decoded samples sets the output length; the
                            // shorter side is padded with zeros.
                            int donorSize = currentChunk.getShortArrList().size();
                            int inputSize = decodedSamples.size();
                            int maxSize = Math.max(donorSize, inputSize);

                            for (int i = 0; i < maxSize; ++i) {
                                short donorValue;
                                if (i < donorSize) {
                                    donorValue = currentChunk.getShortArrList().get(i);
                                } else {
                                    donorValue = 0;
                                }

                                short decoderValue;
                                if (i < inputSize) {
                                    decoderValue = decodedSamples.get(i);
                                } else {
                                    decoderValue = 0;
                                }

                                if (inputBuffer != null) {
                                    // Each output short is the integer average, e.g. chunk 1000
                                    // and decoded -200 give 400; past the end of the shorter side
                                    // a sample is halved, e.g. 300 alone gives 150.
                                    inputBuffer.putShort((short) ((donorValue + decoderValue) / 2));
                                }
                            }

                            // With repeat on, an emptied queue is refilled from the provider so
                            // the chunks loop.
                            if (this.pendingChunks.isEmpty() && this.repeat) {
                                this.loadChunks();
                            }
                        } else if (audioDecoderRawBufferInfo.presentationTimeUs < this.fadeInMs * 1000) {
                            this.fadeIn(encoderInputIdx, outBufferId, this.fadeInMs, audioDecoderRawBufferInfo);
                        } else if (this.fadeOutMs >= timeLeftMs) {
                            this.fadeOut(encoderInputIdx, outBufferId, this.fadeOutMs, (long) timeLeftMs);
                        } else if (this.sourceChannels != this.targetChannels) {
                            ChannelMixer.instance
                                    .feedEncoder(outBuffer, inputBuffer, this.targetChannels);
                        } else if (inputBuffer != null) {
                            // Same channel count and no effect: the decoded bytes are copied as
                            // they are.
                            inputBuffer.put(outBuffer);
                        }

                        // Size is the encoder buffer's position, i.e. the bytes the chosen branch
                        // wrote; the decoder flags, end of stream included, are passed on.
                        this.encoder.queueInputBuffer(
                                encoderInputIdx,
                                0,
                                inputBuffer.position(),
                                this.timeOffset,
                                audioDecoderRawBufferInfo.flags
                        );
                        // The next buffer starts where this one ends; position counts bytes.
                        this.timeOffset += AudioUtils.bytesToMicros(
                                inputBuffer.position(),
                                this.sampleRate,
                                this.targetChannels
                        );
                    }
                } finally {
                    // Released in finally so the decoder gets the buffer back even when filling or
                    // queueing throws.
                    this.decoder.releaseOutputBuffer(outBufferId, false);
                }

                // The end-of-stream flag has already gone to the encoder above, whose
                // end-of-stream output later lets writeSample end the run.
                if ((audioDecoderRawBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    this.outputEnded = true;
                }

            }
        } catch (IllegalStateException e) {
            this.abortTranscode();
        }

    }

    /**
     * Reads the decoded PCM as native-order 16-bit samples, converts the channels if needed and
     * writes each sample times the gain into the encoder input. Time restarts at 0 for each
     * buffer, so gainFn receives milliseconds into the buffer.
     */
    private final void applyGain(
            int encoderInputIdx,
            int outBufferId,
            Function1<? super Long, Double> gainFn
    ) {
        ByteBuffer encoderInputBuffer = this.encoder.getInputBuffer(encoderInputIdx);
        ByteBuffer decodedBuffer = this.decoder.getOutputBuffer(outBufferId);
        ShortBuffer shortBuffer = null;
        if (decodedBuffer != null && (decodedBuffer = decodedBuffer.order(ByteOrder.nativeOrder())) != null) {
            shortBuffer = decodedBuffer.asShortBuffer();
        }

        if (this.sourceChannels != this.targetChannels) {
            shortBuffer = ChannelMixer.instance.downsample(shortBuffer, this.targetChannels);
        }

        // The channel count used to step through frames comes from the decoder's output format.
        MediaFormat outFormat = this.decoder.getOutputFormat(outBufferId);
        int channels = outFormat.getInteger("channel-count");
        // Microseconds per frame; the gain is taken at whole milliseconds.
        long sampleStep = 1000000 / outFormat.getInteger("sample-rate");
        long timePosition = 0L;
        int inputBufferSize = shortBuffer.remaining();
        IntProgression frames = RangesKt.step(RangesKt.until(
                0,
                inputBufferSize
        ), channels);

        // Scale every sample of a frame by the gain at the frame's time position
        for (int frame : frames) {
            for (int channel = 0; channel < channels; ++channel) {
                short sample = shortBuffer.get();
                if (encoderInputBuffer != null) {
                    // The product is truncated to int and then narrowed to short.
                    encoderInputBuffer.putShort((short) (int) (sample * gainFn.invoke(timePosition / 1000).doubleValue()));
                }
            }

            // Example: at 48000 Hz the step is 20 µs, so frame 50, counting from 0, is the first
            // whose gain is taken at 1 ms.
            timePosition += sampleStep;
        }
    }

    /**
     * The curve is offset by the buffer's start in milliseconds, so the gain keeps rising across
     * buffers; e.g. a buffer at 500 ms with fadeDurationMs 1000 starts at gain 0.25.
     */
    private final void fadeIn(
            int encoderInputIdx,
            int outBufferId,
            long fadeDurationMs,
            MediaCodec.BufferInfo decoderRawBufferInfo
    ) {
        long timePosition = decoderRawBufferInfo.presentationTimeUs / 1000;
        this.applyGain(encoderInputIdx, outBufferId, new FadeInCurve(timePosition, fadeDurationMs));
    }

    /**
     * The curve is offset by how far into the fade the buffer starts, e.g. fadeDurationMs 2000 and
     * timeLeftMs 800 give offset 1200, ratio 0.6 and gain about 0.11.
     */
    private final void fadeOut(
            int encoderInputIdx,
            int outBufferId,
            long fadeDurationMs,
            long timeLeftMs
    ) {
        this.applyGain(
                encoderInputIdx,
                outBufferId,
                new FadeOutCurve(fadeDurationMs - timeLeftMs, fadeDurationMs)
        );
    }

    /**
     * The sample rate is kept equal to the input, so the PCM needs no resampling. The bitrate is
     * read from the input format, or is 128 kbit/s where the input has none.
     */
    private final MediaFormat createAacFormat(MediaFormat inputFormat) {
        MediaFormat outputFormat = new MediaFormat();
        outputFormat.setString("mime", "audio/mp4a-latm");
        outputFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputFormat.setInteger("sample-rate", inputFormat.getInteger("sample-rate"));
        outputFormat.setInteger("bitrate", inputFormat.containsKey("bitrate") ? inputFormat.getInteger("bitrate") : 128000);
        // One channel matches targetChannels, which stays 1.
        outputFormat.setInteger("channel-count", 1);
        // Requests encoder input buffers of up to 1 MiB; each holds one decoded buffer or its mix.
        outputFormat.setInteger("max-input-size", 1048576);
        return outputFormat;
    }

    /**
     * Queues encoder output until the muxer has started, then writes it. Codec config buffers are
     * released without writing, and end of stream finishes the run.
     */
    private final void writeSample(int index, MediaCodec.BufferInfo info) {
        try {
            if (!this.muxerStarted) {
                // Index and info are added together so the drain in the format callback keeps them
                // paired.
                this.pendingOutputIndices.add(index);
                this.pendingOutputInfos.add(info);
            } else {
                ByteBuffer outputBuffer = this.encoder.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    this.encoder.releaseOutputBuffer(index, false);
                } else {
                    try {
                        if (info.size >= 0) {
                            this.muxer.writeSampleData(this.muxerTrackIndex, outputBuffer, info);
                        }
                    } finally {
                        // Released in finally so the encoder gets its buffer back even when
                        // writing throws.
                        this.encoder.releaseOutputBuffer(index, false);
                    }

                    // The encoder's end of stream is the normal end of a run, with result still 0.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        this.muxerFinished = true;
                        this.releaseResources();
                    }

                }
            }
        } catch (IllegalStateException e) {
            this.abortTranscode();
        }

    }

    /**
     * Resets the result, stores the listener and posts the setup to the worker thread.
     */
    public final void start(Function1<? super Integer, Unit> doOnFinish) {
        this.result = 0;
        this.completionListener = doOnFinish;
        Runnable run = () -> {
            startOnWorker(this);
        };
        // post returns false once the looper of the last run has quit.
        if (!this.handler.post(run)) {
            // The thread of the last run has quit.
            this.worker = new HandlerThread(this.threadName);
            this.worker.start();
            this.handler = new Handler(this.worker.getLooper());
            this.handler.post(run);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
