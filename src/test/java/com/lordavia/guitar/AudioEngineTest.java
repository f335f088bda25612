/*
 * Drives the loaded engine through its public calls and checks the files it leaves behind: the
 * cached tones for pitch, and saved takes for header, length, loudness and format. Plucks are sent
 * by view id, found from the stnN resource names, with real sleeps between them, so lengths are
 * checked within ranges.
 */
package com.lordavia.guitar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lordavia.guitar.engine.AudioEngine;
import com.lordavia.guitar.engine.EngineCallbacks;
import com.lordavia.guitar.engine.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** The engine's tones and takes, as both screens use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private Application app;
    private AudioEngine engine;
    private final String[] saved = new String[1];
    /**
     * Stores the path into the one-cell array, since a lambda can't assign a local; a test reads
     * it right after saveRecording.
     */
    private final EngineCallbacks.SaveCallback keepPath = filePath -> saved[0] = filePath;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TestSupport.loadEngine();
        engine = AudioEngine.getInstance();
    }

    private int stn(int n) {
        return app.getResources().getIdentifier("stn" + n, "id", app.getPackageName());
    }

    /** Records plucks on the given areas 200 ms apart and mixes them; true when that succeeded. */
    private boolean take(int... areas) {
        boolean[] succeeded = new boolean[1];
        engine.startRecording();
        // With no areas nothing is plucked, so stopRecording reports failure and take returns
        // false.
        for (int n : areas) {
            TestSupport.sleep(200);
            engine.pluck(stn(n));
        }
        engine.stopRecording(new EngineCallbacks.RecordingCallback() {
            @Override
            public void onSuccess() {
                succeeded[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        return succeeded[0];
    }

    /** The period, to half a sample, that repeats best in the first part of a WAV file. */
    private static double period(byte[] wav) {
        short[] samples = new short[4000];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int best = 0;
        double bestDifference = Double.MAX_VALUE;
        // Lags are tried in half samples, from 20 to 599.5 samples. The lowest tone, MIDI 40 at
        // 82.4 Hz, repeats every 267.6 samples and the highest, MIDI 75, every 35.4, both inside
        // that range.
        for (int halves = 40; halves < 1200; halves++) {
            double difference = 0;
            for (int i = 0; i + (halves + 1) / 2 < samples.length; i++) {
                // For an odd halves the sample is compared with the mean of the two samples around
                // the half-sample lag; halves = 133 averages the samples 66 and 67 ahead.
                difference += Math.abs(samples[i] - (samples[i + halves / 2] + samples[i + (halves + 1) / 2]) / 2.0);
            }
            difference /= samples.length - (halves + 1) / 2;
            if (difference < bestDifference) {
                bestDifference = difference;
                best = halves;
            }
        }
        return best / 2.0;
    }

    @Test
    public void eachAreaIsTunedToItsStringAndFret() throws Exception {
        // Each pair is an area and its expected MIDI note: stn30 is string 3 (55) at fret 5,
        // giving 60, and stn72 is string 6 (40) at fret 11, giving 51.
        int[][] areaAndMidi = {{1, 64}, {13, 59}, {30, 60}, {61, 40}, {72, 51}};
        for (int[] pair : areaAndMidi) {
            byte[] tone = Files.readAllBytes(new File(app.getCacheDir(), "tone_" + pair[0] + ".wav").toPath());
            double frequency = 440 * Math.pow(2, (pair[1] - 69) / 12.0);
            // The allowed error is 2% of the period; for E4, 66.9 samples, that is about 1.3, more
            // than the half sample the line length can be off.
            assertEquals("stn" + pair[0], 22050 / frequency, period(tone), 22050 / frequency * 0.02);
        }
    }

    @Test
    public void takeOfTwoPlucksIsSavedAsAWavThatMatchesItsHeader() throws Exception {
        assertTrue(take(1, 20));
        engine.saveRecording(keepPath, "take", false);
        byte[] wav = Files.readAllBytes(new File(saved[0]).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(wav, 0, 4));
        // Offset 4 holds the RIFF size, 22 the channel count, 24 the sample rate, 34 the bits per
        // sample and 40 the data size.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(22050, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length - 44, header.getInt(40));
        // two plucks ~200 ms apart, each sounding 1.5 s
        double seconds = (wav.length - 44) / 2 / 22050.0;
        // The second pluck lands near 400 ms, plus 1.5 s of tone, which gives about 1.9 s; the
        // upper bound leaves room for sleeps that run long.
        assertTrue(String.valueOf(seconds), seconds > 1.65 && seconds < 2.5);
        int loudest = 0;
        for (int i = 44; i < wav.length; i += 2) {
            loudest = Math.max(loudest, Math.abs(header.getShort(i)));
        }
        assertTrue(loudest > 1000);
    }

    @Test
    public void mp3OptionWritesOnlyAnMp3() throws Exception {
        assertTrue(take(5));
        engine.saveRecording(keepPath, "take", true);
        byte[] mp3 = Files.readAllBytes(new File(saved[0]).toPath());
        assertTrue(saved[0].endsWith("take.mp3"));
        assertEquals(0xFF, mp3[0] & 0xFF);
        // An all-ones first byte plus the top three bits of the second is an MPEG frame sync, so
        // the file begins with audio rather than a tag.
        assertEquals(0xE0, mp3[1] & 0xE0);
        assertTrue(mp3.length > 1000);
        assertFalse(new File(StorageUtils.getRecordDir(app), "take.wav").exists());
    }

    @Test
    public void takeWithoutNotesFailsAndSavesNothing() {
        assertFalse(take());
        engine.saveRecording(keepPath, "take", false);
        assertNull(saved[0]);
        // A failed take leaves nothing to write, so the record dir stays empty.
        assertEquals(0, new File(StorageUtils.getRecordDir(app)).list().length);
    }
}
