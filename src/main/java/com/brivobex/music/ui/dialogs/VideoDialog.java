/*
 * Builds a WebView with JavaScript and a WebChromeClient, loads the YouTube embed address for the
 * id with autoplay, and shows it in a plain Dialog. setVideo must be called before show().
 */
package com.brivobex.music.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a YouTube video in a WebView on its embed address.
 */
public class VideoDialog {

    private final Activity activity;
    private String videoId;

    public VideoDialog(Activity activity) {
        this.activity = activity;
    }

    public VideoDialog setVideo(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public void show() {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.show();
    }
}
