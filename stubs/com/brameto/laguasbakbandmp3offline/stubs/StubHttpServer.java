/*
 * Stand-in for the remote servers the app talks to: the hosts of the audio files and playlists (.m3u, .pls)
 * and a Shoutcast live stream with its 7.html status page. It binds 127.0.0.1 only.
 *
 *   java stubs/com/brameto/laguasbakbandmp3offline/stubs/StubHttpServer.java <port> <folder> [bitrate] [songTitle]
 *
 * GET /<file>  a file of <folder> (Content-Type by extension), 404 otherwise
 * GET /stream  endless audio/mpeg (silent MPEG frames) to each client
 * GET /7.html  <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 * Tests: StubHttpServer.start(0, folder, bitrate, songTitle), getPort(), stop().
 */
package com.brameto.laguasbakbandmp3offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubHttpServer {

    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final int bitrate;
    private final String songTitle;
    private final Set<String> addresses = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peak;

    private StubHttpServer(int port, File folder, int bitrate, String songTitle) throws IOException {
        this.folder = folder;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(this.executor);
        this.server.start();
    }

    public static StubHttpServer start(int port, String folder, int bitrate, String songTitle) throws IOException {
        return new StubHttpServer(port, new File(folder), bitrate, songTitle);
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StubHttpServer <port> <folder> [bitrate] [songTitle]");
            System.exit(2);
        }
        StubHttpServer stub = start(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? Integer.parseInt(args[2]) : 128, args.length > 3 ? args[3] : "");
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + stub.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/stream".equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path)) {
                String status;
                synchronized (this) {
                    // The second field is fixed at 1 here, while Shoutcast reports the stream's
                    // real status.
                    status = this.listeners + ",1," + this.peak + "," + MAX_LISTENERS + "," + this.addresses.size()
                            + "," + this.bitrate + "," + this.songTitle;
                }
                send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(this.folder, path);
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    // Silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz: 417 bytes, 26 ms each) until the client goes away
    private void stream(HttpExchange exchange) throws IOException {
        // Listeners past MAX_LISTENERS are still accepted, unlike Shoutcast, which turns away
        // listeners once its maximum is reached; the limit is only reported in 7.html.
        synchronized (this) {
            this.listeners++;
            this.peak = Math.max(this.peak, this.listeners);
            this.addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] frames = new byte[417 * 10];
            for (int i = 0; i < frames.length; i += 417) {
                frames[i] = (byte) 0xFF;
                frames[i + 1] = (byte) 0xFB;
                frames[i + 2] = (byte) 0x90;
                frames[i + 3] = (byte) 0x64;
            }
            // Only Content-Type is set, without the icy- headers that a Shoutcast server sends
            // with its stream.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(frames);
                out.flush();
                Thread.sleep(260);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                this.listeners--;
            }
        }
    }
}
