/*
 * Works on the IntentService worker thread. It loads the named JSON cache file into an
 * AudioCacheMap and registers it with AudioCacheService unless the service was destroyed
 * meanwhile. It then sends one local broadcast whose action ends in the result and that carries
 * the file name and the MERGE_AND_DELETE flag of the request.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file of the app's files folder, registers it with AudioCacheService and tells how it went:
// broadcast.LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped meanwhile) or ERROR
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
        String result;
        try {
            // getFileStreamPath resolves the bare name inside the app's files folder.
            // FileNotFoundException is caught before IOException, its parent, so a missing file is
            // told apart from a broken one.
            AudioCacheMap cache = AudioCacheMap.read(getFileStreamPath(fileName));
            if (this.stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // For a successful load the action is the class prefix plus broadcast.LOADED.
        Intent broadcast = new Intent("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME", fileName);
        // The flag is echoed back, false when the request had none, so the receiver gets it with
        // the result without keeping the request.
        broadcast.putExtra("com.brameto.laguasbakbandmp3offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brameto.laguasbakbandmp3offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }
}
