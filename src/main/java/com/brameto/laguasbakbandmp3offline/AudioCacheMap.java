/*
 * Holds one entry per track uri in insertion order: file path, downloaded flag, status and
 * progress. Setters create an entry on first use, and status changes are passed to statusListener.
 * Files of evicted entries are deleted through FileDeleter, which reports to deleteListener.
 * Nearly all access locks on the map instance. write and read turn the entries into a JSON array
 * of objects and back.
 */
package com.brameto.laguasbakbandmp3offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache entries of tracks by uri, at most `capacity` of them: when full, the eldest entry is dropped and
// its file deleted. Written to and read from a JSON file by AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater.
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromPath, String path, boolean status);
    }

    /**
     * Capacity 0 means any entry put into EMPTY is removed again right after it is inserted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Insertion order decides eviction; putting an existing key again keeps its place, so updates
     * do not make an entry younger.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 3, adding a fourth uri gives size 4, so the
                // first-inserted entry is removed and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // An empty path or a file that is already gone deletes nothing, and then the listener is
        // not called either. Otherwise FileDeleter runs with the path and its callback reports the
        // status.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean status) {
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(key, path, status);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Called from the synchronized setters and from read, on a map no other thread sees yet.
     * Inserting here can evict the eldest entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Progress is set before status, so a statusListener that reads the item already sees the new
     * progress.
     */
    public void updateItem(String key, int progress, CacheItem.Status status) {
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    public synchronized void setItemProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).filePath = path;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs outside the lock and only when the status really differs, so setting
        // the same status twice notifies once.
        if (changed && this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // Unknown keys give CacheItem.empty() instead of null, so isDownloaded and getStatus need
        // no null check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    // The entry's file, else where a download of it goes (so a path in the directory gives itself)
    public String getFilePath(String key) {
        String path = getItem(key).filePath;
        return path.length() > 0 ? path : getTempPath(key);
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    // Where a download of key is written: the directory and the last segment of the uri
    public String getTempPath(String key) {
        // For a uri ending in /a/song.mp3 the last segment is song.mp3, giving
        // <directory>/song.mp3. A uri with no path segment uses the hex hash code of the whole key
        // as the name.
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), name != null ? name : Integer.toHexString(key.hashCode())).getPath();
    }

    // The app's folder on the external storage (see DownloadConditions.isStorageAvailable())
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brameto.laguasbakbandmp3offline/files/audio").getPath();
    }

    // The entries of other are added, replacing those of the same uri
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock and then added under this one, so the two
        // locks are never held together. If the total passes the capacity, putAll can evict this
        // map's eldest entries and delete their files.
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            this.items.putAll(otherItems);
        }
    }

    void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Entries become JSON under the lock, while the file is written after the lock is
        // released. Each object looks like {"key":…, "filePath":…, "downloaded":true,
        // "status":"DOWNLOADED", "progress":100}, with the status stored by enum name.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("filePath", item.filePath)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    // FileNotFoundException when the file is absent
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read into one buffer sized by its length; readFully throws
        // EOFException if fewer bytes arrive.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        // Entries read this way get the default capacity and no delete listener. Because they are
        // added in file order, a file with more entries than that capacity loses its first ones,
        // and their files are deleted if present.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = cache.obtain(object.getString("key"));
            item.filePath = object.getString("filePath");
            item.downloaded = object.getBoolean("downloaded");
            // A status name unknown to CacheItem.Status makes valueOf throw
            // IllegalArgumentException. A missing field throws JSONException.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
        }
        return cache;
    }
}
