/*
 * Runs playlist loading, saving and expansion one request at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Load reads a saved file, rejects it if it
 * is older than the requested age, and stores the result in the static current playlist. Expand
 * rebuilds that current playlist from four string-array resources and can then save it. Every step
 * writes a status enum to shared preferences, so other components can poll it through the static
 * helpers. Cancel is caught in onStartCommand, which runs on the main thread, so it can flag
 * running tasks before the worker picks the intent up.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591473387_aa2450fe49_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions
	 */
	private static final String PACKAGE_NAME = "com.brameto.laguasbakbandmp3offline.Audioplayer_1591473387_aa2450fe49";
	/**
	 * Each service action is this base plus a suffix; onHandleIntent and onStartCommand match them
	 * by exact string equality.
	 */
	private static final String INTENT_ACTION_BASE = PACKAGE_NAME + ".PlaylistManager.action.";
    private static final String ACTION_LOAD = INTENT_ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = INTENT_ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = INTENT_ACTION_BASE + "EXPAND";
	private static final String ACTION_CANCEL = INTENT_ACTION_BASE + "CANCEL";
	
	/**
	 * Intent broadcasts
	 */
	private static final String BROADCAST_ACTION_BASE = PACKAGE_NAME + ".PlaylistManager.broadcast.";
	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this process hear
	 * them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
	
	/**
	 * Extras
	 */
	public static final String EXTRA_BASE = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	/**
	 * The load handler uses 86400000 ms (24 hours) when this extra is absent; zero or a negative
	 * value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS"; // look for saved playlist: is it there? and, if so, how old is it?
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string; a null filename still passes that
	 * test but savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	/**
	 * Name of the shared preferences holding the status
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	
	// current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Also replaced by savePlaylist with a saving loader, which is why onDestroy checks for SAVING
	 * before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Whether cancel task has been requested
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Max age 0 disables the age check, so a saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591473387_aa2450fe49_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	public Audioplayer_1591473387_aa2450fe49_PlaylistManager() {
		super("Audioplayer_1591473387_aa2450fe49_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	
		// Must be set before any broadcast; every send below uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loadTask holds the saving loader, so it is left running; an expansion is
		// cancelled in either case.
		if(status != PlaylistStatus.SAVING) {
			if(loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				// cancel loading
				loadTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		if(workIntent != null) {
			
			final String action = workIntent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				
				// Persisted before the work starts so isLoadingOrExpanding reports true to other
				// components during the load.
				setStatus(PlaylistStatus.LOADING);
				
				// look for saved playlist: is it there? and, if so, how old is it?
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// expandTask is a field that survives earlier expand requests, so its cancelled
				// state also ends this load as cancelled.
				if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					// broadcast
					if(playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored only on success; expand requests and getCurrentPlaylist read it
						// from here.
						currentPlaylist = playlist;
						
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// broadcast
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported failure.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if(ACTION_SAVE.equals(action)) {
				
				// Saves the static current playlist; savePlaylist turns a missing playlist or
				// filename into ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				// save current playlist, if any
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the static current playlist, so a successful load or
				// setCurrentPlaylist must come first.
				Playlist playlist = getCurrentPlaylist();
				
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				Playlist newPlaylist = null;
				
				// Missing extras default to 0, which is no valid resource id, so all four array
				// ids must be supplied.
				int filesArrID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = getResources();
					if(res != null) {
						// The new builder reuses the current id and title and copies description,
						// author, category and tags, so only the track list changes.
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expandTask != null) {
							String[] files = res.getStringArray(filesArrID);
							String[] titles = res.getStringArray(titlesArrID);
							String[] descriptions = res.getStringArray(descriptionsArrID);
							String[] trackTypes = res.getStringArray(trackTypesArrID);
							Playlist.PlaylistExpander expander = expandTask;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.tags = playlist.tags;
							newPlaylist = expander.
								addTracks(files, titles, descriptions, trackTypes).
								build();
						}
					}
				}
				
				// True only when an expander exists and reports cancelled, for example after
				// onStartCommand or onDestroy cancelled it mid-build.
				if(!(expandTask == null || !expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the new playlist before receivers are told and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					// broadcast
					if(newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replacing the current playlist means a later expand builds on this
						// expanded one.
						currentPlaylist = newPlaylist;
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// A failed save here moves the status from EXPANDED to ERROR_SAVING and sends
					// an error broadcast after the expanded one.
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, ahead of any queued work, so a cancel
	 * reaches tasks that are already running.
	 */
	@Override
	public int onStartCommand(Intent instructions, int startFlags, int startId) {

		if(instructions != null) {
			final String action = instructions.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loadTask != null) {
					// cancel loading
					loadTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the tasks again if they
				// are still pending or running.
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(instructions, startFlags, startId);
	}
	
	
	/**
	 * Returns the loaded playlist only if it is fresh; otherwise returns null and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if(loadTask == null) {
			return null;
		}
		
		try {
			// Taken before the load so age is measured from the request. Example: max age 86400000
			// and a file stamped 90000000 ms earlier gives age 90000000 > max, so STALE and null.
			final long selectionTime = System.currentTimeMillis();

			loadTask.load(this, filename);
			
			if(loadTask.isCancelled() || loadTask.hasFailed()) {
				return null;
			}
			
			final long age = selectionTime - loadTask.timestamp;
			
			// A negative age (timestamp later than the request) counts as stale unless the check
			// is off.
			if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
		} catch(FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the copy persisted by setStatus, so it reflects the last status even after the service
	 * has stopped; returns UNKNOWN if nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPreferencesName() {
		return PREFS_NAME;
	}
	
	/**
	 * Lets other code install a playlist that later expand or save requests will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Validates inputs first, then writes through a loader that wraps the playlist and replaces
	 * loadTask.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistLoader(playlist);
		if(loadTask == null) {
			return;
		}
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory field and the persisted copy together, so broadcasts and the static
	 * readers see the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * All three predicates read the persisted status, so a status left at LOADING or EXPANDING
	 * keeps reporting true until it changes.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		final PlaylistStatus st = readStatus(contextWrapper);
		
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus st = readStatus(contextWrapper);
		
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The current status name tells receivers which failure or cancellation occurred; filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Mode 0 is private to the app; commit writes synchronously, so the status is on disk before
	 * the caller continues.
	 */
	private void saveStatusPref(String prefName, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(prefName, value.name());
				editor.commit();
			}
		}
	}
}
