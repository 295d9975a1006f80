/*
 * Runs playlist work queued as intents on IntentService's single worker thread. A load reads a
 * playlist file and may reject it by age. An expand rebuilds the shared current playlist with
 * tracks from string-array resources and may then save it. A save writes the current playlist to a
 * file. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static query methods can read it from any context, and every outcome is
 * reported by a local broadcast. Load and expand replace the static currentPlaylist, and expand
 * and save read it, so an expand or save only has something to work on after a successful load or
 * a call to setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread,
 * which is why the loader, the expander and the cancelled flag are volatile.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous loading, expanding and saving of
 * {@link Playlist} objects in a background thread.  <p>Work is requested through Intents whose
 * actions start with the prefix returned by {@link #getPrefix()}: {@code action.LOAD},
 * {@code action.EXPAND}, {@code action.SAVE} and {@code action.CANCEL}.</p>
 * <p>This service broadcasts its results locally with the actions
 * {@code broadcast.PLAYLIST_LOADED}, {@code broadcast.PLAYLIST_NOT_LOADED},
 * {@code broadcast.PLAYLIST_EXPANDED}, {@code broadcast.PLAYLIST_SAVED} and
 * {@code broadcast.ERROR}.  The status of the last action is kept in shared preferences.</p>
 * <p>Listeners should register the appropriate actions in order to receive these
 * notifications.</p>
 */
public class Audioplayer_1591473649_d258ed1da9_PlaylistManager extends IntentService {

    /*
     * Actions -- used to inform receivers of broadcast notifications of Playlist events
     */
    /**
     * <p>Action parameter for the intent broadcast upon the successful loading of a {@code
     * Playlist} object, signifying that the {@code Playlist} is available.</p>
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * <p> Action parameter for the intent broadcast upon the successful expanding of a {@code
     * Playlist} object, signifying that the {@code Playlist} is available.</p>
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * <p> Action parameter for the intent broadcast upon the successful saving of a {@code
     * Playlist} object.</p>
     */
    private static final String ACTION_PLAYLIST_SAVED =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * <p>Action parameter for the intent notifying interested receivers that a load completed
     * without producing a Playlist object.</p>
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * <p>Action parameter for the intent notifying interested receivers that an action failed or
     * was cancelled.</p>
     */
    private static final String ACTION_PLAYLIST_ERROR =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.broadcast.ERROR";

    /*
     * Extras -- used as keys to retrieve various parameters included in intents
     */
    private static final String EXTRA_FILENAME =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_ARRAY_RES_ID =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_RES_ID =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries Playlist.id in the loaded and expanded broadcasts, and in error broadcasts when an
     * id is known.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the PlaylistStatus name as read from the status field at the moment the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read only by the load action; when the extra is absent, onHandleIntent uses a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Preference keys
     */
    private static final String PREFERENCE_FILENAME =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager";
    /**
     * Key within the PREFERENCE_FILENAME preferences; its value is PlaylistStatus.name(), which
     * readStatus turns back into the enum with valueOf.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /*
     * Private Actions -- used internally to instruct the Service as to which operation to perform
     * via Intents.
     */
    private static final String ACTION_CANCEL =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD   =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   =
            "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.action.SAVE";

    /**
     * Static, so it is shared by every instance and by callers of the static accessors, and it
     * outlives the service, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load or save. It is a field rather than a local so that onStartCommand and
     * onDestroy, running on the main thread, can mark the running work cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences. broadcastError and the not-loaded broadcast
     * read this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1591473649_d258ed1da9_PlaylistManager() {
        super("Audioplayer_1591473649_d258ed1da9_PlaylistManager");
    }

    /**
     * <p>Helper method that creates the Intent making this service load the playlist file
     * specified by the filename parameter, with the aging check disabled.</p>
     * @param context the context used to target this service.
     * @param filename the name of the file holding the playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing the class makes the intent explicit, so it reaches this service whatever intent
        // filters exist.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591473649_d258ed1da9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist; without this extra, onHandleIntent would
        // apply a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * <p>Loads the playlist specified by the filename parameter and returns it.</p>
     * @param filename the name of the file holding the playlist to load.
     * @param maxAgeMilliSecs the maximum age in milliseconds of the file.  If the file is
     *                        older than this number of milliseconds from the current system time,
     *                        the file is ignored.  Otherwise, normal processing ensues.  A value <=
     *                        zero disables the aging check.
     * @return the corresponding {@code Playlist} object or null in case of error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves playlist null and sets no status here, so
                // status stays at whatever the caller set, which is LOADING for the load action.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the start of this load back to the loader's timestamp.
                    // For example, start 10,000 and timestamp 4,000 give diff 6,000: the file is
                    // accepted with a limit of 6,000 or more, or with a limit of zero or less, and
                    // is STALE with a limit of 5,000. A negative diff is also STALE unless the
                    // check is disabled.
                    long diff = start - loader.timestamp;
                    if ((maxAgeMilliSecs <= 0) || ((diff >= 0) && (diff <= maxAgeMilliSecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * <p>Reads and returns the status of the last Playlist action performed by the
     * PlaylistManager.</p>
     * @param contextWrapper the ContextWrapper providing access to the shared preferences used to
     *                       store the status of the current PlaylistManager.
     * @return the {@link PlaylistStatus} value reflecting the status of the last action, or
     * {@code PlaylistStatus.UNKNOWN} if it could not be established.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored value is parsed back by its enum name, matching
        // what putStatus writes.
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
            String statusString = preferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * <p>Returns the common prefix for the intents handled by this service.</p>
     * @return a String with the prefix, not including "action" or "broadcast".
     */
    public static String getPrefix() {
        // The action and broadcast constants all start with this string followed by "action." or
        // "broadcast."; the extra keys use a shorter prefix and do not match it.
        return "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473649_d258ed1da9.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that the expand and save actions work on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Helper method to save the specified playlist to the specified filename.
     * @param playlistToSave the playlist to save to file with the specified name.  This can be the
     *                       current playlist.  If this parameter is null, an error is reported.
     * @param filename the name of the file in which to save the playlist. If this parameter is null
     *                 or empty, an error is reported.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the error branch.
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this save's loader, and it leaves
            // that loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (success) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        }
        // Reached both on bad arguments and on an IOException. The status is set first because
        // broadcastError copies the current status into the broadcast.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field for this instance and the preferences for readers elsewhere, such as
     * readStatus called from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.putStatus(PREFERENCE_STATUS, newStatus);
    }

    // Used by savePlaylist
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Used by setStatus
    private void putStatus(String tag, PlaylistStatus loadStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILENAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(tag, loadStatus.name());
                // commit writes synchronously on the worker thread, so a later readStatus sees the
                // new value.
                preferenceEditor.commit();
            }
        }
    }

    // Used by savePlaylist and onHandleIntent
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field at send time, for example ERROR_SAVING after a failed
        // save.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out of the intent, so receivers must cope with a missing
        // extra.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These read preferences rather than the field, so they reflect the last status written by any
     * instance, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it; onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // In the case of a save, let playlist finish saving or even a partial save is likely to
        // be corrupt.
        if (status != PlaylistStatus.SAVING) {
            // Loads are cancelled by setting the loader's cancel state, while expansions below are
            // cancelled through the expander's own cancel method.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day is treated as stale;
                // createLoadIntent always sends zero instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        AlarmManager.INTERVAL_DAY);
                Playlist loadedPlaylist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals wins over a result, so a playlist loaded
                    // just before a cancel is dropped and CANCELLED_LOADING is broadcast. The
                    // expander check refers to an expander left from an earlier expand handled by
                    // this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Notify receivers that the playlist is loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the playlist in a configuration specific to the class.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The load finished without a playlist. The broadcast carries NOT_FOUND,
                        // STALE or ERROR_LOADING as set by loadPlaylist, or LOADING when the
                        // loader failed without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename is reported as an error; a null one is left out of
                    // the broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Copied to a local so the whole expansion uses one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist playlistForExpansion = currentPlaylist;
                if (playlistForExpansion != null) {
                    playlistId = playlistForExpansion.id;
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID,
                            0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received at any earlier point in this instance's life aborts the
                    // expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistForExpansion.id);
                        return;
                    }
                    else if (playlistForExpansion != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title and
                            // gets its description, author, image URL and category copied over, so
                            // the built playlist differs only in its tracks.
                            expander = new Playlist.PlaylistExpander(playlistForExpansion.id,
                                    playlistForExpansion.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                expander.description = playlistForExpansion.description;
                                expander.author = playlistForExpansion.author;
                                expander.imageUrl = playlistForExpansion.imageUrl;
                                expander.category = playlistForExpansion.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                             trackTypes).build();
                            }
                        }
                    }
                    // A cancellation seen by the expander takes priority over a built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // with it only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Notify receivers that the playlist is expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            currentPlaylist = expandedPlaylist;
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast and moves status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist, so nothing is saved until a load, an expand or
                // setCurrentPlaylist has provided one.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,
                        filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the load or expansion running on the worker thread at once instead of waiting its turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation of any
            // pending work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
