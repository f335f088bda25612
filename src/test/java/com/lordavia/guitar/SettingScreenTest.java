/*
 * Checks the settings screen's list of saved takes: it is opened for a result from the chord
 * screen, a tap replays a take on an already running main screen, and the chord screen closes on
 * the returned code. A second test covers a record directory with no takes.
 */
package com.lordavia.guitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lordavia.common.act.SettingActivity;
import com.lordavia.guitar.engine.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TestSupport.loadEngine();
    }

    @Test
    public void listsTheSavedTakesAndATapReplaysOneOnTheMainScreen() throws Exception {
        String second = "[{\"time\":2,\"tunes\":[40]},{\"time\":4,\"tunes\":[]}]";
        String[] names = {"Guitar_2026-01-01-10-00-00.txt", "Guitar_2026-01-02-10-00-00.txt"};
        // Two .txt takes: the first holds an empty array, the second a take with tune 40; the
        // reference comparison works because name is the same array element.
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.getRecordDir(app), name))) {
                out.write((name == names[1] ? second : "[]").getBytes());
            }
        }
        // A wav file beside them must stay out of the list, which counts only the two takes.
        new File(StorageUtils.getRecordDir(app), "take.wav").createNewFile();
        // Built first so the replay intent can be handed to a running main screen as a new intent
        // at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ChordActivity chord = Robolectric.buildActivity(ChordActivity.class).setup().get();
        chord.findViewById(R.id.setting).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(chord).getNextStartedActivityForResult();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened.intent).setup().get();

        ListView list = (ListView) settings.findViewById(R.id.record_list);
        assertEquals(2, list.getCount());
        // Position 1 holds the second name, so the list keeps the names in this order.
        assertEquals(names[1], list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent replay = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), replay.getComponent().getClassName());
        // Both flags must be set, so the replay reaches the running main screen instead of a new
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                replay.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertEquals(second, replay.getStringExtra("player"));
        // The settings screen returns code 6 and finishes; the chord screen then closes on
        // receiving that code.
        assertEquals(6, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        shadowOf(chord).receiveResult(opened.intent, 6, null);
        assertTrue(chord.isFinishing());
        main.newIntent(replay);
        TestSupport.await("the replay", () -> ShadowToast.shownToastCount() == 1);
        // Tune 40 sounds stn41.
        assertEquals(1, TestSupport.played(41));
    }

    @Test
    public void emptyRecordDirShowsTheEmptyText() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // setUp loaded the engine but wrote no takes, so the list is empty and the empty text
        // shows.
        assertEquals(0, ((ListView) settings.findViewById(R.id.record_list)).getCount());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.empty).getVisibility());
    }
}
