/*
 * Opens a SQLite file with one table that maps each song id to a play count. A caller reads a row
 * with getSongPlayCountBySongID, then either inserts a new row or updates the count by the row id
 * that the read returned.
 */
package com.brivobex.music.backend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivobex.music.backend.database.models.SongPlayCount;

/**
 * The app's own database: how often each local song was played.
 */
public class AppDao extends SQLiteOpenHelper {

    public AppDao(Context context) {
        super(context, "music.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // song_id is UNIQUE, so a second insert for the same song is rejected;
        // SQLiteDatabase.insert returns -1 instead of throwing, and no duplicate row appears.
        db.execSQL("CREATE TABLE song_play_count (id INTEGER PRIMARY KEY AUTOINCREMENT, song_id INTEGER NOT NULL UNIQUE, count INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SongPlayCount getSongPlayCountBySongID(long songId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, song_id, count FROM song_play_count WHERE song_id = ?", new String[]{String.valueOf(songId)})) {
            // Returns null when the song has no row yet; the column indexes follow the SELECT
            // list.
            return cursor.moveToFirst() ? new SongPlayCount(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2)) : null;
        }
    }

    public void insert(SongPlayCount songPlayCount) {
        ContentValues values = new ContentValues();
        values.put("song_id", songPlayCount.getSongId());
        values.put("count", songPlayCount.getCount());
        getWritableDatabase().insert("song_play_count", null, values);
    }

    public void updateSongPlayCount(long id, int count) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        // Matches on the row id, not song_id, so callers pass getId() from an earlier read.
        getWritableDatabase().update("song_play_count", values, "id = ?", new String[]{String.valueOf(id)});
    }
}
