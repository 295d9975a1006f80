package com.brameto.laguasbakbandmp3offline;

// Where tracks are played from: streamed from their address, or from the downloaded copy
public enum PlaybackSource {
    STREAM,
    DOWNLOAD
}
