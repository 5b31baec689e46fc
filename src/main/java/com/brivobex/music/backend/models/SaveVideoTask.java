/*
 * An MP4 save task whose url is already set at construction, built from yid and the chosen option.
 */
package com.brivobex.music.backend.models;

import com.brivobex.music.api.ApiClient;

public class SaveVideoTask extends SaveTask {

    public SaveVideoTask(String yid, String title, String option) {
        super(TaskType.MP4, yid, title);
        setUrl(ApiClient.getVideoFileUrl(yid, option));
    }
}
