package com.brivobex.music;

import android.Manifest;
import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.player.SongCallback;
import com.brivobex.music.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with fresh PM state, a scripted server behind Config's
 * addresses, and helpers that play the system's part (media player, download manager).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RoboTest.Downloads.class)
public abstract class RoboTest {

    protected MockWebServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Every call that a subscriber of PM gets, as "name arg arg". */
    protected final List<String> events = new ArrayList<>();
    protected SongCallback subscriber;

    @Before
    public void startApp() throws Exception {
        Field instance = PM.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new MockWebServer();
        server.start();
        Config.API_URL = server.url("/api/").toString();
        Config.TUB_URL = server.url("/tub/").toString();
        Config.REC_URL = server.url("/rec/").toString();
        Config.musicPlayerMode = false;
        Config.playWithTub = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        subscriber = (SongCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SongCallback.class}, (proxy, method, args) -> {
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            events.add((method.getName() + " " + (args == null ? "" : Arrays.toString(args))).trim());
            return null;
        });
        PM.subscribe(subscriber);
    }

    @After
    public void stopApp() throws Exception {
        server.shutdown();
        controller.pause().stop().destroy();
    }

    /** A new main screen, as the system gives one after the old one is gone. */
    protected void restart() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock 10 ms on each 10 ms, until the condition holds; fails after 5 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("waited 5 s", condition.getAsBoolean());
    }

    /** Waits until the play-count tasks queued so far, and those they queue, have run. */
    protected static void drainDatabase() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            new com.brivobex.music.backend.tasks.DatabaseTask<>(dao -> latch.countDown());
            latch.await();
        }
    }

    /** Opens PM's popup for the anchor as the app does, and clicks the item. */
    protected static void clickMenuItem(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    protected View anchor() {
        return new View(activity);
    }

    /** The latest download that PM gave the download manager, as the system sees it. */
    protected ShadowDownloadManager.ShadowRequest lastDownload() {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = shadowOf(dm);
        long id = 0;
        try (Cursor cursor = dm.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                id = Math.max(id, cursor.getLong(0));
            }
        }
        return Shadow.extract(shadow.getRequest(id));
    }

    protected String screen() {
        return ((TextView) activity.findViewById(R.id.tasks)).getText().toString();
    }

    protected int downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount();
    }

    /** Waits for the next download PM starts, checks its title, and lets the system finish it. */
    protected ShadowDownloadManager.ShadowRequest finishNext(String title, int count) throws InterruptedException {
        waitFor(() -> downloads() == count);
        ShadowDownloadManager.ShadowRequest request = lastDownload();
        assertEquals(title, request.getTitle());
        download(request, DownloadManager.STATUS_SUCCESSFUL, 1000);
        waitFor(() -> screen().contains(title + " - Tamamlandı"));
        return request;
    }

    /** The system's part of a download: its status and how far it is. */
    protected static void download(ShadowDownloadManager.ShadowRequest request, int status, long bytesSoFar) {
        request.setTotalSize(1000);
        request.setBytesSoFar(bytesSoFar);
        request.setStatus(status);
    }

    /**
     * Robolectric's download cursor reads sizes only through getLong; a real one reads any number
     * column through getInt too, as PM does.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /** A new download waits, its size not yet known, as the system reports it. */
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            download(Shadow.extract(request), DownloadManager.STATUS_PENDING, 0);
            ((ShadowRequest) Shadow.extract(request)).setTotalSize(-1);
            return id;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor result = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            try (Cursor cursor = super.query(query)) {
                while (cursor.moveToNext()) {
                    ShadowRequest request = Shadow.extract(getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
                    result.addRow(new Object[]{request.getId(), request.getStatus(), request.getTotalSize(), request.getBytesSoFar()});
                }
            }
            return result;
        }
    }
}
