/*
 * Lists the playlists returned by PlaylistLoader when show() is called and passes the tapped one
 * to the listener. The names array and the playlist list share indices, so the tapped position
 * selects the matching Playlist.
 */
package com.brivobex.music.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.brivobex.music.backend.dataloaders.PlaylistLoader;
import com.brivobex.music.backend.models.Playlist;

import java.util.ArrayList;
import java.util.function.Consumer;

public class SelectPlaylistDialog {

    private final Activity activity;
    private final Consumer<Playlist> listener;
    private String title;

    public SelectPlaylistDialog(Activity activity, Consumer<Playlist> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public SelectPlaylistDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        ArrayList<Playlist> playlists = PlaylistLoader.getPlaylists(activity);
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        // With no playlists the dialog shows only the title and the cancel button, and the
        // listener is never called.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(names, (dialog, which) -> listener.accept(playlists.get(which)))
                .setNegativeButton("İptal", null)
                .show();
    }
}
