/*
 * Deletes or retitles one audio row in the external media store, matched by its _ID; an id with no
 * row changes nothing.
 */
package com.brivobex.music.backend.dataloaders;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

public class SongLoader {

    public static void deleteSong(Context context, long id) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)});
    }

    public static void renameSong(Context context, String title, long id) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        // Only the TITLE column is written; other columns keep their values.
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)});
    }
}
