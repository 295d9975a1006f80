/*
 * Holds one playlist track: its uri, display text, optional tags and a type. It sorts the uri into
 * a web link, a local file or content uri, or an asset path. Two items count as the same when
 * their uris match. As a Parcelable, writeToParcel and CREATOR must keep the same field order.
 */
package com.brameto.laguasbakbandmp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset path, a file or content uri, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Only STREAM counts as live; PLAYLIST and AUDIO do not.
     */
    public enum Type {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a value of the track_types array ("audio", "stream", "playlist"); anything else is AUDIO. */
        public static Type parse(String s) {
            for (Type type : values()) {
                // A null s matches no name, so it also gives AUDIO.
                if (type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * empty() returns this same instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes AUDIO, so isDownloadable can always call type.isLiveStream().
        this.type = (type != null) ? type : Type.AUDIO;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasLink() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // An http(s) link of a live stream is not downloadable.
        return hasLink() && !this.type.isLiveStream();
    }

    public boolean isAsset() {
        // music/track1.mp3 is an asset. A path starting with /, a file: or content: uri, an
        // http(s) link and a null uri are not.
        return this.uri != null && !hasLink() && !this.uri.startsWith("content:")
                && !this.uri.startsWith("file:") && !this.uri.startsWith("/");
    }

    public boolean isSameAs(AudioItem other) {
        // Compares uris null-safely, so two items whose uris are both null are the same.
        return other != null && (this.uri == null ? other.uri == null : this.uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null item are not, in either order.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // The type travels by its enum name, which valueOf turns back on reading.
        out.writeString(this.type.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow the write order: uri, title, description and type, then artist, album
            // and year. Java evaluates constructor arguments left to right, which keeps the first
            // four in place.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
