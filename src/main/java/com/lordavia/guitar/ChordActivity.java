/*
 * Lets the user pick a chord from a single-row grid and sound its six strings by touching 24
 * areas: three per string plus one more per string. Chord data comes from a JSON file in the
 * chords directory, or from a bundled asset when that file is missing, and the selected chord's
 * per-string frets are kept in currentFrets. Touches go through hitTestString and hitTestWave,
 * then pluckString and resolveFret, to playNote, which plays the sound through AudioEngine and
 * animates the string. While recording, playNote also adds each note to recordedNotes, keyed by 25
 * ms ticks. A countdown run by MessageHandler starts recording. The record button stops it, and
 * the save dialogs then store the audio and a JSON text copy of the notes.
 */
package com.lordavia.guitar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.act.SettingActivity;
import com.lordavia.common.widget.CountdownDialog;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.common.widget.RecordOptionDialog;
import com.lordavia.common.widget.SaveRecordDialog;
import com.lordavia.core.service.video.VideoLauncher;
import com.lordavia.core.util.Logger;
import com.lordavia.guitar.engine.AudioEngine;
import com.lordavia.guitar.engine.EngineCallbacks;
import com.lordavia.guitar.engine.StorageUtils;
import com.lordavia.guitar.utils.DensityUtils;
import com.lordavia.guitar.utils.PluckEvent;
import com.lordavia.guitar.utils.RecordSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class ChordActivity extends BaseActivity {

    /**
     * Six values, one per string, used by resolveFret. -1 is silent, and other values pick the
     * fret on that string's fretIds row.
     */
    int[] currentFrets;
    /**
     * Created in onCreate, acquired in onResume only once the audio engine is initialized, and
     * released in onPause if held.
     */
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    private GridView chordGrid;//和弦集
    private View parentView;
    /**
     * Static so that the static MessageHandler can reach it. It is reassigned each time onCreate
     * runs.
     */
    private static ImageButton recordButton;
    private WaveView[] stringWaves;
    private ImageButton helpButton, chordButton, chordsLibButton, settingButton;
    private ChordListAdapter chordAdapter;
    private String chordsJson;
    private ArrayList<Chords> chords;
    private ArrayList<int[]> capos, fingerLists;
    private ArrayList<String> chordNames;
    private static TextView countText;
    /**
     * stringIds maps each of the 24 touch areas to a view id. pointerStrings keeps one slot per
     * finger (ten in all), holding the area that finger is on, or -1.
     */
    private int[] stringIds, fretIds, pointerStrings;
    private static CountdownDialog countdownDialog;
    /**
     * Shared by the touch listener, the record button and MessageHandler. While playing is true,
     * touches are ignored and the record button does nothing.
     */
    private static boolean recording = false, playing = false;
    private int tickCount = 0;
    private static long recordStartTime = 0; // 和弦录制的开始时间
    /**
     * One flag per area. It is true while at least one finger holds the area, so a held area is
     * not plucked again until it is released.
     */
    private boolean[] waveTouched;
    /**
     * Keys are ticks of 25 ms since recordStartTime, and each value lists the notes played in that
     * tick. On stop, the final tick gets an empty list that marks where the take ends.
     */
    private static Map<Long, List<PluckEvent>> recordedNotes = new HashMap<>();
    /**
     * Counted down by startCountdown. MessageHandler shows the value and starts recording when it
     * reaches zero.
     */
    private static int countdown = 4;
    private Timer countdownTimer = null;
    private LoadingDialog savingDialog; //保存录音的dialog
    /**
     * Lets the static MessageHandler build the countdown dialog on the current screen. It is set
     * at the start of onCreate.
     */
    private static Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chord);
        activityContext = this;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while this lock is held.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        helpButton = (ImageButton) findViewById(R.id.help);
        // The help button is hidden when either app-level check says so. Otherwise a tap plays a
        // fixed video id through VideoLauncher.
        if (MyApp.isHelpHiddenByChannel() || MyApp.isHelpHiddenByMarket()) {
            helpButton.setVisibility(View.GONE);
        } else {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoLauncher.play(ChordActivity.this, "9YLwSzrf1WA");
                }
            });
        }

        chordButton = (ImageButton) findViewById(R.id.btn_chord);
        // The chord button and the chord library button act the same way: each opens MainActivity
        // and closes this screen.
        chordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChordActivity.this, MainActivity.class);
                startActivity(intent);
                ChordActivity.this.finish();
            }
        });

        chordGrid = (GridView) findViewById(R.id.chordAdapter);

        chordsLibButton = (ImageButton) findViewById(R.id.chords_lib);
        chordsLibButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChordActivity.this, MainActivity.class);
                startActivity(intent);
                ChordActivity.this.finish();
            }
        });

        chordNames = new ArrayList<>();
        chords = new ArrayList<>();
        capos = new ArrayList<>();
        fingerLists = new ArrayList<>();
        // A chord list saved in the chords directory takes priority. Only when it is not a file
        // does the bundled asset of the same name get read.
        String dirPath = StorageUtils.chordsDir(MyApp.getAppContext());
        String filePath = dirPath + File.separator + "default_chords_list.json";
        File chordsFile = new File(filePath);
        if (chordsFile.isFile() && chordsFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(filePath);
                int len = -1;
                byte[] buffer = new byte[1024];
                StringBuilder builder = new StringBuilder("");
                // Each 1024-byte chunk is turned into text with the platform default charset as
                // soon as it is read.
                while ((len = fis.read(buffer)) > 0) {
                    builder.append(new String(buffer, 0, len));
                }
                fis.close();
                chordsJson = builder.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            chordsJson = readAsset("default_chords_list.json");
        }

        if (chordsJson.trim() != "[]") {
            // Gson turns the JSON array into Chords objects, and the loop then copies them into
            // chords.
            Gson gson = new Gson();
            List<Chords> parsed = gson.fromJson(chordsJson, new TypeToken<List<Chords>>() {
            }.getType());
            for (Chords chord : parsed) {
                chords.add(chord);
            }

            chordNames = new ArrayList<>();
            // capos, fingerLists and chordNames are filled in one pass, so index i in each list
            // belongs to chord i in chords.
            for (int i = 0; i < chords.size(); i++) {
                capos.add(chords.get(i).getCapo());
                fingerLists.add(chords.get(i).getFingers());
                chordNames.add(chords.get(i).getName());
            }

            chordAdapter = new ChordListAdapter(ChordActivity.this, chordNames);
            chordGrid.setAdapter(chordAdapter);
            // With no chords, every string is treated as open (fret 0), so each area still sounds
            // the open note of its string.
            if (chords.size() == 0) {
                currentFrets = new int[]{0, 0, 0, 0, 0, 0};
            } else {
                currentFrets = chords.get(0).getCapo();
            }
            // Setting one column per chord name lays all the chords out in a single horizontal
            // row.
            chordGrid.setNumColumns(chordNames.size());
            chordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap highlights the chord and replaces currentFrets, so the next pluck uses
                    // the new chord's frets.
                    chordAdapter.setSelectedItem(position);

                    selectedChord = position;
                    currentFrets = chords.get(position).getCapo();
                }
            });

        }


        stringIds = new int[24];
        // The ids are looked up by resource name, stn1 to stn24. Area i uses the name with suffix
        // i + 1.
        for (int i = 1; i < 25; i++) {
            int id = getResources().getIdentifier("stn" + i, "id", getPackageName());
            stringIds[i - 1] = id;
        }

        // Indexed by the value resolveFret returns, 12 * string + fret: the main screen's areas,
        // twelve frets a string.
        fretIds = new int[72];
        // Uses the same stn naming as stringIds, looked up for names 1 through 72.
        for (int i = 1; i < 73; i++) {
            int id = getResources().getIdentifier("stn" + i, "id", getPackageName());
            fretIds[i - 1] = id;
        }

        stringWaves = new WaveView[24];
        waveTouched = new boolean[24];
        for (int i = 0; i < stringIds.length; i++) {
            stringWaves[i] = (WaveView) findViewById(stringIds[i]);
            // The waves do not handle touches themselves. parentView's listener tests every
            // pointer against their bounds.
            stringWaves[i].setClickable(false);//取消自带的touch控制，改为自己控制
            waveTouched[i] = false;
        }

        pointerStrings = new int[10];//10根手指，
        for (int i = 0; i < pointerStrings.length; i++) {
            pointerStrings[i] = -1;
        }

        parentView = findViewById(R.id.parent);
        // parentView is raised above the waves so that its listener gets every touch on the
        // playing area.
        parentView.bringToFront();
        parentView.setClickable(true);

        parentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int pCount = event.getPointerCount();

                // Each pointer in the event is handled in turn. While a recording is being played
                // back, the loop does not run.
                for (int i = 0; i < pCount && !playing; i++) {
                    boolean hit = false;
                    // The first area, in array order, that contains this pointer. When it is -1,
                    // the switch is skipped, and a move then counts as leaving the strings.
                    int pluckedIndex = hitTestString(event.getX(i), event.getY(i), stringWaves);
                    if (pluckedIndex != -1) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN://多点触控
                                // A pointer after the first goes into the slot below it if that
                                // slot is free, and otherwise into its own slot. The first pointer
                                // always uses slot 0.
                                if (i != 0) {
                                    if (pointerStrings[i - 1] == -1) {
                                        pointerStrings[i - 1] = pluckedIndex;
                                    } else {
                                        pointerStrings[i] = pluckedIndex;
                                    }
                                } else {
                                    pointerStrings[i] = pluckedIndex;
                                }
                                // An area held by another finger is not plucked again. The new
                                // finger's slot is still recorded, so the area stays held until
                                // every finger holding it has lifted.
                                if (!waveTouched[pluckedIndex]) {
                                    pluckString(pluckedIndex);
                                    waveTouched[pluckedIndex] = true;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                // Only the pointer that actually lifted is handled. Other pointers
                                // in the same event are skipped.
                                if (event.getActionIndex() == i) {
                                    //当触点上/下的是本事件的触点时，清除大于本事件触点的数组
                                    for (int s = i; s < 10; s++) {
                                        // Slots from i upward shift down by one so they line up
                                        // with the remaining pointers, and slot 9 becomes free.
                                        // Example: slots [4, 9, -1, ...] with pointer 0 lifting
                                        // become [9, -1, ...].
                                        if (s == 9) {
                                            pointerStrings[s] = -1;
                                            continue;
                                        }
                                        if (pointerStrings[s + 1] >= 0) {
                                            pointerStrings[s] = pointerStrings[s + 1];
                                        } else {
                                            pointerStrings[s] = -1;
                                        }
                                    }
                                    boolean hasTouch = false;
                                    //检查其他触点是否触发了相同的弦
                                    for (int s = 0; s < pointerStrings.length; s++) {
                                        if (pointerStrings[s] == pluckedIndex) {
                                            hasTouch = true;
                                            break;
                                        }
                                    }
                                    if (!hasTouch) {
                                        waveTouched[pluckedIndex] = false;
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int current = pointerStrings[i];
                                // The range current ± 23 covers every one of the 24 areas, and
                                // indices outside 0..23 are skipped. Example: current 5 gives j
                                // from 28 down to -18, which is clipped to 23..0. When current is
                                // -1, the whole range still fits, so a finger with no element can
                                // still land on a string. Higher areas are tested first, and the
                                // first hit wins.
                                for (int j = current + 23; j >= current - 23; j--) {
                                    if (j < 0 || j >= stringWaves.length) {
                                        continue;
                                    } else {
                                        // Reaching the pointer's own area only marks a hit. A
                                        // different area means the finger slid to a new string.
                                        if (hitTestWave(event.getX(i), event.getY(i), stringWaves[j], j)) {
                                            hit = true;
                                            if (j != current) {
                                                //1\j是没有被触摸过的,current没有被其他触点触摸
                                                //2\j是没有被触摸过的,current被其他触点触摸
                                                //3\j被其他触点触摸,current没有被其他触点触摸
                                                //4\j被其他触点触摸,current被其他触点触摸
                                                /*pointerStrings数组中是否存在current，如果不存在，则将waveTouched[current]
                                                * 设置为false*/
                                                boolean currentActive = false;
                                                boolean isActive = false;
                                                // This pointer's own element is cleared before the
                                                // scan, so it is not counted as another finger
                                                // holding current or j.
                                                pointerStrings[i] = -1;
                                                // Only the first pCount slots are scanned, which is
                                                // one per pointer in this event.
                                                for (int k = 0; k < pCount; k++) {
                                                    if (pointerStrings[k] == current) {
                                                        currentActive = true;
                                                    }
                                                    if (pointerStrings[k] == j) {
                                                        isActive = true;
                                                    }
                                                }
                                                //处理j位置
                                                if (!isActive) {
                                                    //只有1\2才进分支，说明j是没有被触摸的，可以激活
                                                    pluckString(j);
                                                    waveTouched[j] = true;
                                                }
                                                pointerStrings[i] = j;
                                                //处理current位置
                                                if (!currentActive) {
                                                    //只有1\3进入分支
                                                    waveTouched[current] = false;
                                                }
                                                break;
                                            } else {
                                                hit = true;
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    // A move that hits no area releases the area this finger held and closes the
                    // gap in pointerStrings the same way lifting a finger does.
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && hit == false) {//手指拖动到了弦外，要删除
                        if (pointerStrings[i] != -1) {
                            waveTouched[pointerStrings[i]] = false;
                            for (int s = i; s < 10; s++) {
                                if (s == 9) {
                                    pointerStrings[s] = -1;
                                    continue;
                                }
                                if (pointerStrings[s + 1] >= 0) {
                                    pointerStrings[s] = pointerStrings[s + 1];
                                } else {
                                    pointerStrings[s] = -1;
                                }
                            }
                        }
                    }
                }

                // Returning false leaves the event unconsumed by this listener.
                return false;
            }
        });


        settingButton = (ImageButton) findViewById(R.id.setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChordActivity.this, SettingActivity.class);
                // The screen opens with request code 6 and a "chord" extra of 5. onActivityResult
                // closes this screen when the result code is 6.
                intent.putExtra("chord", 5);
                startActivityForResult(intent, 6);
            }
        });

        countText = (TextView) findViewById(R.id.countText);

        recordButton = (ImageButton) findViewById(R.id.record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record button does nothing during playback. Otherwise each tap toggles
                // between stopping and starting a recording.
                if (playing) {
                    return;
                }
                if (recording) {//录制结束
                    recordButton.setImageResource(R.drawable.record);
                    recording = false;
                    // A take with no notes is dropped and nothing is saved. When there are notes,
                    // the end time in ticks is stored with an empty list. Example: stopping 10,000
                    // ms after the start gives key 400.
                    if (!recordedNotes.isEmpty()) {
                        long recordEndTime = System.currentTimeMillis();
                        long offset = (recordEndTime - recordStartTime) / 25;
                        recordedNotes.put(offset, Arrays.asList(new PluckEvent[]{}));
                        saveRecording();
                    }

                } else {//开始录制
                    // Resetting to 4 makes the countdown show 3, 2 and 1 before recording starts.
                    countdown = 4;
                    recordButton.setImageResource(R.drawable.recording_icon);
                    startCountdown();
                }
            }
        });

    }

    /**
     * Reads the whole asset in one read call, sized by available(). On an IOException it prints
     * the stack trace and returns an empty string.
     */
    private String readAsset(String fileName) {
        String text = "";
        int size;
        try {
            InputStream is = ChordActivity.this.getAssets().open(fileName);
            size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    Handler uiHandler = new Handler();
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
                recordedNotes.clear();
                AudioEngine.getInstance().startRecording();
                uiHandler.removeCallbacks(countdownRunnable);
            }
        }
    };

    /**
     * The first tick runs on a new thread. Later ticks are posted to messageHandler one second
     * apart. Trace: 4 becomes 3 and message 4 shows "3", then 2 and 1 follow. At 0, message 5
     * starts recording, about three seconds after the tap.
     */
    public void startCountdown() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown <= 0) {
                    messageHandler.sendEmptyMessage(5);
                } else {
                    messageHandler.sendEmptyMessage(4);
                    messageHandler.postDelayed(this, 1000);
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * The saving dialog is built once and reused. It cannot be dismissed by touching outside it or
     * pressing back, so the user waits until the engine calls back.
     */
    private void saveRecording() {
        if (savingDialog == null) {
            savingDialog = new LoadingDialog(this);
            savingDialog.setProgressVisible(false);
            savingDialog.setMessage(getString(R.string.saveing));
            savingDialog.setCanceledOnTouchOutside(false);//点击外部时不消失
            savingDialog.setCancelable(false);//按返回键时不消失
            savingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
        savingDialog.setMessage(getString(R.string.in_processing));
        savingDialog.show();
        // When stopping succeeds, the file-name dialog appears. When it fails, only a failure
        // toast is shown and the take is not offered for saving.
        AudioEngine.getInstance().stopRecording(new EngineCallbacks.RecordingCallback() {
            @Override
            public void onSuccess() {
                savingDialog.dismiss();
                showFileNameDialog();
            }

            @Override
            public void onFailure() {
                savingDialog.dismiss();
                Toast.makeText(ChordActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Asks for a name and whether to save only MP3. Cancelling tells the engine to discard the
     * recording.
     */
    private void showFileNameDialog() {
        SaveRecordDialog fileNameDialog = new SaveRecordDialog(this, getResources());
        fileNameDialog.setCancelable(false);
        fileNameDialog.setCanceledOnTouchOutside(false);
        fileNameDialog.setOnSaveListener(new SaveRecordDialog.OnSaveListener() {
            @Override
            public void onSave(String fileName, boolean onlyMp3) {
                savingDialog.setMessage(getString(R.string.saveing));
                savingDialog.show();

                // The engine saves the audio under the chosen name. An empty path from it counts
                // as a failure.
                AudioEngine.getInstance().saveRecording(new EngineCallbacks.SaveCallback() {
                    @Override
                    public void onSaved(String file) {
                        savingDialog.dismiss();
                        if (!TextUtils.isEmpty(file)) {
                            showSavedFileDialog(file);
                        } else {
                            Toast.makeText(ChordActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                        // Save the record file
                        try {
                            // The note data is written to its own .txt file, whether or not the
                            // audio save succeeded. It is named with the common app name and a
                            // timestamp such as name_yyyy-MM-dd-HH-mm-ss in US locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                            String date = sdf.format(new Date());
                            String fileName = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + date + ".txt";
                            String filePath = StorageUtils.getRecordDir(MyApp.getAppContext()) + File.separator + fileName;
                            // The JSON is built from the same recordedNotes map that onPlay passes
                            // to MainActivity. Write errors are only printed.
                            String record = RecordSerializer.toJson(recordedNotes);
                            try (FileOutputStream outStream = new FileOutputStream(filePath)) {
                                outStream.write(record.getBytes());
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, fileName, onlyMp3);
            }

            @Override
            public void onCancel() { //cancel save
                AudioEngine.getInstance().discardRecording();

            }
        });
        fileNameDialog.show();
    }

    private void showSavedFileDialog(String file) {
        // Offers delete, cancel and play for the saved file. Delete shows a toast only if the file
        // was removed.
        RecordOptionDialog trackDialog = new RecordOptionDialog(this, 1, file, new RecordOptionDialog.OnOptionListener() {
            @Override
            public void onDelete(String filePath) { //删除文件
                File file = new File(filePath);
                if (file.delete()) {
                    String tip = getResources().getString(R.string.delete_succeed, file.getName());
                    Toast.makeText(ChordActivity.this, tip, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPlay() { //欣赏和弦
                // The recorded notes are passed as JSON in the "chordRecordJson" extra, so
                // MainActivity can replay them after this screen closes.
                String recordJson = RecordSerializer.toJson(recordedNotes);
                Intent intent = new Intent(ChordActivity.this, MainActivity.class);
                intent.putExtra("chordRecordJson", recordJson);
                ChordActivity.this.startActivity(intent);
                ChordActivity.this.finish();
            }
        });
        trackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        trackDialog.show();
    }

    /**
     * pluck the string in the chord mode
     * areas 0-17 are the six strings with three areas each,
     * areas 18-23 belong to the six strings in order
     *
     * @param index the touched area
     */
    private void pluckString(int index) {
        int fret;
        // Areas 0 to 17 belong to string index / 3, and areas 18 to 23 to string index - 18.
        // Example: area 7 is string 2, and if currentFrets[2] is 3, resolveFret gives 27 and
        // fretIds[27] is plucked. Indices outside 0 to 23 play nothing.
        if (index < 3) {
            fret = resolveFret(currentFrets[0], index, 0);
            playNote(index, fret);
        } else if (index < 6) {
            fret = resolveFret(currentFrets[1], index, 1);
            playNote(index, fret);
        } else if (index < 9) {
            fret = resolveFret(currentFrets[2], index, 2);
            playNote(index, fret);
        } else if (index < 12) {
            fret = resolveFret(currentFrets[3], index, 3);
            playNote(index, fret);
        } else if (index < 15) {
            fret = resolveFret(currentFrets[4], index, 4);
            playNote(index, fret);
        } else if (index < 18) {
            fret = resolveFret(currentFrets[5], index, 5);
            playNote(index, fret);
        } else if (index == 18) {
            fret = resolveFret(currentFrets[0], index, 0);
            playNote(index, fret);
        } else if (index == 19) {
            fret = resolveFret(currentFrets[1], index, 1);
            playNote(index, fret);
        } else if (index == 20) {
            fret = resolveFret(currentFrets[2], index, 2);
            playNote(index, fret);
        } else if (index == 21) {
            fret = resolveFret(currentFrets[3], index, 3);
            playNote(index, fret);
        } else if (index == 22) {
            fret = resolveFret(currentFrets[4], index, 4);
            playNote(index, fret);
        } else if (index == 23) {
            fret = resolveFret(currentFrets[5], index, 5);
            playNote(index, fret);
        }

    }

    /**
     * return the real fret we need
     *
     * @param fret  the chord's value for this string, -1 means no note
     * @param index which string and its radio area
     * @param area  which string
     * @return the note to play, or -1 for none
     */
    private int resolveFret(int fret, int index, int area) {
        // Fret 0 returns the open string, 12 * area. -1 returns -1, which means silence. Any other
        // value returns 12 * area + fret. Example: fret 3 on area 2 gives 27.
        if (fret == 0) {
            index = 12 * area;
        } else if (fret == -1) {
            index = -1;
        } else {
            index = 12 * area + fret;
        }
        return index;
    }

    /**
     * Plays one note for area index, records it while recording is true, then animates the area
     * and its string line. A fret of -1 does nothing. The method returns false in every case.
     */
    private boolean playNote(int index, int fret) {

        if (fret != -1) {
            WaveView wave = (WaveView) findViewById(stringIds[index]);
            // A fret of -2 plucks the area's own view id. Any other value plucks the id at
            // fretIds[fret].
            if (fret == -2) {
                AudioEngine.getInstance().pluck(stringIds[index]);
            } else {
                AudioEngine.getInstance().pluck(fretIds[fret]);
            }

            if (recording) {
                long recordEndTime = System.currentTimeMillis();
                // Notes are grouped by 25 ms tick. Example: a pluck 1,030 ms after the start goes
                // under key 41, together with any other pluck in that tick.
                long offset = (recordEndTime - recordStartTime) / 25;
                // The note played is recorded, so a replay on the main screen sounds the same.
                PluckEvent event = new PluckEvent(fret, wave);
                if (recordedNotes.containsKey(offset)) {
                    recordedNotes.get(offset).add(event);
                } else {
                    List<PluckEvent> eventList = new ArrayList<>();
                    eventList.add(event);
                    recordedNotes.put(offset, eventList);
                }

            }
            // View changes must run on the UI thread, so this thread only hands the animation to
            // runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        synchronized (this) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The wave is restyled on every pluck as an orange stroke ring
                                    // that grows to a radius of 70 and slows as it spreads.
                                    wave.setMaxRadius(70.0f);
                                    wave.setStyle(Paint.Style.STROKE);
                                    wave.setColor(Color.rgb(241, 135, 5));
                                    wave.setInterpolator(new LinearOutSlowInInterpolator());
                                    wave.start();

                                    tunsLine1 = (ImageView) findViewById(R.id.tunsline1);
                                    tunsLine2 = (ImageView) findViewById(R.id.tunsline2);
                                    tunsLine3 = (ImageView) findViewById(R.id.tunsline3);
                                    tunsLine4 = (ImageView) findViewById(R.id.tunsline4);
                                    tunsLine5 = (ImageView) findViewById(R.id.tunsline5);
                                    tunsLine6 = (ImageView) findViewById(R.id.tunsline6);

                                    if (index < 3) {
                                        animateTunsLine(tunsLine1);
                                    } else if (index < 6) {
                                        animateTunsLine(tunsLine2);
                                    } else if (index < 9) {
                                        animateTunsLine(tunsLine3);
                                    } else if (index < 12) {
                                        animateTunsLine(tunsLine4);
                                    } else if (index < 15) {
                                        animateTunsLine(tunsLine5);
                                    } else if (index < 18) {
                                        animateTunsLine(tunsLine6);
                                    }
                                    if (index == 18) {
                                        animateTunsLine(tunsLine1);
                                    } else if (index == 19) {
                                        animateTunsLine(tunsLine2);
                                    } else if (index == 20) {
                                        animateTunsLine(tunsLine3);
                                    } else if (index == 21) {
                                        animateTunsLine(tunsLine4);
                                    } else if (index == 22) {
                                        animateTunsLine(tunsLine5);
                                    } else if (index == 23) {
                                        animateTunsLine(tunsLine6);
                                    }

                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        return false;
    }

    private ImageView tunsLine1, tunsLine2, tunsLine3, tunsLine4, tunsLine5, tunsLine6;

    /**
     * Loads the anim_string1 animation again on every call, so each pluck starts its own run of
     * it.
     */
    private void animateTunsLine(ImageView tunsLine) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_string1);
        tunsLine.startAnimation(animation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private boolean initRequested = false;

    @Override
    protected void onResume() {
        super.onResume();
        // When the engine is not ready, the splash screen is started and the wake lock is not
        // taken. Otherwise the screen is kept on and the engine resumes.
        if (!AudioEngine.getInstance().isInitialized()) {
            initRequested = true;
            AudioEngine.getInstance().startSplash(this);
            Logger.log("ElectronicMusicPads not init,start SplashActivity");
        } else {
            wakeLock.acquire();
            AudioEngine.getInstance().resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running ends with the screen.
        messageHandler.removeCallbacksAndMessages(null);
        if (countdownDialog != null) {
            countdownDialog.dismiss();
        }
    }

    /**
     * Returns the first of the 24 areas whose bounds contain the point, or -1. A point matches
     * only if it is strictly inside the area's left and right edges and inside its top and bottom
     * edges moved down by 100 dp.
     */
    private int hitTestString(float x, float y, WaveView[] stringWaves) {
        int ret = -1;
        int verticalOffset = (int) (DensityUtils.dpToPx(MyApp.getAppContext(), 100.0F));
        for (int i = 0; i < stringWaves.length; i++) {
            if (x > stringWaves[i].getLeft()
                    && x < stringWaves[i].getRight()
                    && y > stringWaves[i].getTop() + verticalOffset
                    && y < stringWaves[i].getBottom() + verticalOffset) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Tests a single area with the same 100 dp shifted bounds as hitTestString. The which argument
     * is not used in the test.
     */
    private boolean hitTestWave(float x, float y, WaveView wave, int which) {
        boolean ret = false;
        int verticalOffset = (int) (DensityUtils.dpToPx(MyApp.getAppContext(), 100.0F));
        if (x > wave.getLeft()
                && x < wave.getRight()
                && y > wave.getTop() + verticalOffset
                && y < wave.getBottom() + verticalOffset) {
            ret = true;
        }

        return ret;
    }

    int selectedChord = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown = false;
        // Back, but not a held-down repeat, goes to MainActivity and closes this screen. Returning
        // true marks the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {//返回
            Intent intent = new Intent(ChordActivity.this, MainActivity.class);
            startActivity(intent);
            ChordActivity.this.finish();
            isKeyDown = true;
        } else {
            isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }

    private boolean isActive = true;
    private final MessageHandler messageHandler = new MessageHandler(this);

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Holds the activity only through a WeakReference, so a pending message does not keep a closed
     * screen in memory. Messages that arrive after it is gone are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ChordActivity> activityRef;

        public MessageHandler(ChordActivity activity) {
            activityRef = new WeakReference<ChordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChordActivity activity = this.activityRef.get();
            if (activity != null) {
                if (msg.what == 1) {

                } else if (msg.what == 2) { //播放结束 ,,需要重新激活touch事件
                    playing = false;
                    countText.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                    recordButton.setImageResource(R.drawable.record);
                    recordButton.setClickable(true);
                    Toast.makeText(activity, R.string.playover, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) {

                } else if (msg.what == 4) { //倒计时
                    // The first tick creates and shows the dialog. Later ticks update its text
                    // while it is showing, and a new dialog is built only if it was closed.
                    if (countdownDialog != null) {
                        if (countdownDialog.isShowing()) {
                            countdownDialog.setCountText(String.valueOf(countdown));
                        } else {
                            // Built on activityContext, which onCreate sets to this activity.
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
                    // Message 5 turns the countdown into a live take. The dialog closes, the
                    // button animation starts, the start time is set and earlier notes are cleared
                    // before the engine begins recording.
                    countdownDialog.dismiss();
                    ((AnimationDrawable) recordButton.getDrawable()).start();
                    recording = true;
                    recordStartTime = System.currentTimeMillis();
                    recordedNotes.clear();
                    AudioEngine.getInstance().startRecording();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 6 closes the screen. The request code is not checked.
        if (resultCode == 6) {
            finish();
        }
    }
}
