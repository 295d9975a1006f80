/*
 * onStartCommand sees each intent when it arrives and records CANCEL times in a concurrent map.
 * Meanwhile onHandleIntent works through the queued requests one at a time on the worker thread
 * and checks that map before connecting, before each read and before renaming. Data goes to a
 * .part file next to TO_PATH, and only a finished, uncancelled copy is renamed into place. Every
 * broadcast echoes the request's FROM_URI, TO_PATH, autoplay extras and cache filename so
 * receivers can match it to their item.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads extra.FROM_URI to extra.TO_PATH, one request after the other, and reports it by local broadcasts
// DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. action.CANCEL stops the downloads of its FROM_URI
// asked for before its TIMESTAMP, running or still queued.
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.brameto.laguasbakbandmp3offline.extra.";
    private static final String CANCEL = "com.brameto.laguasbakbandmp3offline.FileDownloader.action.CANCEL";

    // FROM_URI -> TIMESTAMP of its last CANCEL
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once: the intents themselves are handled in turn
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // A later CANCEL for the same URI replaces the earlier time, and a missing TIMESTAMP
            // counts as 0.
            this.cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The super call also queues CANCEL intents for onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel applies when its timestamp is at or after the request's own. A request stamped
        // 1000 is stopped by cancels stamped 1000 or 1500 but not 900, so a retry made after a
        // cancel still runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    /**
     * Byte counts go into the intent only when what is PROGRESS; for the other kinds the bytes and
     * total arguments are not sent.
     */
    private void send(Intent request, String what, String errorMessage, long bytes, long total) {
        Intent intent = new Intent("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra for the generic getParcelableExtra
        // result.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        if ("PROGRESS".equals(what)) {
            intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        }
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A CANCEL has already taken effect in onStartCommand, and the service may pass a null
        // intent when it is restarted.
        if (request == null || CANCEL.equals(request.getAction())) {
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // Written beside the target and renamed once complete
        File part = new File(toPath + ".part");
        // The result stays CANCELLED unless the copy completes or fails, so a request cancelled
        // before it starts reports CANCELLED without any network access.
        String result = "CANCELLED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            if (!isCancelled(request)) {
                connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_error_http, code, connection.getResponseMessage()));
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // The media type is compared without its parameters and in lower case, so
                // "Text/HTML; charset=utf-8" is looked up as "text/html" in the refused list.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException(getString(R.string.download_error_type, type));
                }
                // getContentLength gives -1 when the server sends no length.
                long total = connection.getContentLength();
                send(request, "DOWNLOADING", null, 0, total);
                // Has the system make the app's external folder (apps may not, from Android 11)
                getExternalFilesDir(null);
                // The mkdirs result is not checked; if the folder can't be made, FileOutputStream
                // throws and the request ends as ERROR.
                part.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long bytes = 0;
                    long lastProgressTime = 0;
                    int count;
                    // Cancellation is checked again before each 16 KB read, so a CANCEL that
                    // arrives mid-download stops it within one chunk.
                    while (!isCancelled(request) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        // PROGRESS is limited to one broadcast every 500 ms, and because
                        // lastProgressTime starts at 0 the first chunk always sends one.
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            send(request, "PROGRESS", null, bytes, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancel during the copy leaves the result CANCELLED, and a failed rename gives
                // ERROR with no message.
                if (!isCancelled(request)) {
                    result = part.renameTo(new File(toPath)) ? "DOWNLOADED" : "ERROR";
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            // getMessage can be null, and then the ERROR broadcast carries no message extra.
            errorMessage = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists; on every other path this
            // removes the partial data.
            part.delete();
        }
        // When the request returns normally, exactly one final broadcast goes out: DOWNLOADED,
        // CANCELLED or ERROR.
        send(request, result, errorMessage, 0, 0);
    }
}
