/*
 * Holds the app's settings as mutable static fields that other classes read directly or through
 * the static getters. ApiClient reads the three base addresses each time it builds a client, so a
 * change to one of them takes effect on the next request only.
 */
package com.brivobex.music;

import android.os.Environment;

/**
 * The app's settings. The server addresses end with "/".
 */
public class Config {

    /**
     * Retrofit's baseUrl rejects an address whose path does not end in "/", and the relative
     * routes in ApiClient, such as "data/{id}", are appended after it.
     */
    public static String API_URL = "http://localhost:8080/api/";
    public static String TUB_URL = "http://localhost:8080/tub/";
    public static String REC_URL = "https://api.recordmp3.co/";

    /**
     * Resolved once, when the class is first loaded, from the shared public Music and Movies
     * folders.
     */
    public static final String DEFAULT_MUSIC_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    public static final String DEFAULT_VIDEO_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();

    public static boolean musicPlayerMode = false;
    public static boolean proEnabled = true;
    public static int proPackageInterval = 5;
    public static boolean rewardedAdEnabled = true;
    public static boolean interstitialAdVisible = true;
    public static boolean playWithTub = false;

    public static boolean isMusicPlayerMode() {
        return musicPlayerMode;
    }

    public static boolean isProEnabled() {
        return proEnabled;
    }

    public static int getProPackageInterval() {
        return proPackageInterval;
    }

    public static boolean isRewardedAdEnabled() {
        return rewardedAdEnabled;
    }

    public static boolean isInterstitialAdVisible() {
        return interstitialAdVisible;
    }

    public static boolean playWithTub() {
        return playWithTub;
    }
}
