/*
 * Holds the counts and song title parsed from a Shoutcast status page; one shared empty instance
 * stands for no data, with zero counts and a blank title.
 */
package com.brameto.laguasbakbandmp3offline;

// A Shoutcast server's status line (its 7.html page).
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public String getSongTitle() {
        return this.songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
