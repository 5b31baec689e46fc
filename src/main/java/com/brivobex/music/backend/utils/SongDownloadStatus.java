/*
 * Declares no constants, so its only possible value is null.
 */
package com.brivobex.music.backend.utils;

public enum SongDownloadStatus {}
