/*
 * Robolectric tests of AddAudioParser. process rewrites the recording in place: an intro comes
 * first and fades out, then the recording mixed with a looping background scaled by the volume,
 * then an outro that fades in. Each test writes mono WAV files at 11025 Hz through Wav, runs
 * process, and reads the recording back. The tests also check that the named intermediate files in
 * the files directory are gone, that a background longer than a minute finishes within 30 s, and
 * that a missing recording gives false and creates no file.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddAudioParserTest {
    // A 256-sample buffer at this rate lasts no whole number of microseconds.
    private static final int RATE = 11025;
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = context.getCacheDir();

    @Test
    public void joinsFadedIntroMixedRecordingAndFadedOutro() throws Exception {
        // 4 s of intro and outro, a 1.486 s recording, a 0.372 s background.
        short[] intro = Wav.tone(4 * RATE, 8000);
        short[] recording = Wav.tone(16384, 3000);
        short[] background = Wav.tone(4096, 6000);
        for (int i = 0; i < background.length; i++) {
            background[i] += i; // so that a misplaced loop shows
        }
        short[] outro = Wav.tone(4 * RATE, 8000);
        File rec = new File(write("rec.wav", recording));

        assertTrue(new AddAudioParser(context, rec.getPath(), write("intro.wav", intro), write("bg.wav", background),
                write("outro.wav", outro), true, 0.5).process());

        short[] out = Wav.read(rec);
        assertEquals(intro.length + recording.length + outro.length, out.length);
        short[] mixed = new short[recording.length];
        for (int i = 0; i < mixed.length; i++) {
            // The expected mix scales the background by 0.5 and truncates to short, then averages
            // it with the recording; the modulo loops the background, so recording sample 4096
            // meets background sample 0 again.
            mixed[i] = (short) (((short) (background[i % background.length] * 0.5) + recording[i]) / 2);
        }
        assertArrayEquals(mixed, Arrays.copyOfRange(out, intro.length, intro.length + recording.length));
        // The intro is untouched until its last 3 s, then falls; the outro rises from silence
        // and is untouched from its first 256-sample buffer after 3 s.
        int outroStart = intro.length + recording.length;
        // The first second, 11025 samples, must equal the intro exactly.
        assertArrayEquals(Arrays.copyOf(intro, RATE), Arrays.copyOf(out, RATE));
        // 33280 is 130 × 256, the first 256-sample boundary at or after 3 s (33075 samples), so
        // from there the outro must be unchanged.
        assertArrayEquals(Arrays.copyOfRange(outro, 33280, outro.length), Arrays.copyOfRange(out, outroStart + 33280, out.length));
        // The outro's first 256-sample buffer must be silent.
        assertEquals(0, Wav.level(out, outroStart, outroStart + 256));
        // For each of intro seconds 1 to 3 the first half must be louder than the second; for
        // outro seconds 0 to 2 it must be quieter.
        for (int second = 1; second < 4; second++) {
            int at = second * RATE;
            assertTrue(Wav.level(out, at, at + RATE / 2) > Wav.level(out, at + RATE / 2, at + RATE));
            at = outroStart + (second - 1) * RATE;
            assertTrue(Wav.level(out, at, at + RATE / 2) < Wav.level(out, at + RATE / 2, at + RATE));
        }
        // These intermediate files in the files directory must not outlive process.
        for (String name : new String[] {"audio-pre-fadeOut.m4a", "audio-post-fadeIn.m4a", "audio-mix.m4a", "audioPathSlice_0.m4a"}) {
            assertFalse(name, new File(context.getFilesDir(), name).exists());
        }
    }

    @Test
    public void mixesUnderABackgroundLongerThanAMinute() throws Exception {
        File rec = new File(write("rec.wav", Wav.tone(4096, 8000)));
        AddAudioParser parser = new AddAudioParser(context, rec.getPath(), null, write("bg.wav", Wav.tone(61 * RATE, 4000)),
                null, true, 1.0);
        // Running on another thread lets get time out after 30 s and fail the test, instead of
        // hanging it.
        assertTrue(Executors.newSingleThreadExecutor().submit(parser::process).get(30, TimeUnit.SECONDS));
        short[] out = Wav.read(rec);
        // The output keeps the recording's 4096 samples, so the 61 s background is cut to the
        // recording's length.
        assertEquals(4096, out.length);
        // Wav.tone gives both inputs the same sign pattern, so each sample averages ±8000 with
        // ±4000 at volume 1.0 and the mean level is exactly 6000.
        assertEquals(6000, Wav.level(out, 0, out.length));
    }

    @Test
    public void failsAndWritesNothingWhenTheRecordingIsMissing() throws Exception {
        File rec = new File(dir, "missing.wav");
        // One call has only an intro and mix off, the other only a background and mix on; both
        // must fail without creating the recording's file.
        assertFalse(new AddAudioParser(context, rec.getPath(), write("intro.wav", Wav.tone(800, 8000)), null, null, false, 1.0).process());
        assertFalse(new AddAudioParser(context, rec.getPath(), null, write("bg.wav", Wav.tone(800, 8000)), null, true, 1.0).process());
        assertFalse(rec.exists());
    }

    private String write(String name, short[] samples) throws Exception {
        return Wav.write(new File(dir, name), 1, RATE, samples).getPath();
    }
}
