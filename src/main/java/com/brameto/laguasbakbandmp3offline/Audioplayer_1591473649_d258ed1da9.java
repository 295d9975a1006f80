/*
 * Lists one playlist's tracks and, on a long press, shows their tags in a Track info dialog.
 * onCreate registers a local receiver and asks the playlist manager service to load the saved
 * list. A Track info request takes one of three paths: a live stream gets only its title and URI,
 * a downloadable track is fetched into a cache file and then read, and an asset is read in place.
 * The helper classes fill the package-level fields title to hasTrackInfo before fillTrackInfoView
 * builds the view; dialog 3 is the wait and dialog 2 the result.
 */
package com.brameto.laguasbakbandmp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// The second track list: its own tracks, each with Track info (the tags of an asset or of a downloaded URL;
// none for a live stream)
public class Audioplayer_1591473649_d258ed1da9 extends AndromoActivity
        implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * The load request in onCreate and the expand request both name this file, and expanding saves
     * to it, so an expanded list is saved under the name the load asks for.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1591473649_d258ed1da9_playlist.json";
    /**
     * All track-info downloads share one cache file, and FileOutputStream truncates it, so each
     * request overwrites the previous download.
     */
    private static final String DOWNLOAD_FILE = "track_info_download";
    private static final String EXTRA = "com.brameto.laguasbakbandmp3offline.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1591473649_d258ed1da9_PlaylistManager.getPrefix();
    /**
     * The download listener writes this from the background thread, and onTrackDownloaded reads it
     * for the failure toast.
     */
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    String extra;
    String filePath;
    boolean hasTrackInfo;
    private final Handler handler = new Handler();
    private Playlist currentPlaylist;
    private AudioListAdapter adapter;
    /**
     * This is non-null only while a track-info download runs, so the wait dialog's cancel listener
     * can stop it.
     */
    private Downloader downloader;
    /**
     * fillTrackInfoView inflates this on its first call and keeps it, so later calls only refresh
     * its text.
     */
    private View trackInfoView;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED makes the screen build the list from resources, while LOADED and EXPANDED
            // both take the manager's current playlist and give it to the adapter.
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                Audioplayer_1591473649_d258ed1da9.this.currentPlaylist =
                        Audioplayer_1591473649_d258ed1da9_PlaylistManager.getCurrentPlaylist();
                Audioplayer_1591473649_d258ed1da9.this.adapter.setPlaylist(
                        Audioplayer_1591473649_d258ed1da9.this.currentPlaylist);
            }
        }
    };

    // A download ended: read the fetched file's tags, or show why it failed
    static void onTrackDownloaded(Audioplayer_1591473649_d258ed1da9 outer, AudioItem item, DownloadResult result) {
        // A null file means the download failed or was refused, and onStatus has already stored
        // the reason.
        if (result.file != null) {
            // The wait dialog stays open here, because readTrackInfo's success or failure path
            // closes it.
            outer.readTrackInfo(item, result.file);
            return;
        }
        outer.removeDialog(3);
        Toast.makeText(outer, outer.errorMessage, Toast.LENGTH_LONG).show();
        clearDownloader(outer);
        deleteDownloadedFile(outer);
    }

    // The wait is over: no download left to cancel
    static void clearDownloader(Audioplayer_1591473649_d258ed1da9 outer) {
        outer.downloader = null;
    }

    // Fills the info dialog's fields; an empty one hides its line
    static void fillTrackInfoView(Audioplayer_1591473649_d258ed1da9 outer) {
        // The view is built on the first call only, and the year and description headings are
        // relabelled so those lines show the genre and the file path.
        if (outer.trackInfoView == null) {
            outer.trackInfoView = LayoutInflater.from(outer).inflate(R.layout.audio_track_info, null);
            ((TextView) outer.trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
            ((TextView) outer.trackInfoView.findViewById(R.id.description_heading)).setText(R.string.file_path);
        }
        ((TextView) outer.trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(outer.title)
                ? outer.getString(R.string.track_has_no_title) : outer.title);
        outer.showLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, outer.artist);
        outer.showLine(R.id.album_heading, R.id.album_line, R.id.album_text, outer.album);
        outer.showLine(R.id.year_heading, R.id.year_line, R.id.year_text, outer.genre);
        // Both callers set extra to an empty string before this call, so this line stays hidden.
        outer.showLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, outer.extra);
        outer.showLine(R.id.description_heading, R.id.description_line, R.id.description_text, outer.filePath);
    }

    // The request is done with: drop the file it downloaded
    static void deleteDownloadedFile(Audioplayer_1591473649_d258ed1da9 outer) {
        // File.delete returns false instead of throwing when the file is absent, so this may be
        // called when nothing was downloaded.
        new File(outer.getCacheDir(), DOWNLOAD_FILE).delete();
    }

    private void showLine(int headingId, int lineId, int textId, String text) {
        // The heading, the line view and the text share one visibility, and null counts as empty.
        // An artist of "" hides all three views, while "Band" shows them.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    // Reads the tags of an asset track (file null) or of the file a track was downloaded to
    private void readTrackInfo(AudioItem item, File file) {
        TrackInfo trackInfo = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null) {
                retriever.setDataSource(file.getPath());
            } else {
                // An asset is looked up under the playlist's folder when there is one: with folder
                // "music" and uri "a.mp3" the path is "music/a.mp3", and with no folder it is just
                // "a.mp3".
                String folder = this.currentPlaylist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    // openFd can return a region inside a larger file, so the retriever is given
                    // the asset's offset and length instead of the whole descriptor.
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // setDataSource no longer needs the descriptor once it returns, so it is
                    // closed straight away.
                    descriptor.close();
                }
            }
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (IOException | RuntimeException e) {
            // I/O errors and runtime errors from setDataSource or the asset lookup both end here;
            // the posted runnable closes the wait dialog, and no info dialog follows.
            this.handler.post(new Audioplayer1591473649D258ed1da9TrackInfoFailure(this));
            return;
        } finally {
            TrackInfoTask.release(retriever);
        }
        // This is reached only when the reading succeeded, so the listener always gets a non-null
        // TrackInfo from here; missing tags stay null and their lines are hidden.
        new Audioplayer1591473649D258ed1da9TrackInfoListener(this, item).onResponse(trackInfo);
    }

    /**
     * Sets the manager's current playlist to one built by a PlaylistExpander for this screen's id
     * and class. It then starts the manager service to fill the list from the four resource arrays
     * and save it to PLAYLIST_FILE; the receiver also listens for the EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591473649_d258ed1da9/playlist_0";
        expander.ownerClassName = getClass().getName();
        Audioplayer_1591473649_d258ed1da9_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, this,
                Audioplayer_1591473649_d258ed1da9_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1591473649_d258ed1da9_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1591473649_d258ed1da9_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591473649_d258ed1da9_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1591473649_d258ed1da9_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1591473649_d258ed1da9_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no playlist (null) and gets one when the receiver handles LOADED
        // or EXPANDED.
        this.adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio615376);
        recyclerView.setAdapter(this.adapter);
        // The receiver is registered before the load request starts, so a quick reply still
        // reaches it.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(Audioplayer_1591473649_d258ed1da9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    // This screen has no player: a tap does nothing, a long press offers Track info
    @Override
    public final void onTrackClick(int index) {}

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = this.currentPlaylist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry for onContextItemSelected, and the item id carries
            // the track index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = this.currentPlaylist.getItem(menuItem.getItemId());
        // The wait dialog is shown before any path starts, and each path, or a cancel, closes it
        // again with removeDialog(3).
        showDialog(3);
        // Live streams are checked first because they have no file to read tags from.
        if (item.type.isLiveStream()) {
            this.handler.post(new Audioplayer1591473649D258ed1da9StreamTrackInfo(this, item));
        } else if (item.isDownloadable()) {
            // The result comes back on the main thread through the listener; a success then reads
            // the tags from this cache file.
            this.downloader = new Downloader(item.uri, new File(getCacheDir(), DOWNLOAD_FILE),
                    new Audioplayer1591473649D258ed1da9TrackDownloadListener(this, item));
            this.downloader.execute();
        } else {
            // An asset track's tags are read synchronously on the main thread, with file null.
            readTrackInfo(item, null);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Both showDialog(2) calls come after fillTrackInfoView, so trackInfoView is set when
            // this dialog is built.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // A cancelled AsyncTask never calls onPostExecute, so after cancel(true) no result or
            // info dialog arrives for that request.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (Audioplayer_1591473649_d258ed1da9.this.downloader != null) {
                        Audioplayer_1591473649_d258ed1da9.this.downloader.cancel(true);
                        clearDownloader(Audioplayer_1591473649_d258ed1da9.this);
                    }
                    // The dialog is removed, not just dismissed, so the next showDialog(3) builds
                    // a fresh one.
                    Audioplayer_1591473649_d258ed1da9.this.removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591473649_d258ed1da9_activity_title);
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
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
