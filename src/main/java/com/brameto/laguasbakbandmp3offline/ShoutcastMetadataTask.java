/*
 * Fetches the status page of the Shoutcast server behind a stream URL in the background and hands
 * the parsed counts and title to a Listener. doInBackground reads the whole page and passes it to
 * parse; when reading throws or parsing fails, it stores a message in failure and returns null.
 * onPostExecute then reports either the metadata or that stored message.
 */
package com.brameto.laguasbakbandmp3offline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads the status page (7.html) of the Shoutcast server that sends a live stream.
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final Listener listener;
    private String failure;

    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onMetadataFailed(String message);
    }

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decoding as UTF-8 only after the whole body is read keeps a multi-byte character
                // intact even when it is split across two 4096-byte reads.
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
            ShoutcastMetadata metadata = parse(page);
            if (metadata == null) {
                this.failure = "Unexpected status page from " + statusUrl;
            }
            return metadata;
        } catch (IOException e) {
            this.failure = "Unable to get stream info: " + e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null) {
            this.listener.onMetadataLoaded(metadata);
        } else {
            this.listener.onMetadataFailed(this.failure);
        }
    }

    // "current listeners,status,peak,max,unique,bitrate,song title" (the title may hold commas); null when not so.
    private static ShoutcastMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // Takes the text inside body, or the whole page when no body tag matches, and strips tags
        // and entities. It then splits into at most seven parts so that commas stay in the title:
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A count that is not a number makes the page count as unexpected, the same as having
            // too few fields.
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
