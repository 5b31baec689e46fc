/*
 * Drives remote playback against a MockWebServer whose replies are queued in the order the app
 * will ask for them. Each test then checks which paths were requested, what address and length the
 * song ends with, which song is current and what reached the subscriber. Replies handled on
 * background threads are let in with short real sleeps. Delayed steps on the main thread are fired
 * by moving the main looper's clock with advance or waitFor.
 */
package com.brivobex.music;

import android.os.Looper;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.models.Playlist;
import com.brivobex.music.backend.models.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteTest extends RoboTest {

    /**
     * JUnit builds a new test instance for each test, so the address and length set on this song
     * in one test do not carry into the next.
     */
    private final Song song = new Song().setYoutubeId("vid1").setTitle("Uzak şarkı");

    /**
     * MockWebServer hands out queued replies first in, first out, one per request, so respond
     * calls must follow the order of the requests.
     */
    private void respond(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    /**
     * Blocks until the server has recorded another request and returns its path, oldest request
     * first.
     */
    private String path() throws InterruptedException {
        return server.takeRequest().getPath();
    }

    /**
     * Runs main-thread tasks posted with a delay up to the given time, such as the retry and
     * polling steps these tests expect.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void remoteSongPlaysTheAddressTheApiGives() throws Exception {
        respond("{\"url\":\"http://files.test/vid1.mp3\",\"length\":\"215\"}");
        PM.playSong(song);
        // This is asserted right after playSong with no waiting, so the loading message must be
        // published before the lookup reply comes back.
        assertTrue(events.contains("publishProgress [CLICKED, " + song + ", yükleniyor...]"));
        waitFor(() -> PM.getManager().isPlaying());
        assertEquals("/api/listen/vid1", path());
        assertEquals("http://files.test/vid1.mp3", song.getDataUrl());
        assertEquals("215", song.getDuration());
        assertEquals(song, PM.getManager().getCurrentAudio());
    }

    @Test
    public void localSongTappedWhileARemoteOneLoadsIsKept() throws Exception {
        // A 60 s duration keeps the local song from reaching its end while the clock is moved 10 s
        // below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        respond("{\"url\":\"http://files.test/vid1.mp3\",\"length\":\"215\"}");
        Song local = PlayerTest.local(7, "Yerel şarkı");
        PM.playSong(song);
        // Waiting for the listen request here makes sure the remote lookup is already in flight
        // when the local song is tapped.
        assertEquals("/api/listen/vid1", path());
        PM.playSong(local);
        // Gives the lookup reply real time to arrive on its background thread. The advance then
        // runs whatever it posted, and the local song must still be current.
        Thread.sleep(200);
        advance(10000);
        assertEquals(local, PM.getManager().getCurrentAudio());

        Config.playWithTub = true;
        respond("h=1");
        respond("{\"status\":\"ok\",\"step_progress\":\"40\"}");
        respond("h=2");
        respond("{\"status\":\"ok\",\"url\":\"//conv.test/vid1.mp3\",\"length\":\"216\"}");
        PM.playSong(song);
        waitFor(() -> events.contains("publishProgress [STATUS_OPEN, " + song + ", 40% hazırlanıyor...]"));
        PM.playSong(local);
        advance(5000);
        Thread.sleep(200);
        advance(10000);
        // One listen request, then one hash and one converter poll, makes 3. Tapping the local
        // song therefore stopped the 5 s poll before it asked for a second hash, and the last two
        // queued replies are never used.
        assertEquals(3, server.getRequestCount());
        assertEquals(local, PM.getManager().getCurrentAudio());
    }

    @Test
    public void unpreparedSongIsRetriedThenConverted() throws Exception {
        // Only the converted address prepares in 100 ms. The slow addresses take 60 s, which is
        // longer than each 10 s advance, so each one counts as unprepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, source.equals(DataSource.toDataSource("https://conv.test/vid1.mp3")) ? 100 : 60000));
        respond("{\"url\":\"http://slow.test/1.mp3\",\"length\":\"1\"}");
        respond("{\"url\":\"http://slow.test/2.mp3\",\"length\":\"1\"}");
        respond("h=abc");
        respond("{\"status\":\"ok\",\"url\":\"//conv.test/vid1.mp3\",\"length\":\"216\"}");
        PM.playSong(song);
        waitFor(() -> "http://slow.test/1.mp3".equals(song.getDataUrl()));
        // After 10 s without preparation, the test expects a second listen lookup, and that lookup
        // returns slow/2.
        advance(10000);
        waitFor(() -> "http://slow.test/2.mp3".equals(song.getDataUrl()));
        // A second 10 s without preparation moves on to the converter: a hash request, then a
        // fetch.
        advance(10000);
        waitFor(() -> PM.getManager().isPlaying());
        assertEquals("/api/listen/vid1", path());
        assertEquals("/api/listen/vid1", path());
        assertEquals("/tub/hash", path());
        // The watch address is URL-encoded into v, and the hash from the h=abc reply is sent back
        // as h.
        assertEquals("/rec/fetch?v=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dvid1&h=abc", path());
        // The converter's "//conv.test/..." address is expected to gain the https scheme.
        assertEquals("https://conv.test/vid1.mp3", song.getDataUrl());
    }

    @Test
    public void converterIsAskedAgainUntilItHasTheFile() throws Exception {
        Config.playWithTub = true;
        respond("h=1");
        respond("{\"status\":\"ok\",\"step_progress\":\"40\"}");
        respond("h=2");
        // A timeout status still counts as not ready, so another poll is expected 5 s later and
        // its 80 is published.
        respond("{\"status\":\"timeout\",\"step_progress\":\"80\"}");
        respond("h=3");
        respond("{\"status\":\"ok\",\"url\":\"//conv.test/vid1.mp3\",\"length\":\"216\"}");
        PM.playSong(song);
        waitFor(() -> events.contains("publishProgress [STATUS_OPEN, " + song + ", 40% hazırlanıyor...]"));
        advance(5000);
        waitFor(() -> events.contains("publishProgress [STATUS_OPEN, " + song + ", 80% hazırlanıyor...]"));
        advance(5000);
        waitFor(() -> PM.getManager().isPlaying());
        assertEquals("/tub/hash", path());
        // Each poll asks for a fresh hash first, so three hashes and three fetches make 6
        // requests.
        assertEquals(6, server.getRequestCount());
        assertEquals("https://conv.test/vid1.mp3", song.getDataUrl());
    }

    @Test
    public void songThatCannotBeHadGivesWayToTheNextThenThePreviousThenStops() throws Exception {
        Config.playWithTub = true;
        Song before = PlayerTest.local(1, "Önceki"), after = PlayerTest.local(2, "Sonraki");
        // The song is first with another one after it, so when it fails the next song is expected
        // to play.
        PM.setPlaylist(new Playlist(3, "Liste", true), new ArrayList<>(Arrays.asList(song, after)));
        respond("h=1");
        respond("{\"status\":\"error\"}");
        PM.playSong(song);
        waitFor(() -> after == PM.getManager().getCurrentAudio());
        assertEquals("Bu şarkı şu an çalınamıyor. Bir sonraki şarkıya geçiliyor.", ShadowToast.getTextOfLatestToast());

        PM.setPlaylist(new Playlist(3, "Liste", true), new ArrayList<>(Arrays.asList(before, song)));
        // Dropping the hash connection is a second way to fail. With the song now last in the
        // list, the previous song is expected instead.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        PM.playSong(song);
        waitFor(() -> before == PM.getManager().getCurrentAudio());
        assertEquals("Bu şarkı şu an çalınamıyor. Bir önceki şarkıya geçiliyor.", ShadowToast.getTextOfLatestToast());

        Song broken = PlayerTest.local(5, "Bozuk");
        // The shadow player throws on this file, so a local song fails too. The expected result is
        // no current audio, playlist mode off and a toast naming no direction.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getDataUrl()), new IOException("okunamadı"));
        PM.playSong(broken);
        idle();
        assertNull(PM.getManager().getCurrentAudio());
        assertFalse(PM.isPlaylist());
        assertEquals("Bu şarkı şu an çalınamıyor", ShadowToast.getTextOfLatestToast());
    }
}
