/*
 * Checks how the track list screen drives its playlist manager service through actions named with
 * the MANAGER prefix, and how a status stored in shared preferences picks the next action. Each
 * test starts from a fresh launch with the action log cleared, so only actions caused by the test
 * body are asserted. The tests cover the refresh menu item, saving on stop unless a save is under
 * way, and, on restart, loading a SAVED playlist or expanding an EXPANDED one again.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The track list's playlist: Tone A, Tone B and more_tones.m3u (Tone C, Tone D), kept in Audio615376_playlist.json
@RunWith(RobolectricTestRunner.class)
public class Audio615376PlaylistTest {
    /**
     * The name of the preferences file that holds STATUS, which is also the prefix of the
     * manager's action names.
     */
    private static final String STATUS_PREFS = "com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager";
    private static final String MANAGER = STATUS_PREFS + ".action.";
    private AppHost host;
    private ActivityController<Audio615376> controller;
    private Audio615376 activity;

    @Before
    public void launch() {
        this.host = new AppHost();
        this.controller = this.host.launch(Audio615376.class);
        this.activity = this.controller.get();
        this.host.actions.clear();
    }

    @After
    public void close() {
        this.controller.pause().stop().destroy();
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter();
    }

    private MenuItem refreshItem() {
        return ((Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private File saved() {
        return this.activity.getFileStreamPath("Audio615376_playlist.json");
    }

    private void status(PlaylistStatus status) {
        // commit writes synchronously, so the forced status is in place before the next lifecycle
        // call reads it.
        this.activity.getSharedPreferences(STATUS_PREFS, 0).edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void refreshReExpandsWithItsAnimation_thenTheListShowsTheExpandedTracks() {
        // Item 2 from before the refresh is kept so the test can show that the refresh puts in a
        // new object rather than changing the old one.
        AudioItem before = adapter().getItem(2);
        assertNull(refreshItem().getActionView());

        shadowOf(this.activity).clickMenuItem(R.id.refresh);
        // While the expand runs, the refresh item shows a ProgressBar as its action view; the view
        // is removed once the EXPAND work has run.
        assertTrue(refreshItem().getActionView() instanceof ProgressBar);

        this.host.settle();
        // The refresh starts exactly one service call, EXPAND, and afterwards the status reads
        // SAVED.
        assertEquals(Collections.singletonList(MANAGER + "EXPAND"), this.host.actions);
        assertNull(refreshItem().getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio615376_PlaylistManager.readStatus(this.activity));
        assertEquals(4, adapter().getItemCount());
        assertEquals("Tone C", adapter().getItem(2).title);
        assertNotSame(before, adapter().getItem(2));
        // The adapter holds the very item objects of the manager's current playlist, compared by
        // identity.
        assertSame(Audio615376_PlaylistManager.getCurrentPlaylist().getItem(2), adapter().getItem(2));
    }

    @Test
    public void stopSavesThePlaylist_unlessTheManagerIsSaving() {
        // The file saved at launch is deleted first, so its presence afterwards proves that the
        // stop alone wrote it.
        assertTrue(saved().delete());
        this.controller.pause().stop();
        this.host.settle();
        assertEquals(Collections.singletonList(MANAGER + "SAVE"), this.host.actions);
        assertTrue(saved().exists());

        this.controller.restart().resume();
        this.host.settle();
        status(PlaylistStatus.SAVING); // the manager is mid-save on its worker thread
        this.host.actions.clear();
        this.controller.pause().stop();
        this.host.settle();
        // With the status forced to SAVING, the stop starts no service at all.
        assertTrue(this.host.actions.isEmpty());
    }

    @Test
    public void restartReloadsASavedPlaylist_andReExpandsAnExpandedOne() {
        // A plain stop and restart with the status left at SAVED should only LOAD the file and
        // still list four items.
        this.controller.pause().stop();
        this.host.settle();
        this.host.actions.clear();
        this.controller.restart().resume();
        this.host.settle();
        assertTrue(this.host.actions.contains(MANAGER + "LOAD"));
        assertFalse(this.host.actions.contains(MANAGER + "EXPAND"));
        assertEquals(4, adapter().getItemCount());

        this.controller.pause().stop();
        this.host.settle();
        status(PlaylistStatus.EXPANDED); // an expand that was not followed by a save
        this.host.actions.clear();
        this.controller.restart().resume();
        this.host.settle();
        // With EXPANDED stored, the restart expands again instead of loading, and the four titles
        // come back in order.
        assertTrue(this.host.actions.contains(MANAGER + "EXPAND"));
        assertFalse(this.host.actions.contains(MANAGER + "LOAD"));
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D"), Arrays.asList(
                adapter().getItem(0).title, adapter().getItem(1).title, adapter().getItem(2).title,
                adapter().getItem(3).title));
    }
}
