/*
 * Reads a track's title, album, artist and year off the main thread with a MediaMetadataRetriever
 * and passes the four values to the listener on the main thread. The retriever is released in the
 * finally block, on success and on failure alike.
 */
package com.brameto.laguasbakbandmp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Tags of a track given by URL (or file path).
public class UriTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    public UriTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes request headers, here an empty map;
            // anything else is handed over as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read still yields four null tags, so onPostExecute can index all four
            // without a check.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
