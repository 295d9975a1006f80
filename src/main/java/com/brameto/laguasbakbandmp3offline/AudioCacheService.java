/*
 * Keeps one active audio cache map and the file it belongs to. It starts separate services to
 * download, load, save and update cache files, and listens for their local broadcasts. From those
 * broadcasts it updates item status, the set of pending downloads, the foreground download
 * notification, and the AudioCache broadcasts that other components receive. State shared across
 * the class is currentCache/currentFile, a static name-to-map registry, the
 * savingFile/loadingFile/pendingFile guards, and the pending-download set with its activeDownloads
 * counter. onCreate must run first because it obtains broadcastManager and registers the
 * receivers; onDestroy unregisters them and saves the cache if it changed.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

	/**
	 * Name of the cache file handed to the saver. It is empty when no save is running. startSaving
	 * refuses a second save of the same name, and the saver receiver ignores outcomes for any
	 * other name. It is cleared on SAVED, CANCELLED or ERROR.
	 */
	private String savingFile = "";

	/**
	 * Delegates to the current map and does nothing once onDestroy has set currentCache to null.
	 */
	@Override
	public final void updateItem(String cacheName, int progress,
			CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.updateItem(cacheName, progress, status);
		}
	}

	@Override
	public final void setItemProgress(String key, int progress) {

		if (currentCache != null) {
			currentCache.setItemProgress(key, progress);
		}
	}

	/**
	 * Name of the file the loader is reading. loadFile skips a request for this same name, and the
	 * CANCELLED, FILE_NOT_FOUND and ERROR loader outcomes are only reported when they match it.
	 */
	private String loadingFile = "";
	/**
	 * Cache name checked after each save outcome: if it is non-empty it is loaded and cleared.
	 * loadFile and the LOADED handler also clear it when they handle that same name.
	 */
	private String pendingFile = "";
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Source keys of downloads this service tracks. The set is created lazily and reset to null
	 * when it empties. isPending consults it so that each tracked download lowers activeDownloads
	 * only once.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name under which currentCache is registered and saved. It is empty until setCurrent or
	 * switchCache picks a file, which is why SAVE_CACHE and LOAD_CACHE fall back to it only when
	 * it is non-empty.
	 */
	private String currentFile = "";
	/**
	 * lastSaveTime is set when the saver reports SAVED, and lastChangeTime on every item status
	 * change and every finished load. hasUnsavedChanges compares the two.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Registers the map under the name in the static registry, then starts the saver as a
	 * foreground service with the name as an extra. It does nothing for a null or empty name, a
	 * null map, or a name already being saved. Starting a save for a different name overwrites
	 * savingFile, so the receiver only reports the most recent save.
	 */
	private void startSaving(String cacheName, AudioCacheMap cache) {
		if (cacheName != null && cacheName.length() > 0 && cache != null
				&& !cacheName.equals(savingFile)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(cacheName, cache);
			saverIntent.putExtra(
					"com.brameto.laguasbakbandmp3offline.extra.FILENAME",
					cacheName);
			savingFile = cacheName;
			ContextCompat.startForegroundService(this,
					saverIntent);
		}

	}

	/**
	 * Always saves currentCache, so the registry entry for cacheName then points at the current
	 * map even when the name differs from currentFile.
	 */
	private void saveCache(String cacheName) {
		startSaving(cacheName, currentCache);
	}

	/**
	 * Saves only when something changed since the last confirmed save. It runs when the last
	 * active download ends and on destroy.
	 */
	private void saveCurrentIfChanged() {
		if (hasUnsavedChanges()) {
			long now = System.currentTimeMillis();

			startSaving(currentFile, currentCache);
		}
	}

	/**
	 * Persists the outgoing cache under its own name before setCurrent switches to another file.
	 */
	private void saveCurrent() {
		registerCache(currentFile, currentCache);
		saveCache(currentFile);
	}

	/**
	 * When no map is registered under the name, a fresh map becomes current, optionally absorbs
	 * the old entries, is registered, and the loader is asked to read the file. The loader's
	 * LOADED broadcast brings control back here with wantMerge true. Whatever map is then
	 * registered under the name becomes current, merging the current entries in if it is a
	 * different object. A registered map is rewired to this service's listeners before it takes
	 * over.
	 */
	private void switchCache(String cacheName, boolean wantMerge) {
		AudioCacheMap newCache = AudioCacheService.getCache(cacheName);
		if (newCache == null) {
			AudioCacheMap oldCache = currentCache;
			currentCache = new AudioCacheMap(1024, deleteListener);
			if (wantMerge && oldCache != null) {
				currentCache.mergeFrom(oldCache);
			}
			currentCache.statusListener = cacheListener;
			registerCache(cacheName, currentCache);
			loadFile(cacheName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheListener;
			if (wantMerge && currentCache != null && newCache != currentCache) {
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		// Set in both branches so that later saves, downloads and broadcast filtering refer to the
		// new file.
		currentFile = cacheName;
	}

	/**
	 * Strictly greater, so equal times count as saved. For example, a change at 1000 and a save at
	 * 1000 give false, while a change at 1001 gives true.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused by downloadFile and the PROGRESS handler. Text and progress set on it
	 * stay on the shared builder, which is why downloadFile resets the text to an empty string.
	 * The channel id must match the channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Counts downloads started in the foreground. It is raised by each startForegroundNotification
	 * and lowered by decrementActiveDownloads; the notification stays up while it is above zero.
	 */
	private int activeDownloads;

	/**
	 * Every download reuses the same notification id, so one notification represents all running
	 * downloads, and PROGRESS updates replace it through notify with that id.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Keeps the set null when empty, matching the lazy creation in addPending.
	 */
	private void removePendingDownload(final String fromPath) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromPath);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Takes the text after the last '/', and tries '\\' only when no '/' exists. For example,
	 * "a/b/song.mp3" gives "song.mp3", "song.mp3" is returned unchanged, and null gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int sep = path.lastIndexOf('/');
		if (sep < 0)
			sep = path.lastIndexOf('\\');
		return sep >= 0 ? path.substring(sep + 1) : path;
	}

	/**
	 * Clamps at zero so that extra finish events cannot drive the count negative. When the last
	 * download ends, unsaved changes are saved and the foreground notification is removed (true
	 * removes it).
	 */
	private void decrementActiveDownloads() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Static registry shared by every instance and looked up by name through getCache.
	 * registerCache creates it lazily as a ConcurrentHashMap, so getCache returns null until the
	 * first registration.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * Size argument for the maps created here; switchCache passes the same value as a literal.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Turns delete results reported by a map into DELETED or error broadcasts. It is attached to
	 * every map that becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String fromPath, String path, boolean status) {
			if (status) {
				broadcastDeleted(fromPath, path);
			} else {
				broadcastErrorMessage(fromPath,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Exists before onCreate. onCreate replaces it if it is null or the shared EMPTY map.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Extra listener that cacheListener calls after broadcasting, when it is non-null.
	 */
	private CacheController.StatusListener statusListener;

	/**
	 * Each status change marks the cache as modified by updating lastChangeTime, then broadcasts
	 * STATUS_CHANGE with the key and the status name. It needs broadcastManager, which onCreate
	 * sets.
	 */
	private CacheController.StatusListener cacheListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String cacheName, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(
					"com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra(
					"com.brameto.laguasbakbandmp3offline.extra.STATUS",
					status.name());
			intent.putExtra(
					"com.brameto.laguasbakbandmp3offline.extra.FILE",
					cacheName);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(cacheName, status);
			}

		}
	};

	/**
	 * broadcastManager is obtained first because the listeners and receivers send through it. The
	 * channel is created before any startForeground call. Each receiver is registered at most once
	 * thanks to its null check, and the save and load guards are reset along the way.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Low-importance channel with no lock-screen visibility, badge, lights or vibration, so
		// the download progress stays quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET
			);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Guarantees a writable map with this service's status listener before any command or
		// broadcast arrives.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = cacheListener;
		// Downloader events for every stage of a download go to FileDownloaderReceiver.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.brameto.laguasbakbandmp3offline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.brameto.laguasbakbandmp3offline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.brameto.laguasbakbandmp3offline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Clears the guard so the first save after registration can start.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Clears the guard so the first load after registration can start.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(
					"com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}

		}

	}

	/**
	 * Applies downloader broadcasts to the current map. An event counts when its cache file name
	 * equals currentFile or when its key is already in the current map. A DOWNLOADED event for
	 * another cache file is also forwarded to the updater so that file records it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra(
					"com.brameto.laguasbakbandmp3offline.extra.AUDIO_CACHE_FILENAME");
			// False for a missing file name, so those events apply only through the isCached
			// check.
			boolean isMainCache = fileName != null
					&& fileName.equals(currentFile);
			if ("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isMainCache || currentCache.isCached(fromUri))) {
					String toPath = intent.getStringExtra(
							"com.brameto.laguasbakbandmp3offline.extra.TO_PATH");
					currentCache.setItemStatus(fromUri,
							CacheItem.Status.DOWNLOADING);
					// Adding to a set is idempotent, so a download already added by downloadFile
					// stays a single entry.
					addPending(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isMainCache || currentCache.isCached(fromUri)) {
						String toPath = intent.getStringExtra(
								"com.brameto.laguasbakbandmp3offline.extra.TO_PATH");
						boolean autoplay = intent.getBooleanExtra(
								"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY",
								false);
						// The flag is set before the status change to DOWNLOADED.
						currentCache.setItemFlag(fromUri, true);
						currentCache.setItemStatus(fromUri,
								CacheItem.Status.DOWNLOADED);
						// The autoplay PendingIntent travels inside the downloader's broadcast,
						// and a cancelled one is ignored.
						if (autoplay) {
							PendingIntent autoplayIntent = intent
									.getParcelableExtra(
											"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}
						// Evaluated before removePendingDownload drops the key. For the main cache
						// it is true even for untracked keys, which matches the increment
						// downloadFile made when it started the download.
						boolean hasPending = isMainCache || isPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (hasPending) {
							decrementActiveDownloads();
						}
					}
					// Runs even when the key was also applied locally, so a download for another
					// cache file is both shown here and written into that file by the updater.
					if (!isMainCache) {
						String toPath = intent.getStringExtra(
								"com.brameto.laguasbakbandmp3offline.extra.TO_PATH");
						broadcastDownloadedUpdate(fileName, fromUri, toPath,
								intent);
					}
				}
				return;
			}

			if ("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isMainCache || currentCache.isCached(fromUri))) {
					long progress = intent.getLongExtra(
							"com.brameto.laguasbakbandmp3offline.extra.PROGRESS_BYTES",
							0);
					long total = intent.getLongExtra(
							"com.brameto.laguasbakbandmp3offline.extra.TOTAL_BYTES",
							0);
					String toPath = intent.getStringExtra(
							"com.brameto.laguasbakbandmp3offline.extra.TO_PATH");
					// The notification shows only the last path segment of the target file.
					String fileLabel = toPath != null ? fileNameOf(toPath)
							: "";

					// Byte counts are cast to int for setProgress. When the downloader omits them,
					// the default of 0 gives a max of 0.
					Notification notification = getNotificationBuilder()
							.setContentText(fileLabel)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification,
							notification);

				}
				return;
			}

			// A cancelled download is marked CANCELLED, and the counter drops only if the download
			// was the main cache's or tracked as pending.
			if ("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isMainCache || currentCache.isCached(fromUri))) {
					currentCache.setItemStatus(fromUri,
							CacheItem.Status.CANCELLED);
					if (isMainCache || isPending(fromUri)) {
						removePendingDownload(fromUri);
						decrementActiveDownloads();
					}
				}
				return;
			}

			// A downloader error is shown with its own message when one is present, otherwise with
			// the generic error broadcast.
			if ("com.brameto.laguasbakbandmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isMainCache || currentCache.isCached(fromUri))) {
					currentCache.setItemStatus(fromUri,
							CacheItem.Status.ERROR);
					// Récupérer le message d'erreur s'il existe
					String errorMessage = intent.getStringExtra(
							"com.brameto.laguasbakbandmp3offline.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(
								"com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra(
								"com.brameto.laguasbakbandmp3offline.extra.ERROR_MESSAGE",
								errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						// Broadcaster l'erreur générique
						broadcastError();
					}
					// Same rule as for cancellation, so every started download lowers the counter
					// once, whatever its outcome.
					if (isMainCache || isPending(fromUri)) {
						removePendingDownload(fromUri);
						decrementActiveDownloads();
					}
				}
			}
		}
	}

	/**
	 * Prefix of the per-file preference keys. For example, the file "x.cache" is stored under
	 * "notfound_x.cache" in preferences named after this class.
	 */
	private static final String statusNotFound = "notfound_";

	/**
	 * Returns false for a null or empty name and for names never marked.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean status = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			if (prefs != null) {
				status = prefs.getBoolean(
						statusNotFound.concat(String.valueOf(fileName)), false);
			}
		}
		return status;
	}

	/**
	 * apply writes asynchronously, but the value is visible to isNotFound right away through the
	 * same preferences object.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean(
							statusNotFound.concat(String.valueOf(fileName)),
							true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Completes a merge-and-delete load. The map the loader registered under cacheName absorbs the
	 * current entries, becomes current, and is registered under currentFile. The merged file is
	 * then deleted in the background, marked not found so mergeAndDeleteFile will not request it
	 * again, and dropped from the registry. Returns false for an empty name, for currentFile, or
	 * when nothing is registered under the name.
	 */
	private boolean finishMerge(String cacheName) {
		if (cacheName != null && cacheName.length() > 0
				&& !cacheName.equals(currentFile)) {
			AudioCacheMap loadedCache = getCache(cacheName);
			if (loadedCache != null) {
				loadedCache.deleteListener = deleteListener;
				loadedCache.statusListener = cacheListener;
				if (loadedCache != currentCache && currentCache != null) {
					loadedCache.mergeFrom(currentCache);
				}
				currentCache = loadedCache;
				registerCache(currentFile, currentCache);
				// The merged cache file is no longer needed
				File cacheFile = getFileStreamPath(cacheName);
				String absolutePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean status) {
						}
					}).execute(absolutePath);
				}
				markNotFound(this, cacheName);
				if (cacheName != null && cacheName.length() > 0
						&& audioCaches != null) {
					audioCaches.remove(cacheName);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the updater to record a finished download in a cache file that is not current. Nothing
	 * happens unless the file name, key and path are all non-empty. All incoming extras are copied
	 * first, including the autoplay ones, and then the file name, key and path extras are set
	 * explicitly.
	 */
	private void broadcastDownloadedUpdate(String fileName, String key, String pathString, Intent incomingIntent) {
		if (fileName == null || fileName.isEmpty()
				|| key == null || key.isEmpty()
				|| pathString == null || pathString.isEmpty()) {
			return;
		}
		Intent updaterIntent = new Intent(
				"com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED",
				null,
				getApplicationContext(),
				AudioCacheUpdater.class);

		if (incomingIntent != null) {
			updaterIntent.putExtras(incomingIntent.getExtras());
		}
		updaterIntent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.AUDIO_CACHE_FILENAME",
				fileName);
		updaterIntent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.KEY", key);
		updaterIntent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.PATH",
				pathString);
		ContextCompat.startForegroundService(this,
				updaterIntent);
	}

	/**
	 * Handles the updater's result after it writes a download into another cache file. Autoplay
	 * fires on success, and the active-download counter drops only for keys this service tracked
	 * as pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra(
							"com.brameto.laguasbakbandmp3offline.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(
							"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY",
							false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent
								.getParcelableExtra(
										"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}
					// Read once before removal, because removePendingDownload would make a later
					// isPending check false.
					boolean WasApending = isPending(fromUri);
					if (WasApending) {
						removePendingDownload(fromUri);
					}
					broadcastDownloaded(fromUri, path);
					if (WasApending) {
						decrementActiveDownloads();
					}
				}
				return;
			}
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0
						&& isPending(fromUri)) {
					removePendingDownload(fromUri);
					decrementActiveDownloads();
				}
				return;
			}
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0
						&& isPending(fromUri)) {
					removePendingDownload(fromUri);
					decrementActiveDownloads();
				}

			}
		}
	}

	/**
	 * Handles loader outcomes. Results flagged MERGE_AND_DELETE come from mergeAndDeleteFile and
	 * feed finishMerge or markNotFound. All other results concern loading currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguasbakbandmp3offline.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						// Only a successful merge marks the cache as changed and reports LOADED.
						boolean result = AudioCacheService.this.finishMerge(fileName);
						if(result) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						return;
					}
					// Loads that finish after setCurrent has moved to a different file are
					// dropped.
					if(fileName.equals(currentFile)) {
						// The loaded map becomes current and absorbs any entries added while the
						// file was loading.
						switchCache(fileName, true);
					} else {
						return;
					}
					if (fileName.equals(pendingFile)) {
						pendingFile = "";
					}
					// Marks the cache as changed so the merged entries are saved later.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFile = "";

				}
				return;
			}
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";

				}
				return;

			}

			// For a merge request, remembering the missing file stops mergeAndDeleteFile from
			// asking the loader for it again. markNotFound ignores a null or empty name.
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent
						.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguasbakbandmp3offline.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";

				}
				return;

			}

			if ("com.brameto.laguasbakbandmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguasbakbandmp3offline.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";

				}

			}
		}

	}

	/**
	 * Handles the saver's outcomes for the file recorded in savingFile. Only SAVED advances
	 * lastSaveTime. All three outcomes clear the guard and then start any load that was waiting
	 * for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brameto.laguasbakbandmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// Advancing lastSaveTime makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					Intent newIntent = new Intent();
					newIntent.setAction(
							"com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.SAVED");
					newIntent.addCategory("android.intent.category.DEFAULT");
					newIntent.putExtra(
							"com.brameto.laguasbakbandmp3offline.extra.FILENAME",
							fileName);
					broadcastManager.sendBroadcast(newIntent);

					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						// loadFile itself clears pendingFile when the names match, and the
						// explicit reset afterwards also covers the case where loadFile skipped
						// the request.
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}
			if ("com.brameto.laguasbakbandmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}

		}
	}

	/**
	 * Dispatches commands by action. START and SET_ITEM only ensure the service is running.
	 * SAVE_CACHE and LOAD_CACHE use currentFile when no file name is given, and ONLY_IF_CHANGED
	 * lets a save be skipped when nothing changed. START_NOT_STICKY means the system does not
	 * recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM need no further work here
		if (!action.equals("com.brameto.laguasbakbandmp3offline.AudioCache.action.START")) {
			if (action.equals("com.brameto.laguasbakbandmp3offline.AudioCache.action.SAVE_CACHE")) {
				String cacheName = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				if ((cacheName == null || cacheName.length() == 0)
						&& currentFile != null && currentFile.length() > 0) {
					cacheName = currentFile;
				}
				// Saves when the flag is absent or false, or when there are unsaved changes.
				if (!intent.getBooleanExtra(
						"com.brameto.laguasbakbandmp3offline.extra.ONLY_IF_CHANGED",
						false) || hasUnsavedChanges()) {
					saveCache(cacheName);
				}
			} else if (action.equals("com.brameto.laguasbakbandmp3offline.AudioCache.action.LOAD_CACHE")) {
				String cacheName = intent.getStringExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FILENAME");
				loadFile((cacheName == null || cacheName.length() == 0)
						&& currentFile != null && currentFile.length() > 0
						? currentFile
						: cacheName);
			} else if (!action.equals("com.brameto.laguasbakbandmp3offline.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.brameto.laguasbakbandmp3offline.AudioCache.action.DOWNLOAD")) {
					downloadFile(
							intent.getStringExtra(
									"com.brameto.laguasbakbandmp3offline.extra.FROM_URI"),
							intent.getBooleanExtra(
									"com.brameto.laguasbakbandmp3offline.extra.OVERWRITE",
									false),
							intent.getBooleanExtra(
									"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY",
									false),
							intent.getParcelableExtra(
									"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY_INTENT"));
				} else if (action.equals("com.brameto.laguasbakbandmp3offline.AudioCache.action.DELETE")) {
					deleteFile(intent.getStringExtra(
							"com.brameto.laguasbakbandmp3offline.extra.FROM_URI"));
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {

		super.onTaskRemoved(intent);
	}

	/**
	 * Receivers are unregistered first, so save results that arrive afterwards are not handled by
	 * this instance. The final save runs while currentCache is still set. startSaving registers
	 * the map, so the saver can still reach it by name after the field is nulled.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentIfChanged();

		// Detaching the listeners stops a map that stays in the static registry from calling back
		// into this destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	final void broadcastLoaded(String cacheName) {
		Intent intent = new Intent();
		intent.setAction("com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.FILENAME",
				cacheName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheName) {
		Intent intent = new Intent();
		intent.setAction(
				"com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.FILENAME",
				cacheName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error: FILE is empty and no message is attached. broadcastErrorMessage is the
	 * variant that carries both the file and the message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tells receivers the file already exists, so no download was started.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(
				"com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.FROM_URI", fromUri);
		intent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String path) {

		Intent intent = new Intent();
		intent.setAction("com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.FROM_URI",
				fromUri);
		intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TO_PATH",
				path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(final String fromUri, final String path) {
		Intent intent = new Intent();
		intent.setAction(
				"com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.FROM_URI",
				fromUri);
		intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TO_PATH",
				path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String path) {
		Intent intent = new Intent();
		intent.setAction(
				"com.brameto.laguasbakbandmp3offline.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.brameto.laguasbakbandmp3offline.extra.FROM_URI",
				fromUri);
		intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TO_PATH",
				path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts the loader as an ordinary service for the name, unless the name is empty or already
	 * loading. The outcome arrives through AudioCacheLoaderReceiver.
	 */
	final void loadFile(String cacheName) {
		if (cacheName != null && cacheName.length() > 0
				&& !cacheName.equals(loadingFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(
					"com.brameto.laguasbakbandmp3offline.extra.FILENAME",
					cacheName);
			loadingFile = cacheName;
			startService(loaderIntent);
			if (cacheName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * A null map removes the entry, and a null or empty name is ignored. Maps stay registered
	 * across service instances because the registry is static.
	 */
	public static void registerCache(String cacheName, AudioCacheMap cache) {
		if (cacheName == null || cacheName.length() <= 0) {
			return;
		}
		if (audioCaches == null) {
			audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (audioCaches != null) {
			if (cache != null) {
				audioCaches.put(cacheName, cache);
			} else {
				audioCaches.remove(cacheName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, and for unknown names.
	 */
	public static AudioCacheMap getCache(String cacheName) {
		return (cacheName != null && cacheName.length() > 0
				&& audioCaches != null)
				? audioCaches.get(cacheName)
				: null;
	}
	
	/**
	 * Requests a load flagged MERGE_AND_DELETE for another cache file. Files already marked not
	 * found and the current file are skipped. On LOADED, finishMerge folds that file into the
	 * current cache and deletes it.
	 */
	public final void mergeAndDeleteFile(String cacheName) {
		if(cacheName.length() > 0 && !isNotFound(this, cacheName) && !cacheName.equals(currentFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(
					"com.brameto.laguasbakbandmp3offline.extra.FILENAME",
					cacheName);
			loaderIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	/**
	 * Does nothing for an empty name or for the current file. With no current file yet, it
	 * switches with merge so entries gathered earlier carry over. Otherwise the outgoing cache is
	 * saved and the switch happens without merge. If currentCache is null, it switches without
	 * saving.
	 */
	public final void setCurrent(String cacheName) {
		if (cacheName.length() > 0) {
			if (currentCache != null) {
				if (cacheName.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					switchCache(cacheName, true);
					return;
				}
				saveCurrent();
			}
			switchCache(cacheName, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	final boolean isPending(String path) {
		return pendingDownloads != null && path != null
				&& pendingDownloads.contains(path);
	}

	private void addPending(String path) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(path);
	}

	/**
	 * Download with no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public final boolean download(String key) {
		return downloadFile(key, false, false, null);
	}

	/**
	 * Returns true without doing anything for an already pending key. It also returns true when
	 * the file is already downloaded and present, setting the status to READY and sending
	 * ALREADY_IN_CACHE instead. In both those cases the counter is unchanged. Otherwise it starts
	 * the downloader, returning true. It returns false when there is no map, the key is empty, or
	 * there is no network.
	 */
	@Override
	public final boolean downloadFile(String key, boolean wantOverwrite,
			boolean autoplay, PendingIntent autoplayIntent) {

		if (isPending(key)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		File folder;
		if (currentCache != null && key != null && key.length() > 0) {
			if (!wantOverwrite && currentCache.isDownloaded(key)) {
				String pathName = currentCache.getFilePath(key);
				File file = new File(pathName);
				if (file.exists()) {
					currentCache.setItemStatus(key,
							CacheItem.Status.READY);
					broadcastAlreadyInCache(key, pathName);
					return true;
				}
			}
			if (NetworkUtil.isConnected()) {
				// Foreground starts before the download is queued, and the downloader's CANCELLED,
				// ERROR or DOWNLOADED broadcast later lowers the count again.
				startForegroundNotification(notification);
				currentCache.setItemStatus(key,
						CacheItem.Status.QUEUED);
				folder = new File(currentCache.getDirectory());
				folder.mkdirs();
				// The item path is set to the map's temp path before the target path is read for
				// the downloader.
				String tmpFileName = currentCache.getTempPath(key);
				currentCache.setItemPath(key, tmpFileName);

				Intent intent = new Intent(AudioCacheService.this,
						FileDownloader.class);
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FROM_URI",
						key);
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.TO_PATH",
						currentCache.getFilePath(key));
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.ACCEPT_HEADER",
						"audio/*");
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY",
						autoplay);
				// Tagging the request with currentFile lets FileDownloaderReceiver tell main-cache
				// downloads from downloads for other files, even after a later setCurrent.
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.AUDIO_CACHE_FILENAME",
						currentFile);

				intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TIMESTAMP",
						System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra(
							"com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY_INTENT",
							autoplayIntent);
				}
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.OVERWRITE",
						false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra(
						"com.brameto.laguasbakbandmp3offline.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptable);
				startService(intent);

				addPending(key);

				return true;
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The counter drops when the
	 * downloader's CANCELLED broadcast arrives, not here.
	 */
	@Override
	public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheItem.Status status = currentCache.getStatus(key);
			if (status == CacheItem.Status.QUEUED
					|| status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent(
						"com.brameto.laguasbakbandmp3offline.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.FROM_URI",
						key);
				intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TIMESTAMP",
						System.currentTimeMillis());
				intent.putExtra(
						"com.brameto.laguasbakbandmp3offline.extra.AUDIO_CACHE_FILENAME",
						currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false when the key is not downloaded. Otherwise it returns true right away, while
	 * deletion of an existing file finishes in the background and reports DELETED or an error
	 * message. A file already gone just has its flag and status reset to READY.
	 */
	@Override
	public final boolean deleteFile(final String key) {
		if (currentCache == null || key == null || key.length() <= 0
				|| !currentCache.isDownloaded(key)) {
			return false;
		}
		final String filePath = currentCache.getFilePath(key);
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (file.exists()) {
				FileDeleter fileDeleter = new FileDeleter(
						new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean status) {
								if (status) {
									currentCache.setItemFlag(key, false);
									currentCache.setItemStatus(key,
											CacheItem.Status.READY);
									broadcastDeleted(key, filePath);

								} else {

									broadcastErrorMessage(key,
											getString(R.string.unable_to_delete_file,
													filePath));
								}
							}
						});
				fileDeleter.execute(filePath);

			} else {
				currentCache.setItemFlag(key, false);
				currentCache.setItemStatus(key,
						CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * Falls back to CacheItem.empty() when no map is current.
	 */
	@Override
	public final CacheItem getCacheItem(final String key) {
		return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean isCached(final String key) {
		return currentCache != null && currentCache.isCached(key);
	}

	@Override
	public final boolean isDownloaded(final String key) {
		return currentCache != null && currentCache.isDownloaded(key);
	}

	/**
	 * These accessors return false or an empty string when currentCache is null, for example after
	 * onDestroy.
	 */
	@Override
	public final String getCacheDirectory() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	@Override
	public final String getFilePath(String key) {
		return currentCache != null ? currentCache.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String key) {
		return currentCache != null ? currentCache.getFileName(key) : "";
	}

	/**
	 * The setters do nothing when no map is current.
	 */
	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setItemFlag(key, flag);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemStatus(key, status);
		}
	}

}
