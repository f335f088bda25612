/*
 * Runs the launch path screen by screen with Robolectric controllers, taking each started intent
 * from the old screen's shadow and building the next screen from it, so every hop checks both that
 * the old screen finishes and which class opens next. Native graphics mode lets the decor view
 * paint real pixels into the saved PNG.
 */
package com.lordavia.guitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lordavia.guitar.engine.AudioEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as a device runs it: the launcher finds the engine not ready and opens the splash,
 * the splash loads the engine and opens a new main screen. Leaves a screenshot of that screen, on a
 * landscape tablet wide enough to show all twelve frets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LaunchTest {

    /**
     * Only a reset here: the engine must be unloaded when the launcher starts, since the splash is
     * the one to load it.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherOpensTheSplashWhichLoadsTheEngineAndOpensTheMainScreen() throws Exception {
        // create() alone is enough, as the launcher is already finishing once onCreate returns.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(launcher.get().isFinishing());
        Intent splashIntent = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        launcher.destroy();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The splash loads on its own thread, so the test polls; peek leaves the intent in place
        // for the get below.
        TestSupport.await("the splash to open the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(AudioEngine.getInstance().isInitialized());
        assertTrue(splash.isFinishing());
        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        TestSupport.idle();
        // All 72 areas must exist in the inflated layout on this wide screen.
        for (int n = 1; n <= 72; n++) {
            assertNotNull("stn" + n, TestSupport.area(main, n));
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; missing folders are created and the file is
        // overwritten on each run.
        File shot = new File("target/screenshots/main.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the main screen: " + shot.getAbsolutePath());
    }
}
