/*
 * Holds one row of the play-count table; the one-argument constructor is for a song not yet
 * stored, so id stays 0 and count starts at 1.
 */
package com.brivobex.music.backend.database.models;

public class SongPlayCount {

    private long id;
    private final long songId;
    private int count = 1;

    public SongPlayCount(long songId) {
        this.songId = songId;
    }

    public SongPlayCount(long id, long songId, int count) {
        this.id = id;
        this.songId = songId;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public long getSongId() {
        return songId;
    }

    public int getCount() {
        return count;
    }
}
