/*
 * Runs an Android screen that lists audio tracks, controls a bound playback service and a bound
 * cache service, and offers actions for each track. The playlist is built at once from resource
 * arrays. When those arrays hold expandable tracks, it is instead fetched from a playlist manager
 * service, whose broadcasts swap it in and merge it into the player's list. onStart binds both
 * services and registers local receivers; onStop saves an expandable list, cancels the cache sync,
 * unbinds and unregisters, so service uses are guarded by null checks. Controls and rows are
 * redrawn from player broadcasts, a one-second poll and a background cache sync task.
 */
package com.brameto.laguasbakbandmp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player controls and as AudioListAdapter's row-click and
 * row-context-menu callback, so each user action on the list or the control bar lands in a method
 * of this class. Context menu actions are told apart by group id, and the track index travels in
 * the item id.
 */
public class Audio615376 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the style name "material".
     */
    private static AndromoActivity.ParentNavigation parentReachability = new AndromoActivity.ParentNavigation();
    /**
     * Toolbar background colour from onToolbarSwatchReady, painted onto the music controls; it is
     * only set when that colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under the StatusText key. Several checks compare it with the no_track string to
     * decide whether a new now-playing text may replace it.
     */
    private String statusText;
    /**
     * Player service taken from the binder on connection. It is null before the first connection
     * and after onDestroy, and it is not cleared on disconnection. Callers check it for null and
     * use isPlayingThisPlaylist before acting on its state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while a bind to the cache service is under way or held; onStart sets it from
     * bindService's return value so onStop knows whether unbindService must be called.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache entries with the disk and the player; started each
     * time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved and restored so a recreated
     * dialog opens at the same place; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides each section whose text is null
     * or empty, and all of them are kept across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null, a recreated screen treats the fetch
     * as unfinished, and onPrepareDialog(3) starts a new task for it.
     */
    AudioItem pendingItem;
    /**
     * Running info or metadata task. The progress dialog's cancel listener and onDestroy cancel
     * it, and the task callbacks set it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch failed. hasNewHtml compares against it, so
     * a second request for the same stream shows basic info at once instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays contain expandable tracks. It selects the load-and-expand path in
     * onCreate and onRestart, and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and the playlist are both ready.
     * onServiceConnected and refreshAdapter clear it after use, and onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the platform retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null when the menu is not built yet or has no
     * refresh item. The refresh animation is shown as this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh animation made before the menu existed, so
     * onCreateOptionsMenu can start it; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. Both dismissal paths clear it, and it is saved so
     * a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. The service may hold a different list, or a distinct object
     * for the same list, so code compares them with isSameAs and hands this one to the service
     * before playing.
     */
    private Playlist currentPlaylist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, used as fallback share text; -1 until onCreate looks it
     * up.
     */
    int sourceId = -1;
    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission answer; -1 means nothing is pending. Each answer, refusal or cancellation of the
     * permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Playback source preference, read again on each onStart.
     */
    private PlaybackSource streamType = PlaybackSource.STREAM;
    /**
     * One toast, created on first use and reused for each message through setText.
     */
    private Toast toast = null;
    /**
     * Tints for the active and inactive control states; both keep their initial value until
     * applyToolbarColors sets them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and disconnection or onStop.
     * serviceBindPending covers the gap after bindService so onStart does not bind twice; onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * The four context menu switches are checked both when the menu is built and when an entry is
     * selected; showShareAction is only read when the options menu is built.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * work with dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, when
     * the service connects or the adapter is refreshed, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. On connect it refreshes the controls and reconciles the
     * playlists. A non-empty service list that is the same list as ours replaces ours; a service
     * with no list is given ours. A pending auto-play request is served after that.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; its get() may yield null, and each
            // later step here allows for that.
            Audio615376.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio615376.this.serviceBound = true;
            // Drawn first so the seek bar, times and buttons reflect the service's state before
            // any playlist change.
            Audio615376.this.refreshPlaybackUi();
            Audio615376.isProgressLoggingEnabled();
            // A service paused on this list restarts the blinking time label that signals the
            // pause.
            if (Audio615376.this.audioService != null && Audio615376.this.isPlayingThisPlaylist()
                    && Audio615376.this.audioService.getState() == AudioService.State.Paused) {
                Audio615376.this.startBlink();
            }
            if (Audio615376.this.currentPlaylist != null && Audio615376.this.audioService != null) {
                Playlist playlist = Audio615376.this.audioService.getPlaylist();
                // A service with a non-empty list keeps it; a service with no list, or an empty
                // one, is given this screen's list.
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's object for the same list, and pointing the adapter at
                    // it, makes the rows show the service's current index and order.
                    if (Audio615376.this.currentPlaylist.isSameAs(playlist)) {
                        Audio615376.this.currentPlaylist = playlist;
                        Audio615376.this.audioService.retryCount = 0;
                        Audio615376.this.audioService.setAutoPlay(Audio615376.isAutoRefreshEnabled());
                        Audio615376.isAutoRefreshEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) Audio615376.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it is given this screen's list with the
                    // retry count reset.
                    Audio615376.this.audioService.setPlaylist(Audio615376.this.currentPlaylist);
                    Audio615376.this.audioService.retryCount = 0;
                    Audio615376.this.audioService.setAutoPlay(Audio615376.isAutoRefreshEnabled());
                }
                Audio615376.isAutoRefreshEnabled();
                // An explicit track from the intent wins over the generic auto-play flag. Both are
                // cleared, so the request is served only once. Example: AutoPlayTrack 4 plays
                // index 4, and later connections play nothing.
                if (Audio615376.this.autoPlayTrack >= 0) {
                    Audio615376.this.playTrack(Audio615376.this.autoPlayTrack);
                    Audio615376.this.autoPlayTrack = -1;
                    Audio615376.this.pendingAutoPlay = false;
                } else if (Audio615376.this.pendingAutoPlay) {
                    Audio615376.this.playTrack(0);
                    Audio615376.this.pendingAutoPlay = false;
                }
            }
            // Shuffle and repeat icons are recoloured here because the stored or service modes may
            // differ from the plain tint applied in onCreate.
            Audio615376.this.refreshModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            Audio615376.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache data file and starts the
     * cache sync task; on disconnect it drops the cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio615376.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio615376.this.cacheServiceBound = true;
            // The data file is chosen before the screen's own file name is passed for merging. The
            // sync task starts only after both steps, since it reads this service's entries.
            Audio615376.this.audioCacheService.setCurrent("audio_cache.dat");
            Audio615376.this.audioCacheService.mergeAndDeleteFile("Audio615376_cache.dat");
            Audio615376.this.cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field, which is set before execute so
            // doInBackground never sees it null.
            Audio615376.this.cacheSyncTask.activity = Audio615376.this;
            Audio615376.this.cacheSyncTask.execute();
            Audio615376.isAutoRefreshEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio615376.this.cacheServiceBound = false;
            // cacheHelper is dropped together with the connection.
            Audio615376.this.cacheHelper = null;
            Audio615376.isAutoRefreshEnabled();
        }
    };
    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio615376.this.currentTimeView != null) {
                // Each tick shows the label if the flag says so and hides it otherwise, then flips
                // the flag, so successive ticks alternate. stopBlink leaves the label visible.
                if (Audio615376.this.blinkVisible) {
                    Audio615376.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio615376.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio615376.this.blinkVisible = !Audio615376.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It updates the seek bar and the elapsed-time
     * label, and reposts itself only while isPlaying is true, so pausing or stopping ends the
     * chain. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio615376.this.audioService != null) {
                if (Audio615376.this.seekBar != null) {
                    int position = Audio615376.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known. That value goes to
                    // the seek bar unchanged, and the seek bar clamps it to its minimum, while the
                    // label reads 0:00.
                    if (position != -1) {
                        Audio615376.this.seekBar.setProgress(position);
                        Audio615376.this.setCurrentTime(Audio615376.formatTime(position));
                    } else {
                        Audio615376.this.seekBar.setProgress(position);
                        Audio615376.this.setCurrentTime("0:00");
                    }
                    // After onStop clears the seekBar field, the next tick finds it null and the
                    // chain ends without reposting.
                    if (Audio615376.this.audioService.isPlaying()) {
                        Audio615376.this.seekBar.postDelayed(Audio615376.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // No seek bar: the chain ends without rescheduling.
                Audio615376.isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Builds share text for a track. The title is followed by the non-empty artist, album and year
     * in brackets, joined by commas, then the link if the item has one. Example: title Song,
     * artist Ann, year 1999 and no album gives Song (Ann, 1999). With no title the label is the
     * URI. The result always goes through the listening_to format string.
     */
    private String trackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are only added when at least one detail exists, so a bare title stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Linked items get their URI appended after a space, for example Song (Ann)
                // followed by the link.
                label = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Untitled items fall back to their URI; with neither a title nor a URI the label
                // stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Storage-permission step of setting a ringtone. The request code and index are stored first,
     * because the platform answer in onRequestPermissionsResult carries only the request code, not
     * the track index. With permission already held, codes 1, 2 and 3 map at once to the ringtone,
     * notification and alarm types.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first confirms a
            // dialog, and only its OK button requests the permission, reusing the stored request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this listener to both buttons, so the button
                        // id decides. Cancel and any other value drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio615376.this.pendingRequestCode = -1;
                                Audio615376.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio615376.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio615376.this.pendingRequestCode);
                                return;
                            default:
                                Audio615376.this.pendingRequestCode = -1;
                                Audio615376.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio615376.this.pendingRequestCode = -1;
                        Audio615376.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the permission is requested directly, and the flow continues in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission held: act now. Codes other than 1 to 3 do nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting, so a later permission answer cannot repeat the action.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * receiver either adopts the loaded list or starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.action.LOAD",
                null, this, Audio615376_PlaylistManager.class);
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILENAME",
                "Audio615376_playlist.json");
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With real stream metadata, the title gains a
     * blank line and the current song title, and a second block lists online status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Without metadata, only the item
     * title and description are kept.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        // The metadata is compared by reference with the value empty() returns.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio with song title Tune gives Radio, two line breaks, then
            // Tune; an empty song title leaves Radio alone.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // A metadata status of 0 selects the offline text; any other value selects the online
            // text.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so onPrepareDialog hides those sections instead of
        // showing values left from a previous track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's success callback. Pending state is cleared at once so a
     * recreated screen does not restart the fetch. The dialog swap is posted to the handler so it
     * runs on the main thread whatever thread calls back. The progress dialog is removed, not just
     * dismissed, so the next request builds it afresh.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio615376.this.removeDialog(3);
                    Audio615376.this.fillTrackInfo(item, metadata);
                    Audio615376.this.trackInfoScrollY = 0;
                    Audio615376.this.showingTrackInfo = true;
                    Audio615376.this.showDialog(2);
                    Audio615376.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon and
     * uses the active tint. Any other mode gets the plain icon in the inactive tint.
     */
    private void applyShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the screen's list,
            // or when there is no screen list. When both fields hold the same object, it was just
            // shuffled above and has the same order, so it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.currentPlaylist != null ? !servicePlaylist.hasSameOrder(this.currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        applyShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // getShuffleMode prefers this stored value, so this write is what makes the change
                // hold on later reads.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active tint. An unknown mode shows the repeat icon
     * in the inactive tint.
     */
    private void applyRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the screen's list, updates the icon and stores
     * the mode under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        applyRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; the cancel
     * listener handles back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button replaces play only when the caller reports playback and the service is
     * playing this screen's list; if another list is playing, the play button stays shown. Views
     * are looked up lazily when not yet cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists. CacheSyncTask uses it to confirm a download is still on disk.
     */
    private boolean hasCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from the last failed one. A stream whose metadata fetch
     * failed is not fetched again, and a null URI never starts a fetch.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Formats milliseconds for the time labels through TimeFormat.
     */
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Settings step of setting a ringtone, for systems that gate writing system settings. After
     * confirmation it opens the system screen for this package with request code 50.
     * onActivityResult then checks the grant and resumes with the stored code and index; declining
     * or cancelling drops them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio615376.this.pendingRequestCode = -1;
                        Audio615376.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brameto.laguasbakbandmp3offline"));
                        Audio615376.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio615376.this.pendingRequestCode = -1;
                        Audio615376.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio615376.this.pendingRequestCode = -1;
                Audio615376.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Replaces the service's playlist with a freshly loaded one while keeping playback in place.
     * If the service holds a list that neither matches the screen's list nor is the same list as
     * the new one, the service is left untouched. Otherwise the service's current track is located
     * in the new list, the player state is copied over and the new list is handed to the service.
     */
    private void mergePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // In the shown callers the argument and currentPlaylist are the same object, so
                // this compares the service list with the new one.
                if (!servicePlaylist.matches((Object) this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an item
                    // and then by URI. Example: service index -1 with the playing item at position
                    // 5 of the new list gives 5. The index is applied only if isValidIndex accepts
                    // it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no list, in which case the new list is simply
            // handed over.
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise shows the text in the shared toast, creating it on
     * first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    /**
     * Sets the active and inactive tints and applies them to the controls. A colour of -1 means
     * the active tint comes from the toolbar theme's primary text colour. The inactive tint is the
     * theme's secondary text colour, or the active tint when no toolbar theme is set. Shuffle and
     * repeat start in the inactive tint until refreshModes recolours them by mode.
     */
    private void applyToolbarColors(int color) {
        // With -1 and no toolbar theme, activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, themeId), this.activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Last step of setting a ringtone. It checks external storage, the playlist and the index. It
     * also checks that the track is not a live stream and, for the phone ringtone, that the device
     * has telephony, and shows a toast for each failure. A passing track is sent with its folder
     * and ringtone type to SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.currentPlaylist != null) {
                AudioItem item;
                if (this.currentPlaylist.isValidIndex(itemIndex)) {
                    item = this.currentPlaylist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, 1)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brameto.laguasbakbandmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brameto.laguasbakbandmp3offline.SetRingtoneService.AUDIO_FOLDER",
                            this.currentPlaylist.folder);
                    intent.putExtra("com.brameto.laguasbakbandmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Plays a track of this screen's list. It moves the list's current index. Then, if the adapter
     * has an item there and the service is known, it hands the list to the service with auto-play
     * off and sends a play intent carrying the index. Starting the service keeps it running beyond
     * the binding.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi replace the title
            // with the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                // Not bound yet: bind with the same intent (flag 1 is Context.BIND_AUTO_CREATE).
                // onServiceConnected then refreshes the controls, and the pending flag stops
                // onStart from binding again.
                bindService(intent, this.playbackConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean isAutoRefreshEnabled() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its label: alarm, ringtone or notification sound. Any other type
     * throws IllegalArgumentException, so callers must pass one of those three RingtoneManager
     * types.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track arrays. A
     * playlist built without adding tracks, carrying the id, the stored modes and the owner class,
     * is handed over through a static setter first, because the intent carries only resource ids.
     * The refresh animation runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio615376_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio615376/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio615376_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio615376_track_files);
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio615376_track_titles);
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio615376_track_descriptions);
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio615376_track_types);
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILENAME",
                "Audio615376_playlist.json");
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at currentPlaylist, creating the adapter on first use, restores the saved
     * scroll position and then serves one pending auto-play request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.currentPlaylist,
                    R.layout.audio_list_row_audio615376));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        restoreScrollPosition();
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another list, so a track already playing, or
                // paused on this very list, is not interrupted. autoPlayTrack is cleared whether
                // or not it played. Example: a service paused on this list with AutoPlayTrack 2
                // plays nothing and drops the request.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean sameList = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes live under a fixed preferences name, apart from the per-activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brameto.laguasbakbandmp3offline.AudioActivity", 0);
    }

    /**
     * Prefers the stored mode. getSavedRepeatMode falls back to OFF when no value is stored, so
     * the playlist and service fallbacks apply only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, or to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also stores the player state name and the current index, all committed together.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the elapsed label, finding the seek bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Central guard: false while no service is known or no list is shown, and true only when the
     * service's list is the same list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing telephony manager as phone-capable. Only PHONE_TYPE_NONE hides the ringtone
     * entry and blocks setting a phone ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Setting a ringtone needs mounted external storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress view on the refresh item. When the menu is not built yet,
     * startProgressWhenReady lets onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
        this.startProgressWhenReady = this.refreshMenuItem == null;
    }

    /**
     * Removes the progress view and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. When the service plays this list, seeking is
     * enabled. If it is also prepared, the maximum is set to the duration, title, times and
     * position are filled and the one-second poll starts; then the seek listener and buttons are
     * set. Otherwise everything is disabled and zeroed, no_track is shown, blinking stops and the
     * rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up every time because onStop clears the field.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when there is none yet or it is the no_track
                    // placeholder, so a more specific text, such as an error message set by the
                    // receiver, is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is playing; the elapsed label
                // follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio615376.this.audioService != null) {
                            if (Audio615376.this.isPlayingThisPlaylist()) {
                                Audio615376.this.audioService.seekTo(progress);
                            }
                            Audio615376.this.setCurrentTime(Audio615376.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Rows are redrawn after the reset.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the screen's list to the playlist manager through the static setter before sending
     * SAVE, so the service finds it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.action.SAVE",
                null, this, Audio615376_PlaylistManager.class);
        intent.putExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.FILENAME",
                "Audio615376_playlist.json");
        Audio615376_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    private void refreshModes() {
        applyShuffleIndicator(getShuffleMode());
        applyRepeatIndicator(getRepeatMode());
    }

    /**
     * Guarded by the time view, so the label is never left hidden once blinking ends.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio615376");
    }

    /**
     * Builds a track's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id carries the track index, which
     * onContextItemSelected reads back. The ringtone entry needs telephony; the info entry needs a
     * track at that index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem item = this.currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow continues with the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service this screen's list and its current index, or
     * 0 without a list. Prev and next drive the service only when it plays this list. Otherwise
     * they just move this list's cursor and redraw the rows, without playing. Shuffle toggles
     * between two modes, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TRACK_INDEX",
                            this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio615376");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service takes the previous action only when it is playing this list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked from a track's context menu: the group id selects the action and the
     * item id is the track index. Groups 11 to 19 cover download and play, download, cancel, play,
     * pause, stop, restart and delete; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored and the progress dialog shown; onPrepareDialog(3) then
        // starts the fetch.
        if (groupId == 6) {
            if (this.currentPlaylist != null) {
                AudioItem track = this.currentPlaylist.getItem(itemId);
                if (track != null) {
                    this.pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm check system-settings access first. Without it the
            // settings screen comes first; with it the flow goes straight to the
            // storage-permission step.
            case 1:
                if (this.showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem track = this.currentPlaylist.getItem(itemId);
                        if (track != null) {
                            // The share text comes from trackLabel, with the app name as fallback
                            // when it is empty.
                            String label = trackLabel(track);
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppInfo.getName(this, this.sourceId)) : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, 1)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play. A PendingIntent for the play action is built, carrying the track
            // index, the playlist id, the manager preference prefix, the title and a PendingIntent
            // that reloads the playlist. It is handed to the download request with auto-play set.
            // Each PendingIntent gets its own request code from RequestCodes.next().
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem track = this.currentPlaylist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.brameto.laguasbakbandmp3offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio615376_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio615376_PlaylistManager.createLoadIntent(this, "Audio615376_playlist.json");
                        playIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri, false, true, playPendingIntent);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent that starts the service.
                                Intent downloadIntent = new Intent(
                                        "com.brameto.laguasbakbandmp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio615376");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; live streams and tracks that cannot be downloaded are skipped.
            case 12:
                if (this.currentPlaylist != null) {
                    AudioItem track = this.currentPlaylist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.brameto.laguasbakbandmp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.currentPlaylist != null && this.audioCacheService != null) {
                    AudioItem track = this.currentPlaylist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio615376");
                break;
            case 16:
                // Pause and stop act only when the service is on this list and the row is its
                // current track, so a menu opened on another row does nothing.
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())
                        && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())
                        && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Restart. On the current track of this list, the service seeks to 0 and the
                // stored progress is zeroed. For other tracks only the stored progress is zeroed,
                // which needs the cache service. The rows are redrawn after any change.
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean changed = false;
                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.currentPlaylist != null) {
                    AudioItem track = this.currentPlaylist.getItem(itemId);
                    if (track != null) {
                        // Delete goes through an intent when the cache service is not bound, and
                        // through a direct call otherwise.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.brameto.laguasbakbandmp3offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brameto.laguasbakbandmp3offline.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen. The controls are inflated from a stub and wired, saved state is restored
     * and the launch intent's auto-play track is read. The playlist then comes from one of three
     * paths: an in-flight manager job, a load of the saved file for expandable lists, or a direct
     * build from the track arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio615376_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = AppInfo.getNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the info fetch was interrupted; it also makes the
            // playlist load below use a maximum age of 0.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new job starts and the result
        // arrives by broadcast. On a fresh start the expandable flags are computed here, since no
        // saved state supplies them.
        if (!Audio615376_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio615376_track_types,
                    R.array.Audio615376_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is normally 86400000 ms, one day, and 0 while track info is
                // shown or being fetched.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // No expandable tracks: the list is built synchronously from the four arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio615376/playlist_0";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio615376_track_files,
                        R.array.Audio615376_track_titles,
                        R.array.Audio615376_track_descriptions,
                        R.array.Audio615376_track_types);
                withTracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.currentPlaylist = withTracks.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio615376_track_types,
                        R.array.Audio615376_track_files);
            }
            if (Audio615376_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this
        // screen.
        setVolumeControlStream(3);
        ContentAds.load(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it cancels the running task and removes the
     * dialog, so the next request creates it afresh and onPrepareDialog runs a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio615376.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio615376.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio615376.this.pendingTask != null) {
                            Audio615376.this.pendingTask.cancel(true);
                            Audio615376.this.pendingTask = null;
                            Audio615376.this.pendingItem = null;
                            Audio615376.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is forced into the action bar with its icon unless
     * disabled. The refresh item is kept only for expandable lists, and any deferred refresh
     * animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio615376");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text. While the service is prepared, it is the now-playing text (unless
                // that is the no_track placeholder) plus the current item's link. Otherwise it is
                // trackLabel of this list's current track. An empty result falls back to the app
                // name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = trackLabel(this.currentPlaylist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to,
                        AppInfo.getName(this, this.sourceId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on each pause so the next instance of this screen opens at the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialogs before they show. For 2, each section's heading, line and text are shown with
     * its text, or hidden when the text is empty, and the description's scroll offset is restored.
     * For 3, a fetch starts for pendingItem: stream metadata for live streams, otherwise an info
     * task for an asset or a URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView
                        .findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView
                        .findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView
                        .findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView
                        .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio615376.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Copied into a final local because the callbacks clear pendingItem before their
            // posted work runs.
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // A stream whose last fetch failed skips the fetch and shows basic info.
                    if (hasNewHtml(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                Audio615376.this.showTrackInfo(requestedItem, metadata);
                            }

                            @Override
                            public void onMetadataFailed(final String message) {
                                Audio615376.this.pendingTask = null;
                                Audio615376.this.pendingItem = null;
                                if (Audio615376.this.handler != null) {
                                    Audio615376.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio615376.this.removeDialog(3);
                                            if (message != null) {
                                                Toast.makeText(Audio615376.this, message, Toast.LENGTH_LONG).show();
                                            }
                                            Audio615376.this.lastBadHtml = requestedItem.uri;
                                        }
                                    });
                                }
                            }
                        });
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = requestedItem;
                // Shared by the asset and URI tasks. A non-empty fetched title wins over the item
                // title, and the stream block is cleared.
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                            final String year) {
                        Audio615376.this.pendingTask = null;
                        Audio615376.this.pendingItem = null;
                        if (Audio615376.this.handler != null) {
                            Audio615376.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio615376.this.removeDialog(3);
                                    Audio615376.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : requestedItem.title;
                                    Audio615376.this.trackInfoAlbum = album;
                                    Audio615376.this.trackInfoArtist = artist;
                                    Audio615376.this.trackInfoYear = year;
                                    Audio615376.this.trackInfoShoutcast = "";
                                    Audio615376.this.trackInfoDescription = requestedItem.description;
                                    Audio615376.this.trackInfoScrollY = 0;
                                    Audio615376.this.showingTrackInfo = true;
                                    Audio615376.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = requestedItem.uri;
                        String folder = this.currentPlaylist.folder;
                        // Example: folder music and file a.mp3 give music/a.mp3; a null or empty
                        // folder uses the file name alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio615376.this.removeDialog(3);
                                    Audio615376.this.fillTrackInfo(requestedItem, ShoutcastMetadata.empty());
                                    Audio615376.this.trackInfoScrollY = 0;
                                    Audio615376.this.showingTrackInfo = true;
                                    Audio615376.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                UriTrackInfoTask uriTask = new UriTrackInfoTask(infoListener);
                this.pendingTask = uriTask;
                uriTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // No pending item: the progress dialog is removed on a later turn of the main loop,
            // after showDialog has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio615376.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission request. The request code picks the ringtone type: 1 gives
     * type 1 (ringtone), 2 gives 2 (notification), 3 gives 4 (alarm). The track index comes from
     * the stored pending index. A denial does nothing, and the pending values are cleared in each
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable lists, reacts on return to the manager's stored status: EXPANDED starts a new
     * expansion, and SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ContentAds.reset();
            PlaylistStatus status = Audio615376_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the keys onCreate reads. The scroll offset is read
     * from the live view only while the dialog is shown; otherwise no offset is saved and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service unless it is bound or binding, binds the cache service, registers
     * the three local receivers and redraws the controls. The receivers go through
     * LocalBroadcastManager, so they only see broadcasts sent inside this process.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlaybackSource(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.brameto.laguasbakbandmp3offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, 1);
        }
        if (!this.cacheServiceBound) {
            // bindService returns true when the binding is under way, and onStop uses that to
            // decide on unbindService.
            this.cacheServiceBound = bindService(new Intent("com.brameto.laguasbakbandmp3offline.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, 1);
        }
        // Each receiver is created only when absent, so repeated onStart calls without onStop do
        // not register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguasbakbandmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguasbakbandmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameto.laguasbakbandmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Before the first connection audioService is null, so this shows the idle state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync and unbinds both
     * services. It then unregisters the receivers, clears the cached title and seek bar views and
     * stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio615376_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so the next start finds the views again and the progress poll ends at its next
        // tick.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background alone. The foreground goes to
     * applyToolbarColors, where -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brameto.laguasbakbandmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brameto.laguasbakbandmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist,
     * apply the stored modes, merge it with the service's list, refresh rows and icons and, if
     * allowed, give it to the service. LOADED also saves it and redraws the controls. NOT_LOADED
     * starts an expansion, and an ERROR with ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean assignToService = true;
            // The service may take the new list only if it has no list or holds the same list as
            // the old currentPlaylist, which is checked before currentPlaylist is replaced. A null
            // service also blocks it, which the later direct service call relies on.
            if (loaded) {
                if (Audio615376.this.audioService == null || Audio615376.this.audioService.getPlaylist() != null
                        && !Audio615376.this.audioService.getPlaylist().isSameAs(Audio615376.this.currentPlaylist)) {
                    assignToService = false;
                }
                // The stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = Audio615376.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio615376.this.getShuffleMode();
                Playlist playlist = Audio615376_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio615376.this.currentPlaylist = playlist;
                    Audio615376.this.currentPlaylist.repeatMode = repeatMode;
                    Audio615376.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio615376.this.mergePlaylist(Audio615376.this.currentPlaylist);
                    Audio615376.this.refreshAdapter();
                    Audio615376.this.refreshModes();
                    // Written back through the manager once the modes are applied.
                    Audio615376.this.savePlaylist();
                    if (assignToService) {
                        Audio615376.this.audioService.setPlaylist(Audio615376.this.currentPlaylist);
                        Audio615376.this.audioService.retryCount = 0;
                    }
                    Audio615376.isUiRefreshEnabled();
                    Audio615376.this.refreshPlaybackUi();
                    Audio615376.isProgressLoggingEnabled();
                    if (Audio615376.this.audioService != null && Audio615376.this.isPlayingThisPlaylist()
                            && Audio615376.this.audioService.getState() == AudioService.State.Paused) {
                        Audio615376.this.startBlink();
                    }
                    Audio615376.isAutoRefreshEnabled();
                }
                return;
            }
            if ("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio615376.this.expandPlaylist();
                return;
            }
            if ("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio615376.this.audioService == null || Audio615376.this.audioService.getPlaylist() != null
                        && !Audio615376.this.audioService.getPlaylist().isSameAs(Audio615376.this.currentPlaylist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio615376.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio615376.this.getShuffleMode();
                Playlist playlist = Audio615376_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio615376.this.currentPlaylist = playlist;
                    Audio615376.this.currentPlaylist.repeatMode = repeatMode;
                    Audio615376.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio615376.this.mergePlaylist(Audio615376.this.currentPlaylist);
                    Audio615376.this.refreshAdapter();
                    Audio615376.this.refreshModes();
                    if (assignToService) {
                        Audio615376.this.audioService.setPlaylist(Audio615376.this.currentPlaylist);
                        Audio615376.this.audioService.retryCount = 0;
                    }
                    Audio615376.isAutoRefreshEnabled();
                }
                // The animation stops even if the manager returned no playlist.
                Audio615376.this.stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast reaches the status check; SAVED needs no action here.
            if (!"com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio615376.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio615376.isAutoRefreshEnabled();
        }
    }

    /**
     * Receives player broadcasts and ignores all of them unless the service is playing this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio615376.this.isPlayingThisPlaylist()) {
                return;
            }
            // State changes. Preparing shows the new title, the pause button and zero progress.
            // Stopped zeroes progress, shows play and blanks the title unless it is no_track.
            // Playing redraws the full control bar, and Paused shows play and starts blinking. The
            // rows are redrawn afterwards for each state.
            if ("com.brameto.laguasbakbandmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.STATE");
                intent.getIntExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, or valueOf throws.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (Audio615376.this.audioService != null) {
                            Audio615376.this.setTrackTitle(Audio615376.this.audioService.getNowPlayingText());
                        }
                        Audio615376.this.updatePlayPauseButtons(true);
                        Audio615376.this.stopBlink();
                        if (Audio615376.this.seekBar != null) {
                            Audio615376.this.seekBar.setProgress(0);
                        }
                        Audio615376.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio615376.this.resetProgress();
                        Audio615376.this.updatePlayPauseButtons(false);
                        Audio615376.this.stopBlink();
                        if (Audio615376.this.statusText != null
                                && !Audio615376.this.statusText.equals(Audio615376.this.getString(R.string.no_track))) {
                            Audio615376.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio615376.isUiRefreshEnabled();
                        Audio615376.this.refreshPlaybackUi();
                        Audio615376.this.updatePlayPauseButtons(true);
                        Audio615376.this.stopBlink();
                        break;
                    case Paused:
                        Audio615376.this.updatePlayPauseButtons(false);
                        Audio615376.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio615376.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position changes reported by the service move the bar and the label, using 0 when
            // the extra is absent.
            if ("com.brameto.laguasbakbandmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio615376.this.seekBar != null) {
                    int position = intent.getIntExtra("com.brameto.laguasbakbandmp3offline.extra.SEEK_POSITION", 0);
                    Audio615376.this.seekBar.setProgress(position);
                    Audio615376.this.setCurrentTime(Audio615376.formatTime(position));
                    return;
                }
                Audio615376.isProgressLoggingEnabled();
                return;
            }
            if ("com.brameto.laguasbakbandmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio615376.isNowPlayingUpdateEnabled();
                String nowPlaying = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and the title already holds something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio615376.this.audioService != null
                            && Audio615376.this.audioService.getState() == AudioService.State.Stopped
                            && Audio615376.this.statusText != null
                            && !Audio615376.this.statusText.equals(Audio615376.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio615376.this.getString(R.string.no_track);
                }
                Audio615376.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action; an ERROR puts its message in the title line.
            if (!"com.brameto.laguasbakbandmp3offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brameto.laguasbakbandmp3offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brameto.laguasbakbandmp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio615376.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity read from the background thread; it is set before execute.
         */
        Audio615376 activity;

        /**
         * Checks each track's cache entry against the files on disk. Downloaded entries whose file
         * or storage is gone lose the downloaded flag. Entries marked DOWNLOADED without the flag
         * get it when the file exists, or are reset to NONE. With a service, queued entries start
         * downloading when allowed, PLAYING or STREAMING marks on other tracks become STOPPED, and
         * the current track is marked PLAYING, STREAMING or PAUSED. Returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DownloadConditions.isStorageAvailable();
                boolean canDownload = DownloadConditions.canDownloadNow();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not playing this list, no track counts as current,
                    // because both later uses of isCurrent also require playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // The loop ends early once onStop cancels the task.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: an entry flagged as downloaded whose file was
                                    // deleted, or whose storage is unavailable, gets the flag
                                    // cleared, and changed becomes true.
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are downloaded only when the download conditions
                                // allow it and the track is downloadable and not a live stream.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. In any other state the
                            // mark is left as is.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the disk checks run, and playing marks are
                    // left unchanged.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
