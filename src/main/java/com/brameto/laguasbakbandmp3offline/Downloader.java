/*
 * doInBackground makes one HTTP GET and copies the body into the given file, wrapping that file,
 * or null, in a DownloadResult. onPostExecute then passes it on. Because onStatus is called from
 * the background thread, listeners must not touch views there.
 */
package com.brameto.laguasbakbandmp3offline;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a URL into a file in the background; a failure is told through onStatus (-3: the server refused, -1: I/O error)
// before onResult, which comes on the main thread
public class Downloader extends AsyncTask<Void, Void, DownloadResult> {

    public interface ResultListener {
        void onResult(DownloadResult result);

        void onStatus(String message, int status);
    }

    private final String url;
    private final File file;
    private final ResultListener listener;

    public Downloader(String url, File file, ResultListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
            try {
                int code = connection.getResponseCode();
                // Only 200 counts as success; any other code, including a redirect the connection
                // did not follow, fails with -3 and a text made of the code, message and URL.
                if (code != HttpURLConnection.HTTP_OK) {
                    this.listener.onStatus(code + " " + connection.getResponseMessage() + ": " + this.url, -3);
                    return new DownloadResult(null);
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(this.file);
                try {
                    byte[] buffer = new byte[8192];
                    // isCancelled is checked before each 8 KB read, so a cancel stops the copy at
                    // the next chunk; the cancelled task then gets no onPostExecute.
                    for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                return new DownloadResult(this.file);
            } finally {
                // disconnect runs on every path, including the early return after a refusal.
                connection.disconnect();
            }
        } catch (IOException e) {
            // e.toString keeps the exception class with its message, so a failure whose message is
            // null still has text.
            this.listener.onStatus(e.toString(), -1);
            return new DownloadResult(null);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        this.listener.onResult(result);
    }
}
