/*
 * The three loading states that SongCallback.publishProgress reports.
 */
package com.brivobex.music.backend.utils;

public enum SongLoadingStatus {CLICKED, STATUS_OPEN, STATUS_CLOSE}
