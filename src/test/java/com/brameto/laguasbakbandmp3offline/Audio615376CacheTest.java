/*
 * Checks the track list screen together with the audio cache service, with AppHost standing in for
 * the system. One test seeds a leftover per-screen cache file and the shared audio_cache.dat
 * before launch, then expects the two to be merged and the leftover to be deleted. Another seeds
 * downloaded entries whose files are present, absent or flagged, plays a track, and brings the
 * screen back to see the entries corrected. The last test downloads a track from a local stub HTTP
 * server and expects playback to use the cached copy.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import com.brameto.laguasbakbandmp3offline.stubs.StubHttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The track list screen with the audio cache: merge at start, CacheSyncTask, playing the downloaded copy
@RunWith(RobolectricTestRunner.class)
public class Audio615376CacheTest {
    private static final String OLD = "http://old.example/a.mp3", KEPT = "http://kept.example/b.mp3";
    /**
     * Every shadow MediaPlayer created from setUp on is appended in order, so the last entry
     * belongs to the player that the latest tap set up.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Audio615376> controller;
    private StubHttpServer server;

    @Before
    public void setUp() {
        // the registry of caches outlives a test
        AudioCacheService.registerCache("audio_cache.dat", null);
        this.host = new AppHost();
        // The cache service instance that AppHost bound, which is also the one the screen talks
        // to, so the test reads the same state as the screen.
        this.cache = this.host.service(AudioCacheService.class);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.players.add(shadow));
    }

    @After
    public void close() {
        // Every test launches the screen, so controller is set here; only the download test starts
        // a server.
        this.controller.pause().stop().destroy();
        if (this.server != null) {
            this.server.stop();
        }
    }

    /**
     * Writes the map under the given name into the app's files folder, the place where the launch
     * looks for audio_cache.dat and for the leftover screen cache.
     */
    private File write(String name, AudioCacheMap map) throws Exception {
        File file = this.host.app.getFileStreamPath(name);
        map.write(file);
        return file;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so index must be
     * a visible row; settle then runs whatever services the click started.
     */
    private void tap(int index) {
        ((RecyclerView) this.controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index)
                .itemView.performClick();
        this.host.settle();
    }

    @Test
    public void atStartTheSavedScreenCacheIsMergedIntoAudioCacheDatAndDeleted() throws Exception {
        // Both maps hold at most 8 entries and have no deletion listener. OLD is flagged only in
        // the leftover file, and KEPT has a status only in the current file.
        AudioCacheMap saved = new AudioCacheMap(8, null), current = new AudioCacheMap(8, null);
        saved.setItemFlag(OLD, true);
        current.setItemStatus(KEPT, CacheItem.Status.STOPPED);
        File savedFile = write("Audio615376_cache.dat", saved);
        write("audio_cache.dat", current);

        this.controller = this.host.launch(Audio615376.class);

        // After the launch, OLD counts as downloaded both in the bound service and in the map
        // registered for audio_cache.dat, while KEPT keeps the STOPPED status from the current
        // file; the leftover file is gone.
        assertTrue(this.cache.isDownloaded(OLD));
        assertEquals(CacheItem.Status.STOPPED, this.cache.getCacheItem(KEPT).status);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded(OLD));
        assertFalse(savedFile.exists());
    }

    @Test
    public void cacheSyncTaskBringsTheRowsInLineWithTheFilesAndThePlayer_whenTheScreenComesBack() throws Exception {
        // Makes external storage read as mounted before the cache folder is created and used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String there = "http://h.example/there.mp3", gone = "http://h.example/gone.mp3",
                flagged = "http://h.example/flagged.mp3";
        // Four tracks are saved with tone_a.wav first, so tap(0) plays it and the sync should then
        // find it PLAYING.
        TrackMenu.saveTracks(this.host.app, "tone_a.wav", "Tone A", "audio", there, "There", "audio",
                gone, "Gone", "audio", flagged, "Flagged", "audio");
        AudioCacheMap map = new AudioCacheMap(8, null);
        File folder = new File(map.getDirectory());
        folder.mkdirs();
        // Only there.mp3 gets a file on disk. Each of the three entries points at its temp path
        // and is marked DOWNLOADED, so gone has no file behind it and flagged differs only by its
        // flag.
        Files.write(new File(folder, "there.mp3").toPath(), new byte[10]);
        for (String uri : new String[] {there, gone, flagged}) {
            map.setItemPath(uri, map.getTempPath(uri));
            map.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        }
        map.setItemFlag(flagged, true);
        write("audio_cache.dat", map);
        this.controller = this.host.launch(Audio615376.class);
        tap(0);

        // Stopping the screen and then restarting and resuming it is what brings on the sync.
        // Afterwards there stays downloaded, gone drops to NONE, flagged is no longer downloaded,
        // and the playing track shows PLAYING.
        this.controller.pause().stop();
        this.controller.restart().resume();
        this.host.settle();

        assertTrue(this.cache.isDownloaded(there));
        assertEquals(CacheItem.Status.NONE, this.cache.getCacheItem(gone).status);
        assertFalse(this.cache.isDownloaded(flagged));
        assertEquals(CacheItem.Status.PLAYING, this.cache.getCacheItem("tone_a.wav").status);
    }

    @Test
    public void aDownloadedUrlTrackIsPlayedFromItsCachedFile() throws Exception {
        File folder = Files.createTempDirectory("stub").toFile();
        Files.write(new File(folder, "song.mp3").toPath(), new byte[4000]);
        // Port 0 lets the system pick a free port, which is read back through getPort to build the
        // track URL.
        this.server = StubHttpServer.start(0, folder.getPath(), 128, "Song");
        String uri = "http://127.0.0.1:" + this.server.getPort() + "/song.mp3";
        TrackMenu.saveTracks(this.host.app, uri, "Song", "audio");
        this.controller = this.host.launch(Audio615376.class);
        // host.run hands the intent to the same bound AudioCacheService instance and logs its
        // action; settle then runs the services it started, such as the downloader.
        this.host.run(new Intent("com.brameto.laguasbakbandmp3offline.AudioCache.action.DOWNLOAD", null,
                this.host.app, AudioCacheService.class).putExtra("com.brameto.laguasbakbandmp3offline.extra.FROM_URI", uri));
        this.host.settle();
        // The copy's path comes from the map registered for audio_cache.dat; a length of 4000
        // bytes means the whole file was fetched.
        File copy = new File(AudioCacheService.getCache("audio_cache.dat").getFilePath(uri));
        assertEquals(4000, copy.length());

        tap(0);

        // The newest player's data source must be the cached file path, not the HTTP URL, and the
        // audio service must be playing.
        assertEquals(DataSource.toDataSource(copy.getPath()), this.players.get(this.players.size() - 1).getDataSource());
        assertTrue(this.host.service(AudioService.class).isPlaying());
    }
}
