/*
 * Shares a local song and adds songs to a playlist, both by media-store audio id.
 */
package com.brivobex.music.backend.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.brivobex.music.backend.models.Song;

public class SongUtils {

    public static void shareTrack(Activity activity, Song song) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // Sends a content URI built from dataId rather than a file path; the read flag lets the
        // receiving app open it.
        intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getDataId()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Paylaş"));
    }

    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        // Each id is inserted separately with no PLAY_ORDER given, and an empty array adds
        // nothing.
        for (long id : ids) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            context.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), values);
        }
    }
}
