/*
 * Plays one Playlist through a single MediaPlayer at a time, as a started and bound service. Start
 * intents carry PLAY, PAUSE, STOP, PREVIOUS or NEXT. A PLAY for a playlist not yet held is parked
 * with its index and played only when the matching playlist arrives through onPlaylistLoaded or
 * onPlaylistExpanded, posted to the main thread. Each track comes from its downloaded cache file,
 * from the app's assets or from its uri, and is prepared asynchronously. Completion moves to the
 * next track and stream errors are retried. Every state change is mirrored into the playlist and
 * sent as a local broadcast.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Plays the tracks of a playlist with MediaPlayer and tells bound screens by local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is also the state after a failure.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.brameto.laguasbakbandmp3offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.brameto.laguasbakbandmp3offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.brameto.laguasbakbandmp3offline.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.brameto.laguasbakbandmp3offline.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.brameto.laguasbakbandmp3offline.audio.action.NEXT";
    private static final String EXTRA = "com.brameto.laguasbakbandmp3offline.extra.";
    /**
     * Both are prefixes: the state broadcast's action is BROADCAST + "STATE_CHANGED" and its state
     * extra is EXTRA + "STATE".
     */
    private static final String BROADCAST = "com.brameto.laguasbakbandmp3offline.broadcast.";
    // Times a stream that fails is opened again before the error is shown
    private static final int MAX_RETRIES = 3;
    // The created service, which onPlaylistLoaded/onPlaylistExpanded hand their playlist to
    private static AudioService instance;

    /**
     * Increased on each stream retry in onError and compared with MAX_RETRIES there.
     */
    public int retryCount;
    /**
     * Posts to the main thread, where onStartCommand runs, so playlists offered from the worker
     * thread are taken on the same thread that handles the start intents.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Index of the parked PLAY, -1 when the request named no track.
     */
    private int pendingIndex = -1;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. Position, duration and seek check it
     * because MediaPlayer does not allow those calls before it is prepared.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * Kept from the last PLAY that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Holding playlist "a" and receiving PLAYLIST_ID "b" parks the request, while a PLAY
            // with no id plays from the playlist already held.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Played once the playlist manager has loaded that playlist
                this.pendingPlaylistId = playlistId;
                this.pendingIndex = index;
                this.autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Sending the request's PendingIntent starts the load. Without one the request
                // stays parked until a matching playlist is offered.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while preparing or stopped is ignored.
            if (this.state == State.Playing) {
                this.player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // changeTrack runs only when the playlist reports that the current index moved.
            if (this.playlist != null && this.playlist.previous()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceType.MANUAL)) {
                changeTrack();
            }
        }
        // START_NOT_STICKY keeps a killed service from being restarted, so onStartCommand never
        // receives a null intent.
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    // Called on the playlist manager's worker thread
    private static void offerPlaylist(final Playlist playlist) {
        // Read once into a local, so the posted runnable works on the service seen now; with no
        // created service the playlist is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    private void takePlaylist(Playlist loaded) {
        // Only a parked PLAY with a matching id and a valid index plays. A playlist offered for an
        // index that is not valid leaves the request parked, and any other playlist is ignored.
        if (this.autoPlay && loaded.id != null && loaded.id.equals(this.pendingPlaylistId)
                && loaded.isValidIndex(this.pendingIndex)) {
            this.autoPlay = false;
            this.pendingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(this.pendingIndex);
        }
    }

    // Resumes the paused track, keeps the one already playing, else starts the track at index
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        // A negative index, such as the -1 of a PLAY without TRACK_INDEX, means the first track.
        if (index < 0) {
            index = 0;
        }
        AudioItem item = this.playlist.getItem(index);
        // If the same uri is already loaded and not stopped, only the current index moves: a
        // paused track resumes, and one preparing or playing is left alone.
        if (item != null && this.state != State.Stopped && item.isSameAs(this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            if (this.state == State.Paused) {
                this.player.start();
                setState(State.Playing);
            }
            return;
        }
        playTrack(index);
    }

    // Previous/next: a stopped player only moves the current track
    private void changeTrack() {
        if (this.state == State.Stopped) {
            // TRACK_CHANGED is announced and STOPPED sent again, without starting playback.
            broadcast("TRACK_CHANGED");
            setState(State.Stopped);
        } else {
            playTrack(this.playlist.getCurrentIndex());
        }
    }

    private void playTrack(int index) {
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        this.playlist.setCurrentIndex(index);
        // The old player is released first, so only one MediaPlayer exists. The broadcasts go out
        // before preparing, so receivers get the new track at once.
        releasePlayer();
        this.currentItem = item;
        this.streaming = false;
        broadcast("TRACK_CHANGED");
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            // Sources are tried in order: a downloaded copy from the cache, then an asset under
            // the playlist's folder, then the uri itself. Only an http(s) uri counts as streaming
            // for retries.
            String downloadedPath = downloadedPath(item.uri);
            if (downloadedPath != null) {
                this.player.setDataSource(downloadedPath);
            } else if (item.isAsset()) {
                String folder = this.playlist.folder;
                AssetFileDescriptor descriptor = getAssets()
                        .openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                descriptor.close();
            } else {
                this.streaming = item.hasLink();
                this.player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback and onError handles a failed prepare.
            this.player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    // The cached copy of a downloaded track, when its file is still there
    private static String downloadedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cached path is used only when the downloaded flag is set and the file still exists;
        // otherwise the track plays from its uri.
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        this.currentItem = null;
        setState(State.Stopped);
    }

    private void fail() {
        // The title is read before stop() clears currentItem, which playTrack sets before anything
        // here can fail.
        String title = this.currentItem.title != null && this.currentItem.title.length() > 0
                ? this.currentItem.title : this.currentItem.uri;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // Reset even with no player, so getCurrentPosition and getDuration return -1 after any
        // release.
        this.prepared = false;
    }

    private void setState(State newState) {
        this.state = newState;
        if (this.playlist != null) {
            // Code holding the playlist can read the player state from it.
            this.playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
    }

    private void broadcast(String name) {
        broadcast(new Intent(BROADCAST + name));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.prepared = true;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playlist.next, told the advance is AUTOMATIC, decides whether a track follows; otherwise
        // playback stops.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(this.playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only streams are retried, while retryCount is below MAX_RETRIES: from 0, a failing
        // stream is reopened three times and the fourth error fails. Returning true keeps
        // MediaPlayer from calling onCompletion as well.
        if (this.streaming && this.retryCount < MAX_RETRIES) {
            this.retryCount++;
            playTrack(this.playlist.getCurrentIndex());
        } else {
            fail();
        }
        return true;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swaps the playlist without touching the player, so a track already playing goes on.
        this.playlist = playlist;
    }

    // Off: a kept PLAY request is no longer played when its playlist arrives
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public int getCurrentPosition() {
        // -1 while no track is prepared.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (this.prepared) {
            this.player.seekTo(millis);
            // POSITION_CHANGED goes out only for a seek on a prepared player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    // The track title, with its artist when known
    public String getNowPlayingText() {
        if (this.currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = this.currentItem.title != null && this.currentItem.title.length() > 0
                ? this.currentItem.title : this.currentItem.uri;
        String artist = this.currentItem.artist;
        // Title "Song" with artist "Band" gives "Song (Band)". With no title the uri is shown
        // instead.
        return artist != null && artist.length() > 0 ? title + " (" + artist + ")" : title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads OFF and cannot be set.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
