/*
 * Every call is keyed by a string per track. The methods cover starting and cancelling downloads,
 * deleting files, reading a track's CacheItem, path and name, and setting its status, progress and
 * flag. StatusListener is the callback for a key's status changes.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.PendingIntent;

// What AudioCacheService offers its clients: the state of the cached (downloaded) audio files
public interface CacheController {

    void updateItem(String key, int progress, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    boolean download(String key);

    boolean downloadFile(String key, boolean wantOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteFile(String key);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    String getCacheDirectory();

    String getFilePath(String key);

    String getFileName(String key);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status status);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
