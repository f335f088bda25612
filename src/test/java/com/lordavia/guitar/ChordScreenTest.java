/*
 * Exercises the chord screen under Robolectric against a freshly loaded engine: which chord list
 * fills the grid, which tone a touch plays through the selected chord, how a take is saved and
 * handed to the main screen, and where each button leads. Each test builds its own screen with
 * open(), whose idle lets the app's threads post their work before any assertion. Tones are
 * counted per main-screen area stnN through TestSupport.played, so a chord is checked by which of
 * those areas sounds.
 */
package com.lordavia.guitar;

import static com.lordavia.guitar.TestSupport.area;
import static com.lordavia.guitar.TestSupport.played;
import static com.lordavia.guitar.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lordavia.common.act.SettingActivity;
import com.lordavia.common.widget.CountdownDialog;
import com.lordavia.common.widget.SaveRecordDialog;
import com.lordavia.guitar.engine.StorageUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class ChordScreenTest {
    /**
     * Application from loadEngine, used to find the chords and record directories.
     */
    private Application app;

    /**
     * Reset must come before loading, as it clears the engine's static instance and the screens'
     * static flags.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TestSupport.loadEngine();
    }

    private ChordActivity open() {
        // setup() runs create, start and resume and makes the screen visible, so views are laid
        // out and touch() can measure them.
        ChordActivity chord = Robolectric.buildActivity(ChordActivity.class).setup().get();
        TestSupport.idle();
        return chord;
    }

    /**
     * Builds a fresh cell view for the position and reads its background colour; a background that
     * is not a ColorDrawable fails the test with a ClassCastException.
     */
    private static int cellColour(ListAdapter adapter, int position) {
        return ((ColorDrawable) adapter.getView(position, null, null).getBackground()).getColor();
    }

    @Test
    public void opensWithTheBundledChordsInOneRowAndTheFirstSelected() {
        GridView grid = (GridView) open().findViewById(R.id.chordAdapter);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(10, adapter.getCount());
        // Ten columns for ten chords puts every chord in a single row.
        assertEquals(10, grid.getNumColumns());
        assertEquals("C", ((TextView) adapter.getView(0, null, null)).getText().toString());
        // Only the selected cell differs: cell 0 stands apart from cell 1, while cells 1 and 2
        // share the unselected colour.
        assertNotEquals(cellColour(adapter, 1), cellColour(adapter, 0));
        assertEquals(cellColour(adapter, 1), cellColour(adapter, 2));
    }

    @Test
    public void chordListInTheChordsDirIsUsedInsteadOfTheBundledOne() throws Exception {
        // A list file placed in the chords directory before the screen opens must win over the
        // bundled one; this one holds a single chord with six-entry capo and fingers arrays.
        try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.chordsDir(app), "default_chords_list.json"))) {
            out.write("[{\"name\":\"Asus2\",\"capo\":[0,0,2,2,0,-1],\"fingers\":[0,0,2,1,0,0]}]".getBytes());
        }
        ListAdapter adapter = ((GridView) open().findViewById(R.id.chordAdapter)).getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Asus2", adapter.getItem(0));
    }

    @Test
    public void plucksSoundThroughTheSelectedChord() {
        ChordActivity chord = open();
        // C mutes string 6, and holds string 2 at fret 1: the main screen's stn14.
        touch(chord, MotionEvent.ACTION_DOWN, area(chord, 16));
        touch(chord, MotionEvent.ACTION_UP, area(chord, 16));
        // Sum over all 72 areas: the pluck on area 16 played no tone at all.
        assertEquals(0, IntStream.rangeClosed(1, 72).map(TestSupport::played).sum());
        touch(chord, MotionEvent.ACTION_DOWN, area(chord, 4));
        touch(chord, MotionEvent.ACTION_UP, area(chord, 4));
        assertEquals(1, played(14));
        // The string line animates on the app's own schedule, so the test polls for it instead of
        // asserting at once.
        TestSupport.await("the string line", () -> !shadowOf((View) chord.findViewById(R.id.tunsline2)).getAnimations().isEmpty());

        // E holds string 3 at fret 1 (stn26) and leaves strings 1 and 2 open (stn1, stn13); a
        // second finger and a slide along string 2 play once each.
        GridView grid = (GridView) chord.findViewById(R.id.chordAdapter);
        // Clicking position 3 selects the fourth chord, E.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        touch(chord, MotionEvent.ACTION_DOWN, area(chord, 7));
        touch(chord, MotionEvent.ACTION_UP, area(chord, 7));
        assertEquals(1, played(26));
        touch(chord, MotionEvent.ACTION_DOWN, area(chord, 4));
        // The pointer index shifted into the action marks pointer 1 as the finger coming down,
        // here on area 1 while pointer 0 stays on area 4.
        touch(chord, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), area(chord, 4), area(chord, 1));
        touch(chord, MotionEvent.ACTION_MOVE, area(chord, 20), area(chord, 1));
        // stn1 stays at one although pointer 1 is held through the move, and stn13 reaches two:
        // one for area 4 and one for the slide onto area 20.
        assertEquals(1, played(1));
        assertEquals(2, played(13));
    }

    @Test
    public void takeIsSavedAsMp3AndPlayOpensTheMainScreenWithIt() throws Exception {
        ChordActivity chord = open();
        SaveRecordDialog save = TestSupport.recordTake(chord, 2, 4);
        ((EditText) save.findViewById(R.id.file_name)).setText("chords");
        ((CheckBox) save.findViewById(R.id.only_mp3)).setChecked(true);
        save.findViewById(R.id.save).performClick();
        File dir = new File(StorageUtils.getRecordDir(app));
        assertTrue(new File(dir, "chords.mp3").exists());
        assertFalse(new File(dir, "chords.wav").exists());
        // Two files in all: the mp3 and one other, with no wav beside it.
        assertEquals(2, dir.list().length);

        ShadowDialog.getLatestDialog().findViewById(R.id.play).performClick();
        Intent main = shadowOf(chord).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        JSONArray take = new JSONArray(main.getStringExtra("chordRecordJson"));
        // Three entries: one per pluck and a last one with no tunes. Tunes are zero-based against
        // the areas, so 13 is stn14, the tone area 4 sounded under C above, and 0 is stn1.
        assertEquals(3, take.length());
        assertEquals(0, take.getJSONObject(0).getJSONArray("tunes").getInt(0));
        assertEquals(13, take.getJSONObject(1).getJSONArray("tunes").getInt(0));
        assertEquals(0, take.getJSONObject(2).getJSONArray("tunes").length());
        assertTrue(chord.isFinishing());

        // A countdown left with its screen starts no take.
        ActivityController<ChordActivity> left = Robolectric.buildActivity(ChordActivity.class).setup();
        // A second screen, kept by its controller so it can be torn down while its countdown
        // dialog is up.
        left.get().findViewById(R.id.record).performClick();
        TestSupport.await("the countdown", () -> ShadowDialog.getLatestDialog() instanceof CountdownDialog);
        left.pause().stop().destroy();
        // Moves the main looper past the countdown's 3000 ms; the static flag staying false shows
        // no take began once the screen was gone.
        TestSupport.advance(3000);
        assertEquals(false, TestSupport.getStatic(ChordActivity.class, "recording"));
    }

    @Test
    public void buttonsAndBackLeadBackToTheMainScreen() {
        // 0 stands for the back key instead of a button; each round opens a new screen, as the
        // previous one is finishing.
        for (int button : new int[]{R.id.btn_chord, R.id.chords_lib, 0}) {
            ChordActivity chord = open();
            if (button == 0) {
                chord.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                chord.findViewById(button).performClick();
            }
            assertEquals(MainActivity.class.getName(), shadowOf(chord).getNextStartedActivity().getComponent().getClassName());
            assertTrue(chord.isFinishing());
        }
        ChordActivity chord = open();
        chord.findViewById(R.id.help).performClick();
        assertEquals("https://www.youtube.com/watch?v=9YLwSzrf1WA", shadowOf(chord).getNextStartedActivity().getDataString());
        chord.findViewById(R.id.setting).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(chord).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        // A cancelled settings result keeps the screen open; result code 6, the one
        // SettingActivity returns after a replay tap in SettingScreenTest, closes it.
        shadowOf(chord).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(chord.isFinishing());
        shadowOf(chord).receiveResult(settings.intent, 6, null);
        assertTrue(chord.isFinishing());
    }
}
