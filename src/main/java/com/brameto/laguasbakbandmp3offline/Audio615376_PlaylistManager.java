/*
 * Runs playlist jobs (load from a named file, expand with tracks from string-array resources, save
 * back to a file) one intent at a time on the IntentService worker thread. Each job records its
 * progress through setStatus, which sets the status field and commits the enum name to shared
 * preferences, so the static readStatus helpers can report it from any context. Results go out as
 * local broadcasts, and successful loads and expands also replace the static currentPlaylist,
 * which later expand and save intents read. An expand therefore needs an earlier successful load.
 * Cancel intents are handled in onStartCommand, so they take effect while a queued job is still
 * running.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.laguasbakbandmp3offline.Playlist.PlaylistExpander;
import com.brameto.laguasbakbandmp3offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Every job ends with at least one local broadcast: loaded, not loaded, expanded, saved, or error,
 * each carrying the file name or playlist id it relates to.
 */
public class Audio615376_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast method, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio615376_PlaylistManager() {
        super("Audio615376_PlaylistManager");
    }

    /**
     * Written by onStartCommand and read by onHandleIntent on the worker thread, hence volatile.
     * Nothing shown resets it, so once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts send this field's name as their
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and expander by each expand, so that a cancel or onDestroy
     * can reach the job in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Builds an explicit ACTION_LOAD intent for this service. Without the max-age extra,
     * onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String resourceFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio615376_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, resourceFileName);

        // If max age is 0 then the playlist will be loaded regardless of how
        // old it might be.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns null when the loader is cancelled or failed, the copy is stale, the file is missing,
     * or reading throws. In the cancelled or failed case no status is set here, so it stays at
     * LOADING from the caller. The time is taken before load, so the age is measured from when
     * loading started.
     */
    private Playlist loadPlaylist(String resourceFileName, long maxAgeMSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                //-- Only use the playlist if it has been loaded successfully.
                final long now = System.currentTimeMillis();
                loader.load(this, resourceFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: maxAgeMSecs 86,400,000 and a timestamp 172,800,000 ms before now
                    // give an age of 172,800,000, which is over the limit, so the status is STALE
                    // and null is returned. A negative age, from a timestamp in the future, is
                    // also STALE. A maxAgeMSecs of 0 skips the check.
                    final long loaderAge = now - loader.timestamp;
                    if (maxAgeMSecs > 0 && (loaderAge < 0 || loaderAge > maxAgeMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Status becomes FRESH and AudioService is told before the caller sends
                        // the loaded broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);

                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ecx) {
                ecx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, from the preferences file named BASE_ACTION.
     * Returns UNKNOWN if nothing has been stored yet. Enum valueOf throws IllegalArgumentException
     * if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(BASE_ACTION, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True while a load or expand job has been started and has not yet recorded another status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio615376_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same as isLoadingOrExpanding, but for the SAVING and EXPANDING states.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio615376_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio615376_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getPreferencesName() {
        return BASE_ACTION;
    }


    /**
     * Prefix for every action and broadcast name here, and also the name of the preferences file
     * that holds the status.
     */
    private static final String BASE_ACTION =
            "com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager";

    private static final String ACTION_LOAD =
            BASE_ACTION + ".action.LOAD";

    /**
     * Preference key whose value is a PlaylistStatus constant name.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BASE_ACTION + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BASE_ACTION + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_SAVE =
            BASE_ACTION + ".action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BASE_ACTION + ".broadcast.PLAYLIST_SAVED";

    private static final String ACTION_EXPAND =
            BASE_ACTION + ".action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BASE_ACTION + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent extra keys; senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the string arrays an expand reads. If an id is missing, onHandleIntent gets
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR =
            BASE_ACTION + ".broadcast.ERROR";


    /**
     * Static, so it outlives each service instance. It is set by successful loads and expands, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * 86,400,000 ms, the maximum age a load uses when its intent has no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 24L * 60 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen here, before any intent reaches onHandleIntent, because the broadcast
        // methods use this without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING, so a save in progress is not cancelled. A
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelState = PlaylistLoader.CancelState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String resourceFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // A null or empty name ends the job at once with ERROR_LOADING and an error
                // broadcast that has no file name.
                if (resourceFileName == null || "".equals(resourceFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(resourceFileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(resourceFileName, maxAge);

                //return immediately if cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(resourceFileName, null);
                    return;
                }

                //load failed
                if (playlist == null) {
                    // The status extra shows why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader reported failure.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, resourceFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return; //load failed
                }

                //broadcast the loaded playlist
                broadcastPlaylistLoad(resourceFileName, playlist);

            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the playlist held in currentPlaylist, not one named by the intent.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                final String playlistId = (playlist != null)
                        ? playlist.id : null;

                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String resourceFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only if the extra is true and the name is not empty. A null name
                // passes this check, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean savePlaylist =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(resourceFileName);

                //load failed
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING); //load failed
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId );
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // getStringArray throws Resources.NotFoundException for an id of 0 or
                            // an unknown id, and nothing here catches it.
                            final String[] fileNames =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // Metadata is copied onto the expander before build, so the built
                            // playlist carries it.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                //return immediately if cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId );
                    return;
                }

                //expanding failed
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId );
                    return;
                }

                //publish the expanded playlist and optionally save it to disk
                setStatus(PlaylistStatus.EXPANDED);
                // broadcastPlaylistExpand stores and announces the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpand(expandedPlaylist);

                if (savePlaylist) {
                    // Runs on the same worker thread after the expanded broadcast, so the status
                    // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, resourceFileName);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String resourceFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at the moment this intent is handled.
                savePlaylist(currentPlaylist, resourceFileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
     * playlist in a new loader and writes it. SAVING is set before the loader is stored, so
     * onDestroy will not cancel the write.
     */
    private void savePlaylist(Playlist playlist, String resourceFileName) {
        //save the updated playlist
        final boolean bad =
                (playlist == null || resourceFileName == null || "".equals(resourceFileName));
        if (bad) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(resourceFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, resourceFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(resourceFileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(resourceFileName, null);
        }
    }

    /**
     * The status name is always included. Load and save errors pass the file name, and expand
     * errors pass the playlist id; a null argument leaves that extra out.
     */
    private void broadcastError(String resourceFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (resourceFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, resourceFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String resourceFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, resourceFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist sees
     * the new playlist.
     */
    private void broadcastPlaylistLoad(String resourceFileName, Playlist playlist) {
        if (playlist != null) { //load succeeded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, resourceFileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Replaces currentPlaylist with the expanded playlist before announcing its id.
     */
    private void broadcastPlaylistExpand(Playlist playlist) {
        if (playlist != null) { //expand succeeded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The field and the preference are always updated together. Both readStatus callers and the
     * broadcast extras depend on them matching.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(KEY_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(BASE_ACTION, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private static final String ACTION_CANCEL =
            BASE_ACTION + ".action.CANCEL";


    /**
     * Runs on the main thread as soon as an intent is delivered, unlike onHandleIntent, which
     * waits until the job in progress finishes. That is why cancel acts here. The cancel intent is
     * still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = PlaylistLoader.CancelState.CANCELLED;  //stop the loader immediately
                }

                if (expander != null) {
                    expander.cancel(); //stop the expander immediately
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // that is pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
