/*
 * Lists the .txt files of the record dir. A tap on a name reads the whole file as text on the UI
 * thread and hands it to the app's launch screen in the "player" extra. A read error is only
 * logged, and this screen stays open.
 */
package com.lordavia.common.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lordavia.core.util.Logger;
import com.lordavia.guitar.R;
import com.lordavia.guitar.engine.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Lists the saved takes, the .txt records in the record dir. A tap replays that take on the main
 * screen and closes this one with result 6.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final File recordDir = new File(StorageUtils.getRecordDir(this));
        String[] records = recordDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt");
            }
        });
        // Names are sorted as Strings, so the order is case-sensitive and uppercase names come
        // before lowercase ones.
        Arrays.sort(records);
        ListView recordList = (ListView) findViewById(R.id.record_list);
        // With no records the adapter is empty, and the list shows this view in its place.
        recordList.setEmptyView(findViewById(R.id.empty));
        recordList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, records));
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File record = new File(recordDir, (String) parent.getItemAtPosition(position));
                try {
                    FileInputStream in = new FileInputStream(record);
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    // read returns -1 at the end of the file, which ends the loop; each chunk of
                    // up to 4096 bytes is appended as it comes.
                    while ((length = in.read(buffer)) > 0) {
                        json.write(buffer, 0, length);
                    }
                    in.close();
                    // A running main screen gets the take through onNewIntent.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    // CLEAR_TOP with SINGLE_TOP closes any screens above a running main screen and
                    // reuses that screen, so a second one is not started.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The bytes are turned into text with the platform's default charset.
                    intent.putExtra("player", json.toString());
                    startActivity(intent);
                    setResult(6);
                    finish();
                } catch (IOException e) {
                    Logger.log("reading " + record + " failed: " + e);
                }
            }
        });
    }
}
