/*
 * Shows the title of the song that PM.getVisibleSong returns; nothing else is loaded or shown.
 */
package com.brivobex.music.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.brivobex.music.R;
import com.brivobex.music.backend.PM;

public class SongActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song);
        ((TextView) findViewById(R.id.title)).setText(PM.getVisibleSong().getTitle());
    }
}
