package com.brameto.laguasbakbandmp3offline;

// Tags read from a track
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
}
