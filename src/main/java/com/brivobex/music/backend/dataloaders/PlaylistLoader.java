/*
 * Reads and changes media-store playlists through the content resolver. getPlaylists lists them
 * sorted by name, getSongsInPlaylist lists one playlist's members in play order as local Song
 * objects, and rename and delete match rows by playlist _ID. Each query closes its cursor through
 * try-with-resources.
 */
package com.brivobex.music.backend.dataloaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.brivobex.music.backend.models.Playlist;
import com.brivobex.music.backend.models.Song;

import java.util.ArrayList;

/**
 * The media store's playlists and their songs.
 */
public class PlaylistLoader {

    public static ArrayList<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME)) {
            // query may return null; try-with-resources skips close on a null resource, and this
            // check turns that case into an empty list.
            while (cursor != null && cursor.moveToNext()) {
                // Every row is flagged as an offline playlist; column 0 is _ID and 1 is NAME,
                // following the projection order.
                playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1), true));
            }
        }
        return playlists;
    }

    public static ArrayList<Song> getSongsInPlaylist(Context context, long playlistId) {
        ArrayList<Song> songs = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.DATA},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                // Only dataId, title and path are set, so youtubeId stays empty and isRemote() is
                // false for these songs.
                songs.add(new Song().setDataId(cursor.getLong(0)).setTitle(cursor.getString(1)).setDataUrl(cursor.getString(2)));
            }
        }
        return songs;
    }

    public static void renamePlaylist(Context context, String name, long id) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The id is bound as a selection argument, so only the row with that _ID is renamed, and
        // an unknown id changes nothing.
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
    }

    public static void deletePlaylist(Context context, long id) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
    }
}
