/*
 * Built through chained setters. isRemote depends only on youtubeId being non-empty, so a local
 * song from the media store keeps the empty default.
 */
package com.brivobex.music.backend.models;

/**
 * A song: local (from the media store, known by dataId) or remote (known by its YouTube id).
 */
public class Song {

    private long dataId;
    /**
     * Starts empty rather than null, so isRemote() and the equalsIgnoreCase match in SongManager
     * always have a string to work on.
     */
    private String youtubeId = "";
    private String title;
    private String dataUrl;
    private String duration;

    public long getDataId() {
        return dataId;
    }

    public Song setDataId(long dataId) {
        this.dataId = dataId;
        return this;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public Song setYoutubeId(String youtubeId) {
        // Null is stored as "", which marks the song as local.
        this.youtubeId = youtubeId == null ? "" : youtubeId;
        return this;
    }

    public boolean isRemote() {
        return youtubeId.length() > 0;
    }

    public String getTitle() {
        return title;
    }

    public Song setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public Song setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public Song setDuration(String duration) {
        this.duration = duration;
        return this;
    }
}
