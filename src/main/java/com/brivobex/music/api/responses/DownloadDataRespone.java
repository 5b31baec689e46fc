package com.brivobex.music.api.responses;

import java.util.ArrayList;

/**
 * The MP4 download options of a video.
 */
public class DownloadDataRespone {

    public ArrayList<RawDownloadOption> options;

    public static class RawDownloadOption {
        public String id;
        public String label;
    }
}
