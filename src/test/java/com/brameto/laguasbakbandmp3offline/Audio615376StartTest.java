/*
 * Checks the first and second launches of the track list screen under AppHost, plus a stop that
 * arrives before the bound services connect. On the first launch the toolbar reads "Tones", the
 * list already shows four tones with the playlist entry expanded, the status reads SAVED, and the
 * playlist file exists. The second launch must LOAD that file without expanding.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio615376StartTest {
    private static final String MANAGER = "com.brameto.laguasbakbandmp3offline.Audio615376.PlaylistManager.action.";
    /**
     * Tone A and Tone B, followed by Tone C and Tone D from the expanded playlist entry.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D");

    /**
     * Reads titles through the adapter rather than the visible rows, so items off screen count
     * too.
     */
    private static List<String> titles(Audio615376 activity) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void startsListingTheTracksOfTheArraysWithThePlaylistEntryExpanded_thenReloadsThemFromTheSavedFile() {
        AppHost host = new AppHost();
        Audio615376 first = host.launch(Audio615376.class).get();
        assertEquals("Tones", String.valueOf(((Toolbar) first.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(TRACKS, titles(first));
        assertEquals(PlaylistStatus.SAVED, Audio615376_PlaylistManager.readStatus(first));
        assertTrue(first.getFileStreamPath("Audio615376_playlist.json").exists());

        host.actions.clear();
        Audio615376 second = host.launch(Audio615376.class).get();
        assertTrue(host.actions.contains(MANAGER + "LOAD"));
        assertFalse(host.actions.contains(MANAGER + "EXPAND"));
        assertEquals(TRACKS, titles(second));
    }

    @Test
    public void stoppedBeforeItsServicesConnect_unbindsThem() {
        new AppHost();
        // Only create is run, and onStart and onStop go through the instrumentation without idling
        // the main looper in between, so the stop comes before any service connection is
        // delivered.
        ActivityController<Audio615376> controller = Robolectric.buildActivity(Audio615376.class).create();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(controller.get());
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        // After the stop and an idle, the application must hold no bound connection at all.
        assertEquals(List.of(), shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
    }
}
