/*
 * Drives AudioCacheService by itself against a stub HTTP server that serves two audio files of
 * known size and an HTML page. Each helper service it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) is built by hand and given the intent the service started.
 * AsyncTasks run on the calling thread. A receiver on a fresh LocalBroadcastManager records each
 * downloader, cache and loader broadcast, so tests idle the main looper and then look the
 * broadcasts up by action. Tear-down stops the server, destroys the service and unregisters the
 * receiver.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.laguasbakbandmp3offline.stubs.StubHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action and extra name used in these tests.
     */
    private static final String P = "com.brameto.laguasbakbandmp3offline.";
    private Application app;
    private StubHttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Stays -1 until a PROGRESS broadcast arrives; it then holds the progress value that the
     * download notification showed at that moment.
     */
    private int notifiedProgress = -1;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // Drops the shared LocalBroadcastManager, so receivers registered by earlier tests receive
        // nothing here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        File folder = Files.createTempDirectory("stub").toFile();
        // The file sizes come back later as the downloader's total bytes and as the length of the
        // cached copy.
        Files.write(new File(folder, "tone.mp3").toPath(), new byte[40000]);
        Files.write(new File(folder, "lime.mp3").toPath(), new byte[20000]);
        Files.write(new File(folder, "page.html").toPath(), "<p>no</p>".getBytes());
        this.server = StubHttpServer.start(0, folder.getPath(), 128, "Song");
        this.url = "http://127.0.0.1:" + this.server.getPort() + "/";
        // Runnable::run executes AsyncTask work at once on the calling thread, so its results are
        // in place by the next looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        this.service = this.controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent matches the filter only if the filter lists every category the intent carries,
        // so the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheServiceTest.this.broadcasts.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The notification is read during progress because it is gone once the
                    // download finishes.
                    AudioCacheServiceTest.this.notifiedProgress = shadowOf(manager())
                            .getNotification(R.id.audio_download_notification).extras.getInt("android.progress");
                }
            }
        }, filter);
    }

    // The broadcast manager outlives a test: its receivers must go
    @After
    public void tearDown() {
        this.server.stop();
        this.controller.destroy();
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
    }

    private NotificationManager manager() {
        return (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void idle() {
        // LocalBroadcastManager delivers broadcasts through a main-thread handler, so they reach
        // the recorder only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The next service started for cls (others skipped)
    private Intent started(Class<?> cls) {
        Intent intent;
        // Each call takes started intents off the queue. Intents for other classes are dropped for
        // good, and null comes back once the queue is empty.
        do {
            intent = shadowOf(this.app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    // The download runs here; a CANCEL is noted as it arrives, before the download's turn
    private void runDownloader(Intent download, Intent... cancels) {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        for (Intent cancel : cancels) {
            downloader.onStartCommand(cancel, 0, 1);
        }
        // onHandleIntent runs on the test thread, so the whole download ends before idle delivers
        // its broadcasts.
        downloader.onHandleIntent(download);
        idle();
    }

    private Intent received(String action) {
        // Returns the first recorded broadcast with the given action, or null when none was
        // recorded.
        for (Intent intent : this.broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadByIntent_fetchesIntoTheCacheAndAutoplays() throws Exception {
        String uri = this.url + "tone.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, this.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        // Right after the start the item is QUEUED, before any downloader has run.
        this.service.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.Status.QUEUED, this.service.getCacheItem(uri).status);
        Intent request = started(FileDownloader.class);
        // The downloader request asks the server for audio types only.
        assertEquals("audio/*", request.getStringExtra(P + "extra.ACCEPT_HEADER"));

        runDownloader(request);

        Intent progress = received("FileDownloader.broadcast.PROGRESS");
        // The total comes from the served file size, and at least one progress step carried a
        // positive byte count.
        assertEquals(40000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) > 0);
        assertNotNull(received("FileDownloader.broadcast.DOWNLOADING"));
        File file = new File(this.service.getFilePath(uri));
        assertEquals(new File(this.service.getCacheDirectory(), "tone.mp3"), file);
        assertEquals(40000, file.length());
        assertTrue(this.service.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getCacheItem(uri).status);
        assertEquals(uri, received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The autoplay PendingIntent ends up as an ordinary broadcast recorded by the shadow
        // application, not by the local manager.
        assertEquals("test.AUTOPLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
        assertTrue(this.notifiedProgress > 0);
        assertNull(shadowOf(manager()).getNotification(R.id.audio_download_notification));

        // Asked again: the copy is there
        assertTrue(this.service.download(uri));
        idle();
        assertNotNull(received("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // A second request for a downloaded track answers ALREADY_IN_CACHE, sets READY, and starts
        // no downloader.
        assertEquals(CacheItem.Status.READY, this.service.getCacheItem(uri).status);
        assertNull(started(FileDownloader.class));
    }

    // Each download's save runs to its end, so the next one is not held back
    private void runSaver() {
        // Builds a saver, hands it the next started saver intent, and idles for its broadcasts.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        idle();
    }

    @Test
    public void downloadAlreadyInCache_leavesNoForegroundAndTheNextDownloadIsSaved() throws Exception {
        // Makes audio_cache.dat the current cache file, so the saver writes there and the file can
        // be read back at the end.
        this.service.setCurrent("audio_cache.dat");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", this.url + "tone.mp3");
        this.service.onStartCommand(download, 0, 1);
        runDownloader(started(FileDownloader.class));
        runSaver();
        // The same intent again, with a new start id; the copy already exists.
        this.service.onStartCommand(download, 0, 2);
        idle();
        assertNotNull(received("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(manager()).getNotification(R.id.audio_download_notification));

        // new Intent(download) copies the action and extras, and only FROM_URI is replaced, so
        // lime.mp3 is downloaded in the same way.
        this.service.onStartCommand(new Intent(download).putExtra(P + "extra.FROM_URI", this.url + "lime.mp3"), 0, 3);
        runDownloader(started(FileDownloader.class));
        runSaver();
        assertNull(shadowOf(manager()).getNotification(R.id.audio_download_notification));
        // Reading the saved file shows that the second download reached disk as well as memory.
        assertTrue(AudioCacheMap.read(this.app.getFileStreamPath("audio_cache.dat")).isDownloaded(this.url + "lime.mp3"));
    }

    @Test
    public void cancelDownload_stopsTheQueuedDownload() {
        String uri = this.url + "tone.mp3";
        this.service.download(uri);
        Intent request = started(FileDownloader.class);
        this.service.cancelDownload(uri);
        // Cancelling a queued download starts FileDownloader again with a CANCEL action.
        Intent cancel = started(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());

        // The cancel is handed to the downloader before the download itself is handled.
        runDownloader(request, cancel);

        assertNotNull(received("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, this.service.getCacheItem(uri).status);
        // The cancelled download leaves no file at the cache path.
        assertFalse(new File(this.service.getFilePath(uri)).exists());
    }

    @Test
    public void serverErrorsAndRefusedTypes_endInErrorWithTheirMessage() {
        // missing.mp3 is not in the served folder, so the server answers 404; page.html is served
        // as text/html, which the downloader refuses.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            this.service.download(this.url + name);
            runDownloader(started(FileDownloader.class));
            assertEquals(CacheItem.Status.ERROR, this.service.getCacheItem(this.url + name).status);
        }
        List<String> messages = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            if ((P + "AudioCache.broadcast.ERROR").equals(intent.getAction())) {
                messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        // The messages come in the loop's order: the 404 first, then the refused content type.
        assertEquals(List.of("Download failed: 404 Not Found", "Download refused: the server sent text/html"), messages);
    }

    @Test
    public void delete_removesTheFileOrTellsItCannot() throws Exception {
        // The folder is created by hand because no download has created it yet.
        File folder = new File(this.service.getCacheDirectory());
        folder.mkdirs();
        String[] uris = {this.url + "a.mp3", this.url + "b.mp3"};
        for (String uri : uris) {
            this.service.setItemFlag(uri, true);
        }
        // a.mp3 is a plain file; b.mp3 is made a folder below.
        Files.write(new File(folder, "a.mp3").toPath(), new byte[10]);
        // A folder with something in it can't be deleted
        new File(folder, "b.mp3/x").mkdirs();

        // One deletion goes through a DELETE intent and the other through a direct call, so both
        // paths are covered.
        this.service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uris[0]), 0, 1);
        this.service.deleteFile(uris[1]);
        idle();

        assertFalse(new File(folder, "a.mp3").exists());
        assertFalse(this.service.isDownloaded(uris[0]));
        assertEquals(uris[0], received("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals("Unable to delete " + new File(folder, "b.mp3"),
                received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The failed deletion leaves b.mp3 marked as downloaded.
        assertTrue(this.service.isDownloaded(uris[1]));
    }

    @Test
    public void saveAndLoadCache_roundTripThroughTheFilesFolder() {
        this.service.setCurrent("round.dat");
        this.service.setItemFlag("k", true);
        // Progress 1234 and PAUSED are set here so both can be read back after the round trip.
        this.service.updateItem("k", 1234, CacheItem.Status.PAUSED);
        this.service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        idle();
        assertEquals("round.dat", received("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(this.app.getFileStreamPath("round.dat").exists());

        // The first service is destroyed, and the entry registered for round.dat is set to null
        // before a second service is built, so the checks below depend on the loader reading the
        // file.
        this.controller.destroy();
        AudioCacheService.registerCache("round.dat", null);
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService loaded = this.controller.get();
        // setCurrent on the new service starts a loader, which is then built and run by hand.
        loaded.setCurrent("round.dat");
        AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(started(AudioCacheLoader.class));
        idle();
        assertNotNull(received("AudioCache.broadcast.LOADED"));
        CacheItem item = loaded.getCacheItem("k");
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(1234, item.progress);

        // Asking for a file that does not exist ends in FILE_NOT_FOUND, carrying the requested
        // name.
        loaded.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"), 0, 1);
        loader.onHandleIntent(started(AudioCacheLoader.class));
        idle();
        assertEquals("none.dat", received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void mergeAndDeleteFile_takesInTheOldCacheOnce() throws Exception {
        // Writes an old-format cache file holding one flagged entry, old, with room for 8.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemFlag("old", true);
        old.write(this.app.getFileStreamPath("old_cache.dat"));
        this.service.setCurrent("merged.dat");
        this.service.setItemStatus("new", CacheItem.Status.QUEUED);
        // The loader started by setCurrent is skipped, so the next loader taken is the one started
        // by the merge.
        started(AudioCacheLoader.class);

        this.service.mergeAndDeleteFile("old_cache.dat");
        Intent load = started(AudioCacheLoader.class);
        // The loader's intent carries MERGE_AND_DELETE set to true.
        assertTrue(load.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        idle();

        // The old entry is taken in, the in-memory QUEUED entry survives, the registered map for
        // merged.dat has it too, and the old file is deleted.
        assertTrue(this.service.isDownloaded("old"));
        assertEquals(CacheItem.Status.QUEUED, this.service.getCacheItem("new").status);
        assertTrue(AudioCacheService.getCache("merged.dat").isDownloaded("old"));
        assertFalse(this.app.getFileStreamPath("old_cache.dat").exists());
        this.service.mergeAndDeleteFile("old_cache.dat");
        // Once the old file is gone, a second merge request starts no loader.
        assertNull(started(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFile_isRecordedByTheUpdater() throws Exception {
        String uri = this.url + "tone.mp3";
        this.service.setCurrent("first.dat");
        this.service.download(uri);
        Intent request = started(FileDownloader.class);
        // The current file changes while the download is still pending, so its result belongs to
        // first.dat rather than the current map.
        this.service.setCurrent("second.dat");

        runDownloader(request);
        // The finished download is handed to AudioCacheUpdater with SET_DOWNLOADED instead of
        // being written into the current map.
        Intent update = started(AudioCacheUpdater.class);
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(update);
        idle();

        // second.dat never learns of the track, while first.dat on disk records it as downloaded.
        assertFalse(this.service.isCached(uri));
        assertTrue(AudioCacheMap.read(this.app.getFileStreamPath("first.dat")).isDownloaded(uri));
        assertEquals(uri, received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void fullCacheMap_dropsTheEldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map that holds at most 2 entries, whose listener records each deletion as source, path
        // and success flag.
        AudioCacheMap cache = new AudioCacheMap(2, (fromPath, path, ok) -> deleted.add(fromPath + " " + path + " " + ok));
        File file = File.createTempFile("first", ".mp3");
        cache.setItemPath("a", file.getPath());
        cache.setItemPath("b", "");
        // The third entry pushes out the eldest, a; b has an empty path.
        cache.setItemStatus("c", CacheItem.Status.QUEUED);
        // Idling before the checks lets any deletion work posted to the main looper finish.
        idle();

        assertFalse(cache.isCached("a"));
        assertTrue(cache.isCached("b") && cache.isCached("c"));
        assertFalse(file.exists());
        // Only a is evicted; its file is deleted and the listener reports it once, with success
        // true.
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
    }
}
