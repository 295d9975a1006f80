/*
 * Robolectric tests for playback from the Audio615376 screen through AudioService. launch installs
 * ShadowMediaPlayer hooks so that every source lasts MILLIS, each new player's shadow is recorded
 * in creation order, and asset descriptors map to "asset@offset" keys that asset() rebuilds. It
 * then launches the screen and fetches the service from AppHost. Each helper that acts on the
 * screen calls host.settle afterwards so that service and screen updates are applied before the
 * assertions. Tests tap rows, press buttons and menu items, and advance the main looper to move
 * playback along.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Playback from the track list: rows Tone A, Tone B, Tone C, Tone D (the last two from more_tones.m3u)
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 65000 ms is shown as 1:05 (65 s is 1 min 5 s), and elapsing it plays one whole track.
     */
    private static final int MILLIS = 65000;
    /**
     * The last element is the most recently created player, which is the one in use.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AppHost host;
    private ActivityController<Audio615376> controller;
    private Audio615376 activity;
    private AudioService service;

    @Before
    public void launch() {
        this.host = new AppHost();
        // Every data source reports the same duration, MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MILLIS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.players.add(shadow));
        // Must produce the same string that asset() builds, or the data source comparisons fail.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        this.controller = this.host.launch(Audio615376.class);
        this.activity = this.controller.get();
        this.service = this.host.service(AudioService.class);
    }

    // Unregisters the screen's receivers from the process-wide LocalBroadcastManager
    @After
    public void close() {
        // Null after leave() has already destroyed the screen.
        if (this.controller != null) {
            this.controller.pause().stop().destroy();
        }
    }

    private void leave() {
        this.controller.pause().stop().destroy();
        this.host.settle();
        // Cleared so that close() does not destroy the same screen a second time.
        this.controller = null;
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // Scrolls first so that the row is bound; off-screen rows have no view holder.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(int index) {
        row(index).performClick();
        this.host.settle();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        this.host.settle();
    }

    private void menu(int id) {
        shadowOf(this.activity).clickMenuItem(id);
        this.host.settle();
    }

    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.settle();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private String playing() {
        // Paused and stopped both give null, so a non-null result means playing.
        return this.service.isPlaying() ? this.service.getCurrentItem().title : null;
    }

    private DataSource asset(String name) throws IOException {
        return DataSource.toDataSource("asset@" + this.activity.getAssets().openFd(name).getStartOffset());
    }

    private int current() {
        return this.service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysItsTrack_theSeekBarFollowsAndDraggingSeeks() throws IOException {
        tap(1);
        ShadowMediaPlayer player = this.players.get(this.players.size() - 1);
        assertEquals(asset("tone_b.wav"), player.getDataSource());
        assertEquals("Tone B", playing());
        assertTrue(this.service.getPlaylist().isCurrentIndex(1));
        assertEquals("Tone B", text(R.id.track_title));
        // The shadow's 65000 ms duration shows as 1:05.
        assertEquals("1:05", text(R.id.time_total));

        elapse(2000);
        SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        assertEquals(MILLIS, seekBar.getMax());
        // The bar has moved at least 2 s but is never ahead of the service's position.
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() <= this.service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // fromUser true makes this a drag, so the screen seeks the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.host.settle();
        assertEquals(30000, this.service.getCurrentPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTime_playResumes_nextAndPreviousChangeTrack_stopStops() {
        tap(0);
        click(R.id.pause);
        assertTrue(this.service.isPaused());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        View time = this.activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // Four samples 500 ms apart catch the paused time both shown and hidden.
        for (int i = 0; i < 4; i++) {
            elapse(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));

        click(R.id.play);
        assertEquals("Tone A", playing());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Tone B", playing());
        click(R.id.prev);
        // From row 1, two steps back go 1 to 0, then wrap to the last row, 3.
        click(R.id.prev);
        assertEquals("Tone D", playing());

        menu(R.id.stop);
        assertTrue(this.service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // While stopped, next and prev only move the current index, wrapping 3 to 0 and back to 3,
        // and playback stays stopped.
        click(R.id.next);
        assertTrue(this.service.isStopped());
        assertEquals(0, current());
        click(R.id.prev);
        assertEquals(3, current());
    }

    @Test
    public void aTrackThatEndsIsFollowedAsTheRepeatAndShuffleModesSay() {
        tap(2);
        // In the default modes, Tone C is followed by Tone D, and playback stops after the last
        // row instead of wrapping.
        elapse(MILLIS);
        assertEquals("Tone D", playing());
        elapse(MILLIS);
        assertTrue(this.service.isStopped());

        // One click repeats the current track: when it ends, a new player replays row 3.
        click(R.id.indicator_repeat);
        tap(3);
        int started = this.players.size();
        elapse(MILLIS);
        assertEquals(started + 1, this.players.size());
        assertEquals(3, current());
        assertEquals("Tone D", playing());

        // A second click repeats all, so the end of Tone D wraps to Tone A.
        click(R.id.indicator_repeat);
        elapse(MILLIS);
        assertEquals("Tone A", playing());

        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        HashSet<String> heard = new HashSet<>();
        // With shuffle on and the repeat mode after a third click, each of the four tracks is
        // heard once and playback then stops.
        for (int i = 0; i < 4; i++) {
            heard.add(playing());
            elapse(MILLIS);
        }
        assertEquals(4, heard.size());
        assertTrue(this.service.isStopped());
    }

    @Test
    public void modeButtonsAndSubmenusSwitchModesShowToastsTintAndAreRemembered() {
        ImageButton shuffle = (ImageButton) this.activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) this.activity.findViewById(R.id.indicator_repeat);
        ImageButton play = (ImageButton) this.activity.findViewById(R.id.play);
        // An indicator that is off has a different colour filter from the play button; one that is
        // on shares it.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.service.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        leave();
        this.controller = this.host.launch(Audio615376.class);
        this.activity = this.controller.get();
        Toolbar toolbar = (Toolbar) this.activity.findViewById(R.id.toolbar);
        // Called directly so the checked states are applied to the toolbar menu before they are
        // read.
        this.activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        ImageButton newPlay = (ImageButton) this.activity.findViewById(R.id.play);
        // Single-track repeat still counts as on after relaunch, so the repeat indicator keeps the
        // play button's tint.
        assertEquals(newPlay.getColorFilter(),
                ((ImageButton) this.activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRow_goToCurrentTrackShowsItsToast() {
        tap(1);
        menu(R.id.share);
        Intent sent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder contextMenu = new ContextMenuBuilder(this.activity);
        row(3).createContextMenu(contextMenu);
        MenuItem share = null;
        for (int i = 0; i < contextMenu.size(); i++) {
            // The share entry is found by its group id 4; if several items match, the last one is
            // used.
            if (contextMenu.getItem(i).getGroupId() == 4) {
                share = contextMenu.getItem(i);
            }
        }
        // Sharing from a row sends that row's title, Tone D, not the track that is playing.
        this.activity.onContextItemSelected(share);
        assertEquals("Listening to Tone D",
                shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTheTitle() throws IOException {
        ShadowMediaPlayer.addException(asset("tone_b.wav"), new IOException("unreadable"));
        tap(1);
        assertTrue(this.service.isStopped());
        assertEquals("Unable to play Tone B", text(R.id.track_title));

        tap(0);
        // Fires an error on Tone A's player after it has started, which is the runtime failure
        // path rather than the open failure.
        this.players.get(this.players.size() - 1).invokeErrorListener(1, 0);
        this.host.settle();
        assertTrue(this.service.isStopped());
        assertEquals("Unable to play Tone A", text(R.id.track_title));
    }

    @Test
    public void aFailingStreamIsOpenedAgainThreeTimesBeforeItStops() {
        this.service.setPlaylist(new Playlist.PlaylistExpander("radio", "Radio").addTracks(
                new String[]{"http://localhost/live"}, new String[]{"Live"}, new String[]{""},
                new String[]{"stream"}).build());
        // Reset so the count reflects only this stream's reopenings.
        this.service.retryCount = 0;
        int before = this.players.size();
        // Starts playback by delivering the play action straight to the service.
        this.service.onStartCommand(new Intent(this.service.getPlayAction()), 0, 1);
        for (int i = 0; i < 4; i++) {
            this.host.settle();
            assertTrue(this.service.isPlaying() && this.service.isStreaming());
            // Every error makes the service open a new player, which is the one failed on the next
            // pass.
            this.players.get(this.players.size() - 1).invokeErrorListener(1, 0);
        }
        assertEquals(3, this.service.retryCount);
        // Four players in all: one for the first open and three for the retries; the fourth error
        // stops playback.
        assertEquals(before + 4, this.players.size());
        assertTrue(this.service.isStopped());
    }

    @Test
    public void aPlayRequestForAPlaylistNotHeldYetLoadsItThenPlays() {
        leave();
        // A fresh service that holds no playlist yet.
        AudioService restarted = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(restarted.getPlayAction(), null, this.activity, AudioService.class)
                .putExtra("com.brameto.laguasbakbandmp3offline.extra.TRACK_INDEX", 2)
                .putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYLIST_ID", "Audio615376/playlist_0")
                .putExtra("com.brameto.laguasbakbandmp3offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this.activity, 1,
                        Audio615376_PlaylistManager.createLoadIntent(this.activity, "Audio615376_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        // Cleared so the check below sees only the load sent for this request.
        this.host.actions.clear();
        restarted.onStartCommand(play, 0, 1);
        // Nothing is current straight away, because playback waits for the playlist to load.
        assertNull(restarted.getCurrentItem());
        this.host.settle();
        assertTrue(this.host.actions.contains("com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.action.LOAD"));
        assertTrue(restarted.isPlaying());
        // Once loaded, playback starts at TRACK_INDEX 2, which is Tone C.
        assertEquals("Tone C", restarted.getCurrentItem().title);
    }
}
