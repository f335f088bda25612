/*
 * Shared helpers that drive the app from tests: reset and loadEngine prepare a test, area and
 * touch aim real MotionEvents at the stnN views, played counts how often a tone's file reached the
 * shadowed SoundPool, and recordTake chains them into a recorded take. The app posts from its own
 * threads to the main looper, so idle sleeps briefly before draining it, await repeats that until
 * a condition holds, and advance moves only the looper's clock for timed work such as the
 * countdown.
 */
package com.lordavia.guitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.lordavia.common.widget.CountdownDialog;
import com.lordavia.common.widget.SaveRecordDialog;
import com.lordavia.guitar.engine.AudioEngine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh app state, touches, waiting for the app's own threads. */
final class TestSupport {

    /** The engine and the screens keep static state, which would outlive one test's app. */
    static void reset() throws Exception {
        // Clears the engine instance left by an earlier test.
        setStatic(AudioEngine.class, "instance", null);
        for (Class<?> screen : new Class<?>[]{MainActivity.class, ChordActivity.class}) {
            setStatic(screen, "recording", false);
            setStatic(screen, "playing", false);
        }
        ((Map<?, ?>) getStatic(MainActivity.class, "recordedTunes")).clear();
        ((Map<?, ?>) getStatic(ChordActivity.class, "recordedNotes")).clear();
    }

    /** Loads the engine, as the splash does. */
    static Application loadEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioEngine.getInstance().load(app);
        // Tests start with write permission granted; MainScreenTest denies it when checking the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    static ShadowSoundPool sounds() {
        try {
            // The engine's pool is private, so it is read by reflection; a missing field fails the
            // test as an AssertionError.
            Field field = AudioEngine.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            return shadowOf((SoundPool) field.get(AudioEngine.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How often the tone of area stnN was played. */
    static int played(int n) {
        // Area stnN's tone is the cached file tone_N.wav, and each play of that path adds one
        // entry.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone_" + n + ".wav").getPath();
        return sounds().getPathPlaybacks(path).size();
    }

    static View area(Activity activity, int n) {
        return activity.findViewById(activity.getResources().getIdentifier("stn" + n, "id", activity.getPackageName()));
    }

    /** A touch event on the screen's parent view, one pointer on the centre of each area. */
    static void touch(Activity activity, int action, View... areas) {
        View parent = activity.findViewById(R.id.parent);
        // Pointer i gets id i and the centre of areas[i] relative to the parent: an area at window
        // x 200 with width 80, under a parent at x 0, gives x 240.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[areas.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[areas.length];
        int[] origin = new int[2];
        parent.getLocationInWindow(origin);
        for (int i = 0; i < areas.length; i++) {
            int[] location = new int[2];
            areas[i].getLocationInWindow(location);
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = location[0] - origin[0] + areas[i].getWidth() / 2f;
            coords[i].y = location[1] - origin[1] + areas[i].getHeight() / 2f;
        }
        // Down and event times are 0 and both precisions 1; the caller's action must already carry
        // a pointer index where one is needed.
        MotionEvent event = MotionEvent.obtain(0, 0, action, areas.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        parent.dispatchTouchEvent(event);
        // Recycled after dispatch, then the main queue is run so posted reactions have happened
        // before the caller asserts.
        event.recycle();
        idle();
    }

    /** Runs the main thread's queue, after the app's own threads have handed their work to it. */
    static void idle() {
        // 30 ms of real time for the app's threads to post, then the main looper runs all due
        // messages.
        sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Record button, the countdown, a pluck on each area (given by its number), the record button
     * again; returns the save dialog. Takes are timed by the wall clock, which the tests cannot
     * advance: the plucks lie 250 ms apart, as a replay tick of 0 is never reached.
     */
    static SaveRecordDialog recordTake(Activity screen, int... areas) {
        screen.findViewById(R.id.record).performClick();
        await("the countdown", () -> ShadowDialog.getLatestDialog() instanceof CountdownDialog);
        // The countdown starts at 3, and 3000 ms of looper time runs it out.
        assertEquals("3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.count_text)).getText().toString());
        advance(3000);
        for (int n : areas) {
            // 250 ms of wall time before each pluck and before stopping keeps every pluck clear of
            // the start and of the others; two areas give a take about 750 ms long.
            sleep(250);
            touch(screen, MotionEvent.ACTION_DOWN, area(screen, n));
            touch(screen, MotionEvent.ACTION_UP, area(screen, n));
        }
        sleep(250);
        screen.findViewById(R.id.record).performClick();
        return (SaveRecordDialog) ShadowDialog.getLatestDialog();
    }

    static void advance(long millis) {
        // Moves only the main looper's clock; the app's own threads are unaffected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void await(String what, BooleanSupplier condition) {
        // 10 s of wall time; the condition is checked before each idle, so one that already holds
        // returns at once.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            idle();
        }
    }

    static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // null as the target: only static fields can be read this way.
        return field.get(null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
