/*
 * Robolectric tests for the song and playlist popup menus that PM builds, and for the dialogs
 * those menus open. Each test opens a menu with PM.showMenuForSong or PM.showMenuForPlaylist,
 * presses items through clickMenuItem, drives the newest dialog with the helpers here, and then
 * checks media-store updates, deletes and inserts, started intents, toasts, downloads and recorded
 * subscriber events. The fake Media provider under the media-store authority answers queries and
 * records inserts. The activity, mock server, events list and helpers such as anchor, idle,
 * waitFor and grantStorage come from the RoboTest base.
 */
package com.brivobex.music;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.models.Playlist;
import com.brivobex.music.backend.models.Song;
import com.brivobex.music.ui.activities.ListActivity;
import com.brivobex.music.ui.activities.PlaylistActivity;
import com.brivobex.music.ui.activities.SongActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends RoboTest {

    /**
     * Has only a YouTube id and no data id, so the menus treat it as remote and show save and
     * watch items for it.
     */
    private final Song remote = new Song().setYoutubeId("vid1").setTitle("Uzak");
    private Media store;

    @Before
    public void setUpMediaStore() {
        // Registers a fresh Media provider before each test, so its inserted list always starts
        // empty.
        store = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** The media store, as far as the app reads and adds to it; its rows are not kept. */
    public static class Media extends ContentProvider {
        final List<String> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // MatrixCursor requires each row to have one value per projected column, so these rows
            // assume the app asks for three columns for playlist members and two for playlists.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Paths holding "members" are member lookups and return the two songs that
            // ListActivity shows as "Birinci\nİkinci"; any other query returns the single playlist
            // "Favoriler" with id 4.
            if (uri.getPathSegments().contains("members")) {
                cursor.addRow(new Object[]{11, "Birinci", "/m/1.mp3"});
                cursor.addRow(new Object[]{12, "İkinci", "/m/2.mp3"});
            } else {
                cursor.addRow(new Object[]{4, "Favoriler"});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(uri + " " + values);
            // Nothing is stored, so later queries return the same fixed rows.
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Lists the titles of the newest popup menu's visible items in order; hidden items are
     * skipped, so the assertions compare only what the user sees.
     */
    private static List<String> visibleItems() {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses OK on the newest alert, then idles the main looper so that the click's work has
     * finished before anything is checked.
     */
    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The newest alert's custom view is the SingleInputDialog EditText, and the text is typed
     * there before OK is pressed.
     */
    private static void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        confirm();
    }

    /**
     * Records the update statements and deleted URIs that the tests inspect.
     */
    private ShadowContentResolver media() {
        return shadowOf(activity.getContentResolver());
    }

    @Test
    public void localSongMenuRenamesTheSongAndItsCopies() {
        // Three separate Song objects share data id 3: the menu target, a queue entry and the
        // playing song. The rename must reach all three, so matching is by id and not by object
        // identity.
        Song song = PlayerTest.local(3, "Eski"), queued = PlayerTest.local(3, "Eski"), playing = PlayerTest.local(3, "Eski");
        PM.setPlaylist(new Playlist(1, "Liste", true), new ArrayList<>(Arrays.asList(PlayerTest.local(2, "Başka"), queued)));
        PM.getManager().currentAudio = playing;
        PM.showMenuForSong(activity, anchor(), song, false);
        // A local song shows no save or watch items.
        assertEquals(Arrays.asList("Oynat", "Paylaş", "Adını değiştir", "Çalma listesine ekle", "Sil"), visibleItems());
        clickMenuItem(R.id.item_song_rename);
        // The rename field starts out holding the current title.
        assertEquals("Eski", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        // An empty answer issues no update.
        answer("");
        assertTrue(media().getUpdateStatements().isEmpty());
        answer("Yeni");
        ShadowContentResolver.UpdateStatement update = media().getUpdateStatements().get(0);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, update.getUri());
        assertEquals("Yeni", update.getContentValues().getAsString(MediaStore.Audio.Media.TITLE));
        // The row is chosen by data id, passed as the string "3".
        assertEquals(Arrays.asList("3"), Arrays.asList(update.getSelectionArgs()));
        assertEquals("Yeni", song.getTitle());
        assertEquals("Yeni", queued.getTitle());
        assertEquals("Yeni", playing.getTitle());
        assertTrue(events.contains("onSongRenamed [" + song + ", true]"));

        // When a different song (id 4) is playing, the rename must leave its title alone.
        Song other = PlayerTest.local(4, "Çalan");
        PM.getManager().currentAudio = other;
        PM.showMenuForSong(activity, anchor(), song, false);
        clickMenuItem(R.id.item_song_rename);
        answer("Daha yeni");
        assertEquals("Çalan", other.getTitle());
    }

    @Test
    public void removingTheSongDeletesItAndMovesPlaybackOn() throws Exception {
        // A real file is created so that removal can be checked on disk.
        File file = new File(activity.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        Song song = PlayerTest.local(1, "A").setDataUrl(file.getPath()), next = PlayerTest.local(2, "B");
        PM.setPlaylist(new Playlist(1, "Liste", true), new ArrayList<>(Arrays.asList(song, next)));
        // The song is playing when it is removed, so removal has to move playback on to the next
        // song.
        PM.playSong(song);
        PM.showMenuForSong(activity, anchor(), song, false);
        clickMenuItem(R.id.item_song_remove);
        assertEquals("\"A\" isimli şarkıyı silmek istediğinize emin misiniz?", shadowOf(dialog()).getMessage().toString());
        confirm();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media().getDeletedUris().get(0));
        assertFalse(file.exists());
        assertTrue(events.contains("onSongDeleted [" + song + ", true]"));
        assertSame(next, PM.getManager().getCurrentAudio());
        assertEquals(Arrays.asList(next), PM.getManager().getMediaList());

        // Removing the last song, which is also playing, leaves no current audio and an empty
        // queue.
        PM.showMenuForSong(activity, anchor(), next, false);
        clickMenuItem(R.id.item_song_remove);
        confirm();
        assertNull(PM.getManager().getCurrentAudio());
        assertTrue(PM.getManager().getMediaList().isEmpty());
    }

    @Test
    public void localSongIsSharedAndAddedToAPlaylist() {
        Song song = PlayerTest.local(3, "Yerel");
        PM.showMenuForSong(activity, anchor(), song, false);
        clickMenuItem(R.id.item_song_share);
        // Share starts a chooser that wraps the real send intent in EXTRA_INTENT; for a local song
        // the stream is the media-store URI ending in data id 3.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("content://media/external/audio/media/3"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The dialog lists the Media provider's only playlist, and choosing "Favoriler" (id 4)
        // inserts a member row with audio_id 3.
        clickMenuItem(R.id.item_song_add_playlist);
        assertEquals(Arrays.asList("Favoriler"), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Arrays.asList("content://media/external/audio/playlists/4/members audio_id=3"), store.inserted);
        assertEquals("Listeye ekleme başarılı", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteSongMenuShowsSavesWatchesAndShares() {
        PM.showMenuForSong(activity, anchor(), remote, false);
        // Passing true hides "Kaydet", and musicPlayerMode cuts the menu down to play and share.
        assertEquals(Arrays.asList("Oynat", "Kaydet", "MP3 olarak kaydet", "MP4 olarak kaydet", "Videoyu izle", "Paylaş"), visibleItems());
        PM.showMenuForSong(activity, anchor(), remote, true);
        assertEquals(Arrays.asList("Oynat", "MP3 olarak kaydet", "MP4 olarak kaydet", "Videoyu izle", "Paylaş"), visibleItems());
        Config.musicPlayerMode = true;
        PM.showMenuForSong(activity, anchor(), remote, false);
        assertEquals(Arrays.asList("Oynat", "Paylaş"), visibleItems());
        // Config.musicPlayerMode is static, so it is set back to false for the rest of the test.
        Config.musicPlayerMode = false;

        clickMenuItem(R.id.item_song_save);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building SongActivity from the started intent and finding the title "Uzak" shows that
        // the intent carries the song.
        SongActivity songActivity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        assertEquals("Uzak", ((TextView) songActivity.findViewById(R.id.title)).getText().toString());

        clickMenuItem(R.id.item_song_watch_mp4);
        // VideoDialog's WebView is the first child of the dialog's content view.
        WebView video = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/vid1?autoplay=1", shadowOf(video).getLastLoadedUrl());

        clickMenuItem(R.id.item_song_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Uzak"));
    }

    @Test
    public void mp3ChoicesSaveThroughTheApiOrTheConvertersPage() throws Exception {
        grantStorage();
        // The 404 reply to the data request makes the direct MP3 save fail.
        server.enqueue(new MockResponse().setResponseCode(404));
        PM.showMenuForSong(activity, anchor(), remote, false);
        clickMenuItem(R.id.item_song_save_mp3);
        assertEquals(3, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        // The MP3 choice asks the API at /api/data/ followed by the song's YouTube id.
        assertEquals("/api/data/vid1", server.takeRequest().getPath());
        waitFor(PM::isFinishedAll);
        // After the failure, a dialog offering only the browser route appears.
        assertEquals(Arrays.asList("Tarayıcı ile kaydet"), Arrays.asList(shadowOf(dialog()).getItems()));

        shadowOf(dialog()).clickOnItem(0);
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Config.REC_URL + "?v=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dvid1", shadowOf(page).getLastLoadedUrl());
        // Simulates the page starting a download; the recorded download must use that file URL.
        shadowOf(page).getDownloadListener().onDownloadStart("http://files.test/vid1.mp3", "", "", "audio/mpeg", 10);
        finishNext("vid1.mp3", 1);
        assertEquals("http://files.test/vid1.mp3", lastDownload().getUri().toString());
    }

    @Test
    public void mp4OptionsComeFromTheApi() throws Exception {
        grantStorage();
        // The first reply lists two options; the second, a 500, is for the later request at the
        // end of this test.
        server.enqueue(new MockResponse().setBody("{\"options\":[{\"id\":\"18\",\"label\":\"360p\"},{\"id\":\"22\",\"label\":\"720p\"}]}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        PM.showMenuForSong(activity, anchor(), remote, false);
        clickMenuItem(R.id.item_song_save_mp4);
        // The reply is delivered asynchronously, so the test waits until the options dialog is
        // showing.
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("/api/options/vid1", server.takeRequest().getPath());
        assertEquals(Arrays.asList("360p", "720p"), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(1);
        finishNext("Uzak (720p).mp4", 1);
        // The saved file name is built from the title and the label, and the download URL from the
        // API base, the YouTube id and the option id "22".
        assertEquals(Config.API_URL + "video/vid1/22", lastDownload().getUri().toString());

        clickMenuItem(R.id.item_song_save_mp4);
        // The 500 reply has no body, which leads to the failure toast.
        waitFor(() -> "Şu anda sunucuya erişemiyor.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutPermissionTheChoiceWaitsForTheAnswer() throws Exception {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Two replies are queued because the options are fetched again after restart.
        server.enqueue(new MockResponse().setBody("{\"options\":[{\"id\":\"22\",\"label\":\"720p\"}]}"));
        server.enqueue(new MockResponse().setBody("{\"options\":[{\"id\":\"22\",\"label\":\"720p\"}]}"));
        PM.showMenuForSong(activity, anchor(), remote, false);
        clickMenuItem(R.id.item_song_save_mp4);
        waitFor(() -> dialog() != null && dialog().isShowing());
        // Without storage permission, choosing an option asks for permission and records the
        // pending type, 2 for MP4, instead of downloading.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(PM.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(2, PM.get().pendingType);
        // A refusal clears the pending type to -1 and no download starts.
        activity.onRequestPermissionsResult(PM.PERMISSION_REQUEST_CODE, permissions, refused);
        assertEquals(-1, PM.get().pendingType);
        assertEquals(0, downloads());

        restart();
        PM.showMenuForSong(activity, anchor(), remote, false);
        clickMenuItem(R.id.item_song_save_mp4);
        waitFor(() -> dialog() != null && dialog().isShowing());
        shadowOf(dialog()).clickOnItem(0);
        grantStorage();
        // Once the permission is granted, the pending option is consumed and the 720p download
        // goes ahead.
        activity.onRequestPermissionsResult(PM.PERMISSION_REQUEST_CODE, permissions, granted);
        assertNull(PM.get().pendingOption);
        finishNext("Uzak (720p).mp4", 1);

        // With permissions denied, MP3 save records type 1 and the song before any dialog is
        // shown.
        shadowOf(activity.getApplication()).denyPermissions(permissions);
        restart();
        PM.showMenuForSong(activity, anchor(), remote, false);
        clickMenuItem(R.id.item_song_save_mp3);
        assertEquals(1, PM.get().pendingType);
        assertSame(remote, PM.get().pendingSong);
        grantStorage();
        // The grant opens the MP3 choice dialog for the waiting song and clears pendingSong.
        activity.onRequestPermissionsResult(PM.PERMISSION_REQUEST_CODE, permissions, granted);
        assertEquals("Uzak", shadowOf(dialog()).getTitle());
        assertEquals(3, shadowOf(dialog()).getItems().length);
        assertNull(PM.get().pendingSong);
    }

    @Test
    public void playlistMenuPlaysRenamesAndRemoves() {
        Playlist playlist = new Playlist(4, "Favoriler", true);
        Song first = PlayerTest.local(1, "Bir"), second = PlayerTest.local(2, "İki");
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(first, second));
        // Passing true hides the details item.
        PM.showMenuForPlaylist(activity, anchor(), playlist, songs, true);
        assertEquals(Arrays.asList("Oynat", "Adını değiştir", "Sil"), visibleItems());
        clickMenuItem(R.id.item_playlist_play);
        assertSame(first, PM.getManager().getCurrentAudio());
        // If a song of the list is already current, Oynat keeps it and does not restart from the
        // first.
        PM.playSong(second);
        clickMenuItem(R.id.item_playlist_play);
        assertSame(second, PM.getManager().getCurrentAudio());

        clickMenuItem(R.id.item_playlist_rename);
        answer("Yeni liste");
        ShadowContentResolver.UpdateStatement update = media().getUpdateStatements().get(0);
        assertEquals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, update.getUri());
        assertEquals("Yeni liste", update.getContentValues().getAsString(MediaStore.Audio.Playlists.NAME));
        // The current playlist name follows the rename, since Oynat made this the active list.
        assertEquals("Yeni liste", PM.getPlaylistName());
        assertTrue(events.contains("onPlaylistRenamed [" + playlist + ", true]"));
        assertEquals("Listenin adı değiştirildi", ShadowToast.getTextOfLatestToast());

        clickMenuItem(R.id.item_playlist_remove);
        confirm();
        assertEquals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, media().getDeletedUris().get(0));
        // Removing the active list clears the playlist state and stops playback.
        assertFalse(PM.isPlaylist());
        assertNull(PM.getManager().getCurrentAudio());
        assertTrue(events.contains("onPlaylistRemoved [" + playlist + ", true]"));
        assertEquals("Çalma listesi kaldırıldı", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistScreensShowTheNameAndTheSongs() {
        Playlist playlist = new Playlist(4, "Favoriler", true);
        // With false the details item is shown, and it opens PlaylistActivity.
        PM.showMenuForPlaylist(activity, anchor(), playlist, new ArrayList<>(), false);
        clickMenuItem(R.id.item_playlist_details);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), details.getComponent().getClassName());
        PM.showPlaylist(activity, new Playlist(5, "Başka", true));
        Intent list = shadowOf(activity).getNextStartedActivity();
        ListActivity listActivity = Robolectric.buildActivity(ListActivity.class, list).setup().get();
        assertEquals("Başka", ((TextView) listActivity.findViewById(R.id.title)).getText().toString());
        // ListActivity reads the members from the Media provider and shows their titles one per
        // line.
        assertEquals("Birinci\nİkinci", ((TextView) listActivity.findViewById(R.id.songs)).getText().toString());
    }
}
