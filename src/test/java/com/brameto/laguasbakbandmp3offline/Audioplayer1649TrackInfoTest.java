/*
 * Robolectric tests for the Track info action in a row's context menu, checking either the info
 * dialog it opens or the toast it shows instead. Each test first prepares what the app will read.
 * Some register tags or an exception with ShadowMediaMetadataRetriever under the data source key
 * the app will use. Others start a StubHttpServer over src/main/assets and save a playlist that
 * points at it. The test then launches the screen through AppHost. trackInfo opens the menu
 * through pickTrackInfo and idles the main looper so the queued work finishes; assertInfo then
 * reads the visible fields of the returned dialog.
 */
package com.brameto.laguasbakbandmp3offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.brameto.laguasbakbandmp3offline.stubs.StubHttpServer;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu of the second screen: asset, URL, live stream, Back while downloading, failing download and read. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1649TrackInfoTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own AppHost.
     */
    private final AppHost host = new AppHost();
    private StubHttpServer server;

    @After
    public void stopServer() {
        // Stays null in tests that launch without the server, so there is nothing to stop.
        if (this.server != null) {
            this.server.stop();
        }
    }

    /** Launches the screen; with the server, from a saved playlist of a URL, a missing URL, a stream and an endless URL on it. */
    private Audioplayer_1591473649_d258ed1da9 launch(boolean withServer) throws Exception {
        if (withServer) {
            // The base URL below uses whatever port getPort reports, so the tests never depend on
            // a fixed port.
            this.server = StubHttpServer.start(0, "src/main/assets", 128, "Song");
            String base = "http://127.0.0.1:" + this.server.getPort() + "/";
            // Row 1 has no file on the server, so it draws a 404. Row 3 reuses the /stream path
            // but is typed audio, so it is downloaded rather than shown as a live stream; the Back
            // test relies on this.
            Playlist playlist = new Playlist.PlaylistExpander("remote", "Remote").addTracks(
                    new String[]{base + "tone_c.wav", base + "missing.wav", base + "stream", base + "stream"},
                    new String[]{"Remote C", "Missing", "Radio", "Endless"}, new String[]{"", "", "", ""},
                    new String[]{"audio", "audio", "stream", "audio"}).build();
            // Saved before launch so the screen loads this list at startup instead of its default
            // rows.
            new Playlist.PlaylistLoader(playlist).save(this.host.app, "Audioplayer_1591473649_d258ed1da9_playlist.json");
        }
        return this.host.launch(Audioplayer_1591473649_d258ed1da9.class).get();
    }

    /**
     * Long-presses a row, picks Track info and lets the work finish; returns the info dialog (2), or null when
     * none is shown. The progress dialog (3) is gone either way.
     */
    private static Dialog trackInfo(Audioplayer_1591473649_d258ed1da9 activity, int index) {
        pickTrackInfo(activity, index);
        // Runs the posted results of the background work, so the info dialog or the toast exists
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog must have been shown first, even though it has been removed by now.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(activity).getDialogById(2);
    }

    private static void pickTrackInfo(Audioplayer_1591473649_d258ed1da9 activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A measure and layout at a fixed 480 x 800 bind the rows; without them
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        // Relies on Track info being the first item the row adds to its context menu.
        activity.onContextItemSelected(menu.getItem(0));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields give null, so assertInfo can expect null for untagged tracks.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The retriever's key of an asset: its offset in the packed assets. */
    private DataSource asset(String name) throws Exception {
        // Ignores the descriptor and keys it only by offset, producing the same string that is
        // built below for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor descriptor = this.host.app.getAssets().openFd(name)) {
            // Opening the asset here gives the same start offset the app will see, so metadata or
            // exceptions attached to this source reach the app's retriever.
            return DataSource.toDataSource("asset at " + descriptor.getStartOffset());
        }
    }

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Genre");
    }

    /** Title, artist, album, genre (tagged: those of addTags; else hidden) and file path of the info dialog. */
    private static void assertInfo(Dialog dialog, String title, boolean tagged, String path) {
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(tagged ? "Artist" : null, text(dialog, R.id.artist_text));
        assertEquals(tagged ? "Album" : null, text(dialog, R.id.album_text));
        assertEquals(tagged ? "Genre" : null, text(dialog, R.id.year_text));
        assertEquals(path, text(dialog, R.id.description_text));
    }

    @Test
    public void assetTrack_showsItsTags() throws Exception {
        addTags(asset("tone_c.wav"));
        // Row 0 of the screen's default list is the tone_c.wav asset, titled Tone C, and it is
        // shown by its asset name.
        assertInfo(trackInfo(launch(false), 0), "Tone C", true, "tone_c.wav");
    }

    @Test
    public void assetTrackThatCannotBeRead_showsUnableToGetTrackInfo() throws Exception {
        // The retriever throws for this asset, so no dialog appears; only the toast is shown.
        ShadowMediaMetadataRetriever.addException(asset("tone_d.wav"), new IllegalArgumentException());
        assertNull(trackInfo(launch(false), 1));
        assertEquals(this.host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlTrack_isDownloadedAndShowsItsTags() throws Exception {
        // Tags are keyed by the cache file path. They match only if the app downloads into
        // cacheDir/track_info_download and reads it from there.
        addTags(DataSource.toDataSource(new File(this.host.app.getCacheDir(), "track_info_download").getPath()));
        Audioplayer_1591473649_d258ed1da9 activity = launch(true);
        assertInfo(trackInfo(activity, 0), "Remote C", true, "http://127.0.0.1:" + this.server.getPort() + "/tone_c.wav");
        // The downloaded copy is deleted once the info has been read, while the dialog still shows
        // the URL.
        assertFalse(new File(activity.getCacheDir(), "track_info_download").exists());
    }

    @Test
    public void liveStream_showsTitleAndAddressOnly() throws Exception {
        Audioplayer_1591473649_d258ed1da9 activity = launch(true);
        // Row 2 is typed stream and has no registered tags, so only the title and the address are
        // shown.
        assertInfo(trackInfo(activity, 2), "Radio", false, "http://127.0.0.1:" + this.server.getPort() + "/stream");
    }

    @Test
    public void backWhileDownloading_stopsTheDownload() throws Exception {
        Audioplayer_1591473649_d258ed1da9 activity = launch(true);
        // A real thread lets the download run while this thread polls the file; the paused
        // executor would run it only when the looper idles.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        File file = new File(activity.getCacheDir(), "track_info_download");
        pickTrackInfo(activity, 3);
        // Waits until some bytes arrive, which proves the download of the endless body has
        // started.
        while (file.length() == 0) {
            Thread.sleep(50);
        }
        // The latest dialog is the progress dialog, and Back cancels it.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        background.shutdown();
        // Termination within 5 s means the background task has returned after the cancel.
        assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
        long length = file.length();
        Thread.sleep(600);
        // An unchanged length after 600 ms shows that nothing is still writing to the file.
        assertEquals(length, file.length());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void failingDownload_showsItsMessage() throws Exception {
        assertNull(trackInfo(launch(true), 1));
        // Row 1 is missing.wav, so the toast carries the server's status line; the toast text also
        // serves as the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("404 Not Found"));
    }
}
