/*
 * Serves as the app-wide hub for playback, the song and playlist popup menus and the download
 * queue, all through one instance that init builds from MainActivity. SongManager reports player
 * events to it through the SongCallback overrides, and it relays them to the subscribers list,
 * along with the menu actions announced by the notify methods. Remote songs are resolved to a
 * stream URL through ApiClient and guarded by delayed TimeoutRunnable watchdogs that re-enter
 * playSong. Save requests become SaveTask entries that handleSave starts one at a time. save hands
 * each one to the system DownloadManager, and a polling thread reports its progress to the
 * download listeners.
 */
package com.brivobex.music.backend;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.brivobex.music.Config;
import com.brivobex.music.R;
import com.brivobex.music.api.ApiClient;
import com.brivobex.music.api.callbacks.DataCallback;
import com.brivobex.music.api.responses.DownloadDataRespone;
import com.brivobex.music.api.responses.RecResponse;
import com.brivobex.music.backend.database.AppDao;
import com.brivobex.music.backend.database.models.SongPlayCount;
import com.brivobex.music.backend.dataloaders.PlaylistLoader;
import com.brivobex.music.backend.dataloaders.SongLoader;
import com.brivobex.music.backend.models.DownloadTaskListener;
import com.brivobex.music.backend.models.Playlist;
import com.brivobex.music.backend.models.SaveMusicTask;
import com.brivobex.music.backend.models.SaveTask;
import com.brivobex.music.backend.models.SaveVideoTask;
import com.brivobex.music.backend.models.Song;
import com.brivobex.music.backend.player.SongCallback;
import com.brivobex.music.backend.player.SongManager;
import com.brivobex.music.backend.tasks.DatabaseTask;
import com.brivobex.music.backend.utils.DatabaseTaskListener;
import com.brivobex.music.backend.utils.SongDownloadStatus;
import com.brivobex.music.backend.utils.SongLoadingStatus;
import com.brivobex.music.backend.utils.SongUtils;
import com.brivobex.music.ui.activities.ListActivity;
import com.brivobex.music.ui.activities.MainActivity;
import com.brivobex.music.ui.activities.PlaylistActivity;
import com.brivobex.music.ui.activities.SongActivity;
import com.brivobex.music.ui.controllers.FragmentController;
import com.brivobex.music.ui.dialogs.AreYouSureDialog;
import com.brivobex.music.ui.dialogs.ProDialog;
import com.brivobex.music.ui.dialogs.SelectMp3SaveOptionsDialog;
import com.brivobex.music.ui.dialogs.SelectMp4SaveOptionsDialog;
import com.brivobex.music.ui.dialogs.SelectPlaylistDialog;
import com.brivobex.music.ui.dialogs.SingleInputDialog;
import com.brivobex.music.ui.dialogs.VideoDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PM implements SongCallback {

    /**
     * Request code that askForPermissions passes to ActivityCompat.requestPermissions. Android
     * hands the same code back with the permission result, so the receiving activity can tell this
     * request apart from others.
     */
    public static final int PERMISSION_REQUEST_CODE = 999;
    public MainActivity mainActivity;
    /**
     * Created once by init. Static methods that dereference it, apart from getVisibleSong, which
     * checks for null, assume init has already run and throw NullPointerException otherwise.
     */
    private static PM instance;
    public int pendingTabIndex = 0;
    public Song pendingSong = null;
    /**
     * Hands the song to SongActivity through this field instead of intent extras. showSong sets it
     * just before starting the activity, and getVisibleSong returns it.
     */
    public Song visibleSong = null;
    /**
     * currentPlaylist is the playlist whose songs setPlaylist loaded into SongManager, or null
     * once cleared. visiblePlaylist is handed to PlaylistActivity and ListActivity the same way
     * visibleSong is.
     */
    public Playlist currentPlaylist, visiblePlaylist;
    /**
     * Components that receive the relayed player events and the notify broadcasts, in registration
     * order. subscribe skips a callback that is already listed, so each one is called once per
     * event.
     */
    protected ArrayList<SongCallback> subcribers;
    public long freeDownloadCount = 0;
    /**
     * The song most recently passed to playSong. TimeoutRunnable and tryAnotherSource compare it
     * with their own song to drop retries for a song the user has left. onError reads it to choose
     * between retrying a remote source and skipping to a neighbour.
     */
    public Song tryingToPlaySong = null;
    /**
     * Together with pendingType and pendingSong, records a save that a permission request
     * interrupted. Before asking, the song menu stores type 1 for an mp3 save of pendingSong, or
     * type 2 with the chosen quality option for an mp4 save. -1 means nothing is waiting.
     */
    public DownloadDataRespone.RawDownloadOption pendingOption = null;
    public int pendingType = -1;
    /**
     * True from the moment handleSave starts a SaveTask until that task reaches a terminal status.
     * It is volatile because the DownloadManager polling thread clears it from the background
     * while other threads read it.
     */
    public volatile boolean isDownloading = false;
    private ArrayList<DownloadTaskListener> downloadTaskListeners = new ArrayList<>();
    /**
     * Every queued task, in order of arrival. This class only appends entries and replaces them in
     * place by unique id, so finished and failed tasks stay listed and reach new listeners through
     * listenDownloads.
     */
    private ArrayList<SaveTask> saveTasks = new ArrayList<>();
    /**
     * The latest hash and details lookups started by tryAnotherSource. They are kept so that
     * playSong can cancel them when another song is chosen. Their failure callbacks check
     * isCanceled, so a cancelled lookup does not skip to another song.
     */
    private static Call<RecResponse> recCall;
    private static Call<String> tubCall;

    /**
     * Runs once, from init. SongManager is initialised before PM subscribes itself to it, and that
     * subscription is how player events reach the subscribers list. The handler field at the end
     * of the class is initialised before this body runs, on the thread that calls init, and so are
     * the watchdogs posted to it.
     */
    private PM(MainActivity mainActivity) {
        this.subcribers = new ArrayList<>();
        this.mainActivity = mainActivity;
        SongManager.init(this.mainActivity);
        SongManager.getInstance().subscribesCallBack(this);
        SongManager.getInstance().setPlayMultiple(true);
        SongManager.getInstance().setShowPlayerNotification(true);
        SongManager.getInstance().setPendingIntentAct(getNotificationPendingIntent(mainActivity));


        // Image loading is set up with the default configuration on the application context.
        // Because init builds PM only once, this setup also happens once.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(mainActivity.getApplicationContext());

        ImageLoader.getInstance().init(config.build());

    }


    /**
     * Opens the dark-themed popup for one song and wires each menu entry to its action. The anchor
     * view stays selected while the menu is open and is deselected on dismiss. Entries are hidden
     * after inflation according to the song kind, hideSaveOptions and music-player mode, so a
     * click can only come from an entry that survived that filtering.
     */
    public static void showMenuForSong(Activity mActivity, View view, Song mSong, boolean hideSaveOptions) {

        ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, R.style.DarkPopupTheme);
        PopupMenu popupMenu = new PopupMenu(wrapper, view);

        popupMenu.setOnDismissListener(menu -> {
            view.setSelected(false);
        });

        view.setSelected(true);

        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {

            switch (item.getItemId()) {


                case R.id.item_song_watch_mp4: {
                    // Plays the song's YouTube video in a dialog. The entry is hidden for local
                    // songs and in music-player mode.
                    VideoDialog videoDialog = new VideoDialog(mActivity);
                    videoDialog.setVideo(mSong.getYoutubeId()).show();
                }
                break;

                case R.id.item_song_save: {
                    // Opens SongActivity for this song, handing it over through visibleSong.
                    showSong(mActivity, mSong);
                }
                break;

                case R.id.item_song_remove_playlist: {

                }
                break;

                case R.id.item_song_save_mp3: {
                    // Without the required permissions, the mp3 save is parked in pendingType 1
                    // and pendingSong and the permission dialog is shown instead. Otherwise the
                    // save-options dialog opens straight away.
                    if (isPermissionsAreNotGranted(mActivity)) {
                        get().pendingType = 1;
                        get().pendingSong = mSong;
                        askForPermissions(mActivity);
                    } else {
                        SelectMp3SaveOptionsDialog selectMp3SaveOptionsDialog = new SelectMp3SaveOptionsDialog(mActivity);
                        selectMp3SaveOptionsDialog.setSong(mSong).show();
                    }
                }
                break;


                case R.id.item_song_save_mp4: {
                    // The quality dialog calls back with the chosen option. The permission check
                    // happens only after that choice, so pendingOption can be filled in. A title T
                    // with label L becomes the file name "T (L).mp4", and the option id is passed
                    // along to SaveVideoTask.
                    SelectMp4SaveOptionsDialog selectQualityDialog = new SelectMp4SaveOptionsDialog(mActivity, rawDownloadOption -> {
                        if (isPermissionsAreNotGranted(mActivity)) {

                            get().pendingType = 2;
                            get().pendingOption = rawDownloadOption;
                            get().pendingSong = mSong;

                            askForPermissions(mActivity);
                        } else {
                            saveThisVideo(mActivity, mSong.getYoutubeId(), mSong.getTitle() + " (" + rawDownloadOption.label + ").mp4", rawDownloadOption.id);
                        }
                    });
                    selectQualityDialog.setTitle("Lütfen bir format seçin").setId(mSong.getYoutubeId()).show();
                }
                break;

                case R.id.item_song_remove: {

                    String title = mSong.getTitle();
                    // Keeps the confirmation text short. A title of 42 or more characters is cut
                    // to its first 40 plus "...", while a title of exactly 41 stays whole.
                    if (mSong.getTitle().length() > 41) {
                        title = mSong.getTitle().substring(0, 40) + "...";
                    }

                    AreYouSureDialog areYouSureDialog = new AreYouSureDialog(mActivity, () -> {
                        // Runs only after the user confirms. The media store row and the file at
                        // getDataUrl are removed, and subscribers are told, before the queue is
                        // adjusted, so listeners see the deletion even when the song is not
                        // queued.
                        SongLoader.deleteSong(mActivity, mSong.getDataId());


                        File file = new File(mSong.getDataUrl());
                        if (file.exists()) {
                            file.delete();
                        }

                        notifySongDeleted(mSong, true);

                        int index = getManager().getSongIndexByUniqueId(mSong);

                        // If the deleted song is the current local audio, playback moves on before
                        // its queue entry is removed, so the index still points at the right
                        // neighbour. Example: in a queue of three with the song at index 2, index
                        // 3 does not exist, so index 1 plays and then index 2 is removed. A song
                        // alone in the queue stops the player. A song that is not current is just
                        // removed from the queue when found.
                        if (getManager().getCurrentAudio() != null && !getManager().getCurrentAudio().isRemote() && getManager().getCurrentAudio().getDataId() == mSong.getDataId()) {
                            if (getManager().getMediaList().size() > 0) {
                                if (index != -1) {
                                    if (index + 1 < getManager().getMediaList().size()) {
                                        playSong(getManager().getMediaList().get(index + 1));
                                    } else if (index - 1 >= 0) {
                                        playSong(getManager().getMediaList().get(index - 1));
                                    } else {
                                        stopPlayer();
                                    }
                                    getManager().removeSongAt(index);
                                }
                            } else {
                                stopPlayer();
                            }
                        } else {
                            if (index != -1) {
                                getManager().removeSongAt(index);
                            }
                        }
                    });
                    areYouSureDialog.setTitle("\"" + title + "\" isimli şarkıyı silmek istediğinize emin misiniz?").setButton("Evet").show();
                }
                break;

                case R.id.item_song_rename: {
                    SingleInputDialog singleInputDialog = new SingleInputDialog(mActivity, title -> {

                        // The media store row, this Song object, the queue copy and the
                        // current-audio copy of this same local song (by dataId) are each updated,
                        // since they can be separate objects.
                        SongLoader.renameSong(mActivity, title, mSong.getDataId());
                        mSong.setTitle(title);
                        int index = getManager().getSongIndexByUniqueId(mSong);
                        if (index >= 0) {
                            getManager().getMediaList().get(index).setTitle(title);
                        }
                        if (getManager().getCurrentAudio() != null && !getManager().getCurrentAudio().isRemote() && getManager().getCurrentAudio().getDataId() == mSong.getDataId()) {
                            getManager().getCurrentAudio().setTitle(title);
                        }

                        notifySongRenamed(mSong, true);

                    });
                    singleInputDialog.setTitle("Şarkı adını değiştir").setHint(mSong.getTitle()).setSetHintAsText().show();
                }
                break;

                case R.id.item_song_share: {
                    // Remote songs have no local file, so they are shared as plain text carrying
                    // the title. Local songs go through SongUtils.shareTrack.
                    if (mSong.isRemote()) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "İşte Myt Music'den senin için bir şarkı!");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "İşte Myt Music'den senin için bir şarkı! " + mSong.getTitle());
                        mActivity.startActivity(Intent.createChooser(sendIntent, "Paylaş"));
                    } else {
                        SongUtils.shareTrack(mActivity, mSong);
                    }
                }
                break;

                case R.id.item_song_add_playlist: {
                    SelectPlaylistDialog selectPlaylistDialog = new SelectPlaylistDialog(mActivity, playlist -> {
                        // The song is added by its dataId, the id that local songs carry. This
                        // entry is hidden for remote songs further down.
                        SongUtils.addToPlaylist(mActivity, new long[]{mSong.getDataId()}, playlist.getId());
                        Toast.makeText(mActivity, "Listeye ekleme başarılı", Toast.LENGTH_SHORT).show();
                    });
                    selectPlaylistDialog.setTitle("Bir çalma listesi seçin").show();
                }
                break;

                case R.id.item_song_play: {
                    playSong(mSong);
                }
                break;

            }

            // Returning false reports the click to PopupMenu as unhandled. The chosen action has
            // already run either way.
            return false;
        });

        popupMenu.inflate(R.menu.menu_song);

        // Remote songs lose the delete, rename and playlist entries. Local songs lose the save,
        // watch and remove-from-playlist entries, so remove-from-playlist ends up hidden in both
        // branches.
        if (mSong.isRemote()) {
            popupMenu.getMenu().findItem(R.id.item_song_remove).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_add_playlist).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_remove_playlist).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_rename).setVisible(false);
        } else {


            popupMenu.getMenu().findItem(R.id.item_song_save).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_save_mp3).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_save_mp4).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_watch_mp4).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_remove_playlist).setVisible(false);
        }

        // These checks run after the remote/local split and only call setVisible(false), so they
        // can hide more entries but never bring one back. Music-player mode hides every save and
        // watch entry whatever the song kind.
        if (hideSaveOptions) {
            popupMenu.getMenu().findItem(R.id.item_song_save).setVisible(false);
        }


        if (Config.isMusicPlayerMode()) {
            popupMenu.getMenu().findItem(R.id.item_song_save).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_save_mp3).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_save_mp4).setVisible(false);
            popupMenu.getMenu().findItem(R.id.item_song_watch_mp4).setVisible(false);
        }

        popupMenu.show();
    }

    /**
     * Remote songs are matched by YouTube id, ignoring case. Local songs are matched by getDataId.
     */
    public static boolean isSongFocused(Song song) {
        System.out.println("XXX: remote: " + song.isRemote() + " " + song.getYoutubeId() + " - " +
                "" + (PM.getManager().getCurrentAudio() != null ? PM.getManager().getCurrentAudio().getYoutubeId() : "null"));
        if (song.isRemote()) {
            if (PM.getManager().getCurrentAudio() != null && PM.getManager().getCurrentAudio().getYoutubeId().equalsIgnoreCase(song.getYoutubeId())) {
                return true;
            } else {
                return false;
            }
        } else {
            return PM.getManager().getCurrentAudio() != null && PM.getManager().getCurrentAudio().getDataId() == song.getDataId();
        }
    }

    /**
     * Popup for a playlist, built like the song menu. songs is the list loaded into the player
     * when play is chosen. isSearchMode hides the details entry.
     */
    public static void showMenuForPlaylist(Activity mActivity, View view, Playlist playlist, ArrayList<Song> songs, boolean isSearchMode) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, R.style.DarkPopupTheme);
        PopupMenu popupMenu = new PopupMenu(wrapper, view);

        popupMenu.setOnDismissListener(menu -> {
            view.setSelected(false);
        });

        view.setSelected(true);

        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            switch (item.getItemId()) {

                case R.id.item_playlist_play: {
                    // Choosing play on the playlist already loaded does nothing. Otherwise the
                    // queue is replaced with songs and the first one starts, which requires songs
                    // to hold at least one entry.
                    if (instance.currentPlaylist == null || instance.currentPlaylist.getId() != playlist.getId()) {
                        setPlaylist(playlist, songs);
                        playSong(songs.get(0));
                    }
                }
                break;

                case R.id.item_playlist_rename: {
                    SingleInputDialog singleInputDialog = new SingleInputDialog(mActivity, title -> {
                        PlaylistLoader.renamePlaylist(mActivity, title, playlist.getId());
                        playlist.setName(title);
                        // The loaded playlist can be a different object from the one in this menu,
                        // so its name is updated as well. The match is by id and covers offline
                        // playlists only.
                        if (instance.currentPlaylist != null && instance.currentPlaylist.isOfflinePlaylist() && (playlist.getId() == instance.currentPlaylist.getId())) {
                            instance.currentPlaylist.setName(playlist.getName());
                        }
                        notifyPlaylistRenamed(playlist, true);
                        Toast.makeText(mActivity, "Listenin adı değiştirildi", Toast.LENGTH_SHORT).show();
                    });
                    singleInputDialog.setTitle("Liste adını değiştir").setHint(playlist.getName()).setSetHintAsText().show();
                }
                break;

                case R.id.item_playlist_remove: {
                    AreYouSureDialog areYouSureDialog = new AreYouSureDialog(mActivity, () -> {
                        PlaylistLoader.deletePlaylist(mActivity, playlist.getId());

                        // Deleting the playlist loaded in the player empties the queue and stops
                        // playback, so songs from a list that no longer exists do not keep
                        // playing.
                        if (instance.currentPlaylist != null && instance.currentPlaylist.isOfflinePlaylist() && (playlist.getId() == instance.currentPlaylist.getId())) {
                            PM.clearPlaylist();
                            stopPlayer();
                        }

                        notifyPlaylistRemoved(playlist, true);
                        Toast.makeText(mActivity, "Çalma listesi kaldırıldı", Toast.LENGTH_SHORT).show();
                    });
                    areYouSureDialog.setTitle("\"" + playlist.getName() + "\" isimli çalma listesini silmek istediğinize emin misiniz?").setButton("Evet").show();
                }
                break;

                case R.id.item_playlist_details: {
                    // The playlist travels through visiblePlaylist, not intent extras, so it has
                    // to be set before startActivity.
                    PM.get().visiblePlaylist = playlist;
                    Intent intentList = new Intent(mActivity, PlaylistActivity.class);
                    mActivity.startActivity(intentList);
                }
                break;
            }


            return false;
        });


        popupMenu.inflate(R.menu.menu_playlist);

        if (isSearchMode) {
            popupMenu.getMenu().findItem(R.id.item_playlist_details).setVisible(false);
        }

        popupMenu.show();
    }

    public static boolean isPlaylist() {
        return instance.currentPlaylist != null;
    }

    public static String getPlaylistName() {
        if (instance.currentPlaylist != null) {
            return instance.currentPlaylist.getName();
        }
        return "";
    }

    /**
     * Empties the queue, then tells subscribers that no playlist is loaded and that the play state
     * is 0. clearPlaylistsWithoutStop below does the same two resets without any notification.
     */
    public static void clearPlaylist() {
        instance.currentPlaylist = null;
        getManager().clearList();
        notifyPlaylistChanged(null);
        notifyPlayState(0);
    }

    public static void clearPlaylistsWithoutStop() {
        instance.currentPlaylist = null;
        getManager().clearList();
    }

    /**
     * Replaces the whole SongManager queue with playlistSongs and announces the new playlist. It
     * does not start playback; callers follow it with playSong.
     */
    public static void setPlaylist(Playlist playlist, ArrayList<Song> playlistSongs) {
        instance.currentPlaylist = playlist;
        getManager().setMediaList(playlistSongs);
        notifyPlaylistChanged(playlist);
    }

    /**
     * Counts saves in the PREFS_DOWNLOAD_COUNT preference and shows the pro dialog when the count
     * reaches Config.getProPackageInterval(). Example with an interval of 5: calls one to four
     * store 1 to 4, and the fifth computes 5, stores 0 and shows the dialog. The dialog is posted
     * to the UI thread because callers include network callbacks. The preferences read are those
     * of mainActivity, not of mActivity.
     */
    private static void checkPro(Activity mActivity) {
        if (Config.isProEnabled()) {
            SharedPreferences pref = PM.get().mainActivity.getPreferences(Context.MODE_PRIVATE);
            long downloads = pref.getLong("PREFS_DOWNLOAD_COUNT", 0) + 1;
            if (downloads >= Config.getProPackageInterval()) {
                downloads = 0;
                // pro bildiri
                mActivity.runOnUiThread(() -> {
                    try {
                        new ProDialog(mActivity).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("PREFS_DOWNLOAD_COUNT", downloads);
            editor.apply();
        }
    }

    /**
     * Decides whether a save shows the download interstitial. With rewarded ads enabled, a
     * positive PREFS_FREE_DOWNLOAD_COUNT is spent instead: 3 becomes 2 and no ad shows, while at 0
     * a loaded ad shows. Without rewarded ads, a loaded interstitial shows whenever interstitials
     * are visible. Any exception is printed and the caller carries on with the save.
     */
    private static void checkAds() {
        try{
            if (Config.isRewardedAdEnabled()) {
                SharedPreferences pref = PM.get().mainActivity.getPreferences(Context.MODE_PRIVATE);
                long count = pref.getLong("PREFS_FREE_DOWNLOAD_COUNT", 0);
                if (Config.isInterstitialAdVisible()) {
                    if (count > 0) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong("PREFS_FREE_DOWNLOAD_COUNT", count - 1);
                        editor.apply();
                    } else if (get().mainActivity.downloadInterstitialAd.isLoaded()) {
                        get().mainActivity.downloadInterstitialAd.show();
                    }
                }
            } else {
                if (Config.isInterstitialAdVisible()) {
                    if (get().mainActivity.downloadInterstitialAd.isLoaded()) {
                        get().mainActivity.downloadInterstitialAd.show();
                    }
                }
            }
        }catch (Exception error){
            error.printStackTrace();

        }

    }

    /**
     * Runs callback directly unless the PREFS_ONLY_WIFI preference is set and the active network
     * is not Wi-Fi. In that case a confirmation dialog is posted to the UI thread, and callback is
     * passed only as its confirm action.
     */
    private static void checkPrefs(Activity mActivity, Runnable callback) {
        if (mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("PREFS_ONLY_WIFI", false)) {
            if (isWifi(mActivity)) {
                callback.run();
            } else {
                mActivity.runOnUiThread(() -> {
                    try {
                        AreYouSureDialog areYouSureDialog = new AreYouSureDialog(mActivity, () -> callback.run());
                        areYouSureDialog.setTitle("\"Sadece Wifi üzerinden kaydet\" modu açık. Ayarlar kısmından bunu değiştirebilirsiniz. Yine de kaydetmeye devam etmek istiyor musunuz?").setButton("Evet, kaydet").show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } else {
            callback.run();
        }
    }

    /**
     * Each save entry point builds its task inside checkPrefs, so nothing is queued until the
     * Wi-Fi rule is met or overridden. This variant names the file after the song title plus
     * ".mp3". Later code strips the last four characters of that name to rebuild the title.
     */
    public static void saveThisMusic(Activity mActivity, Song song) {
        checkPrefs(mActivity, () -> {
            SaveMusicTask task = new SaveMusicTask(song.getYoutubeId(), song.getTitle() + ".mp3");
            addSaveQueue(mActivity, task);
        });
    }

    /**
     * Same as saveThisMusic but with the extra true argument to SaveMusicTask. handleSave sends
     * tasks of type MP3_ALTERNATE through handleAlternate rather than handleConvert.
     */
    public static void saveThisMusicAlternate(Activity mActivity, Song song) {
        checkPrefs(mActivity, () -> {
            SaveMusicTask task = new SaveMusicTask(song.getYoutubeId(), song.getTitle() + ".mp3", true);
            addSaveQueue(mActivity, task);
        });
    }

    /**
     * Queues a save whose download URL is already known and set on the task. handleConvert and
     * handleAlternate skip their lookups when a task has no YouTube id but a non-empty URL.
     */
    public static void saveThisMusic(Activity mActivity, String yid, String url) {
        checkPrefs(mActivity, () -> {
            SaveMusicTask task = new SaveMusicTask(yid);
            task.setUrl(url);
            addSaveQueue(mActivity, task);
        });
    }

    /**
     * title is used as the complete file name, so the caller includes the extension. opt is passed
     * to SaveVideoTask unchanged.
     */
    public static void saveThisVideo(Activity mActivity, String id, String title, String opt) {
        checkPrefs(mActivity, () -> {
            SaveVideoTask task = new SaveVideoTask(id, title, opt);
            addSaveQueue(mActivity, task);
        });
    }

    /**
     * A listener is added once and immediately receives the current task list, so a screen opened
     * mid-download also shows the tasks queued before it subscribed.
     */
    public static void listenDownloads(DownloadTaskListener downloadTaskListener) {
        if (!instance.downloadTaskListeners.contains(downloadTaskListener)) {
            instance.downloadTaskListeners.add(downloadTaskListener);
            downloadTaskListener.getCurrentTasks(instance.saveTasks);
        }
    }

    public static void dontListenDownloadsAnymore(DownloadTaskListener downloadTaskListener) {
        if (instance.downloadTaskListeners.contains(downloadTaskListener)) {
            instance.downloadTaskListeners.remove(downloadTaskListener);
        }
    }

    /**
     * The task is appended before handleSave runs. If nothing is downloading, this task can be the
     * one picked; otherwise it waits as PENDING.
     */
    private static synchronized void addSaveQueue(Activity mActivity, SaveTask task) {
        instance.saveTasks.add(task);
        handleSave(mActivity);
    }

    /**
     * Stores the updated task at the index of the entry with the same unique id. When isUIthread
     * is true, it also tells the listeners on the UI thread; when false, the list changes
     * silently. A task not in the list is ignored. The posted lambda re-reads the entry by index
     * rather than using task.
     */
    private static void notifySaveTask(Activity mActivity, SaveTask task, boolean isUIthread) {
        int index = -1;
        for (int i = 0; i < instance.saveTasks.size(); i++) {
            if (instance.saveTasks.get(i).getUniqueID() == task.getUniqueID()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            instance.saveTasks.set(index, task);
            if (isUIthread) {
                final int changedIndex = index;
                mActivity.runOnUiThread(() -> {
                    for (DownloadTaskListener l : instance.downloadTaskListeners) {
                        l.onTaskStatusChanged(instance.saveTasks.get(changedIndex));
                    }
                });
            }
        }
    }

    /**
     * True when no task is running and none is PENDING. An empty list counts as finished, and
     * tasks in any other status, such as CONVERTING or ERROR, do not hold it back.
     */
    public static boolean isFinishedAll() {
        if (instance.isDownloading) {
            return false;
        }
        int pendingCount = 0;
        for (int i = 0; i < instance.saveTasks.size(); i++) {
            if (instance.saveTasks.get(i).getTaskStatus() == SaveTask.TaskStatus.PENDING) {
                pendingCount++;
            }
        }
        return pendingCount == 0;
    }

    /**
     * Same lookup and replacement as notifySaveTask, but listeners get onTaskProgressChanged. The
     * polling thread calls this on each half-second pass, so listeners receive a progress callback
     * per poll.
     */
    private static void notifySaveProgress(Activity mActivity, SaveTask task, boolean isUIthread) {
        int index = -1;
        for (int i = 0; i < instance.saveTasks.size(); i++) {
            if (instance.saveTasks.get(i).getUniqueID() == task.getUniqueID()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            instance.saveTasks.set(index, task);
            if (isUIthread) {
                final int changedIndex = index;
                mActivity.runOnUiThread(() -> {
                    for (DownloadTaskListener l : instance.downloadTaskListeners) {
                        l.onTaskProgressChanged(instance.saveTasks.get(changedIndex));
                    }
                });
            }
        }
    }

    /**
     * Resolves a download URL for an MP3_ALTERNATE task with two requests: first a hash from the
     * tub routes, then the rec details for the task's YouTube watch URL with that hash appended. A
     * task that has a URL but no YouTube id skips both. A conversion still in progress reschedules
     * the whole method. Each failure marks the task ERROR, clears isDownloading and calls
     * handleSave so the queue moves on.
     */
    private static void handleAlternate(Activity mActivity, SaveTask saveTask) {

        if (saveTask.getYid() == null && saveTask.getUrl() != null && saveTask.getUrl().length() > 0) {
            checkPro(mActivity);
            checkAds();
            save(mActivity, saveTask);
        } else {

            Call<String> call = ApiClient.tubRoutes().getHash();


            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        // The response body is appended raw after an ampersand, so it is used as
                        // query-string text. The watch URL is percent-encoded as one parameter
                        // value. UTF-8 is a charset every Java platform supports, so the catch
                        // below mainly meets other exceptions raised while building or enqueuing
                        // the call.
                        ApiClient.recRoutes().getDetails(Config.REC_URL + "fetch?v=" + URLEncoder.encode("https://www.youtube.com/watch?v=" + saveTask.getYid(), "UTF-8") + "&" + response.body()).enqueue(new Callback<RecResponse>() {
                            @Override
                            public void onResponse(Call<RecResponse> call, Response<RecResponse> response) {

                                if (response.body() != null) {
                                    if (response.body().status != null) {
                                        if (response.body().status.equalsIgnoreCase("ok")) {
                                            if (response.body().url != null) {
                                                saveTask.setUrl("https:" + response.body().url);
                                                checkPro(mActivity);
                                                checkAds();
                                                save(mActivity, saveTask);
                                            } else {
                                                // An ok status without a URL, like a timeout status,
                                                // means the conversion is not ready. The task shows
                                                // CONVERTING and handleAlternate runs again after
                                                // five seconds, starting over with a new hash
                                                // request. isDownloading stays true meanwhile, so
                                                // later tasks keep waiting.
                                                notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.CONVERTING), true);
                                                Handler handler = new Handler();
                                                handler.postDelayed(() -> {
                                                    handleAlternate(mActivity, saveTask);
                                                }, 5000);
                                            }
                                        } else if (response.body().status.equalsIgnoreCase("timeout")) {
                                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.CONVERTING), true);
                                            Handler handler = new Handler();
                                            handler.postDelayed(() -> {
                                                handleAlternate(mActivity, saveTask);
                                            }, 5000);
                                        } else if (response.body().status.equalsIgnoreCase("error")) {
                                            try {
                                                // The error status fails the task like the other
                                                // failure paths, but its toast goes through the
                                                // application context.
                                                notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                                                instance.isDownloading = false;
                                                handleSave(mActivity);

                                                Toast.makeText(getAppContext(), "30dk'dan fazla videoları buradan indiremezsiniz :(", Toast.LENGTH_SHORT).show();
                                            } catch (Exception error) {
                                                error.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                                                instance.isDownloading = false;
                                                handleSave(mActivity);
                                                Toast.makeText(mActivity, "Şu anda sunucuya erişemiyor.", Toast.LENGTH_SHORT).show();
                                            } catch (Exception error) {
                                                error.printStackTrace();
                                            }
                                        }
                                    } else {
                                        try {
                                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                                            instance.isDownloading = false;
                                            handleSave(mActivity);
                                            Toast.makeText(mActivity, "Şu anda sunucuya erişemiyor.", Toast.LENGTH_SHORT).show();
                                        } catch (Exception error) {
                                            error.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                                        instance.isDownloading = false;
                                        handleSave(mActivity);
                                        Toast.makeText(mActivity, "Şu anda sunucuya erişemiyor.", Toast.LENGTH_SHORT).show();
                                    } catch (Exception error) {
                                        error.printStackTrace();
                                    }

                                }
                            }

                            @Override
                            public void onFailure(Call<RecResponse> call, Throwable t) {
                                try {
                                    notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                                    instance.isDownloading = false;
                                    handleSave(mActivity);
                                    Toast.makeText(mActivity, "Şu anda sunucuya erişemiyor.", Toast.LENGTH_SHORT).show();
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        try {
                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                            instance.isDownloading = false;
                            handleSave(mActivity);
                            Toast.makeText(mActivity, "Şu anda sunucuya erişemiyor.", Toast.LENGTH_SHORT).show();
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                }

                // A failed hash request fails the task and frees the queue, as every failure here does.
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    try {
                        notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                        instance.isDownloading = false;
                        handleSave(mActivity);
                        Toast.makeText(mActivity, "Şu anda sunucuya erişemiyor.", Toast.LENGTH_SHORT).show();
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Resolves the download URL of an MP3 task through ApiClient.getData. handleSave passes
     * tryCount 1: that first result is not used, and the request is repeated with tryCount 2. The
     * second result's URL is set on the task before the pro and ad checks and save. A task with a
     * URL and no YouTube id is saved directly.
     */
    private static void handleConvert(Activity mActivity, SaveTask saveTask, int tryCount) {

        if (saveTask.getYid() == null && saveTask.getUrl() != null && saveTask.getUrl().length() > 0) {
            checkPro(mActivity);
            checkAds();
            save(mActivity, saveTask);
        } else {
            ApiClient.getData(saveTask.getYid(), new DataCallback() {

                @Override
                public void onResult(String url, String duration) {

                    if (tryCount == 1) {
                        handleConvert(mActivity, saveTask, 2);
                    } else {
                        saveTask.setUrl(url);
                        checkPro(mActivity);
                        checkAds();
                        save(mActivity, saveTask);
                    }
                }

                @Override
                public void onError(String error) {

                    // A failed lookup first fails the task and frees the queue. Then, on the UI
                    // thread, it offers the save-options dialog in webview-only mode for the same
                    // YouTube id.
                    try {
                        notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                        instance.isDownloading = false;
                        handleSave(mActivity);
                        mActivity.runOnUiThread(() -> {
                            Toast.makeText(mActivity, "Şu anda sunucuya erişemiyor. Alternatif linki deneyin.", Toast.LENGTH_SHORT).show();
                            SelectMp3SaveOptionsDialog selectMp3SaveOptionsDialog = new SelectMp3SaveOptionsDialog(mActivity);
                            // The title is rebuilt by dropping the last four characters of the
                            // file name, the ".mp3" suffix added by saveThisMusic, so "Song.mp3"
                            // becomes "Song".
                            selectMp3SaveOptionsDialog.setOnlyWebview(true).setSong(new Song().setYoutubeId(saveTask.getYid()).setTitle(saveTask.getTitle().substring(0, saveTask.getTitle().length() - 4))).show();
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }

            });


        }
    }

    /**
     * Downloads run one at a time, and isDownloading is the only lock. It is checked and set under
     * the class lock, which adding a task also takes, as the polling thread calls this too. Every
     * terminal path (finished, error, exception) clears the flag and calls this method again to
     * start the next task.
     */
    private static synchronized void handleSave(Activity mActivity) {
        if (!instance.isDownloading) {
            SaveTask pending = null;
            // The first PENDING task in list order starts, so tasks run in the order queued.
            for (SaveTask task : instance.saveTasks) {
                if (task.getTaskStatus() == SaveTask.TaskStatus.PENDING) {
                    pending = task;
                    break;
                }
            }

            if (pending != null) {
                // The task type picks the path: MP3 goes through the getData lookup, MP3_ALTERNATE
                // through the hash and rec lookup, and any other type straight to save.
                // isDownloading is set before the lookup starts, so the queue stays blocked during
                // the network round trips.
                if (pending.getTaskType() == SaveTask.TaskType.MP3) {
                    instance.isDownloading = true;
                    handleConvert(mActivity, pending, 1);
                } else if (pending.getTaskType() == SaveTask.TaskType.MP3_ALTERNATE) {
                    instance.isDownloading = true;
                    handleAlternate(mActivity, pending);
                } else {
                    instance.isDownloading = true;
                    checkPro(mActivity);
                    checkAds();
                    save(mActivity, pending);
                }

            }
        } else {
            // Another task is running. A task the caller just added is already in saveTasks as
            // PENDING, and the toast only tells the user that it waits.
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "Sıraya eklendi", Toast.LENGTH_SHORT).show());
        }

    }

    /**
     * Hands a task with a resolved URL to the system DownloadManager and starts a thread that
     * polls its status. The destination folder comes from preferences by task type. A type that is
     * neither MP3, MP3_ALTERNATE nor MP4 fails the task and frees the queue. An exception while
     * preparing, including an invalid file name, reaches the final catch, which does the same.
     */
    private static void save(Activity mActivity, SaveTask saveTask) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(saveTask.getUrl()));
            String destPath;
            SharedPreferences pref = instance.mainActivity.getPreferences(Context.MODE_PRIVATE);
            if (saveTask.getTaskType() == SaveTask.TaskType.MP3 || saveTask.getTaskType() == SaveTask.TaskType.MP3_ALTERNATE) {
                destPath = pref.getString("PREFS_DOWNLOAD_MUSIC_DIR", Config.DEFAULT_MUSIC_DIR);
            } else if (saveTask.getTaskType() == SaveTask.TaskType.MP4) {
                destPath = pref.getString("PREFS_DOWNLOAD_VIDEO_DIR", Config.DEFAULT_VIDEO_DIR);
            } else {
                if (saveTask.getTaskType() == SaveTask.TaskType.MP3 || saveTask.getTaskType() == SaveTask.TaskType.MP3_ALTERNATE) {
                    try {
                        mActivity.runOnUiThread(() -> {
                            SelectMp3SaveOptionsDialog selectMp3SaveOptionsDialog = new SelectMp3SaveOptionsDialog(mActivity);
                            selectMp3SaveOptionsDialog.setOnlyWebview(true).setSong(new Song().setYoutubeId(saveTask.getYid()).setTitle(saveTask.getTitle().substring(0, saveTask.getTitle().length() - 4))).show();
                        });
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "İndirme başarısız oldu", Toast.LENGTH_SHORT).show());
                notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                instance.isDownloading = false;
                handleSave(mActivity);
                return;
            }
            File dirs = new File(destPath);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
            File destFile = new File(dirs.getAbsolutePath() + "/" + saveTask.getTitle());
            // The task title becomes part of the file path, so the resolved path is checked to
            // stay inside the chosen folder. The separator is appended so that a folder /music
            // does not accept /music2/x as inside it. A title such as ../x.mp3 resolves outside
            // the base and throws, and the catch below marks the task ERROR.
            String basePath = dirs.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!destFile.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + saveTask.getTitle());
            }
            request.setDestinationUri(Uri.fromFile(destFile));
            request.allowScanningByMediaScanner();

            request.setDescription("Myt Music");
            request.setTitle(saveTask.getTitle());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The download id is stored on the task without notifying listeners. The polling
            // thread uses it to query the status and to remove a paused or failed download.
            long downloadId = dm.enqueue(request);
            notifySaveTask(mActivity, saveTask.setDownloadID(downloadId), false);


            // Poll the download status until it finishes or fails
            new Thread(() -> {
                boolean downloading = true;
                // Each pass sleeps 500 ms, reads the one row for this download id, publishes
                // progress and then handles the status. The loop ends when a terminal status sets
                // downloading to false, or through the break when the row is missing.
                while (downloading) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    Cursor cursor = dm.query(q);
                    // A download cancelled from the notification has no row left. The task fails
                    // and the queue moves on.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                        instance.isDownloading = false;
                        handleSave(mActivity);
                        break;
                    }

                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // The 100L widens the product to long. At 30,000,000 bytes, 30,000,000 * 100
                    // would overflow int. Example: 2,500,000 of 5,000,000 bytes gives 50. A total of
                    // zero, or -1 while the size is unknown, gives 0.
                    int progress = bytesTotal <= 0 ? 0 : (int) ((bytesDownloaded * 100L) / bytesTotal);

                    notifySaveProgress(mActivity, saveTask.setProgress(progress), true);

                    // The break statements inside this switch leave only the switch. Terminal
                    // cases end the loop by setting downloading to false, which lets
                    // cursor.close() below run first.
                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        // A paused download is treated as failed. An mp3 task gets the
                        // webview-only save dialog as a fallback, then the download is removed
                        // from DownloadManager, the task is marked ERROR and the next PENDING task
                        // starts.
                        case DownloadManager.STATUS_PAUSED:


                            if (saveTask.getTaskType() == SaveTask.TaskType.MP3 || saveTask.getTaskType() == SaveTask.TaskType.MP3_ALTERNATE) {
                                try {

                                    mActivity.runOnUiThread(() -> {
                                        try {
                                            SelectMp3SaveOptionsDialog selectMp3SaveOptionsDialog = new SelectMp3SaveOptionsDialog(mActivity);
                                            selectMp3SaveOptionsDialog.setOnlyWebview(true).setSong(new Song().setYoutubeId(saveTask.getYid()).setTitle(saveTask.getTitle().substring(0, saveTask.getTitle().length() - 4))).show();
                                        } catch (Exception error) {
                                            error.printStackTrace();
                                        }
                                    });
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "İndirme başarısız oldu", Toast.LENGTH_SHORT).show());
                            dm.remove(saveTask.getDownloadID());

                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                            instance.isDownloading = false;
                            handleSave(mActivity);
                            downloading = false;
                            break;
                        // PENDING and RUNNING come back on every poll. PREPARING is announced to
                        // listeners each time, while WORKING only updates the stored task, because
                        // progress is reported separately above.
                        case DownloadManager.STATUS_PENDING:
                            System.out.println("PENDING_XXX");
                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.PREPARING), true);
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.WORKING), false);
                            break;
                        // Success marks the task FINISHED and lets MainActivity react to the
                        // completed save. It then frees the queue and starts the next PENDING task
                        // from this background thread.
                        case DownloadManager.STATUS_SUCCESSFUL:
                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.FINISHED), true);
                            instance.mainActivity.notifySaveTaskCompleted(saveTask);
                            instance.isDownloading = false;
                            handleSave(mActivity);
                            downloading = false;
                            break;
                        // STATUS_FAILED and any unrecognised status share the paused handling: the
                        // fallback dialog for mp3 tasks, a toast, removal of the download, the
                        // ERROR status and then the next task.
                        case DownloadManager.STATUS_FAILED:
                        default:

                            if (saveTask.getTaskType() == SaveTask.TaskType.MP3 || saveTask.getTaskType() == SaveTask.TaskType.MP3_ALTERNATE) {
                                try {

                                    mActivity.runOnUiThread(() -> {
                                        try {
                                            SelectMp3SaveOptionsDialog selectMp3SaveOptionsDialog = new SelectMp3SaveOptionsDialog(mActivity);
                                            selectMp3SaveOptionsDialog.setOnlyWebview(true).setSong(new Song().setYoutubeId(saveTask.getYid()).setTitle(saveTask.getTitle().substring(0, saveTask.getTitle().length() - 4))).show();
                                        } catch (Exception error) {
                                            error.printStackTrace();
                                        }
                                    });
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "İndirme başarısız oldu", Toast.LENGTH_SHORT).show());
                            dm.remove(saveTask.getDownloadID());
                            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
                            instance.isDownloading = false;
                            handleSave(mActivity);
                            downloading = false;
                            //fail
                            break;
                    }
                    cursor.close();
                }
            }).start();
        } catch (Exception e) {
            // Reached for exceptions raised before the polling thread starts, such as the path
            // check above. The task is failed and the queue moves on, as in the other terminal
            // paths.
            e.printStackTrace();
            notifySaveTask(mActivity, saveTask.setTaskStatus(SaveTask.TaskStatus.ERROR), true);
            instance.isDownloading = false;
            handleSave(mActivity);
        }

    }

    /**
     * Uses mainActivity's connectivity service. A missing service or no active network counts as
     * disconnected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) get().mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shortcut to the FragmentController owned by the current mainActivity, which set can replace.
     */
    public static FragmentController fm() {
        return instance.mainActivity.fragmentController;
    }

    public static PM get() {
        return instance;
    }

    /**
     * Builds the singleton on the first call only. Later calls keep the existing instance and its
     * old activity, so a recreated MainActivity is attached through set instead.
     */
    public static void init(MainActivity mainActivity) {
        if (instance == null) {
            instance = new PM(mainActivity);
        }
    }

    public static SongManager getManager() {
        return SongManager.getInstance();
    }

    /**
     * PM implements SongCallback itself but relays to this list rather than to itself. Screens
     * register here to receive player events and the notify broadcasts.
     */
    public static void subscribe(SongCallback songCallback) {
        if (!instance.subcribers.contains(songCallback)) {
            instance.subcribers.add(songCallback);
        }
    }

    public static void unsubscribe(SongCallback songCallback) {
        if (instance.subcribers.contains(songCallback)) {
            instance.subcribers.remove(songCallback);
        }
    }

    /**
     * The pending intent that the player notification uses to reopen MainActivity, built with
     * request code 0 and no PendingIntent flags.
     */
    private PendingIntent getNotificationPendingIntent(MainActivity mainActivity) {
        Intent i = new Intent(mainActivity.getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(mainActivity, 0, i, 0);
    }

    /**
     * The relay overrides from here down to publishProgress are called by SongManager, which the
     * constructor subscribed PM to. Each one passes its event unchanged to the subscribers, in
     * order.
     */
    @Override
    public void updatePlayState(int mediaState) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.updatePlayState(mediaState);
        }
    }

    @Override
    public void playSongComplete() {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.playSongComplete();
        }
    }

    @Override
    public void currentSeekBarPosition(int progress) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.currentSeekBarPosition(progress);
        }
    }

    @Override
    public void playCurrent(int indexPosition, Song currentSong) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.playCurrent(indexPosition, currentSong);
        }
    }

    @Override
    public void playNext(int indexPosition, Song currentSong) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.playNext(indexPosition, currentSong);

        }
    }

    @Override
    public void playPrevious(int indexPosition, Song currentSong) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.playPrevious(indexPosition, currentSong);

        }
    }

    @Override
    public void publishProgress(SongLoadingStatus status, Song song, String text) {

        for (SongCallback subscriber : instance.subcribers) {
            subscriber.publishProgress(status, song, text);
        }
    }

    /**
     * The error is logged. A remote song gets another attempt through tryAnotherSource, which
     * fetches a fresh stream URL. A local song has no other source, so changeSongWithError skips
     * to a neighbour.
     */
    @Override
    public void onError(String error) {
        System.err.println(error);
        if (get().tryingToPlaySong != null && get().tryingToPlaySong.isRemote()) {
            tryAnotherSource(get().tryingToPlaySong);
        } else {
            changeSongWithError();
        }
    }

    /**
     * When the player stops, the queue is cleared with notifications and the current audio
     * reference is dropped, matching what stopPlayer does after onStop.
     */
    @Override
    public void onPlayerStop() {
        clearPlaylist();
        getManager().currentAudio = null;

    }

    public static Song getVisibleSong() {
        if (instance != null) {
            return instance.visibleSong;
        } else {
            return null;
        }
    }

    public static Playlist getVisiblePlaylist() {
        return instance.visiblePlaylist;
    }

    public static void showSong(Activity mActivity, Song song) {
        // visibleSong is set first because the intent carries no extras; SongActivity's song
        // travels through this field.
        instance.visibleSong = song;
        Intent intent = new Intent(mActivity, SongActivity.class);
        mActivity.startActivity(intent);
    }

    public static void showPlaylist(Activity mActivity, Playlist playlist) {
        // Same handoff as showSong, using visiblePlaylist and ListActivity.
        instance.visiblePlaylist = playlist;
        Intent intent = new Intent(mActivity, ListActivity.class);
        mActivity.startActivity(intent);

    }

    /**
     * Recovers from a song that cannot play. The loading indicator closes, and the queue position
     * of tryingToPlaySong decides the next move: the next song if there is one, else the previous.
     * With neither, or when the song is not queued, the queue is cleared without notifications and
     * the player stops. Example: in a queue of 3, index 2 moves to index 1, while a lone song at
     * index 0 stops. Each case shows a toast through the application context.
     */
    private static void changeSongWithError() {
        notifyProgress(SongLoadingStatus.STATUS_CLOSE, null, "");

        int index = getManager().getSongIndexByUniqueId(get().tryingToPlaySong);

        if (index != -1) {
            if (getManager().getMediaList().size() > 0) {
                if (index < getManager().getMediaList().size() - 1) {
                    playSong(getManager().getMediaList().get(index + 1));
                    Toast.makeText(getAppContext(), "Bu şarkı şu an çalınamıyor. Bir sonraki şarkıya geçiliyor.", Toast.LENGTH_SHORT).show();
                } else if (index > 0) {
                    playSong(getManager().getMediaList().get(index - 1));
                    Toast.makeText(getAppContext(), "Bu şarkı şu an çalınamıyor. Bir önceki şarkıya geçiliyor.", Toast.LENGTH_SHORT).show();
                } else {
                    clearPlaylistsWithoutStop();
                    stopPlayer();
                    Toast.makeText(getAppContext(), "Bu şarkı şu an çalınamıyor", Toast.LENGTH_SHORT).show();
                }
            } else {
                clearPlaylistsWithoutStop();
                stopPlayer();
                Toast.makeText(getAppContext(), "Bu şarkı şu an çalınamıyor", Toast.LENGTH_SHORT).show();
            }
        } else {
            clearPlaylistsWithoutStop();
            stopPlayer();
            Toast.makeText(getAppContext(), "Bu şarkı şu an çalınamıyor", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches a stream URL through the hash and rec lookup, the source used after getDataForListen
     * or when Config.playWithTub() is set. The pending listen request and both watchdogs are
     * cancelled first, so only this attempt can act. A local song has no such source and goes
     * straight to changeSongWithError.
     */
    private static void tryAnotherSource(Song song) {
        ApiClient.cancelDataForListen();
        get().handler.removeCallbacks(get().timeoutRunnable);
        get().handler.removeCallbacks(get().tubTimeoutRunnable);
        get().timeoutRunnable = null;
        get().tubTimeoutRunnable = null;

        // This is a stale-call guard. A delayed retry for a song the user has already left, for a
        // remote or a local one, returns here without touching the player.
        if (get().tryingToPlaySong != null && (get().tryingToPlaySong.isRemote() || song.isRemote())) {
            if (!get().tryingToPlaySong.getYoutubeId().equalsIgnoreCase(song.getYoutubeId())) {
                return;
            }
        }

        if (song.isRemote()) {

            notifyProgress(SongLoadingStatus.STATUS_OPEN, song, "Lütfen Bekleyin..");

            tubCall = ApiClient.tubRoutes().getHash();

            tubCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        PM.notifyProgress(SongLoadingStatus.STATUS_OPEN, song, "Lütfen Bekleyin...");
                        recCall = ApiClient.recRoutes().getDetails(Config.REC_URL + "fetch?v=" + URLEncoder.encode("https://www.youtube.com/watch?v=" + song.getYoutubeId(), "UTF-8") + "&" + response.body());
                        recCall.enqueue(new Callback<RecResponse>() {
                            @Override
                            public void onResponse(Call<RecResponse> call, Response<RecResponse> response) {
                                PM.notifyProgress(SongLoadingStatus.STATUS_OPEN, song, "Lütfen Bekleyin....");

                                if (response.body() != null) {
                                    if (response.body().status != null) {
                                        if (response.body().status.equalsIgnoreCase("ok")) {
                                            if (response.body().url != null) {

                                                // Once a URL arrives, a watchdog with tryCount 3 is
                                                // armed for ten seconds. If onPrepared has not
                                                // removed it by then and the song is still wanted,
                                                // playSong(song, 3) comes straight back here for a
                                                // fresh lookup.
                                                PM.notifyProgress(SongLoadingStatus.STATUS_OPEN, song, "Neredeyse Bitti.....");
                                                get().tubTimeoutRunnable = new TimeoutRunnable(song, 3);
                                                get().handler.postDelayed(get().tubTimeoutRunnable, 10000);

                                                song.setDataUrl("https:" + response.body().url);
                                                song.setDuration(response.body().length);


                                                // The song plays unless the player already holds
                                                // this same remote song and is playing it, so a
                                                // stream that an earlier attempt started is not
                                                // restarted.
                                                if (getManager().getCurrentAudio() != null && getManager().getCurrentAudio().isRemote() && getManager().getCurrentAudio().getYoutubeId().equalsIgnoreCase(song.getYoutubeId())) {
                                                    if (!getManager().isPlaying()) {
                                                        getManager().onPlay(song);
                                                    }
                                                } else {
                                                    getManager().onPlay(song);
                                                }
                                            } else {
                                                // The conversion is not ready yet. The loading text
                                                // shows the step_progress percentage, and after five
                                                // seconds this method runs again. The stale guard at
                                                // its top then drops the retry if the user has
                                                // picked another song meanwhile.
                                                notifyProgress(SongLoadingStatus.STATUS_OPEN, song, response.body().step_progress + "% hazırlanıyor...");
                                                Handler handler = new Handler();
                                                handler.postDelayed(() -> {
                                                    tryAnotherSource(song);
                                                }, 5000);
                                            }
                                        } else if (response.body().status.equalsIgnoreCase("timeout")) {
                                            notifyProgress(SongLoadingStatus.STATUS_OPEN, song, response.body().step_progress + "% hazırlanıyor...");
                                            Handler handler = new Handler();
                                            handler.postDelayed(() -> {
                                                tryAnotherSource(song);
                                            }, 5000);
                                        } else if (response.body().status.equalsIgnoreCase("error")) {
                                            Toast.makeText(getAppContext(), "30dk'dan fazla videoları dinleyemezsiniz :(", Toast.LENGTH_SHORT).show();
                                            changeSongWithError();
                                        } else {
                                            changeSongWithError();
                                        }
                                    } else {
                                        changeSongWithError();
                                    }
                                } else {
                                    changeSongWithError();
                                }
                            }

                            @Override
                            public void onFailure(Call<RecResponse> call, Throwable t) {
                                // A cancelled call comes from playSong switching songs. Ignoring
                                // it keeps that cancellation from being treated as a failure that
                                // skips to a neighbour.
                                if (!call.isCanceled()) {
                                    changeSongWithError();
                                }
                            }
                        });


                    } catch (UnsupportedEncodingException e) {
                        changeSongWithError();
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (!call.isCanceled()) {
                        // Same rule as the details call: a cancelled hash request is not treated
                        // as a failure.
                        changeSongWithError();
                    }
                }
            });
        } else {
            changeSongWithError();
        }
    }

    public static void onPrepared() {
        // Closes the loading indicator and disarms both watchdogs. After this, a pending
        // TimeoutRunnable can no longer restart the song, so a slow but successful start is not
        // retried.
        notifyProgress(SongLoadingStatus.STATUS_CLOSE, null, "Lütfen Bekleyin");
        get().handler.removeCallbacks(get().timeoutRunnable);
        get().handler.removeCallbacks(get().tubTimeoutRunnable);
        get().timeoutRunnable = null;
        get().tubTimeoutRunnable = null;
    }

    public static void playSong(Song s) {
        playSong(s, 1);

    }

    /**
     * Starts a song and arms its retries. tryingToPlaySong is set first, so watchdogs and delayed
     * retries for an older song see the change and stop. A remote song is resolved through
     * getDataForListen, or through tryAnotherSource when Config.playWithTub() is set. A local song
     * goes to handePlay only when nothing is current, another song is current, or the same song is
     * not playing, so picking the song already playing does nothing.
     */
    private static void playSong(Song s, int tryCount) {


        get().tryingToPlaySong = s;

        // A local song cancels the lookups and watchdogs that a remote song left pending, so that
        // their late results cannot replace it.
        if (!s.isRemote()) {
            if (tubCall != null && !tubCall.isCanceled()) {
                tubCall.cancel();
            }
            if (recCall != null && !recCall.isCanceled()) {
                recCall.cancel();
            }
            ApiClient.cancelDataForListen();
            get().handler.removeCallbacks(get().timeoutRunnable);
            get().handler.removeCallbacks(get().tubTimeoutRunnable);
            get().timeoutRunnable = null;
            get().tubTimeoutRunnable = null;
        }

        if (s.isRemote()) {

            // tryCount counts attempts on the first source. Trace: playSong(s) uses 1 and arms a
            // watchdog with 2. If that fires after ten seconds, playSong(s, 2) arms one with 3.
            // When that one fires, playSong(s, 3) reaches this check and switches to
            // tryAnotherSource, so the first source gets two ten-second attempts.
            if (tryCount >= 3) {
                tryAnotherSource(s);
                return;
            }
            if (tubCall != null && !tubCall.isCanceled()) {
                tubCall.cancel();
            }
            if (recCall != null && !recCall.isCanceled()) {
                recCall.cancel();
            }

            ApiClient.cancelDataForListen();
            get().handler.removeCallbacks(get().timeoutRunnable);
            get().handler.removeCallbacks(get().tubTimeoutRunnable);
            get().timeoutRunnable = null;
            get().tubTimeoutRunnable = null;

            get().timeoutRunnable = new TimeoutRunnable(s, tryCount + 1);
            get().handler.postDelayed(get().timeoutRunnable, 10000);

            // The current audio is paused and cleared without touching the queue. The old song
            // stops while the new URL loads, and the queue position is kept.
            stopPlayer(false, true);
            notifyProgress(SongLoadingStatus.CLICKED, s, "yükleniyor...");
            notifyProgress(SongLoadingStatus.STATUS_OPEN, s, "Lütfen Bekleyin");
            if (!Config.playWithTub()) {
                ApiClient.getDataForListen(s.getYoutubeId(), new DataCallback() {
                    @Override
                    public void onResult(String url, String duration) {
                        notifyProgress(SongLoadingStatus.STATUS_OPEN, null, "Lütfen Bekleyin.");

                        s.setDataUrl(url.replaceAll("\\/", "/"));
                        s.setDuration(duration);

                        if (getManager().getCurrentAudio() != null && getManager().getCurrentAudio().isRemote() && getManager().getCurrentAudio().getYoutubeId().equalsIgnoreCase(s.getYoutubeId())) {
                            if (!getManager().isPlaying()) {
                                getManager().onPlay(s);
                            }
                        } else {
                            getManager().onPlay(s);
                        }

                    }

                    @Override
                    public void onError(String error) {
                        notifyProgress(SongLoadingStatus.STATUS_OPEN, null, "Lütfen Bekleyin.");
                        tryAnotherSource(s);
                    }

                    @Override
                    public void onCancel() {

                    }

                });
            } else {
                tryAnotherSource(s);
            }

        } else if ((PM.getManager().getCurrentAudio() == null)) {
            handePlay(s);
        } else if (PM.getManager().getCurrentAudio().getDataId() != s.getDataId()) {
            handePlay(s);
        } else if (!PM.getManager().isPlaying()) {
            handePlay(s);
        }
    }

    /**
     * Records a play, then starts the song. The outer DatabaseTask listener looks up the
     * play-count row by dataId and builds a second DatabaseTask that either inserts a new
     * SongPlayCount or writes count + 1. onPlay follows directly after the first task is created,
     * without a completion callback.
     */
    private static void handePlay(Song song) {
        new DatabaseTask<>(new DatabaseTaskListener() {
            @Override
            public void onExecution(AppDao mDao) {
                SongPlayCount songPlayCount = mDao.getSongPlayCountBySongID(song.getDataId());
                if (songPlayCount == null) {
                    SongPlayCount finalSongPlayCount = new SongPlayCount(song.getDataId());
                    new DatabaseTask<>(new DatabaseTaskListener() {
                        @Override
                        public void onExecution(AppDao mDao) {
                            mDao.insert(finalSongPlayCount);
                        }


                    });

                } else {
                    new DatabaseTask<>(new DatabaseTaskListener() {
                        @Override
                        public void onExecution(AppDao mDao) {
                            mDao.updateSongPlayCount(songPlayCount.getId(), songPlayCount.getCount() + 1);
                        }
                    });
                }
            }


        });
        getManager().onPlay(song);
    }

    /**
     * Besides pausing, this cancels the pending listen lookup and both watchdogs, so a remote song
     * still loading does not start after the user paused.
     */
    public static void pauseSong() {
        notifyProgress(SongLoadingStatus.STATUS_CLOSE, null, "Lütfen Bekleyin.");
        getManager().onPause();
        ApiClient.cancelDataForListen();
        get().handler.removeCallbacks(get().timeoutRunnable);
        get().handler.removeCallbacks(get().tubTimeoutRunnable);
        get().timeoutRunnable = null;
        get().tubTimeoutRunnable = null;
    }

    /**
     * Full stop: the loading indicator closes, the listen lookup and watchdogs are cancelled, and
     * the player stops. The queue is then cleared with notifications and the current audio
     * dropped.
     */
    public static void stopPlayer() {
        notifyProgress(SongLoadingStatus.STATUS_CLOSE, null, "Lütfen Bekleyin.");
        ApiClient.cancelDataForListen();
        get().handler.removeCallbacks(get().timeoutRunnable);
        get().handler.removeCallbacks(get().tubTimeoutRunnable);
        get().timeoutRunnable = null;
        get().tubTimeoutRunnable = null;
        getManager().onStop();
        clearPlaylist();
        getManager().currentAudio = null;
    }

    /**
     * Lighter stop that playSong uses for remote songs. It optionally pauses and clears the queue,
     * and always drops currentAudio. Watchdogs and lookups are left alone because the caller has
     * just armed them.
     */
    public static void stopPlayer(boolean clearPlaylist, boolean pause) {

        if (pause) {
            getManager().onPause();
        }
        if (clearPlaylist) {
            clearPlaylist();
        }
        getManager().currentAudio = null;
    }

    /**
     * Broadcasts a play state to subscribers directly, without going through PM's own
     * updatePlayState override.
     */
    public static void notifyPlayState(int playState) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.updatePlayState(playState);
        }
    }

    /**
     * Drives the loading indicator in subscribers. A null song is passed when the indicator closes
     * or only its text changes.
     */
    public static void notifyProgress(SongLoadingStatus status, Song song, String text) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.publishProgress(status, song, text);
        }
    }

    public static void notifySongDownloadStatus(SongDownloadStatus downloadStatus, String message) {
        // Download status and progress go straight to subscribers. PM's own overrides for these
        // events are empty.
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onSongDownloadStatus(downloadStatus, message);
        }
    }

    public static void notifySongDownloadProgress(String videoName, int progress) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onSongDownloadProgress(videoName, progress);
        }
    }

    public static void notifySongDeleted(Song song, boolean isUserAction) {
        // These broadcasts run synchronously on the caller's thread, in subscription order, and
        // pass the isUserAction flag through unchanged.
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onSongDeleted(song, isUserAction);
        }
    }

    public static void notifySongRenamed(Song song, boolean isUserAction) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onSongRenamed(song, isUserAction);
        }
    }

    public static void notifyPlaylistChanged(Playlist playlist) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onPlaylistChanged(playlist);
        }
    }

    public static void notifySongDeletedFromPlaylist(Song mSong, Playlist mPlaylist, boolean isUserAction) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onSongDeletedFromPlaylist(mSong, mPlaylist, isUserAction);
        }
    }

    public static void notifyPlaylistRenamed(Playlist playlist, boolean isUserAction) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onPlaylistRenamed(playlist, isUserAction);
        }
    }

    public static void notifyPlaylistRemoved(Playlist playlist, boolean isUserAction) {
        for (SongCallback subscriber : instance.subcribers) {
            subscriber.onPlaylistRemoved(playlist, isUserAction);
        }
    }

    public static Context getAppContext() {
        // The application context is not tied to one activity instance, so toasts raised from
        // network callbacks use it.
        return instance.mainActivity.getApplicationContext();
    }

    public static void set(MainActivity mActivity) {
        // Attaches a new MainActivity to the existing instance and rebuilds the notification
        // intent against it. The queue, download tasks and playlist state held by the instance are
        // kept.
        instance.mainActivity = mActivity;
        getManager().setPendingIntentAct(instance.getNotificationPendingIntent(mActivity));
    }

    public static boolean isPermissionsAreNotGranted(Activity mActivity) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Returns true when any of the three permissions is missing on API 23 and later. Earlier
        // versions grant them at install time, so the answer there is false.
        if (currentapiVersion >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                return true;
            }
        }
        return false;
    }

    public static void askForPermissions(Activity mActivity) {
        // Requests the same three permissions checked above, under PERMISSION_REQUEST_CODE. The
        // result arrives asynchronously in the activity's permission callback.
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    public static boolean isWifi(Context mActivity) {
        // Only the active network's type counts. A missing connectivity service or no active
        // network gives false, and the Wi-Fi-only rule in checkPrefs then asks for confirmation.
        ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * PM ignores these events itself. The notify methods call the subscribers directly, so these
     * overrides are not reached through them.
     */
    @Override
    public void onSongDeleted(Song song, boolean isUserAction) {

    }

    @Override
    public void onSongDownloadStatus(SongDownloadStatus songDownloadStatus, String message) {

    }

    @Override
    public void onSongDownloadProgress(String videoId, int progress) {

    }

    @Override
    public void onSongRenamed(Song song, boolean isUserAction) {

    }

    @Override
    public void onPlaylistChanged(Playlist playlist) {

    }

    @Override
    public void onSongDeletedFromPlaylist(Song song, Playlist playlist, boolean isUserAction) {

    }

    @Override
    public void onSongAddedToPlaylist(Song song, Playlist playlist, boolean isUserAction) {

    }

    @Override
    public void onPlaylistRenamed(Playlist playlist, boolean isUserAction) {

    }

    @Override
    public void onPlaylistRemoved(Playlist playlist, boolean isUserAction) {

    }

    /**
     * Watchdog state. timeoutRunnable guards a load started by playSong, and tubTimeoutRunnable
     * guards playback after tryAnotherSource found a URL. Both are posted on this handler, which
     * is bound to the thread that built PM, and wherever loading is cancelled both are removed and
     * set to null together.
     */
    private Handler handler = new Handler();
    private Runnable timeoutRunnable = null;
    private Runnable tubTimeoutRunnable = null;

    /**
     * A delayed retry for one song. It holds the song and the tryCount to pass back to playSong
     * when it fires.
     */
    static class TimeoutRunnable implements Runnable {

        Song song;
        int tryCount = 1;

        private TimeoutRunnable(Song song, int tryCount) {
            this.song = song;
            this.tryCount = tryCount;
        }

        @Override
        public void run() {
            // The retry runs only if the song being started is still this one, matched by YouTube
            // id. Example: a watchdog for song A that fires after B was chosen sees
            // tryingToPlaySong B and does nothing.
            if (PM.get().tryingToPlaySong != null) {
                if (PM.get().tryingToPlaySong.getYoutubeId().equalsIgnoreCase(song.getYoutubeId())) {
                    System.out.println("XXX: timeouted");
                    PM.playSong(song, tryCount);
                }
            }
        }
    }
}
