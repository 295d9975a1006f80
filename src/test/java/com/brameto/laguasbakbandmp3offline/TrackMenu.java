/*
 * Test helpers that open a track row's context menu through Robolectric and write the saved track
 * list the screen loads. choose long-presses a row, runs pending main-looper work so the menu
 * dialog is shown, clicks the entry matching a string resource, then lets the host settle.
 * saveTracks splits flat triples into parallel arrays and saves them as one playlist.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.io.IOException;
import org.robolectric.shadows.ShadowDialog;

/** A track row's context menu as a user opens it (long press), and the saved track list the screen loads. */
final class TrackMenu {
    static void choose(AppHost host, Audio615376 activity, int row, int itemText) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must already be bound.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Every entry with matching text is clicked; if none matches, nothing is clicked and
            // the method still settles.
            if (activity.getString(itemText).equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
            }
        }
        host.settle();
    }

    /** Saves Audio615376_playlist.json with the tracks given as uri, title, type, uri, title, type, ... */
    static void saveTracks(Context context, String... tracks) throws IOException {
        // Values past the last full triple are dropped; seven values give count 2.
        int count = tracks.length / 3;
        String[] uris = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            uris[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        Playlist playlist = new Playlist.PlaylistExpander("Audio615376/playlist_0", "Tones")
                .addTracks(uris, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio615376_playlist.json");
    }
}
