/*
 * Allows a download only when external storage is mounted and the network is connected; storage is
 * checked first.
 */
package com.brameto.laguasbakbandmp3offline;

import android.os.Environment;

public final class DownloadConditions {

    // Downloads live on the external storage (AudioCacheMap.getDirectory())
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownloadNow() {
        return isStorageAvailable() && NetworkUtil.isConnected();
    }
}
