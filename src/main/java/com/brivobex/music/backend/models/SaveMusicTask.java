package com.brivobex.music.backend.models;

public class SaveMusicTask extends SaveTask {

    public SaveMusicTask(String yid, String title) {
        super(TaskType.MP3, yid, title);
    }

    public SaveMusicTask(String yid, String title, boolean alternate) {
        super(alternate ? TaskType.MP3_ALTERNATE : TaskType.MP3, yid, title);
    }

    /**
     * A file whose address is already known: no YouTube id, saved as name + ".mp3".
     */
    public SaveMusicTask(String name) {
        super(TaskType.MP3, null, name + ".mp3");
    }
}
