/*
 * Rebuilds the recording at audioUrlStr in place. It can put a faded-out lead-in clip before it, a
 * faded-in closing clip after it, and a looped, volume-scaled background under it. process drives
 * everything inside runBlocking. The pre and post encodes start as async jobs first, so they run
 * while the background is decoded once and shared with every slice encode. The pre, mixed and post
 * parts are then concatenated in that order and copied back over the source. encodeAsync and
 * analyzeAudio turn the callbacks of AudioTranscoder and AudioDecoder into suspend calls, so each
 * job can be awaited for its result.
 */
package app.audio

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * audioUrlStr is both the input recording and the final output path, since the finished audio is
 * copied back to it.
 */
class AddAudioParser(
    private val context: Context,
    private val audioUrlStr: String,
    private val preMusicPath: String?,
    private val backgroundPath: String?,
    private val postMusicPath: String?,
    private val mixBackground: Boolean,
    private val backgroundVolume: Double
) {
    /**
     * These fixed names resolve under context.filesDir. Any file already there is deleted when the
     * name is resolved, and again after a successful run.
     */
    private val mixFileName = "audio-mix.m4a"
    private val preFadeOutFileName = "audio-pre-fadeOut.m4a"
    private val postFadeInFileName = "audio-post-fadeIn.m4a"
    /**
     * Used as the fade-out length of the pre clip and as the fade-in length of the post clip.
     */
    private val fadeDurationMs = 3000

    /**
     * Returns true only when no step returned early and no merge or copy threw an IOException;
     * every other path leaves success false. An early return from runBlocking still waits for any
     * async job already started before process returns.
     */
    fun process(): Boolean {
        var success = false
        runBlocking {
            val preFadeOutFile = createFilesDirFile(preFadeOutFileName)
            val postFadeInFile = createFilesDirFile(postFadeInFileName)
            val mixFile = createFilesDirFile(mixFileName)
            val mergeFiles = arrayListOf<File>()
            val concurrentJobs = arrayListOf<Deferred<Int>>()
            var preJob: Deferred<Int>? = null
            var postJob: Deferred<Int>? = null
            var preMusicResult = 0
            var postMusicResult = 0

            // The pre clip goes to preFadeOutFile with fadeDurationMs in the fade-out position.
            // The post job below places it in the fade-in position instead.
            if (preMusicPath != null) {
                preJob = async {
                    encodeAsync(
                        preMusicPath,
                        preFadeOutFile.absolutePath,
                        -1,
                        -1,
                        -1,
                        fadeDurationMs,
                        false,
                        null,
                        false,
                        "PreAudioMusicFadeOutThread"
                    )
                }
            }
            if (postMusicPath != null) {
                postJob = async {
                    encodeAsync(
                        postMusicPath,
                        postFadeInFile.absolutePath,
                        -1,
                        -1,
                        fadeDurationMs,
                        -1,
                        false,
                        null,
                        false,
                        "PostAudioMusicFadeInThread"
                    )
                }
            }

            if (backgroundPath != null) {
                // Awaiting at once makes the decode a sequential step here, but the pre and post
                // jobs keep running alongside it.
                val decodeResultDeferred = async { analyzeAudio(backgroundPath, backgroundVolume) }
                val decodeResult = decodeResultDeferred.await()
                val backgroundChunks = decodeResult.audioChunks
                val chunkDurationMs = decodeResult.durationMs
                if (backgroundChunks == null || backgroundChunks.isEmpty()) return@runBlocking
                // A recording that cannot be read fails the run like the other early returns.
                val orgAudioDurationMs = try {
                    AudioFiles.durationMs(audioUrlStr)
                } catch (e: IOException) {
                    return@runBlocking
                }
                // Slice length: the largest whole multiple of the background's length that fits in
                // one minute, and one length for a background longer than that, so that every slice
                // starts the looped background where the one before ended
                val newCutDurationMs = (max(1.0, floor(60000.0 / chunkDurationMs)) * chunkDurationMs).toInt()
                // With a 700 ms background, a slice is 59500 ms, so a 150000 ms track is cut into
                // ceil(2.52) = 3 slices, the last one shorter.
                val cutCount = ceil(orgAudioDurationMs / newCutDurationMs.toDouble()).toInt()
                // Slice i starts at i times the slice length. With 59500 ms slices, slice 2 starts
                // at 119000 ms. Every slice gets the same decodeResult, passes mixBackground as
                // the repeat flag, and is encoded concurrently.
                for (i in 0 until cutCount) {
                    val sliceFile = createFilesDirFile("audioPathSlice_$i.m4a")
                    val job = async {
                        encodeAsync(
                            audioUrlStr,
                            sliceFile.absolutePath,
                            i * newCutDurationMs,
                            newCutDurationMs,
                            -1,
                            -1,
                            true,
                            decodeResult,
                            mixBackground,
                            "BackgroundAudioMergeThread_$i"
                        )
                    }
                    // Files are added in slice order, and the concatenation below depends on that
                    // order.
                    mergeFiles.add(sliceFile)
                    concurrentJobs.add(job)
                }
            }

            if (preJob != null) {
                preMusicResult = preJob.await()
            }

            if (postJob != null) {
                postMusicResult = postJob.await()
            }

            // All slice jobs are awaited before deciding, so no encode is still writing when the
            // run aborts.
            if (backgroundPath != null && concurrentJobs.isNotEmpty()) {
                val result = arrayListOf<Int>()
                concurrentJobs.forEach { result.add(it.await()) }
                // Only a -1 status from a slice aborts the run; any other value counts as success.
                if (result.contains(-1)) return@runBlocking
            }

            // Pre and post results, unlike slice results, must be exactly 0. A skipped clip keeps
            // its initial 0.
            if (preMusicResult != 0 || postMusicResult != 0) return@runBlocking

            try {
                if (backgroundPath != null && mergeFiles.isNotEmpty()) {
                    val firstFile = mergeFiles[0]
                    // Each call passes firstFile as the first path and the next slice as the
                    // second. Slices 1, 2 and so on follow in order, and firstFile is what gets
                    // copied to mixFile next.
                    for (i in 0 until (mergeFiles.size - 1)) {
                        AudioFiles.merge(firstFile.absolutePath, mergeFiles[i + 1].absolutePath)
                    }
                    AudioFiles.copy(firstFile.absolutePath, mixFile.absolutePath)
                    deleteFileAt(firstFile.absolutePath)
                } else {
                    // With no background, or no slices, the untouched recording is copied and
                    // serves as the mix.
                    AudioFiles.copy(audioUrlStr, mixFile.absolutePath)
                }
                val processPath: String
                // Both merges target preFadeOutFile, so it ends as pre, mix, post, and that file
                // becomes the result. With only a post clip, the post clip is merged onto mixFile
                // instead.
                if (preMusicPath != null && postMusicPath != null) {
                    AudioFiles.merge(preFadeOutFile.absolutePath, mixFile.absolutePath)
                    AudioFiles.merge(preFadeOutFile.absolutePath, postFadeInFile.absolutePath)
                    processPath = preFadeOutFile.absolutePath
                } else if (preMusicPath != null) {
                    AudioFiles.merge(preFadeOutFile.absolutePath, mixFile.absolutePath)
                    processPath = preFadeOutFile.absolutePath
                } else {
                    if (postMusicPath != null) {
                        AudioFiles.merge(mixFile.absolutePath, postFadeInFile.absolutePath)
                    }
                    processPath = mixFile.absolutePath
                }
                // This overwrites the source recording. A failure before this line leaves the
                // source as it was.
                AudioFiles.copy(processPath, audioUrlStr)
                deleteFileAt(preFadeOutFile.absolutePath)
                deleteFileAt(postFadeInFile.absolutePath)
                deleteFileAt(mixFile.absolutePath)
                success = true
            } catch (e: IOException) {
                success = false
            }
        }
        return success
    }

    /**
     * Suspends until the transcoder's callback delivers its status Int. The callback must fire
     * exactly once: if it never fires, the job never completes; a second resume makes
     * suspendCoroutine throw IllegalStateException.
     */
    private suspend fun encodeAsync(
        encodePath: String,
        encodeOutputPath: String,
        startTime: Int,
        duration: Int,
        fadeInDurationMs: Int,
        fadeOutDurationMs: Int,
        mix: Boolean,
        decodeResult: DecodeResult?,
        repeat: Boolean,
        threadName: String
    ): Int = suspendCoroutine { continuation ->
        val transcoder = AudioTranscoder(
            encodePath,
            encodeOutputPath,
            startTime,
            duration,
            fadeInDurationMs,
            fadeOutDurationMs,
            mix,
            decodeResult,
            repeat,
            threadName
        )
        transcoder.start {
            continuation.resume(it)
        }
    }

    /**
     * Gives a path in filesDir that is free of stale output. It only deletes an existing file and
     * does not create a new one.
     */
    private fun createFilesDirFile(name: String): File {
        val file = File(context.filesDir, name)
        if (file.exists()) file.delete()
        return file
    }

    private fun deleteFileAt(path: String) {
        val file = File(path)
        if (file.exists()) file.delete()
    }

    /**
     * Suspends until AudioDecoder hands back its DecodeResult. That result's audioChunks and
     * durationMs drive the slicing in process, and volume goes to the decoder unchanged.
     */
    private suspend fun analyzeAudio(path: String, volume: Double): DecodeResult =
        suspendCoroutine { continuation ->
            val decoder = AudioDecoder(path, volume)
            decoder.decode {
                continuation.resume(it)
            }
        }
}
