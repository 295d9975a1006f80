/*
 * Runs three IntentService playlist managers one intent at a time by calling onHandleIntent on the
 * test thread, and records each local broadcast they send as "ACTION" or "ACTION/STATUS". start
 * must run first: it builds a fresh AppHost and service, sets the manager's action prefix and
 * registers a receiver for five broadcast actions under that prefix. handle clears the record,
 * runs one intent, drains the main looper so the broadcasts arrive, and joins what came. cycle is
 * the scenario all three managers share: failures with no current playlist, then expand and save,
 * save again with changed modes, and load back from the file.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The three playlist managers, by intent, as their workers run them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.brameto.laguasbakbandmp3offline.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Every intent from intent() carries this filename; a test that needs another name puts the
     * FILENAME extra again, which replaces this one.
     */
    private static final String FILE = "Audio615376_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in start; handle clears it first, so each call returns
     * only the broadcasts of its own intent.
     */
    private final List<String> sent = new ArrayList<>();
    private IntentService service;
    /**
     * Set by start and read by the receiver, which cuts this prefix off each action it gets.
     */
    private String prefix;
    private AppHost host;

    private void start(Class<? extends IntentService> manager, String name) {
        // a fresh LocalBroadcastManager (screens left open by other tests would receive the broadcasts) and AudioService
        host = new AppHost();
        // create() runs onCreate only, so no intent is queued; handle then feeds intents one by
        // one on the test thread.
        service = Robolectric.buildIntentService(manager).create().get();
        prefix = PKG + name + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter lists all of that intent's categories, so
        // broadcasts that carry the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The extra 10 characters are "broadcast.", so ".../broadcast.ERROR" with status
                // ERROR_SAVING is recorded as "ERROR/ERROR_SAVING", and one without a status as
                // just "PLAYLIST_SAVED".
                sent.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? "/" + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // The four resource arrays give the file, title, description and type of each track;
        // SAVE_AFTER_EXPANDING is why a successful expand is followed by PLAYLIST_SAVED in cycle.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio615376_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio615376_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio615376_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio615376_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Handles one intent as the worker thread does; returns the broadcasts sent ("ACTION/STATUS"). */
    private String handle(Intent intent) {
        sent.clear();
        // onHandleIntent is protected, so it is reached by reflection; the intent is handled
        // synchronously, before the looper is idled.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // the receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(",", sent);
    }

    /** The empty playlist Audio615376 hands to the manager before an expand. */
    private Playlist pending() {
        // No tracks are added, so build returns an empty playlist; each call makes a new object,
        // and cycle later uses one only for its id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio615376/playlist_0";
        expander.imageUrl = "cover.png";
        expander.tags = "tones";
        return expander.build();
    }

    /**
     * Renders each track as "uri:title:type " so two playlists' track lists can be compared as one
     * string.
     */
    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(item.uri).append(':').append(item.title).append(':').append(item.type).append(' ');
        }
        return text.toString();
    }

    /** Errors, then the startup path: LOAD (none), EXPAND and save, SAVE with new modes, LOAD the file. */
    private Playlist cycle(Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        // With no current playlist, expand and save both fail, as does a load with an empty
        // filename; the load of FILE runs before any save, so no file exists yet and it reports
        // NOT_FOUND.
        setCurrent.accept(null);
        assertEquals("ERROR/ERROR_LOADING", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals("ERROR/ERROR_EXPANDING", handle(expandIntent()));
        assertEquals("ERROR/ERROR_SAVING", handle(intent("SAVE")));
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", handle(intent("LOAD")));

        setCurrent.accept(pending());
        // AudioService waits for this playlist to play its second track
        AudioService audioService = host.service(AudioService.class);
        // The play request names track index 1 of the pending playlist's id; once the expand
        // finishes, the service has taken the expanded playlist and sits on its second track,
        // "Tone B".
        audioService.onStartCommand(new Intent(audioService.getPlayAction()).putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYLIST_ID", pending().id), 0, 1);
        assertEquals("PLAYLIST_EXPANDED,PLAYLIST_SAVED", handle(expandIntent()));
        Playlist expanded = current.get();
        assertEquals(expanded, audioService.getPlaylist());
        assertEquals("Tone B", audioService.getCurrentItem().title);
        assertEquals("tone_a.wav:Tone A:AUDIO tone_b.wav:Tone B:AUDIO tone_c.wav:Tone C:AUDIO tone_d.wav:Tone D:AUDIO ",
                tracks(expanded));
        // Repeat mode, shuffle mode, current index and an artist are changed after the expand, so
        // the load below proves that SAVE writes each of them.
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.setCurrentIndex(2);
        expanded.getItem(0).artist = "Ann";
        assertEquals("PLAYLIST_SAVED", handle(intent("SAVE")));

        // Clearing the current playlist first makes the LOAD read everything back from the file,
        // not reuse the object in memory.
        setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED", handle(intent("LOAD")));
        Playlist loaded = current.get();
        assertTrue(loaded.matches(expanded));
        assertEquals(tracks(expanded), tracks(loaded));
        // The description came from the resource array during the expand, and it survives the save
        // and load.
        assertEquals("A one-second 440 Hz tone", loaded.getItem(0).description);
        assertEquals("Ann", loaded.getItem(0).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        return loaded;
    }

    @Test
    public void audio615376ManagerLoadsExpandsAndSaves() {
        start(Audio615376_PlaylistManager.class, "Audio615376");
        // The static setter and getter are passed as method references, so one cycle serves
        // managers that share no type.
        Playlist loaded = cycle(Audio615376_PlaylistManager::setCurrentPlaylist, Audio615376_PlaylistManager::getCurrentPlaylist);
        assertEquals("cover.png", loaded.imageUrl);
        assertEquals(PlaylistStatus.FRESH, Audio615376_PlaylistManager.readStatus(app));
    }

    @Test
    public void aa2450fe49ManagerLoadsExpandsAndSavesKeepingTags() {
        start(Audioplayer_1591473387_aa2450fe49_PlaylistManager.class, "Audioplayer_1591473387_aa2450fe49");
        Playlist loaded = cycle(Audioplayer_1591473387_aa2450fe49_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1591473387_aa2450fe49_PlaylistManager::getCurrentPlaylist);
        assertEquals("tones", loaded.tags);
        // This manager keeps its status in its own SharedPreferences under "STATUS"; after the
        // last load it reads "FRESH".
        assertEquals("FRESH", app.getSharedPreferences(Audioplayer_1591473387_aa2450fe49_PlaylistManager.getPreferencesName(), 0)
                .getString("STATUS", null));
        // Tags come back after the round trip but the image URL is null for this manager, while
        // the third manager keeps the image and loses the tags.
        assertEquals(null, loaded.imageUrl);
    }

    @Test
    public void d258ed1da9ManagerLoadsExpandsAndSavesKeepingImage() {
        start(Audioplayer_1591473649_d258ed1da9_PlaylistManager.class, "Audioplayer_1591473649_d258ed1da9");
        Playlist loaded = cycle(Audioplayer_1591473649_d258ed1da9_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1591473649_d258ed1da9_PlaylistManager::getCurrentPlaylist);
        assertEquals("cover.png", loaded.imageUrl);
        assertEquals(null, loaded.tags);
    }

    @Test
    public void loadRejectsStaleAndUnreadableFiles() throws Exception {
        start(Audio615376_PlaylistManager.class, "Audio615376");
        // The playlist file is written directly; the 5 ms sleep makes it older than the 1 ms
        // MAX_AGE_MILLISECS, so the load reports STALE.
        new Playlist.PlaylistLoader(pending()).save(app, FILE);
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // Mode 0 truncates the file, leaving content that is not a playlist.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("<html>".getBytes());
        }
        // the loader failed without an exception: the status stays LOADING
        assertEquals("PLAYLIST_NOT_LOADED/LOADING", handle(intent("LOAD")));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpand() {
        start(Audio615376_PlaylistManager.class, "Audio615376");
        // CANCEL goes through onStartCommand as a real start would; setting a current playlist
        // before the expand makes its error a cancellation, not the missing-playlist
        // ERROR_EXPANDING seen in cycle.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals("ERROR/CANCELLED_LOADING", handle(intent("LOAD")));
        Audio615376_PlaylistManager.setCurrentPlaylist(pending());
        assertEquals("ERROR/CANCELLED_EXPANDING", handle(expandIntent()));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // No start call is needed: the status helpers are static and read through the context, and
        // with nothing stored the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio615376_PlaylistManager.readStatus(app));
        SharedPreferences prefs = app.getSharedPreferences(Audio615376_PlaylistManager.getPreferencesName(), 0);
        StringBuilder text = new StringBuilder();
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // commit writes at once, so readStatus on the next line sees the new value.
            prefs.edit().putString("STATUS", status.name()).commit();
            text.append(Audio615376_PlaylistManager.readStatus(app)).append(':')
                    .append(Audio615376_PlaylistManager.isLoadingOrExpanding(app) ? "L" : "")
                    .append(Audio615376_PlaylistManager.isSavingOrExpanding(app) ? "S" : "")
                    .append(Audio615376_PlaylistManager.isExpanding(app) ? "E" : "").append(' ');
        }
        // Each entry is the status, then L, S or E for each helper that returned true: LOADING
        // counts only as loading, EXPANDING counts for all three helpers, SAVING only as saving,
        // and SAVED for none.
        assertEquals("LOADING:L EXPANDING:LSE SAVING:S SAVED: ", text.toString());
    }
}
