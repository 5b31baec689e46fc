package com.brivobex.music.ui.activities;

/**
 * The playlist screen that PM.showPlaylist opens; it shows the playlist as PlaylistActivity does.
 */
public class ListActivity extends PlaylistActivity {
}
