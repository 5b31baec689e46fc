/*
 * Robolectric tests for PM's playback manager: playing, pausing, stopping, moving through a queue,
 * matching songs by id, subscriber calls, the focused song and network state. Playback moves
 * forward by idling the main looper through play(ms). Results are read from PM.getManager(), the
 * recorded events, posted notifications and the play-count table. local builds the on-device songs
 * that MenuTest also uses.
 */
package com.brivobex.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.database.AppDao;
import com.brivobex.music.backend.models.Playlist;
import com.brivobex.music.backend.models.Song;
import com.brivobex.music.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends RoboTest {

    /**
     * For example, local(7, "Yerel şarkı") has data id 7 and path "/sdcard/Music/Yerel şarkı.mp3"
     * but no YouTube id, so it counts as local.
     */
    static Song local(long id, String title) {
        return new Song().setDataId(id).setTitle(title).setDataUrl("/sdcard/Music/" + title + ".mp3");
    }

    /**
     * Moves the main looper's clock forward by millis and runs the tasks due, so playback time
     * passes; in the queue test 3000 ms carries a song to its end.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Opens the DAO, counts the play rows stored for the song id, and closes the DAO so that the
     * database is released.
     */
    private int playCount(long songId) {
        AppDao dao = new AppDao(activity);
        int count = dao.getSongPlayCountBySongID(songId).getCount();
        dao.close();
        return count;
    }

    @Test
    public void playsPausesResumesAndStopsALocalSong() throws Exception {
        Song song = local(7, "Yerel şarkı");
        PM.playSong(song);
        play(200);
        assertTrue(PM.getManager().isPlaying());
        assertTrue(events.contains("playCurrent [-1, " + song + "]"));
        assertTrue(events.contains("updatePlayState [1]"));
        // While loading, a close status with the waiting text is published.
        assertTrue(events.contains("publishProgress [STATUS_CLOSE, null, Lütfen Bekleyin]"));
        play(1000);
        assertTrue(events.stream().anyMatch(e -> e.startsWith("currentSeekBarPosition")));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Yerel şarkı", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Database writes are drained before counting, so the first play is recorded once.
        drainDatabase();
        assertEquals(1, playCount(7));

        // Playing a new Song object with the same id while that song is current adds no play, and
        // the count stays 1.
        PM.playSong(local(7, "Yerel şarkı"));
        drainDatabase();
        assertEquals(1, playCount(7));

        PM.pauseSong();
        assertFalse(PM.getManager().isPlaying());
        assertTrue(events.contains("updatePlayState [2]"));
        // Resuming the paused song counts as a new play, bringing the count to 2.
        PM.playSong(song);
        assertTrue(PM.getManager().isPlaying());
        drainDatabase();
        assertEquals(2, playCount(7));

        // Stopping clears the current audio and removes the notification.
        PM.stopPlayer();
        assertFalse(PM.getManager().isPlaying());
        assertNull(PM.getManager().getCurrentAudio());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void queuePlaysOnAndStopsAfterTheLastSong() {
        Song first = local(1, "Bir"), second = local(2, "İki");
        PM.setPlaylist(new Playlist(5, "Liste", true), new ArrayList<>(Arrays.asList(first, second)));
        assertTrue(PM.isPlaylist());
        assertEquals("Liste", PM.getPlaylistName());
        PM.playSong(first);
        play(200);
        play(3000);
        assertTrue(events.contains("playSongComplete"));
        // When the first song ends, the next one is taken from index 1.
        assertTrue(events.contains("playNext [1, " + second + "]"));
        play(200);
        assertEquals(second, PM.getManager().getCurrentAudio());
        assertTrue(PM.getManager().isPlaying());
        play(3000);
        // After the last song ends the queue, the playlist flag and the name are all cleared, and
        // the final event is state 0.
        assertNull(PM.getManager().getCurrentAudio());
        assertFalse(PM.isPlaylist());
        assertEquals("", PM.getPlaylistName());
        assertTrue(PM.getManager().getMediaList().isEmpty());
        assertEquals("updatePlayState [0]", events.get(events.size() - 1));
    }

    @Test
    public void queueFindsSongsByTheirIdsAndIgnoresAnIndexOutside() {
        Song remote = new Song().setYoutubeId("AbCdE").setTitle("Uzak");
        PM.setPlaylist(new Playlist(5, "Liste", true), new ArrayList<>(Arrays.asList(local(1, "Bir"), remote)));
        // Local songs match by data id whatever their title, so id 1 is found at index 0 even with
        // another title.
        assertEquals(0, PM.getManager().getSongIndexByUniqueId(local(1, "Başka ad")));
        // YouTube ids match case-insensitively: "abcde" finds "AbCdE" at index 1.
        assertEquals(1, PM.getManager().getSongIndexByUniqueId(new Song().setYoutubeId("abcde")));
        assertEquals(-1, PM.getManager().getSongIndexByUniqueId(local(9, "Yok")));
        assertEquals(-1, PM.getManager().getSongIndexByUniqueId(new Song().setYoutubeId("xyz")));
        // Indexes 2 and -1 are outside a two-song list, so nothing is removed and the size stays
        // 2.
        PM.getManager().removeSongAt(2);
        PM.getManager().removeSongAt(-1);
        assertEquals(2, PM.getManager().getMediaList().size());
        PM.clearPlaylist();
        assertFalse(PM.isPlaylist());
        // Clearing the playlist notifies subscribers with null.
        assertTrue(events.contains("onPlaylistChanged [null]"));
    }

    @Test
    public void eachSubscriberHearsEachCallOnce() {
        // events starts empty here, so exactly one recorded entry shows that a single call reaches
        // the subscriber once, and none after unsubscribing.
        PM.subscribe(subscriber);
        PM.notifySongRenamed(null, true);
        assertEquals(Arrays.asList("onSongRenamed [null, true]"), events);
        PM.unsubscribe(subscriber);
        PM.notifyPlaylistRemoved(null, true);
        assertEquals(1, events.size());
    }

    @Test
    public void focusedSongIsMatchedByYoutubeIdOrDataId() {
        // A local current song is matched only by data id; a YouTube song never matches it.
        PM.getManager().currentAudio = local(3, "Yerel");
        assertTrue(PM.isSongFocused(local(3, "Yerel kopya")));
        assertFalse(PM.isSongFocused(local(4, "Yerel")));
        assertFalse(PM.isSongFocused(new Song().setYoutubeId("abc")));
        // A remote current song matches YouTube ids case-insensitively and never matches a local
        // song, even one with the same data id 3.
        PM.getManager().currentAudio = new Song().setYoutubeId("AbC");
        assertTrue(PM.isSongFocused(new Song().setYoutubeId("abc")));
        assertFalse(PM.isSongFocused(local(3, "Yerel")));
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Wi-Fi counts as connected and as Wi-Fi; mobile counts as connected only; no active
        // network counts as neither.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(PM.isNetworkConnected());
        assertTrue(PM.isWifi(activity));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(PM.isNetworkConnected());
        assertFalse(PM.isWifi(activity));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(PM.isNetworkConnected());
        assertFalse(PM.isWifi(activity));
    }
}
