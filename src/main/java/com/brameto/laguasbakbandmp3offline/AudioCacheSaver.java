/*
 * On the IntentService worker thread it takes the AudioCacheMap that AudioCacheService holds under
 * the requested file name. It writes that map as JSON into the app's files folder and sends the
 * outcome as a local broadcast carrying the file name. For its whole lifetime the service runs in
 * the foreground, with notification id 1 on the audio_cache channel.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

// Writes the cache registered as extra.FILENAME (AudioCacheService.getCache) to that file of the app's files
// folder: broadcast.SAVED, CANCELLED (the service was stopped first) or ERROR
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).setContentTitle(getString(R.string.app_name)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so a file name with no registered cache and a failed write both
        // report ERROR.
        String result = "ERROR";
        // A stop is checked before writing; once stopped, nothing is written even when a cache is
        // registered.
        if (this.stopped) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // ERROR
            }
        }
        // The action is the class prefix plus broadcast. and the result, for example
        // broadcast.SAVED.
        Intent broadcast = new Intent("com.brameto.laguasbakbandmp3offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }
}
