package com.brameto.laguasbakbandmp3offline;

import java.io.File;

// What a Downloader fetched: the file, or null when the download failed
public class DownloadResult {
    public final File file;

    public DownloadResult(File file) {
        this.file = file;
    }
}
