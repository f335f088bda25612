/*
 * Loads the audio engine on a new background thread, so the UI thread is not held while the 72
 * tones are computed and written. Only after load returns does it switch to the UI thread to open
 * MainActivity and finish.
 */
package com.lordavia.guitar;

import android.content.Intent;
import android.os.Bundle;

import com.lordavia.common.act.BaseActivity;
import com.lordavia.core.util.Logger;
import com.lordavia.guitar.engine.AudioEngine;

import java.io.IOException;

/**
 * Loads the audio engine, then opens the main screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread() {
            @Override
            public void run() {
                try {
                    AudioEngine.getInstance().load(SplashActivity.this);
                } catch (IOException e) {
                    // Without its tones the app cannot play: it closes.
                    Logger.log("loading the audio engine failed: " + e);
                    finish();
                    return;
                }
                // Posting to the UI thread only after load has returned means MainActivity is
                // never started with an engine that is half loaded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }
                });
            }
        }.start();
    }
}
