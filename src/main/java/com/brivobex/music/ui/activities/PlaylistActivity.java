/*
 * Reads the playlist that PM.getVisiblePlaylist returns, loads its members through PlaylistLoader
 * on the main thread, and shows the name with one song title per line.
 */
package com.brivobex.music.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.brivobex.music.R;
import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.dataloaders.PlaylistLoader;
import com.brivobex.music.backend.models.Playlist;
import com.brivobex.music.backend.models.Song;

import java.util.ArrayList;

/**
 * Shows PM's visible playlist: its name and its songs' titles.
 */
public class PlaylistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        Playlist playlist = PM.getVisiblePlaylist();
        ArrayList<String> titles = new ArrayList<>();
        // Titles come in play order; a playlist with no members shows a placeholder text instead
        // of an empty view.
        for (Song song : PlaylistLoader.getSongsInPlaylist(this, playlist.getId())) {
            titles.add(song.getTitle());
        }
        ((TextView) findViewById(R.id.title)).setText(playlist.getName());
        ((TextView) findViewById(R.id.songs)).setText(titles.isEmpty() ? "Bu listede şarkı yok" : TextUtils.join("\n", titles));
    }
}
