/*
 * Runs a guitar screen of 72 touchable string views inside a horizontally scrolled key strip, and
 * turns finger positions into plucks on the shared AudioEngine. While recording, each pluck is
 * filed in a static map keyed by 25 ms ticks since recording began, and an empty list at the stop
 * tick marks the end of a take. Replay walks the same map from a Timer thread every 25 ms and
 * hands all view work to UiHandler by message code. A countdown thread gates the start of
 * recording. Stopping runs through the engine's stop and save callbacks to dialogs and to a JSON
 * text copy of the map.
 */
package com.lordavia.guitar;

import android.Manifest;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.MyApp;
import com.lordavia.common.act.SettingActivity;
import com.lordavia.common.helper.ActivityHelper;
import com.lordavia.common.widget.CountdownDialog;
import com.lordavia.common.widget.RecordOptionDialog;
import com.lordavia.common.widget.SaveRecordDialog;
import com.lordavia.core.service.AdManager;
import com.lordavia.core.service.video.VideoLauncher;
import com.lordavia.core.util.Logger;
import com.lordavia.guitar.engine.AudioEngine;
import com.lordavia.guitar.engine.EngineCallbacks;
import com.lordavia.guitar.engine.StorageUtils;
import com.lordavia.guitar.utils.AppTracker;
import com.lordavia.guitar.utils.DensityUtils;
import com.lordavia.guitar.utils.PluckEvent;
import com.lordavia.guitar.utils.RecordSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static fields below are shared with the static UiHandler and with the replay timer thread.
 * onCreate reassigns the static views each time it builds the layout, so they point at the views
 * of the newest instance that built one.
 */
public class MainActivity extends com.lordavia.common.act.BaseActivity {
    private static ImageButton playAdButton;
    private static View leftButtonView;
    private static View rightButtonView;
    private static TextView countTextView;
    private static Context activityContext;
    private static CountdownDialog countdownDialog;
    private static SeekBar seekBar;
    private static ImageButton leftButton;
    private static ImageButton rightButton;
    /**
     * Set only when the countdown finishes (message 5) and cleared by the record button; playTune
     * logs events only while it is true.
     */
    private static boolean recording = false;
    /**
     * Wall-clock start of the current take in ms. A pluck's key is (now - recordStartTime) / 25,
     * so a pluck 1010 ms in lands on tick 40.
     */
    private static long recordStartTime = 0;
    /**
     * While true, the touch listener skips every pointer and the record button does nothing. The
     * replay toggle, message 2 and onDestroy clear it.
     */
    private static boolean playing = false;
    /**
     * Take being recorded or replayed. The key is the 25 ms tick, the value is the plucks at that
     * tick, and an empty list marks the end. Being static, it outlives a single activity instance,
     * and the timer thread reads it during replay.
     */
    private static Map<Long, List<PluckEvent>> recordedTunes = new HashMap<>();
    /**
     * Seconds left before recording starts. startCountdown decrements it, and UiHandler reads it
     * for the dialog text.
     */
    private static int countdown = 4;
    private ImageButton recordButton;
    private TextView titleText;
    private TextView pianoText;
    private com.lordavia.common.widget.LoadingDialog progressDialog;
    private ImageView tuneLine1;
    private ImageView tuneLine2;
    private ImageView tuneLine3;
    private ImageView tuneLine4;
    private ImageView tuneLine5;
    private ImageView tuneLine6;
    private ImageView chordsButton;
    private LinearLayout adsLayout;
    private AdManager adManager;
    private View parentView;
    private View keysView;
    private int[] waveviewIds;
    private WaveView[] waveviews;
    private boolean[] waveTouched;
    private ImageButton settingButton;
    int[] noteOffsets = {1, 4, 6, 9, 11, 13, 16, 18, 21, 23, 25, 28, 30, 33, 35, 37, 40, 42, 45, 47, 49, 52,
            54, 57, 59, 61, 64, 66, 69, 71, 73, 76, 78, 81, 83, 85};
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    /**
     * Non-null only while a replay is scheduled; the replay toggle and onDestroy both cancel it.
     */
    private Timer playTimer = null;
    /**
     * Pixels the key strip is scrolled. Hit tests subtract it from each string's x bounds so that
     * a touch matches the string drawn under it at the current scroll.
     */
    private float scrollOffset = 0;
    /**
     * Last seek bar progress, 0–100, kept so the arrow buttons can step from it.
     */
    private int seekProgress = 0;
    private boolean needsInit = false;
    /**
     * Built with the activity on the main thread, so its messages are handled there even when they
     * are sent from the countdown or timer threads.
     */
    private final UiHandler uiHandler = new UiHandler(this);
    Handler handler = new Handler();
    Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            countdown = 4;
            countdown--;
            if (countdown <= 0) {
                recordButton.setVisibility(View.VISIBLE);
                recordButton.setImageResource(R.drawable.recording_icon);
                ((AnimationDrawable) recordButton.getDrawable()).start();
                recording = true;
                recordStartTime = System.currentTimeMillis();
                recordedTunes.clear();
                AudioEngine.getInstance().startRecording();
                handler.removeCallbacks(countdownRunnable);
            }
        }
    };
    /**
     * Hides the ad container on the close-ad broadcast. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver closeAdReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(com.lordavia.common.AppBroadcasts.ACTION_CLOSE_AD)) {
                adsLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the engine is not ready, only the splash is started and no view is looked up, so
        // every view field of this instance stays null. onResume repeats the same check.
        if (!AudioEngine.getInstance().isInitialized()) {
            needsInit = true;
            AudioEngine.getInstance().startSplash(this);
        } else {
            // Kept statically so the countdown dialogs that UiHandler builds have a context; it is
            // set only when the screen is built.
            activityContext = this;
            setContentView(R.layout.activity_main);
            adsLayout = (LinearLayout) findViewById(R.id.lvAds);
            com.lordavia.common.AppBroadcasts.register(closeAdReceiver);
            ActivityHelper.getInstance().register(this);
            AppTracker.getInstance().attach(this);
            WindowManager windowManager = this.getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            powerManager = (PowerManager) getSystemService(
                    Context.POWER_SERVICE);
            // Made here but held only between onResume and onPause, keeping the screen on while
            // this screen is in front.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "My Lock");
            keysView = findViewById(R.id.Keys);
            // Width of one key, 50 dp in pixels. It is left out of the scroll range together with
            // the screen width.
            final int keyWidth = (int) DensityUtils.dpToPx(MyApp.getAppContext(), 50);
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps 0–100 onto the scrollable width. With a 3000 px strip, a 1080 px screen
                    // and a 150 px key, progress 50 scrolls 0.5 × 1770 = 885 px. scrollOffset gets
                    // the same value so that touch hit tests line up with the drawn strings.
                    keysView.scrollTo((int) ((progress / 100.0f) * (keysView.getMeasuredWidth() - screenWidth - keyWidth)), 0);
                    scrollOffset = (progress / 100.0f) * (keysView.getMeasuredWidth() - screenWidth - keyWidth);
                    seekProgress = progress;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            playAdButton = (ImageButton) findViewById(R.id.playad);
            // Pro or ad-free users get no video button; the view stays in the layout but is
            // invisible.
            if (MyApp.isProVersion() || MyApp.isAdsDisabled()) {
                playAdButton.setVisibility(View.INVISIBLE);
            } else {
                playAdButton.setVisibility(View.VISIBLE);
                playAdButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        VideoLauncher.play(MainActivity.this, "9YLwSzrf1WA");
                    }
                });
            }
            leftButton = (ImageButton) findViewById(R.id.btn_left);
            rightButton = (ImageButton) findViewById(R.id.btn_right);
            leftButtonView = findViewById(R.id.btn_left_view);
            rightButtonView = findViewById(R.id.btn_right_view);
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Steps left by a quarter of the range and stops at 0: from 60 it goes to 35,
                    // and from 10 to 0.
                    if (seekProgress >= 25) {
                        seekBar.setProgress(seekProgress - 25);
                    } else if (seekProgress >= 50) {
                        seekBar.setProgress(seekProgress - 50);
                    } else {
                        seekBar.setProgress(0);
                    }

                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Steps right by a quarter and caps at 100: from 60 it goes to 85, and from 80
                    // to 100.
                    if (seekProgress < 75) {
                        seekBar.setProgress(seekProgress + 25);
                    } else {
                        seekBar.setProgress(100);
                    }
                }
            });
            waveviewIds = new int[72];
            // Resolves the ids named stn1 to stn72 by name, so slot 0 holds stn1. All 72 must
            // exist in the layout, because the next loop calls methods on each view found.
            for (int i = 1; i < 73; i++) {
                int waveviewId = getResources().getIdentifier("stn" + i, "id", getPackageName());
                waveviewIds[i - 1] = waveviewId;
            }
            waveviews = new WaveView[72];
            waveTouched = new boolean[72];
            // The strings take no clicks themselves. Which string a finger is on is worked out
            // from coordinates in the parent's touch listener.
            for (int i = 0; i < waveviewIds.length; i++) {
                waveviews[i] = (WaveView) findViewById(waveviewIds[i]);
                waveviews[i].setClickable(false);
                waveTouched[i] = false;
            }
            // OnTouch
            activePointers = new int[10];
            for (int i = 0; i < activePointers.length; i++) {
                activePointers[i] = -1;
            }
            parentView = this.findViewById(R.id.parent);
            parentView.bringToFront();
            parentView.setClickable(true);
            // Reads every pointer on each event and never consumes the event (returns false). The
            // loop condition stops all handling while a replay runs.
            parentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int pointerCount = event.getPointerCount();
                    for (int i = 0; i < pointerCount && !playing; i++) {
                        // String under this pointer, or -1 when the finger is off every string;
                        // most cases below need a string hit.
                        int pluckedIndex = findStringAt(event.getX(i), event.getY(i), waveviews);
                        boolean handled = false;
                        if (pluckedIndex != -1) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_POINTER_DOWN:

                                    // A new finger goes into the slot before its own pointer index
                                    // when that slot is free, which fills gaps left by earlier
                                    // lifts. The first pointer always uses slot 0.
                                    if (i != 0) {
                                        if (activePointers[i - 1] == -1) {
                                            activePointers[i - 1] = pluckedIndex;
                                        } else {
                                            activePointers[i] = pluckedIndex;
                                        }
                                    } else {
                                        activePointers[i] = pluckedIndex;
                                    }

                                    // waveTouched stops a string that another finger already holds
                                    // from sounding again on this down.
                                    if (!waveTouched[pluckedIndex]) {
                                        MainActivity.this.playTune(pluckedIndex);
                                        waveTouched[pluckedIndex] = true;
                                    }

                                    break;

                                case MotionEvent.ACTION_UP:

                                case MotionEvent.ACTION_POINTER_UP:

                                    // Only the pointer that lifted is handled. Its slot is removed
                                    // by moving each later slot one place left and emptying slot
                                    // 9, so [5, 12, -1, ...] becomes [12, -1, ...] when pointer 0
                                    // lifts.
                                    if (event.getActionIndex() == i) { // 手指抬起
                                        for (int j = i; j < 10; j++) {
                                            if (j != 9) {
                                                if (activePointers[j + 1] >= 0) {
                                                    activePointers[j] = activePointers[j + 1];
                                                } else {
                                                    activePointers[j] = -1;
                                                }
                                            } else {
                                                activePointers[j] = -1;
                                            }
                                        }
                                        // The string is released only when no remaining slot still
                                        // holds it, so a second finger on the same string keeps it
                                        // marked as touched.
                                        boolean isActive = false;
                                        for (int j = 0; j < activePointers.length; j++) {
                                            if (activePointers[j] == pluckedIndex) {
                                                isActive = true;
                                                break;
                                            }
                                        }
                                        if (isActive == false) {
                                            waveTouched[pluckedIndex] = false;
                                        }
                                    }

                                    break;

                                case MotionEvent.ACTION_MOVE:

                                    // Slot value of this pointer before the move; it may be -1.
                                    int current = activePointers[i];

                                    outloop:
                                    for (int j = current + 77; j >= current - 77; --j) {
                                        if (j >= 0 && j < waveviews.length && isPointInWave(event.getX(i), event.getY(i), waveviews[j], j)) {
                                            handled = true;
                                            // The finger is still on its own string, so nothing
                                            // changes.
                                            if (j == current) {
                                                handled = true;
                                            } else { //滑动至不同弦
                                                boolean isActive = false;
                                                boolean currentActive = false;
                                                // The own slot is emptied first so that the checks
                                                // below see only other fingers; only the first
                                                // pointerCount slots are scanned.
                                                activePointers[i] = -1;
                                                for (int k = 0; k < pointerCount; ++k) {
                                                    if (activePointers[k] == current) {
                                                        currentActive = true;
                                                    }
                                                    if (activePointers[k] == j) {
                                                        isActive = true;
                                                    }
                                                }
                                                // Sliding onto a string that another finger already
                                                // holds does not replay it; otherwise the string
                                                // sounds just as on a fresh touch.
                                                if (isActive == false) {
                                                    MainActivity.this.playTune(j);
                                                    waveTouched[j] = true;
                                                }
                                                activePointers[i] = j;

                                                // The string left behind is released only if no
                                                // other finger still holds it.
                                                if (currentActive == false) {
                                                    waveTouched[current] = false;
                                                }
                                                break outloop;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        // A move that found no string for a finger that held one, such as a slide
                        // onto empty space, releases that string and removes the slot the same way
                        // a lift does.
                        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !handled
                                && activePointers[i] != -1) { // 滑动至空弦
                            waveTouched[activePointers[i]] = false;
                            for (int j = i; j < 10; j++) {
                                if (j != 9) {
                                    if (activePointers[j + 1] >= 0) {
                                        activePointers[j] = activePointers[j + 1];
                                    } else {
                                        activePointers[j] = -1;
                                    }
                                } else {
                                    activePointers[j] = -1;
                                }
                            }
                        }
                    }
                    return false;
                }
            });
            countTextView = (TextView) findViewById(R.id.countText);
            recordButton = (ImageButton) findViewById(R.id.record);
            recordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // On API 23 and up, a missing storage permission triggers the request (code
                    // 11) and ends the tap; the user has to tap again after granting it.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                            return;
                        }
                    }
                    // Recording is neither started nor stopped during a replay.
                    if (playing) {
                        return;
                    }
                    // A second tap stops the take. The flag clears before the marker is added, so
                    // no later pluck can land after the marker.
                    if (recording == true) {
                        recordButton.setImageResource(R.drawable.record);
                        recording = false;
                        if (!recordedTunes.isEmpty()) {
                            // Appends the end marker, an empty list at the stop tick: stopping
                            // 5000 ms in puts it at key 200, and replay stops when it reaches that
                            // key. A take with no plucks gets no marker and no save dialog.
                            long time = (System.currentTimeMillis() - recordStartTime) / 25;
                            recordedTunes.put(time, Arrays.asList(new PluckEvent[0]));
                            saveRecord();
                        }
                    } else {
                        // Resets the counter before the countdown starts decrementing it. The
                        // button shows the recording drawable, which message 5 later animates.
                        countdown = 4;
                        recordButton.setImageResource(
                                R.drawable.recording_icon);
                        startCountdown();
                    }
                }
            });
            settingButton = (ImageButton) findViewById(R.id.setting);
            settingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
                    MainActivity.this.startActivity(settingIntent);
                }
            });

            titleText = (TextView) findViewById(R.id.main_title);
            pianoText = (TextView) findViewById(R.id.mypiano);
            chordsButton = (ImageView) findViewById(R.id.chords);
            chordsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                            return;
                        }
                    }
                    // Opens the chord screen and finishes this one.
                    Intent chordIntent = new Intent(MainActivity.this, ChordActivity.class);
                    MainActivity.this.startActivity(chordIntent);
                    MainActivity.this.finish();
                    return;
                }
            });
            Intent i = getIntent();
            // Replay data passed in by the starting intent, in the JSON form that loadRecord
            // reads.
            String recordJson = i.getStringExtra("chordRecordJson");
            // Both extras replace the current map. startPlayback toggles, so a second call while
            // playing stops replay.
            if (recordJson != null) {
                recordedTunes.clear();
                loadRecord(recordJson);
                startPlayback();
            }
            String player = i.getStringExtra("player");
            if (player != null) {
                recordedTunes.clear();
                loadRecord(player);
                startPlayback();
            }
        }
    }

    /**
     * Counts down from the current value of countdown, once per second. The first pass runs on a
     * new thread, and each later pass runs on the main thread because it reposts itself through
     * uiHandler. Starting from 4, the dialog shows 3, 2 and 1 at 0, 1 and 2 s, and at 3 s message
     * 5 starts recording.
     */
    public void startCountdown() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                countdown--;
                if (countdown <= 0) {
                    uiHandler.sendEmptyMessage(5);
                } else {
                    uiHandler.sendEmptyMessage(4);
                    uiHandler.postDelayed(this, 1000);
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Toggles replay. Stopping clears the flag and cancels the timer; the hidden controls come
     * back through message 2 when the end marker is reached.
     */
    public void startPlayback() {
        if (playing == true) {
            playing = false;
            if (playTimer != null) {
                playTimer.cancel();
                playTimer = null;
            }
        } else {
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setText(R.string.playing);
            recordButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            rightButtonView.setVisibility(View.VISIBLE);
            leftButtonView.setVisibility(View.VISIBLE);
            playing = true;
            // Tick counter for the timer task. incrementAndGet makes the first lookup key 1, so
            // tick n is reached about n × 25 ms after the start.
            final AtomicLong eventCount = new AtomicLong(0);
            playTimer = new Timer();
            // Runs on the Timer's own thread every 25 ms with no initial delay; view work is
            // passed to uiHandler as messages.
            playTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    long count = eventCount.incrementAndGet();
                    if (recordedTunes.containsKey(count)) {
                        List<PluckEvent> tunes = recordedTunes.get(count);
                        // An empty list is the end marker: the timer is cancelled and message 2
                        // restores the controls on the main thread.
                        if (tunes.isEmpty()) {
                            playTimer.cancel();
                            Message msg = new Message();
                            msg.what = 2;
                            uiHandler.sendMessage(msg);
                        }
                        for (PluckEvent event : tunes) {
                            int i = event.getIndex();
                            // Indexes below 1000 are strings to pluck, and message 1 moves the
                            // seek bar toward them. Larger values are sent as message 3 with 1000
                            // taken off, so 1005 sends 5.
                            if (i < 1000) {
                                playTune(event.getIndex());
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = event.getIndex();
                                msg.obj = event.getView();
                                uiHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 3;
                                msg.arg1 = i - 1000;
                                uiHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }, 0, 25);
        }
    }

    /**
     * Expects an array of objects with an int "time" and an int array "tunes". A parse error
     * stops loading and keeps the entries already added.
     */
    private void loadRecord(String recordJson) {
        try {
            JSONArray recordArray = new JSONArray(recordJson);
            for (int i = 0; i < recordArray.length(); i++) {
                JSONObject tune = recordArray.getJSONObject(i);
                // Read with getInt, so each time is taken as a 32-bit tick before it is widened to
                // the map's long key.
                long time = tune.getInt("time");
                JSONArray tuneStrings = tune.getJSONArray("tunes");
                List<PluckEvent> tunes = new ArrayList<>();
                for (int j = 0; j < tuneStrings.length(); j++) {
                    int stringIndex = tuneStrings.getInt(j);
                    // Loaded events carry only the string index and no view; playTune looks the
                    // view up again by index.
                    tunes.add(new PluckEvent(stringIndex, null));
                }
                // Entries are added to the map as they are read, and a repeated time replaces the
                // earlier list. Callers decide whether to clear the map first.
                recordedTunes.put(time, tunes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One loading dialog is built on first use and reused for both the stop step and the save
     * step. stopRecording's callbacks dismiss it and then either open the save dialog or show a
     * failure toast.
     */
    private void saveRecord() {
        if (progressDialog == null) {
            progressDialog = new com.lordavia.common.widget.LoadingDialog(this);
            progressDialog.setProgressVisible(false);
            progressDialog.setMessage(getString(R.string.saveing));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        progressDialog.setMessage(getString(R.string.in_processing));
        progressDialog.show();
        AudioEngine.getInstance().stopRecording(new EngineCallbacks.RecordingCallback() {

            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                showSaveDialog();
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void showSaveDialog() {
        // Not cancelable, so the user must pick save or cancel; cancel discards the engine's
        // recording.
        SaveRecordDialog saveDialog = new SaveRecordDialog(this, getResources());
        saveDialog.setCancelable(false);
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.setOnSaveListener(new SaveRecordDialog.OnSaveListener() {

            @Override
            public void onSave(String waveName, boolean onlyMp3) {

                progressDialog.setMessage(MainActivity.this.getString(R.string.saveing));
                progressDialog.show();
                // Passes the chosen name and the onlyMp3 flag to the engine. An empty path in the
                // callback means the save failed.
                AudioEngine.getInstance().saveRecording(new EngineCallbacks.SaveCallback() {

                    @Override
                    public void onSaved(String filePath) {
                        progressDialog.dismiss();
                        if (TextUtils.isEmpty(filePath)) {
                            Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            showRecordOptions(filePath);
                        }
                        // The tap map is written as JSON to a text file in the record folder
                        // whatever the audio result. The file is named from the app name and a
                        // US-locale yyyy-MM-dd-HH-mm-ss stamp. Write errors are only logged, and
                        // getBytes uses the platform default charset.
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                            String fileName = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + sdf.format(new Date()) + ".txt";
                            String txtFilePath = StorageUtils.getRecordDir(MyApp.getAppContext()) + File.separator + fileName;
                            String recordJson = RecordSerializer.toJson(recordedTunes);
                            try (FileOutputStream outStream = new FileOutputStream(txtFilePath)) {
                                outStream.write(recordJson.getBytes());
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, waveName, onlyMp3);
            }

            @Override
            public void onCancel() {
                AudioEngine.getInstance().discardRecording();
            }
        });
        saveDialog.show();
    }

    private void showRecordOptions(final String filePath) {
        RecordOptionDialog recordOptionPicker = new RecordOptionDialog(this, 1, filePath, new RecordOptionDialog.OnOptionListener() {

            @Override
            public void onPlay() {
                // Sends the current take through JSON and back into the map before replaying. The
                // loaded entries, which carry no view, are put into the same map.
                String recordJson = RecordSerializer.toJson(recordedTunes);
                loadRecord(recordJson);
                startPlayback();
            }

            @Override
            public void onDelete(String filePath) {
                // Deletes the saved audio file; a toast appears only when the delete succeeds.
                File recordFile = new File(filePath);
                boolean deleted = recordFile.delete();
                if (deleted) {
                    Toast.makeText(MainActivity.this,
                            MainActivity.this.getResources().getString(R.string.delete_succeed, recordFile.getName()), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        recordOptionPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        recordOptionPicker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("recordJson");
            if (result != null) {
                recordedTunes.clear();
                try {
                    JSONArray recordArray = new JSONArray(result);
                    for (int i = 0; i < recordArray.length(); i++) {
                        JSONObject tune = recordArray.getJSONObject(i);
                        long time = tune.getInt("time");
                        JSONArray tuneStrings = tune.getJSONArray("tunes");
                        List<PluckEvent> tunes = new ArrayList<>();
                        for (int j = 0; j < tuneStrings.length(); j++) {
                            int stringIndex = tuneStrings.getInt(j);
                            tunes.add(new PluckEvent(stringIndex, null));
                        }
                        recordedTunes.put(time, tunes);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //delay
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        MainActivity.this.startPlayback();
                    }
                };
                // Replay starts 100 ms later on the main thread instead of inside the result
                // callback.
                handler.postDelayed(runnable, 100);
            }
        }
    }

    private int[] activePointers;

    /**
     * Sounds string i, logs it when recording and animates it. The engine is given the view id, so
     * i must be 0–71 to fit waveviewIds. Always returns false.
     */
    private boolean playTune(int i) {
        final WaveView wv = (WaveView) findViewById(waveviewIds[i]);

        AudioEngine.getInstance().pluck(wv.getId());

        if (recording) {
            // recorded time is counted in 25 ms ticks
            long count = (System.currentTimeMillis() - recordStartTime) / 25;
            PluckEvent event = new PluckEvent(i, wv);
            // Plucks within the same 25 ms tick share one list, so replay sounds them together.
            if (recordedTunes.containsKey(count)) {
                List<PluckEvent> tunes = recordedTunes.get(count);
                tunes.add(event);
            } else {
                List<PluckEvent> tunes = new ArrayList<>();
                tunes.add(event);
                recordedTunes.put(count, tunes);
            }
        }

        // The new thread only posts the animation back to the main thread, where all the view
        // calls below run.
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    synchronized (this) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                wv.setMaxRadius(70f);
                                wv.setStyle(Paint.Style.STROKE);
                                wv.setColor(Color.rgb(241, 135, 5));
                                wv.setInterpolator(new LinearOutSlowInInterpolator());
                                wv.start();

                                tuneLine1 = (ImageView) findViewById(R.id.tunsline1);
                                tuneLine2 = (ImageView) findViewById(R.id.tunsline2);
                                tuneLine3 = (ImageView) findViewById(R.id.tunsline3);
                                tuneLine4 = (ImageView) findViewById(R.id.tunsline4);
                                tuneLine5 = (ImageView) findViewById(R.id.tunsline5);
                                tuneLine6 = (ImageView) findViewById(R.id.tunsline6);

                                // Each of the six lines animates for a block of twelve strings,
                                // 0–11 for the first through 60–71 for the sixth, so index 30
                                // moves the third line.
                                if (i < 12) {
                                    animateTune(tuneLine1);
                                } else if (i < 24) {
                                    animateTune(tuneLine2);
                                } else if (i < 36) {
                                    animateTune(tuneLine3);
                                } else if (i < 48) {
                                    animateTune(tuneLine4);
                                } else if (i < 60) {
                                    animateTune(tuneLine5);
                                } else if (i < 72) {
                                    animateTune(tuneLine6);
                                }
                            }
                        });
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }

        };
        thread.start();
        return false;
    }

    private void animateTune(ImageView tuneLine) {
        tuneLine.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.anim_string1));
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.lordavia.core.service.analytics.AnalyticsTracker.getInstance().trackPage("主界面");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume. When the engine is not ready, the splash is shown instead
        // of resuming audio.
        if (!AudioEngine.getInstance().isInitialized()) {
            needsInit = true;
            AudioEngine.getInstance().startSplash(this);
            Logger.log("ElectronicMusicPads not init,start SplashActivity");
        } else {
            AudioEngine.getInstance().resume();

            SharedPreferences settings = getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
            long expire = settings.getLong("KEY_NO_AD_EXPIRE", -1);

            // The wake lock exists only if onCreate built the screen; onPause releases it again.
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager != null) {
            adManager.pause();
        }
        // Release is attempted only while the lock is held, since releasing an unheld wake lock
        // throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.destroy();
        }
        com.lordavia.common.AppBroadcasts.unregister(closeAdReceiver);
        // A countdown or replay still running ends with the screen.
        uiHandler.removeCallbacksAndMessages(null);
        if (countdownDialog != null) {
            countdownDialog.dismiss();
        }
        // Stops replay and clears the static flag, which would otherwise stay set for the next
        // instance.
        if (playTimer != null) {
            playTimer.cancel();
            playing = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The first press of Back opens the exit sheet and is consumed; held-key repeats and other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void showExitDialog() {
        com.lordavia.common.fragment.BottomExitDialogFragment fragment = new com.lordavia.common.fragment.BottomExitDialogFragment();
        FragmentManager fm = getFragmentManager();
        fragment.show(fm, "BottomExitDialogFragment");
    }

    /**
     * Linear search for the first string whose bounds contain the point, after moving the bounds
     * left by the scroll offset and down by 85 dp; the margin is 0 dp. With left 300, right 350
     * and offset 100, x must lie strictly between 200 and 250. With top 0 and bottom 60 at density
     * 3, y must lie between 255 and 315.
     */
    private int findStringAt(float x, float y, WaveView[] waveviews) {
        double margin = DensityUtils.dpToPx(MyApp.getAppContext(), 0);
        double btnHeight = DensityUtils.dpToPx(MyApp.getAppContext(), 85);
        int i_margin = (int) margin;
        int i_btnHeight = (int) btnHeight;

        for (int id = 0; id < waveviews.length; id++) {
            if (x > waveviews[id].getLeft() + i_margin - scrollOffset && x < waveviews[id].getRight() + i_margin - scrollOffset
                    && y > waveviews[id].getTop() + i_btnHeight && y < waveviews[id].getBottom() + i_btnHeight) {
                return id;
            }
        }
        return -1;
    }

    //判断手触碰的点是否在一弦内
    private boolean isPointInWave(float x, float y, WaveView waveview, int wvnum) {
        double btnHeight = DensityUtils.dpToPx(MyApp.getAppContext(), 85);
        int i_btnHeight = (int) btnHeight;
        // Same test as findStringAt for a single string, without the margin term.
        if (x > waveview.getLeft() - scrollOffset && x < waveview.getRight() - scrollOffset
                && y > waveview.getTop() + i_btnHeight && y < waveview.getBottom() + i_btnHeight) {
            return true;
        }
        return false;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String player = intent.getStringExtra("player");
        if (player != null) {
            // A replay still running stops before its take is replaced.
            if (playing) {
                startPlayback();
            }
            recordedTunes.clear();
            loadRecord(player);
            startPlayback();
        }
    }

    /**
     * Runs on the main thread and holds the activity weakly, so a message queued after the
     * activity is collected is dropped. Code 1 follows a replayed pluck with the seek bar, 2 ends
     * a replay, 4 shows or updates the countdown and 5 starts recording.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public UiHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 1) {
                    int i = msg.arg1;
                    int currVolumIndex = i - 1;
                    // Picks a side of the strip during replay. With c = index - 1, a c of 7–12,
                    // 19–24, 31–36, 43–48, 55–60 or 67–72 scrolls fully right, and the other
                    // string indexes scroll fully left. Index 8 (c 7) gives 100, and index 14 (c
                    // 13) gives 0.
                    if (currVolumIndex > 6 && (currVolumIndex <= 12 || currVolumIndex > 18)
                            && (currVolumIndex <= 24 || currVolumIndex > 30) && (currVolumIndex <= 36 || currVolumIndex > 42)
                            && (currVolumIndex <= 48 || currVolumIndex > 54) && (currVolumIndex <= 60 || currVolumIndex > 66)) {
                        if (currVolumIndex <= 72 || currVolumIndex > 78) {
                            seekBar.setProgress(100);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                } else if (msg.what == 2) {
                    // Restores the controls that startPlayback hid and clears the playing flag.
                    playing = false;
                    countTextView.setVisibility(View.GONE);
                    activity.recordButton.setVisibility(View.VISIBLE);
                    leftButtonView.setVisibility(View.GONE);
                    rightButtonView.setVisibility(View.GONE);
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    activity.recordButton.setImageResource(R.drawable.record);
                    activity.recordButton.setClickable(true);
                    Toast.makeText(activity, R.string.playover, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 4) {
                    // A new dialog is made when none exists or the last one is not showing;
                    // otherwise only its number changes.
                    if (countdownDialog != null) {
                        if (countdownDialog.isShowing()) {
                            countdownDialog.setCountText(String.valueOf(countdown));
                        } else {
                            countdownDialog = new CountdownDialog(activityContext);
                            countdownDialog.setCancelable(false);
                            countdownDialog.setCountText(String.valueOf(countdown));
                            countdownDialog.show();
                        }
                    } else {
                        countdownDialog = new CountdownDialog(activityContext);
                        countdownDialog.setCancelable(false);
                        countdownDialog.setCountText(String.valueOf(countdown));
                        countdownDialog.show();
                    }
                } else if (msg.what == 5) {
                    // Ends the countdown. A countdown started at 4 always sends message 4 first,
                    // so the dialog exists here. The map is cleared and the start time set before
                    // the engine starts, so the first pluck is measured from this moment.
                    countdownDialog.dismiss();
                    ((AnimationDrawable) activity.recordButton.getDrawable()).start();
                    recording = true;
                    recordStartTime = System.currentTimeMillis();
                    recordedTunes.clear();
                    AudioEngine.getInstance().startRecording();
                }
            }
        }
    }

}
