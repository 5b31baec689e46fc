/*
 * SongManager fires the play-state changes, a seek-bar tick once a second while playing, the start
 * of each song with its queue index, completion, advance to the next song, stop and errors to each
 * subscriber. The rest report loading, download, rename, delete and playlist changes.
 */
package com.brivobex.music.backend.player;

import com.brivobex.music.backend.models.Playlist;
import com.brivobex.music.backend.models.Song;
import com.brivobex.music.backend.utils.SongDownloadStatus;
import com.brivobex.music.backend.utils.SongLoadingStatus;

/**
 * What the player and PM report. Play state: 0 stopped, 1 playing, 2 paused.
 */
public interface SongCallback {

    void updatePlayState(int mediaState);

    void playSongComplete();

    void currentSeekBarPosition(int progress);

    /**
     * indexPosition is -1 when the song is not in the current queue.
     */
    void playCurrent(int indexPosition, Song currentSong);

    void playNext(int indexPosition, Song currentSong);

    void playPrevious(int indexPosition, Song currentSong);

    void publishProgress(SongLoadingStatus status, Song song, String text);

    void onError(String error);

    void onPlayerStop();

    void onSongDeleted(Song song, boolean isUserAction);

    void onSongDownloadStatus(SongDownloadStatus songDownloadStatus, String message);

    void onSongDownloadProgress(String videoId, int progress);

    void onSongRenamed(Song song, boolean isUserAction);

    void onPlaylistChanged(Playlist playlist);

    void onSongDeletedFromPlaylist(Song song, Playlist playlist, boolean isUserAction);

    void onSongAddedToPlaylist(Song song, Playlist playlist, boolean isUserAction);

    void onPlaylistRenamed(Playlist playlist, boolean isUserAction);

    void onPlaylistRemoved(Playlist playlist, boolean isUserAction);
}
