/*
 * onCreate initialises PM, registers this activity with it, both as the activity and as the
 * download listener, and onDestroy unregisters the listener. Every task callback redraws the whole
 * list into one text view from the list last received. After a permission prompt it carries out
 * the save stored in PM's pendingType, pendingSong and pendingOption, then clears those fields.
 */
package com.brivobex.music.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.brivobex.music.R;
import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.models.DownloadTaskListener;
import com.brivobex.music.backend.models.SaveTask;
import com.brivobex.music.ui.controllers.FragmentController;
import com.brivobex.music.ui.dialogs.SelectMp3SaveOptionsDialog;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * The launcher. It binds PM and shows the save tasks that PM reports.
 */
public class MainActivity extends Activity implements DownloadTaskListener {

    public FragmentController fragmentController;
    public InterstitialAd downloadInterstitialAd;
    private ArrayList<SaveTask> tasks = new ArrayList<>();
    private TextView tasksView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tasksView = findViewById(R.id.tasks);
        fragmentController = new FragmentController();
        downloadInterstitialAd = new InterstitialAd(this);
        PM.init(this);
        PM.set(this);
        PM.listenDownloads(this);
    }

    @Override
    protected void onDestroy() {
        PM.dontListenDownloadsAnymore(this);
        super.onDestroy();
    }

    @Override
    public void getCurrentTasks(ArrayList<SaveTask> tasks) {
        // The reference is kept, not copied, so the status and progress callbacks ignore their
        // task argument and redraw from this list.
        this.tasks = tasks;
        showTasks();
    }

    @Override
    public void onTaskStatusChanged(SaveTask task) {
        showTasks();
    }

    @Override
    public void onTaskProgressChanged(SaveTask task) {
        showTasks();
    }

    private void showTasks() {
        StringBuilder text = new StringBuilder(tasks.isEmpty() ? "Kaydedilen dosya yok" : "");
        for (SaveTask task : tasks) {
            // For example, title "Song", status WORKING and progress 40 give "Song - İndiriliyor -
            // %40".
            text.append(task.getTitle()).append(" - ").append(task.getTaskStatus().label).append(" - %").append(task.getProgress()).append('\n');
        }
        tasksView.setText(text);
    }

    /**
     * PM calls this from its download thread.
     */
    public void notifySaveTaskCompleted(SaveTask task) {
        runOnUiThread(() -> Toast.makeText(this, "\"" + task.getTitle() + "\" kaydedildi", Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PM.PERMISSION_REQUEST_CODE) {
            return;
        }
        PM pm = PM.get();
        if (!PM.isPermissionsAreNotGranted(this)) {
            // 1 opens the MP3 options dialog for pendingSong; 2 saves an MP4 named from title and
            // label, so "Song" with label "HD" gives "Song (HD).mp4".
            if (pm.pendingType == 1) {
                new SelectMp3SaveOptionsDialog(this).setSong(pm.pendingSong).show();
            } else if (pm.pendingType == 2) {
                PM.saveThisVideo(this, pm.pendingSong.getYoutubeId(), pm.pendingSong.getTitle() + " (" + pm.pendingOption.label + ").mp4", pm.pendingOption.id);
            }
        }
        // Cleared even when permission was denied, so a later result with this code starts
        // nothing.
        pm.pendingType = -1;
        pm.pendingSong = null;
        pm.pendingOption = null;
    }
}
