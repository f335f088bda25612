/*
 * Runs the whole sound path. load builds one tone per fretboard area, keeps its samples and loads
 * it into a SoundPool. pluck plays the tone for a view id and, between startRecording and
 * stopRecording, logs its time and area. stopRecording mixes the logged notes from the kept
 * samples into one take, which saveRecording writes as WAV or MP3 and then clears. The note list
 * is swapped under the instance lock, so a pluck can't add to a list that is being mixed. load
 * must finish before pluck, resume or any recording call.
 */
package com.lordavia.guitar.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.lordavia.core.util.Logger;
import com.lordavia.guitar.SplashActivity;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays, records and saves the guitar. Each area stnN has its own plucked-string tone: row r of
 * the fretboard is string r + 1 in standard tuning, column c is fret c. The tones are computed
 * when the engine loads, written as WAV files in the cache dir and played through a SoundPool.
 */
public class AudioEngine {
    private static final int SAMPLE_RATE = 22050;
    /**
     * 1.5 s of samples, 33075 at 22050 Hz. Every tone has this length, and stopRecording relies on
     * that when it sizes the mix.
     */
    private static final int TONE_SAMPLES = SAMPLE_RATE * 3 / 2;
    /** MIDI notes of the open strings, string 1 (high E) first. */
    private static final int[] OPEN_STRINGS = {64, 59, 55, 50, 45, 40};
    private static AudioEngine instance;

    /**
     * The application context, so that the long-lived singleton keeps no screen alive.
     */
    private Context context;
    private SoundPool soundPool;
    private final SparseIntArray areaOfView = new SparseIntArray();
    /**
     * Index i is area stn(i + 1): string i / 12 + 1, fret i % 12.
     */
    private final int[] soundIds = new int[72];
    private final short[][] tones = new short[72][];
    /**
     * Volatile and set last in load, so a thread that reads true also sees the tones, ids and view
     * map written before it.
     */
    private volatile boolean initialized = false;
    private long recordStartTime;
    /** While recording: {ms since the start, area} of each pluck. */
    private List<long[]> recordedNotes;
    /** The last take, mixed, until it is saved or discarded. */
    private short[] take;

    /**
     * Synchronized so that two first calls on different threads cannot create two engines.
     */
    public static synchronized AudioEngine getInstance() {
        if (instance == null) {
            instance = new AudioEngine();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Opens the splash, which loads the engine, and closes the calling screen.
     */
    public void startSplash(Activity activity) {
        activity.startActivity(new Intent(activity, SplashActivity.class));
        activity.finish();
    }

    /**
     * Computes the 72 tones, writes them into the cache dir and loads them. Called off the UI
     * thread.
     */
    public void load(Context context) throws IOException {
        this.context = context.getApplicationContext();
        // At most 10 tones sound at once; when another is started past that, SoundPool stops a
        // playing stream to make room.
        soundPool = new SoundPool.Builder().setMaxStreams(10).build();
        for (int i = 0; i < 72; i++) {
            // Example: i = 29 is row 2, open string 55 at fret 5, so MIDI 60 for stn30. Seeding
            // the noise with i gives each area the same tone on every load.
            tones[i] = pluckedString(OPEN_STRINGS[i / 12] + i % 12, i);
            File file = new File(this.context.getCacheDir(), "tone_" + (i + 1) + ".wav");
            writeWav(file, tones[i]);
            // SoundPool.load returns the id at once and decodes the file in the background.
            soundIds[i] = soundPool.load(file.getPath(), 1);
            // The view ids come from the resource names stn1 to stn72, so area i pairs with the
            // view named stn(i + 1).
            areaOfView.put(this.context.getResources().getIdentifier("stn" + (i + 1), "id", this.context.getPackageName()), i);
        }
        initialized = true;
    }

    /**
     * Plays the tone of the area with this view id, and notes it in a running take.
     */
    public synchronized void pluck(int viewId) {
        // -1 is returned for ids not in the map, so a view outside the fretboard plays nothing and
        // is not recorded.
        int area = areaOfView.get(viewId, -1);
        if (area < 0) {
            return;
        }
        // Full volume on both sides, priority 1, no loop, normal speed.
        soundPool.play(soundIds[area], 1f, 1f, 1, 0, 1f);
        if (recordedNotes != null) {
            // The time is in wall-clock milliseconds since startRecording; the list exists only
            // between startRecording and stopRecording.
            recordedNotes.add(new long[]{System.currentTimeMillis() - recordStartTime, area});
        }
    }

    public void resume() {
        // Resumes the streams that the pool paused through autoPause.
        soundPool.autoResume();
    }

    public synchronized void startRecording() {
        recordStartTime = System.currentTimeMillis();
        recordedNotes = new ArrayList<>();
        // Drops any unsaved take, so a new recording replaces it.
        take = null;
    }

    /**
     * Ends the take and mixes its tones at their times. A take without a note fails.
     */
    public void stopRecording(EngineCallbacks.RecordingCallback callback) {
        List<long[]> notes;
        synchronized (this) {
            // Reading the list and nulling it in one locked step ends the take: a pluck after this
            // still plays but is no longer logged.
            notes = recordedNotes;
            recordedNotes = null;
        }
        // The list is null when startRecording was not called and empty when nothing was plucked;
        // both cases report failure and make no take.
        if (notes == null || notes.isEmpty()) {
            callback.onFailure();
            return;
        }
        // The mix runs from the take's start to one tone length past the last logged note.
        // Example: notes at 200 and 400 ms start at samples 4410 and 8820, so the mix holds 8820 +
        // 33075 = 41895 samples, about 1.9 s. The int sums keep overlapping tones from wrapping
        // before they are clamped.
        int[] mix = new int[(int) (notes.get(notes.size() - 1)[0] * SAMPLE_RATE / 1000) + TONE_SAMPLES];
        for (long[] note : notes) {
            int start = (int) (note[0] * SAMPLE_RATE / 1000);
            short[] tone = tones[(int) note[1]];
            for (int i = 0; i < tone.length; i++) {
                mix[start + i] += tone[i];
            }
        }
        take = new short[mix.length];
        for (int i = 0; i < mix.length; i++) {
            // Clamps each sum to the short range: three overlapping peaks near 12000 add up to
            // about 36000 and are cut to 32767.
            take[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
        }
        // The take stays in memory until saveRecording or discardRecording.
        callback.onSuccess();
    }

    /**
     * Writes the take into the record dir as name.wav, or as name.mp3 alone.
     */
    public void saveRecording(EngineCallbacks.SaveCallback callback, String name, boolean onlyMp3) {
        String path = null;
        if (take != null) {
            // The extension is added here, so the name is expected without one.
            File file = new File(StorageUtils.getRecordDir(context), name + (onlyMp3 ? ".mp3" : ".wav"));
            try {
                if (onlyMp3) {
                    writeMp3(file, take);
                } else {
                    writeWav(file, take);
                }
                path = file.getPath();
            } catch (IOException e) {
                Logger.log("saving " + file + " failed: " + e);
            }
            // The take is cleared whether or not the write succeeded.
            take = null;
        }
        // Always called, with null when there was no take or the write threw.
        callback.onSaved(path);
    }

    public void discardRecording() {
        take = null;
    }

    /**
     * A plucked string (Karplus-Strong): a burst of noise runs round a delay line, averaged with
     * its neighbour and damped on every pass, and fades out by the end. The averaging shortens the
     * period by half a sample, so the line is that much longer than one period.
     */
    private static short[] pluckedString(int midiNote, long seed) {
        // Equal temperament around A4 = 440 Hz at MIDI 69: MIDI 64 gives 440 · 2^(-5/12), about
        // 329.6 Hz.
        double frequency = 440 * Math.pow(2, (midiNote - 69) / 12.0);
        // Example: 22050 / 329.6 = 66.9, and adding 0.5 rounds to 67 samples; the averaging then
        // makes the period 66.5, close to 66.9.
        double[] line = new double[(int) Math.round(SAMPLE_RATE / frequency + 0.5)];
        Random random = new Random(seed);
        for (int i = 0; i < line.length; i++) {
            line[i] = random.nextDouble() * 2 - 1;
        }
        short[] tone = new short[TONE_SAMPLES];
        for (int i = 0; i < tone.length; i++) {
            int j = i % line.length;
            // The sample is read before the update below and scaled by a linear fade, from 12000
            // at the first sample down to 0 at the end.
            tone[i] = (short) (line[j] * 12000 * (tone.length - i) / tone.length);
            // Each pass averages a cell with its neighbour and damps it by 0.996, so the sound
            // decays and loses its higher partials first.
            line[j] = 0.996 * (line[j] + line[(j + 1) % line.length]) / 2;
        }
        return tone;
    }

    /** 16-bit mono PCM in a RIFF WAVE file. */
    private static void writeWav(File file, short[] samples) throws IOException {
        // 44 header bytes plus 2 bytes per sample, little-endian as the RIFF format requires.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        wav.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVE".getBytes());
        // fmt chunk: 16 bytes long, format 1 (PCM), 1 channel; then the rate, the byte rate of
        // rate × 2, a block of 2 bytes and 16 bits per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        // Example: a 33075-sample tone has 66150 data bytes and makes a 66194-byte file.
        wav.put("data".getBytes()).putInt(samples.length * 2);
        for (short sample : samples) {
            wav.putShort(sample);
        }
        // The buffer was filled exactly, so its position equals the array's length.
        write(file, wav.array(), wav.position());
    }

    /** The same samples as a mono MP3 at 64 kbit/s, through jump3r's LAME port. */
    private static void writeMp3(File file, short[] samples) throws IOException {
        // The encoder's parts are created one by one and linked to each other through setModules
        // before lame_init; each part reaches the others only through these links.
        Lame lame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = 64;
        id3Tag.id3tag_init(flags);
        // Turned off after id3tag_init so that no ID3 tag is written ahead of the first frame, and
        // the file starts with a frame sync.
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) {
            throw new IOException("the MP3 encoder refused its settings");
        }
        int[] pcm = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Moves each 16-bit sample into the top half of the int, the full-scale range this int
            // entry point takes.
            pcm[i] = samples[i] << 16;
        }
        // Example: 33075 samples give 41343 + 7200 = 48543 bytes of room.
        byte[] mp3 = new byte[samples.length * 5 / 4 + 7200];
        // The same array goes in as left and right; with one input channel only the first is read.
        int size = lame.lame_encode_buffer_int(flags, pcm, pcm, pcm.length, mp3, 0, mp3.length);
        if (size < 0) {
            throw new IOException("MP3 encoding failed: " + size);
        }
        // Flush appends the frames the encoder still holds after the bytes already written, into
        // the room left in the array.
        size += lame.lame_encode_flush(flags, mp3, size, mp3.length - size);
        lame.lame_close(flags);
        write(file, mp3, size);
    }

    /**
     * The stream is closed in finally, so it is closed even when the write throws.
     */
    private static void write(File file, byte[] data, int length) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data, 0, length);
        } finally {
            out.close();
        }
    }
}
