/*
 * Keeps one process-wide instance, made by init and read by getInstance, that owns at most one
 * MediaPlayer plus the queue in mediaList. onPlay releases the old player, prepares a new one
 * asynchronously and starts it once prepared. On completion it either hands the next queued song
 * to PM.playSong or stops. The prepared flag guards every use of player, which is null after
 * release.
 */
package com.brivobex.music.backend.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.models.Song;

import java.util.ArrayList;

/**
 * Plays one song at a time through MediaPlayer, keeps the queue and reports to its callbacks.
 */
public class SongManager {

    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1;
    private static SongManager instance;

    public Song currentAudio;
    private final Context context;
    private final ArrayList<SongCallback> callbacks = new ArrayList<>();
    private ArrayList<Song> mediaList = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only between the prepared listener and the next release; because release also nulls
     * player, prepared being true means player is set.
     */
    private boolean prepared = false;
    private boolean playMultiple = false;
    private boolean showPlayerNotification = false;
    private PendingIntent pendingIntent;

    /**
     * Stops rescheduling itself once isPlaying turns false, so a pause or end ends the loop.
     */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                for (SongCallback callback : callbacks) {
                    callback.currentSeekBarPosition(player.getCurrentPosition());
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    private SongManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new SongManager(context);
    }

    public static SongManager getInstance() {
        return instance;
    }

    public void subscribesCallBack(SongCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void setPlayMultiple(boolean playMultiple) {
        this.playMultiple = playMultiple;
    }

    public void setShowPlayerNotification(boolean showPlayerNotification) {
        this.showPlayerNotification = showPlayerNotification;
    }

    public void setPendingIntentAct(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /**
     * The same song, prepared and paused, resumes; any other song replaces what is loaded.
     */
    public void onPlay(Song song) {
        // A same song that is still playing fails this check and is reloaded from the start rather
        // than resumed.
        if (prepared && currentAudio != null && isSameSong(currentAudio, song) && !player.isPlaying()) {
            start();
            return;
        }
        release();
        currentAudio = song;
        player = new MediaPlayer();
        // Uses the captured song, not currentAudio, so the callback names the song this player was
        // built for.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            PM.onPrepared();
            start();
            for (SongCallback callback : callbacks) {
                callback.playCurrent(getSongIndexByUniqueId(song), song);
            }
        });
        player.setOnCompletionListener(mp -> onComplete(song));
        player.setOnErrorListener((mp, what, extra) -> {
            onError("MediaPlayer hatası: " + what + ", " + extra);
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(song.getDataUrl());
            // prepareAsync returns at once and playback begins in the prepared listener;
            // exceptions from setDataSource or prepareAsync go to onError.
            player.prepareAsync();
        } catch (Exception e) {
            onError(e.toString());
        }
    }

    private void onError(String message) {
        // The player is released before subscribers hear of the error, so isPlaying() is false
        // inside their onError.
        release();
        for (SongCallback callback : callbacks) {
            callback.onError(message);
        }
    }

    private void start() {
        player.start();
        showNotification();
        notifyPlayState(1);
        // Removing first keeps at most one ticker queued, even when start runs while one is
        // already pending.
        handler.removeCallbacks(seekBarUpdater);
        handler.post(seekBarUpdater);
    }

    private void onComplete(Song song) {
        for (SongCallback callback : callbacks) {
            callback.playSongComplete();
        }
        int index = getSongIndexByUniqueId(song);
        // Advances only in playMultiple mode when the finished song is queued and not last; for
        // example, index 2 in a 3-song list stops, because 3 < 3 fails.
        if (playMultiple && index != -1 && index + 1 < mediaList.size()) {
            Song next = mediaList.get(index + 1);
            PM.playSong(next);
            for (SongCallback callback : callbacks) {
                callback.playNext(index + 1, next);
            }
        } else {
            onStop();
            for (SongCallback callback : callbacks) {
                callback.onPlayerStop();
            }
        }
    }

    /**
     * A song still loading is dropped, so that it does not start once it is ready.
     */
    public void onPause() {
        // A song that is already paused is left alone, since isPlaying is false while prepared is
        // still true.
        if (isPlaying()) {
            player.pause();
            notifyPlayState(2);
        } else if (!prepared) {
            release();
        }
    }

    public void onStop() {
        release();
        notifyPlayState(0);
    }

    private void release() {
        prepared = false;
        handler.removeCallbacks(seekBarUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cancelled on every release, including when onPlay swaps songs; start posts it again for
        // the new song.
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public Song getCurrentAudio() {
        return currentAudio;
    }

    public void setMediaList(ArrayList<Song> mediaList) {
        // The list is copied, so later changes to the caller's list leave the queue alone; the
        // Song objects themselves are shared.
        this.mediaList = new ArrayList<>(mediaList);
    }

    public ArrayList<Song> getMediaList() {
        return mediaList;
    }

    public void clearList() {
        mediaList.clear();
    }

    public void removeSongAt(int index) {
        if (index >= 0 && index < mediaList.size()) {
            mediaList.remove(index);
        }
    }

    /**
     * Remote songs are matched by YouTube id, ignoring case, local songs by dataId.
     */
    public int getSongIndexByUniqueId(Song song) {
        for (int i = 0; i < mediaList.size(); i++) {
            if (isSameSong(mediaList.get(i), song)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSameSong(Song a, Song b) {
        // The second argument decides: a remote b needs the same youtubeId, ignoring case, and a
        // local b needs a local a with the same dataId, so local dataId 5 never matches a remote
        // song.
        if (b.isRemote()) {
            return a.getYoutubeId().equalsIgnoreCase(b.getYoutubeId());
        }
        return !a.isRemote() && a.getDataId() == b.getDataId();
    }

    private void notifyPlayState(int state) {
        for (SongCallback callback : callbacks) {
            callback.updatePlayState(state);
        }
    }

    private void showNotification() {
        if (!showPlayerNotification) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Müzik çalar", NotificationManager.IMPORTANCE_LOW));
        // Ongoing, so the user cannot swipe it away; only release cancels it.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentAudio.getTitle())
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
