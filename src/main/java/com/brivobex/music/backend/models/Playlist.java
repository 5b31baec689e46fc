/*
 * Holds a playlist's id and name; only the name can change, and the offline flag is fixed when
 * built, which PlaylistLoader always sets to true.
 */
package com.brivobex.music.backend.models;

public class Playlist {

    private long id;
    private String name;
    private boolean offlinePlaylist;

    public Playlist(long id, String name, boolean offlinePlaylist) {
        this.id = id;
        this.name = name;
        this.offlinePlaylist = offlinePlaylist;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOfflinePlaylist() {
        return offlinePlaylist;
    }
}
