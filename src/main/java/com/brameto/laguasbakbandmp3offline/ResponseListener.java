package com.brameto.laguasbakbandmp3offline;

// Receives the tags read from a track
public interface ResponseListener {
    void onResponse(TrackInfo trackInfo);
}
