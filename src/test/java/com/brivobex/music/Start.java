/*
 * Runs the whole app once against a StubServer on loopback, with Config's three base addresses
 * pointed at it. It plays a remote song, then saves it once by lookup and saves a second song once
 * through the hash and converter. After that it prints the screen, the saved addresses and the
 * latest toast. It makes no assertions: its waitFor gives up silently after 500 rounds, so a step
 * that never happens shows only in the printed output. finishDownload plays the download manager's
 * part after each save.
 */
package com.brivobex.music;

import android.Manifest;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.models.Song;
import com.brivobex.music.stub.StubServer;
import com.brivobex.music.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app's MainActivity under Robolectric, the host here, against the stand-in
 * server from stubs/. It plays a remote song, saves it as MP3 and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RoboTest.Downloads.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        Config.API_URL = server.url() + "api/";
        Config.TUB_URL = server.url() + "tub/";
        Config.REC_URL = server.url() + "rec/";
        // The song prepares in 100 ms, and its 200 s duration keeps it from ending during the run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 100));
        // These permissions are granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("Sunucu: " + server.url());
        System.out.println("Ekran: " + ((TextView) activity.findViewById(R.id.tasks)).getText());

        Song song = new Song().setYoutubeId("dQw4w9WgXcQ").setTitle("Örnek şarkı");
        PM.playSong(song);
        waitFor(() -> PM.getManager().isPlaying());
        // StubServer gives the length as 120 plus the id's hash code mod 240, a number from 120 to
        // 359.
        System.out.println("Çalıyor: " + PM.getManager().getCurrentAudio().getTitle() + " (" + song.getDataUrl() + ", " + song.getDuration() + " sn)");

        PM.saveThisMusic(activity, song);
        finishDownload(activity, 1);
        // This save asks /tub/hash, then /rec/fetch. StubServer accepts each hash once and answers
        // 403 for any hash it did not hand out or has already used.
        PM.saveThisMusicAlternate(activity, new Song().setYoutubeId("9bZkp7q19f0").setTitle("İkinci şarkı"));
        finishDownload(activity, 2);
        System.out.println("Ekran: " + ((TextView) activity.findViewById(R.id.tasks)).getText());
        System.out.println("Bildirim: " + ShadowToast.getTextOfLatestToast());

        PM.stopPlayer();
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Waits for the next download PM starts and plays the system's part: it finishes. */
    private static void finishDownload(MainActivity activity, int count) throws InterruptedException {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        waitFor(() -> shadowOf(dm).getRequestCount() == count);
        // The largest id in the cursor is taken as the newest request. Column 0 is the id in the
        // cursor that RoboTest.Downloads builds.
        long id = 0;
        try (Cursor cursor = dm.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                id = Math.max(id, cursor.getLong(0));
            }
        }
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
        // Total and bytes both at 1000 with the success status is the finished state.
        request.setTotalSize(1000);
        request.setBytesSoFar(1000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Waits for the queue to empty before the next save starts.
        waitFor(PM::isFinishedAll);
        System.out.println("Kaydedilen: " + request.getUri() + " -> " + request.getDestination().getPath());
    }

    /**
     * Unlike RoboTest's version, this one runs only tasks already due without moving the looper's
     * clock, and it never asserts. After 500 rounds of 10 ms it returns whether or not the
     * condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
