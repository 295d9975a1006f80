package com.brameto.laguasbakbandmp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat modes that decide which
 * track plays next. Built by PlaylistExpander (from the string arrays) or PlaylistLoader (from a
 * saved file).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** AUTOMATIC: the track ended; MANUAL: the user asked for the next track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Progress of an expander's or a loader's work. */
    private enum WorkState { PENDING, RUNNING, DONE, FAILED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String tags;
    /** Asset folder of the asset tracks; empty: the assets root. */
    public String folder = "";
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Play order (item indexes) when shuffleMode is SHUFFLE; made by shuffle(). */
    private int[] shuffleOrder;

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == this.currentIndex;
    }

    public int indexOf(AudioItem item) {
        return this.items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (TextUtils.equals(this.items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the next track in play order. A track that ended repeats with ONE_TRACK, wraps round
     * with ALL_TRACKS and stops after the last with OFF; the next button always wraps round.
     * Returns true when there is a track to play.
     */
    public boolean next(AdvanceType type) {
        final int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        if (type == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1) {
            return true;
        }
        int position = positionOf(order, this.currentIndex) + 1;
        if (position == order.length) {
            if (type == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = order[position];
        return true;
    }

    /** Moves to the previous track in play order, from the first round to the last. */
    public boolean previous() {
        final int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        final int position = positionOf(order, this.currentIndex);
        this.currentIndex = order[(position <= 0 ? order.length : position) - 1];
        return true;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle() {
        final List<Integer> others = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            if (i != this.currentIndex) {
                others.add(i);
            }
        }
        Collections.shuffle(others);
        this.shuffleOrder = new int[this.items.size()];
        int position = 0;
        if (this.currentIndex != -1) {
            this.shuffleOrder[position++] = this.currentIndex;
        }
        for (int index : others) {
            this.shuffleOrder[position++] = index;
        }
    }

    private int[] playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            if (this.shuffleOrder == null) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        final int[] order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** True when both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        final int[] order = playOrder();
        final int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!TextUtils.equals(getUri(order[i]), other.getUri(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(this.id, other.id);
    }

    /** A playlist with the same id and the same tracks in the same order. */
    public boolean matches(Object object) {
        if (!(object instanceof Playlist) || !isSameAs((Playlist) object)) {
            return false;
        }
        final Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before a merge; matches() compares the lists directly, so there is nothing to prepare. */
    public static void prepareMerge() {
    }

    /** True when the arrays hold a playlist entry (type "playlist", or an .m3u or .pls file). */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isExpandable(files[i], types[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandable(String file, String type) {
        final String name = file.toLowerCase(Locale.ROOT);
        return AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST || name.endsWith(".m3u") || name.endsWith(".pls");
    }

    private static String readText(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from the string arrays; a playlist entry (.m3u or .pls, an asset or an
     * http(s) URL) becomes the tracks it lists.
     */
    public static class PlaylistExpander {
        /**
         * The managers make expanders with no Context; they read asset playlists through the
         * application context kept by the last PlaylistExpander(Context).
         */
        private static Context appContext;

        public String id;
        public String title;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String tags;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile WorkState state = WorkState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** A playlist entry that cannot be read is left out. cancel() stops between entries. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.state = WorkState.RUNNING;
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                if (isExpandable(files[i], types[i])) {
                    try {
                        addListedTracks(files[i]);
                    } catch (IOException e) {
                        Log.w("PlaylistExpander", "Unable to read the playlist " + files[i], e);
                    }
                } else {
                    this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
                }
            }
            this.state = WorkState.DONE;
            return this;
        }

        private void addListedTracks(String file) throws IOException {
            final String text;
            if (new AudioItem(file, null, null, null).hasLink()) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                text = readText(appContext.getAssets().open(file));
            }
            final String[] lines = text.split("\r\n|\r|\n");
            if (file.toLowerCase(Locale.ROOT).endsWith(".pls")) {
                // [playlist] with File1=..., Title1=..., File2=...
                final Map<String, String> keys = new HashMap<String, String>();
                for (String line : lines) {
                    final int equals = line.indexOf('=');
                    if (equals > 0) {
                        keys.put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
                    }
                }
                for (int n = 1; keys.containsKey("file" + n); n++) {
                    this.items.add(new AudioItem(keys.get("file" + n), keys.get("title" + n), null, AudioItem.Type.AUDIO));
                }
            } else {
                // M3U: one entry a line; "#EXTINF:seconds,title" names the next entry
                String listedTitle = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        listedTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        this.items.add(new AudioItem(line, listedTitle, null, AudioItem.Type.AUDIO));
                        listedTitle = null;
                    }
                }
            }
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.ownerClassName = this.ownerClassName;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.imageUrl = this.imageUrl;
            playlist.tags = this.tags;
            playlist.updateMode = this.updateMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.items.addAll(this.items);
            return playlist;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isPending() {
            return this.state == WorkState.PENDING;
        }

        public boolean isRunning() {
            return this.state == WorkState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {
        public enum CancelState { NONE, CANCELLED }

        public volatile CancelState cancelState = CancelState.NONE;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        private volatile WorkState state = WorkState.PENDING;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when it is absent. A file that is not a playlist
         * leaves the loader failed (hasFailed).
         */
        public void load(Context context, String fileName) throws IOException {
            this.state = WorkState.RUNNING;
            try {
                final JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                final Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.tags = json.optString("tags", null);
                loaded.folder = json.optString("folder", "");
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.parse(track.optString("type", null)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
                this.state = WorkState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("PlaylistLoader", "Not a playlist file: " + fileName, e);
                this.state = WorkState.FAILED;
            } catch (IOException e) {
                this.state = WorkState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            this.state = WorkState.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", this.playlist.id);
                json.put("title", this.playlist.title);
                json.put("description", this.playlist.description);
                json.put("author", this.playlist.author);
                json.put("category", this.playlist.category);
                json.put("imageUrl", this.playlist.imageUrl);
                json.put("tags", this.playlist.tags);
                json.put("folder", this.playlist.folder);
                json.put("ownerClassName", this.playlist.ownerClassName);
                json.put("shuffleMode", this.playlist.shuffleMode.name());
                json.put("repeatMode", this.playlist.repeatMode.name());
                json.put("updateMode", this.playlist.updateMode.name());
                json.put("playerState", this.playlist.playerState.name());
                json.put("currentIndex", this.playlist.getCurrentIndex());
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("tracks", tracks);
                this.timestamp = System.currentTimeMillis();
                json.put("timestamp", this.timestamp);
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                this.state = WorkState.DONE;
            } catch (JSONException e) {
                this.state = WorkState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                this.state = WorkState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read (or the one given to save). */
        public Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        public boolean isCancelled() {
            return this.cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == WorkState.FAILED;
        }

        public boolean isPending() {
            return this.state == WorkState.PENDING;
        }

        public boolean isRunning() {
            return this.state == WorkState.RUNNING;
        }
    }
}
