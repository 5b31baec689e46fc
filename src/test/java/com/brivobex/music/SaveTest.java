/*
 * Checks video and MP3 saves under Robolectric. Each test starts saves and plays the download
 * manager's part by setting a request's size, bytes and status. It then reads the task list text
 * on screen, the toasts, dialogs and preferences. finishNext waits for an exact number of
 * requests, so the counts it is given also check that the next download only starts once the
 * previous one is done. Conversions are paced by moving the main looper's clock 5 s for each poll.
 */
package com.brivobex.music;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.models.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveTest extends RoboTest {

    @Test
    public void startBindsPmAndShowsTheSaveTasks() throws Exception {
        // The test expects activity setup to have bound this activity and its fragmentController
        // where PM.get() and PM.fm() return them.
        assertSame(activity, PM.get().mainActivity);
        assertSame(activity.fragmentController, PM.fm());
        assertEquals("Kaydedilen dosya yok", screen());
        PM.getManager().onStop();
        // The list holds just this one call, so nothing reached the subscriber between setup and
        // onStop, and updatePlayState got 0 as its argument.
        assertEquals(Arrays.asList("updatePlayState [0]"), events);

        PM.saveThisVideo(activity, "vid1", "Klip (720p).mp4", "22");
        // Until the download manager reports progress, the task is expected to show 0%.
        waitFor(() -> screen().equals("Klip (720p).mp4 - Hazırlanıyor - %0\n"));
        finishNext("Klip (720p).mp4", 1);
        // The new activity still lists the task as done at 100%, so the task list must outlive the
        // activity that showed it.
        restart();
        assertEquals("Klip (720p).mp4 - Tamamlandı - %100\n", screen());
    }

    @Test
    public void mp3IsLookedUpTwiceAndTheSecondAddressSaved() throws Exception {
        // Both lookups for the same id answer with different addresses, and the download must use
        // the second one.
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://files.test/1.mp3\"}"));
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://files.test/2.mp3\"}"));
        PM.saveThisMusic(activity, new Song().setYoutubeId("vid1").setTitle("Şarkı"));
        waitFor(() -> downloads() == 1);
        assertEquals("/api/data/vid1", server.takeRequest().getPath());
        assertEquals("/api/data/vid1", server.takeRequest().getPath());
        ShadowDownloadManager.ShadowRequest request = lastDownload();
        assertEquals("http://files.test/2.mp3", request.getUri().toString());
        // The file is named after the title plus .mp3 and placed under Config.DEFAULT_MUSIC_DIR.
        assertEquals(new File(Config.DEFAULT_MUSIC_DIR, "Şarkı.mp3").getPath(), request.getDestination().getPath());
        // download() sets the total to 1000, so 500 bytes must read as %50.
        download(request, DownloadManager.STATUS_RUNNING, 500);
        waitFor(() -> screen().equals("Şarkı.mp3 - İndiriliyor - %50\n"));
        // isFinishedAll must stay false while the download runs and turn true only after the
        // success status.
        assertFalse(PM.isFinishedAll());
        download(request, DownloadManager.STATUS_SUCCESSFUL, 1000);
        waitFor(PM::isFinishedAll);
        waitFor(() -> "\"Şarkı.mp3\" kaydedildi".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tasksRunOneAtATimeInTheOrderQueued() throws Exception {
        // Video saves then go to this folder, as the destination check below confirms.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("PREFS_DOWNLOAD_VIDEO_DIR", new File(activity.getFilesDir(), "Videolar").getPath()).commit();
        PM.saveThisVideo(activity, "a", "A.mp4", "18");
        PM.saveThisVideo(activity, "b", "B.mp4", "18");
        PM.saveThisVideo(activity, "c", "C.mp4", "18");
        // After idle, the latest toast must be the queued message, because A already holds the
        // queue.
        idle();
        assertEquals("Sıraya eklendi", ShadowToast.getTextOfLatestToast());
        // finishNext waits for exactly 1, then 2, then 3 requests. B is therefore not handed to
        // the download manager until A has finished, and C not until B has.
        ShadowDownloadManager.ShadowRequest a = finishNext("A.mp4", 1);
        // Videos download straight from the API at video/<id>/<format>.
        assertEquals(Config.API_URL + "video/a/18", a.getUri().toString());
        assertEquals(new File(activity.getFilesDir(), "Videolar/A.mp4").getPath(), a.getDestination().getPath());
        finishNext("B.mp4", 2);
        finishNext("C.mp4", 3);
        waitFor(PM::isFinishedAll);
    }

    @Test
    public void alternateConvertsThenSaves() throws Exception {
        server.enqueue(new MockResponse().setBody("h=1"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"step_progress\":\"30\"}"));
        server.enqueue(new MockResponse().setBody("h=2"));
        // The second hash and fetch answer the poll made after 5 s, and the "//" address is
        // expected to gain https.
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"url\":\"//conv.test/a.mp3\"}"));
        PM.saveThisMusicAlternate(activity, new Song().setYoutubeId("vid1").setTitle("Alternatif"));
        waitFor(() -> screen().equals("Alternatif.mp3 - Dönüştürülüyor - %0\n"));
        // Moves the clock past the 5 s wait before the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> downloads() == 1);
        assertEquals("https://conv.test/a.mp3", lastDownload().getUri().toString());
        finishNext("Alternatif.mp3", 1);
    }

    @Test
    public void failuresFailOnlyTheirTaskAndFreeTheQueue() throws Exception {
        // The hash request of the alternate save is dropped, which fails that task at its first
        // step.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        PM.saveThisMusicAlternate(activity, new Song().setYoutubeId("vid1").setTitle("Hash yok"));
        // A title that climbs out of the folder with ".." must fail before any download request is
        // made. That leaves the third save's request as the one counted below.
        PM.saveThisVideo(activity, "v", "../dışarı.mp4", "18");
        // With a given address there is no lookup, and the title becomes the id plus .mp3.
        PM.saveThisMusic(activity, "vid9", "http://files.test/x.mp3");
        waitFor(() -> downloads() == 1);
        assertTrue(screen().contains("Hash yok.mp3 - Başarısız"));
        assertTrue(screen().contains("../dışarı.mp4 - Başarısız"));
        ShadowDownloadManager.ShadowRequest request = lastDownload();
        assertEquals("vid9.mp3", request.getTitle());
        // This test expects a paused download, here 10 of 1000 bytes, to be marked failed.
        download(request, DownloadManager.STATUS_PAUSED, 10);
        waitFor(() -> screen().contains("vid9.mp3 - Başarısız"));
        waitFor(PM::isFinishedAll);
        assertEquals("İndirme başarısız oldu", ShadowToast.getTextOfLatestToast());
        // The failure dialog is expected to offer a single choice, saving through the browser.
        assertEquals(Arrays.asList("Tarayıcı ile kaydet"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

        // A download whose size reads 0, then cancelled from the notification, fails alone.
        PM.saveThisVideo(activity, "a", "A.mp4", "18");
        PM.saveThisVideo(activity, "b", "B.mp4", "18");
        waitFor(() -> downloads() == 1);
        ShadowDownloadManager.ShadowRequest a = lastDownload();
        // A total of 0 must show as %0 while the download runs.
        a.setTotalSize(0);
        a.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor(() -> screen().contains("A.mp4 - İndiriliyor - %0"));
        // Cancelling removes A's request, so A must fail and B becomes the only request again.
        activity.getSystemService(DownloadManager.class).remove(a.getId());
        finishNext("B.mp4", 1);
        assertTrue(screen().contains("A.mp4 - Başarısız"));
    }

    @Test
    public void onlyWifiAsksFirstOnAnotherNetwork() throws Exception {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("PREFS_ONLY_WIFI", true).commit();
        // The active network is mobile, not Wi-Fi, which triggers the question.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PM.saveThisVideo(activity, "a", "A.mp4", "18");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("\"Sadece Wifi üzerinden kaydet\" modu açık."));
        assertEquals(0, downloads());
        // The download starts only after the positive button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finishNext("A.mp4", 1);
    }

    @Test
    public void savesCountTowardsProAndUseFreeCreditsFirst() throws Exception {
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        // With an interval of N, the count starts at N-2 and there is one free credit.
        pref.edit().putLong("PREFS_DOWNLOAD_COUNT", Config.getProPackageInterval() - 2).putLong("PREFS_FREE_DOWNLOAD_COUNT", 1).commit();
        PM.saveThisVideo(activity, "a", "A.mp4", "18");
        finishNext("A.mp4", 1);
        // After the first save the count is N-1, the free credit is spent and no dialog has
        // appeared yet.
        assertEquals(Config.getProPackageInterval() - 1, pref.getLong("PREFS_DOWNLOAD_COUNT", -1));
        assertEquals(0, pref.getLong("PREFS_FREE_DOWNLOAD_COUNT", -1));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        PM.saveThisVideo(activity, "b", "B.mp4", "18");
        finishNext("B.mp4", 2);
        // The second save reaches N, so the count is expected to reset to 0 and the Pro dialog to
        // show.
        assertEquals(0, pref.getLong("PREFS_DOWNLOAD_COUNT", -1));
        assertEquals("Pro sürüm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
