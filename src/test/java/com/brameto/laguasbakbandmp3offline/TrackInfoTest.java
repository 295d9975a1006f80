/*
 * Tests the track info dialog on the Audio615376 screen for asset, URL and live-stream tracks,
 * taking tags from ShadowMediaMetadataRetriever and station status from StubHttpServer. It also
 * tests a failed status page, cancelling while loading, and surviving rotations, and parses status
 * pages with ShoutcastMetadataTask against a JDK HttpServer. Each test gets its own StubHttpServer
 * from the constructor, serving src/main/assets, and close stops that server and destroys the
 * screen if one was opened. trackInfo picks the menu item and returns the newest dialog, and shown
 * reads its six text fields.
 */
package com.brameto.laguasbakbandmp3offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.brameto.laguasbakbandmp3offline.stubs.StubHttpServer;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The station status lines in the expected text are joined with this separator.
     */
    private static final String NL = System.lineSeparator();
    private final AppHost host = new AppHost();
    private final StubHttpServer server;
    private final String base;
    private ActivityController<Audio615376> controller;

    public TrackInfoTest() throws Exception {
        // A new server per test, since JUnit makes a new instance for each test; the 96 and "Song,
        // with commas" given here are what the live-stream test expects as bitrate and song title.
        this.server = StubHttpServer.start(0, "src/main/assets", 96, "Song, with commas");
        this.base = "http://127.0.0.1:" + this.server.getPort() + "/";
    }

    // Closing the screen takes its receivers off the process-wide LocalBroadcastManager
    @After
    public void close() {
        this.server.stop();
        // The status-page test never opens a screen, so controller can still be null.
        if (this.controller != null) {
            this.controller.pause().stop().destroy();
        }
    }

    private Audio615376 launch() {
        this.controller = this.host.launch(Audio615376.class);
        return this.controller.get();
    }

    /** Starts the screen with a saved track list: uri (under the stand-in server when relative), title, type, ... */
    private Audio615376 launchWith(String... tracks) throws Exception {
        // Every third entry is a URI and is prefixed with the server base; the caller's array is
        // changed in place.
        for (int i = 0; i < tracks.length; i += 3) {
            tracks[i] = this.base + tracks[i];
        }
        TrackMenu.saveTracks(this.host.app, tracks);
        return launch();
    }

    private Dialog trackInfo(Audio615376 activity, int row) {
        TrackMenu.choose(this.host, activity, row, R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog's texts: title|artist|album|year|station|description, "-" for a hidden one. */
    private static String shown(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // The title comes first with no separator, and any view that is not VISIBLE shows as
            // "-".
            texts.append(id == R.id.title_text ? "" : "|").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return texts.toString();
    }

    @Test
    public void assetTrack_showsItsTags() throws Exception {
        Audio615376 activity = launch();
        // The transform keys descriptor data sources as "asset@offset", so the key built here from
        // openFd matches the one the screen builds when it opens the same asset, and the metadata
        // added below is found.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        DataSource asset;
        try (AssetFileDescriptor fd = activity.getAssets().openFd("tone_a.wav")) {
            asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Song A");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        // Album is hidden because no album tag was added; the description comes from the track's
        // resource entry.
        assertEquals("Song A|The Tones|-|2001|-|A one-second 440 Hz tone", shown(trackInfo(activity, 0)));
    }

    @Test
    public void urlTrack_withoutATitleTag_orUnreadable_showsTheRowTitle() throws Exception {
        Audio615376 activity = launchWith("tone_b.wav", "Web tone", "audio", "gone.wav", "Gone", "audio");
        // Metadata is keyed by the URL string, and gone.wav throws, standing for a file that
        // cannot be read.
        ShadowMediaMetadataRetriever.addMetadata(this.base + "tone_b.wav", METADATA_KEY_ARTIST, "Web band");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(this.base + "gone.wav"),
                new IllegalArgumentException("unreadable"));
        // With no title tag, the row's title is shown while the artist tag is still used.
        assertEquals("Web tone|Web band|-|-|-|Web tone", shown(trackInfo(activity, 0)));
        // Robolectric prepares a managed dialog only the first time: the second shows in the fields it fills
        trackInfo(activity, 1);
        // The unreadable file leaves the row title and a null artist in the fields the screen
        // fills.
        assertEquals("Gone null", activity.trackInfoTitle + " " + activity.trackInfoArtist);
    }

    @Test
    public void liveStream_showsTheSongTitleAndTheStationStatus() throws Exception {
        Audio615376 activity = launchWith("stream", "Radio", "stream");
        // Reading one byte keeps a listener connected, which the server counts, so current and
        // peak listeners both show 1.
        try (InputStream listener = new URL(this.base + "stream").openStream()) {
            listener.read();
            assertEquals("Radio" + NL + NL + "Song, with commas|-|-|-|"
                    + activity.getString(R.string.metadata_status_online) + NL
                    + activity.getString(R.string.metadata_current_listeners, 1, 1) + NL
                    + activity.getString(R.string.metadata_peak_listeners, 1) + NL
                    + activity.getString(R.string.metadata_max_listeners, StubHttpServer.MAX_LISTENERS) + NL
                    + activity.getString(R.string.metadata_bitrate, 96) + "|Radio", shown(trackInfo(activity, 0)));
        }
    }

    @Test
    public void failedStatusPage_toastsItsMessage_andTheNextRequestShowsTheItemWithoutAsking() throws Exception {
        Audio615376 activity = launchWith("stream", "Radio", "stream");
        // With the server stopped the status page fails: a toast appears, the stream URL is
        // recorded in lastBadHtml, and dialog 3 is never created.
        this.server.stop();
        trackInfo(activity, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to get stream info"));
        assertEquals(this.base + "stream", activity.lastBadHtml);
        assertNull(shadowOf(activity).getDialogById(3));

        ShadowToast.reset();
        // For the URL in lastBadHtml the next request shows the row's own title and description
        // without fetching, so no toast appears.
        assertEquals("Radio|-|-|-|-|Radio", shown(trackInfo(activity, 0)));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialog_cancelsTheTask() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the progress dialog is still up when it is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Audio615376 activity = launch();
        Dialog progress = trackInfo(activity, 1);
        TrackInfoTask task = activity.pendingTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // The cancelled task is run only now; afterwards the progress dialog is still the newest
        // dialog, so no info dialog followed, and showingTrackInfo is cleared.
        queued.forEach(Runnable::run);
        this.host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    /** Robolectric restores no managed dialog after a rotation: the test shows again the one that was up. */
    @Test
    public void trackInfo_survivesRotations_whileLoadingAndWhileShown() throws Exception {
        // Discarding the task keeps the dialog loading through the first recreate; the inline
        // executor then runs the reissued task at once.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trackInfo(launchWith("tone_b.wav", "Web tone", "audio"), 0);
        this.controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Dialog 3 is the one up while loading and dialog 2 the finished one, shown again after
        // each recreate.
        this.controller.get().showDialog(3);
        this.host.settle();
        this.controller.recreate();
        this.controller.get().showDialog(2);
        assertEquals("Web tone|-|-|-|-|Web tone", shown(ShadowDialog.getLatestDialog()));
    }

    /**
     * Volatile because the HttpServer handler reads it on its own thread.
     */
    private volatile String statusPage;

    @Test
    public void statusPage_isParsed_orReportedAsUnexpected() throws Exception {
        // Only /7.html is served, so a parsed result shows that the task fetches that page for a
        // URL ending in "/;stream.mp3".
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] body = this.statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        String url = "http://127.0.0.1:" + station.getAddress().getPort() + "/;stream.mp3";
        // The page's fields come in the order current, status, peak, max, unique, bitrate, title;
        // the HTML entity is decoded and the commas inside the title are kept.
        assertEquals("3 0 7 50 2 64 Tom & Jerry, live",
                status(url, "<html><head></head><body>3,0,7,50,2,64,Tom &amp; Jerry, live</body></html>"));
        // A bare comma list with no HTML parses too, with an empty title, while a page with no
        // list or a non-numeric field gives an "Unexpected" message.
        assertEquals("1 1 1 50 1 128 ", status(url, "1,1,1,50,1,128,"));
        assertTrue(status(url, "<html><body>Not a Shoutcast server</body></html>").startsWith("Unexpected"));
        assertTrue(status(url, "1,1,x,50,1,128,Song").startsWith("Unexpected"));
        station.stop(0);
    }

    /** "current status peak max unique bitrate title", or the failure message. */
    private String status(String url, String page) {
        this.statusPage = page;
        // A one-element array lets the anonymous listener hand its result back.
        String[] result = new String[1];
        new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(ShoutcastMetadata m) {
                result[0] = m.currentListeners + " " + m.status + " " + m.peakListeners + " " + m.maxListeners + " "
                        + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle();
            }

            @Override
            public void onMetadataFailed(String message) {
                result[0] = message;
            }
        }).execute(url);
        // The listener is called on the main thread, so the main looper is idled before result[0]
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
