package com.brameto.laguasbakbandmp3offline;

// One entry of an AudioCacheMap: where the downloaded copy of a track is and what is happening to it
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String filePath = "";
    public Status status = Status.NONE;
    // Saved playback position (ms)
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
