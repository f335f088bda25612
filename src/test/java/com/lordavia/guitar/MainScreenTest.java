/*
 * Covers the main screen, built in setUp after the engine is loaded: touches on the stnN areas
 * checked through tone playback counts, the scroll arrows, recording, saving and deleting takes,
 * the navigation buttons, the exit dialog and replays handed in by intent. Playback and replays
 * run on the app's own threads, so tests poll with await while idle drains the main looper. The
 * countdown and the ripple follow main looper time, which advance moves forward without real
 * waiting.
 */
package com.lordavia.guitar;

import static com.lordavia.guitar.TestSupport.advance;
import static com.lordavia.guitar.TestSupport.area;
import static com.lordavia.guitar.TestSupport.await;
import static com.lordavia.guitar.TestSupport.played;
import static com.lordavia.guitar.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.lordavia.common.act.SettingActivity;
import com.lordavia.common.widget.CountdownDialog;
import com.lordavia.common.widget.RecordOptionDialog;
import com.lordavia.common.widget.SaveRecordDialog;
import com.lordavia.guitar.engine.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private MainActivity main;

    /**
     * Built after the engine is loaded, then idled so its threads' first posts have run before any
     * test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TestSupport.loadEngine();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
    }

    /**
     * Paints the view into a bitmap of its own size; only native graphics mode gives real pixels
     * to compare.
     */
    private Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchPlaysTheAreaWithARippleAndItsStringLine() throws Exception {
        // stn14 lies on string 2, so only the second string line animates while the first stays
        // still.
        View wave = area(main, 14);
        Bitmap still = draw(wave);
        touch(main, MotionEvent.ACTION_DOWN, wave);
        assertEquals(1, played(14));
        await("the string line", () -> !shadowOf((View) main.findViewById(R.id.tunsline2)).getAnimations().isEmpty());
        assertTrue(shadowOf((View) main.findViewById(R.id.tunsline1)).getAnimations().isEmpty());
        // 100 ms of looper time after the touch the area differs from its still image; 1000 ms
        // later it matches again, so the ripple is over within 1.1 s.
        advance(100);
        assertFalse("a ripple is drawn", still.sameAs(draw(wave)));
        advance(1000);
        assertTrue("the ripple is over", still.sameAs(draw(wave)));
    }

    @Test
    public void secondFingerAndSlidePlayTheirAreasOnceAndHeldAreasStaySilent() throws Exception {
        // Finger on area 1, a second finger down on area 2, then the first slides to area 15 and
        // moves again inside it.
        touch(main, MotionEvent.ACTION_DOWN, area(main, 1));
        touch(main, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), area(main, 1), area(main, 2));
        touch(main, MotionEvent.ACTION_MOVE, area(main, 15), area(main, 2));
        touch(main, MotionEvent.ACTION_MOVE, area(main, 15), area(main, 2));
        // Each area sounds once: the held second finger does not replay on moves, nor does the
        // repeated move inside area 15.
        assertEquals(1, played(1));
        assertEquals(1, played(2));
        assertEquals(1, played(15));
    }

    @Test
    public void arrowsScrollTheFretboardInStepsOf25Within0To100() throws Exception {
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekbar);
        View keys = main.findViewById(R.id.Keys);
        main.findViewById(R.id.btn_right).performClick();
        assertEquals(25, seekBar.getProgress());
        assertTrue(keys.getScrollX() > 0);
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.btn_right).performClick();
        }
        // One click plus four makes five steps, 125 in all, held at 100.
        assertEquals(100, seekBar.getProgress());
        // Area 12 is hit only because touch() aims at its scrolled position in the window.
        touch(main, MotionEvent.ACTION_DOWN, area(main, 12));
        assertEquals("the last fret, scrolled into view, is hit", 1, played(12));
        main.findViewById(R.id.btn_left).performClick();
        // From 100 one step back gives 75; four more would reach -25 and stop at 0, with the
        // fretboard back at scroll 0.
        assertEquals(75, seekBar.getProgress());
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.btn_left).performClick();
        }
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, keys.getScrollX());
    }

    @Test
    public void takeIsSavedAndReplaysTheSameAreasInOrder() throws Exception {
        // With write permission denied, record asks for it with request code 11 and shows no
        // dialog; granting it afterwards lets the take go ahead.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.record).performClick();
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Plucks on the first and the last area, saved under the default name.
        SaveRecordDialog save = TestSupport.recordTake(main, 5, 72);
        save.findViewById(R.id.save).performClick();
        RecordOptionDialog options = (RecordOptionDialog) ShadowDialog.getLatestDialog();
        String[] files = new File(StorageUtils.getRecordDir(app)).list();
        assertEquals(2, files.length);
        // Exactly one of the two files ends in .txt, and one of them ends in .wav.
        assertTrue(Arrays.toString(files), files[0].endsWith(".txt") != files[1].endsWith(".txt"));
        assertTrue(Arrays.toString(files), files[0].endsWith(".wav") || files[1].endsWith(".wav"));

        // The recording's own plucks are cleared so the counts below come only from the replay.
        TestSupport.sounds().clearPlayed();
        options.findViewById(R.id.play).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.record).getVisibility());
        await("the first pluck", () -> played(5) == 1);
        // stn72 is still silent after stn5 sounds, so the replay keeps the recorded order.
        assertEquals(0, played(72));
        await("the second pluck", () -> played(72) == 1);
        await("the end of the take", () -> main.getString(R.string.playover).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.record).getVisibility());

        // A countdown left with its screen starts no take.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.record).performClick();
        await("the countdown", () -> ShadowDialog.getLatestDialog() instanceof CountdownDialog);
        left.pause().stop().destroy();
        advance(3000);
        assertEquals(false, TestSupport.getStatic(MainActivity.class, "recording"));
    }

    @Test
    public void emptyNameIsRefusedAndCancelLeavesNoFile() throws Exception {
        SaveRecordDialog save = TestSupport.recordTake(main, 3);
        EditText name = (EditText) save.findViewById(R.id.file_name);
        name.setText("");
        save.findViewById(R.id.save).performClick();
        assertTrue(save.isShowing());
        assertNotNull(name.getError());
        save.findViewById(R.id.cancel).performClick();
        assertFalse(save.isShowing());
        // Nothing is written until a save succeeds, so the record directory stays empty.
        assertEquals(0, new File(StorageUtils.getRecordDir(app)).list().length);
    }

    @Test
    public void deleteRemovesTheSavedFile() throws Exception {
        SaveRecordDialog save = TestSupport.recordTake(main, 3);
        ((EditText) save.findViewById(R.id.file_name)).setText("take");
        save.findViewById(R.id.save).performClick();
        File wav = new File(StorageUtils.getRecordDir(app), "take.wav");
        assertTrue(wav.exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(wav.exists());
        // The toast names the deleted file.
        assertEquals("take.wav deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsOpenTheSettingsTheChordScreenAndTheHelpVideo() {
        main.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.playad).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=9YLwSzrf1WA", video.getDataString());
        main.findViewById(R.id.chords).performClick();
        assertEquals(ChordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening the chord screen also closes this one.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksBeforeExitAndExitClosesTheScreen() {
        // Each back press needs idle() before the lookup, as the exit dialog is a fragment whose
        // transaction runs on the main looper.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        DialogFragment exit = (DialogFragment) main.getFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        exit.getDialog().findViewById(R.id.cancel).performClick();
        TestSupport.idle();
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        exit = (DialogFragment) main.getFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        exit.getDialog().findViewById(R.id.exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void takesHandedInByIntentReplayUpToTheLastArea() throws Exception {
        // Tunes are zero-based against the areas, so 71 sounds stn72; one toast marks the end of
        // the take.
        Intent player = new Intent(app, MainActivity.class).putExtra("player", "[{\"time\":2,\"tunes\":[71]},{\"time\":4,\"tunes\":[]}]");
        Robolectric.buildActivity(MainActivity.class, player).setup();
        await("the take", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(1, played(72));

        // A take handed in while another replays takes its place.
        Intent longTake = new Intent(app, MainActivity.class).putExtra("player", "[{\"time\":300,\"tunes\":[5]},{\"time\":302,\"tunes\":[]}]");
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, longTake).setup();
        // The new intent's take arrives while the long take is still pending; its end toast is the
        // second, stn1 sounds and the record button shows again.
        running.newIntent(new Intent().putExtra("player", "[{\"time\":2,\"tunes\":[0]},{\"time\":4,\"tunes\":[]}]"));
        await("the new intent's take", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(1, played(1));
        assertEquals(View.VISIBLE, running.get().findViewById(R.id.record).getVisibility());

        // The chord screen's take replays alone, not mixed into the last one.
        Intent chordTake = new Intent(app, MainActivity.class).putExtra("chordRecordJson", "[{\"time\":6,\"tunes\":[3]},{\"time\":8,\"tunes\":[]}]");
        Robolectric.buildActivity(MainActivity.class, chordTake).setup();
        await("the chord screen's take", () -> ShadowToast.shownToastCount() == 3);
        // stn4 sounds once and stn1 stays at one, so the earlier take was not replayed with it.
        assertEquals(1, played(4));
        assertEquals(1, played(1));

        // A replay stops when its screen is closed.
        Intent leftTake = new Intent(app, MainActivity.class).putExtra("player", "[{\"time\":12,\"tunes\":[2]},{\"time\":14,\"tunes\":[]}]");
        // Destroyed straight after setup; half a second of wall time later stn3 has not sounded.
        Robolectric.buildActivity(MainActivity.class, leftTake).setup().pause().stop().destroy();
        Thread.sleep(500);
        assertEquals(0, played(3));

        // The extra is cut off before its closing brackets: no tone plays, and calling
        // startPlayback on that screen afterwards must not throw.
        MainActivity malformed = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("player", "[{\"time\":2,\"tunes\":[1]")).setup().get();
        Thread.sleep(200);
        TestSupport.idle();
        assertEquals(0, played(2));
        malformed.startPlayback();
    }
}
