/*
 * Offers ways to save one song, and setSong must be called before show() because the title and ids
 * are read from it. The first two choices go straight to PM.saveThisMusic and
 * PM.saveThisMusicAlternate. The browser choice opens a WebView dialog on the converter page for
 * the song's YouTube link, and any download the page starts is handed to PM.saveThisMusic with the
 * song's id and that download URL. With onlyWebview set, only the browser entry is listed.
 */
package com.brivobex.music.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivobex.music.Config;
import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.models.Song;

import java.net.URLEncoder;

/**
 * MP3, the alternate converter, or the converter's page in a browser, whose download is saved.
 */
public class SelectMp3SaveOptionsDialog {

    private final Activity activity;
    private Song song;
    /**
     * Set when the direct MP3 save has already failed, so only the browser route is offered.
     */
    private boolean onlyWebview = false;

    public SelectMp3SaveOptionsDialog(Activity activity) {
        this.activity = activity;
    }

    public SelectMp3SaveOptionsDialog setSong(Song song) {
        this.song = song;
        return this;
    }

    public SelectMp3SaveOptionsDialog setOnlyWebview(boolean onlyWebview) {
        this.onlyWebview = onlyWebview;
        return this;
    }

    public void show() {
        String[] options = onlyWebview ? new String[]{"Tarayıcı ile kaydet"}
                : new String[]{"MP3 olarak kaydet", "Alternatif link ile kaydet", "Tarayıcı ile kaydet"};
        new AlertDialog.Builder(activity)
                .setTitle(song.getTitle())
                .setItems(options, (dialog, which) -> {
                    // With onlyWebview the list has one item at index 0, so the flag must be
                    // tested before the index; in the full list index 2 is the browser entry.
                    if (onlyWebview || which == 2) {
                        showBrowser();
                    } else if (which == 0) {
                        PM.saveThisMusic(activity, song);
                    } else {
                        PM.saveThisMusicAlternate(activity, song);
                    }
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    private void showBrowser() {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // A download started inside the page is passed to PM rather than handled by the WebView,
        // so the file goes through the app's own save path.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                PM.saveThisMusic(activity, song.getYoutubeId(), url));
        // The watch link is URL-encoded as one query value, e.g. id "vid1" gives
        // "?v=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dvid1".
        webView.loadUrl(Config.REC_URL + "?v=" + URLEncoder.encode("https://www.youtube.com/watch?v=" + song.getYoutubeId()));
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.show();
    }
}
