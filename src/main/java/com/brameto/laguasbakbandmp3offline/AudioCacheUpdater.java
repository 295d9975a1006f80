/*
 * Applies one finished download to a cache on the worker thread. It uses the map AudioCacheService
 * holds under that file name, else reads the file, else starts an empty map of the default size.
 * It then sets the track's path, downloaded flag and DOWNLOADED status and writes the whole map
 * back. Like AudioCacheSaver it runs in the foreground, here with notification id 2.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

// action.SET_DOWNLOADED: records a finished download (extra.KEY, extra.PATH) in a cache file that is not the
// current one (extra.AUDIO_CACHE_FILENAME) and saves it: broadcast.SAVED, CANCELLED or ERROR, with the extras it got
public class AudioCacheUpdater extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).setContentTitle(getString(R.string.app_name)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            // A registered map is changed in place, so holders of it see the update as well as the
            // file.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file is not an error here; the update simply starts a new map.
                cache = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            if (this.stopped) {
                result = "CANCELLED";
            } else {
                // Path and flag are set before the status, so a statusListener on a registered map
                // already sees them when DOWNLOADED is reported.
                cache.setItemPath(key, intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.PATH"));
                cache.setItemFlag(key, true);
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // An IOException or JSONException from writing leaves the result ERROR, though the
                // entry in memory is already changed.
                cache.write(file);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // ERROR
        }
        Intent broadcast = new Intent("com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver learns the key, path and file name
        // the result is about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }
}
