/*
 * Receives the save-task list, then each task whose status or progress changed.
 */
package com.brivobex.music.backend.models;

import java.util.ArrayList;

public interface DownloadTaskListener {

    void getCurrentTasks(ArrayList<SaveTask> tasks);

    void onTaskStatusChanged(SaveTask task);

    void onTaskProgressChanged(SaveTask task);
}
