/*
 * Tests Playlist and AudioItem directly, with no manager involved: how next and previous move
 * under each repeat mode, how a shuffled order plays every track once starting from the current
 * one, how a cancelled expander adds nothing, how AudioItem classifies URIs and survives a Parcel,
 * and how addTracks turns m3u and pls files served over HTTP into the tracks they list. playlist
 * builds numbered tracks through PlaylistExpander, and advance records the index reached after
 * each step.
 */
package com.brameto.laguasbakbandmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.brameto.laguasbakbandmp3offline.stubs.StubHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The file names are reused as titles and descriptions; the lower-case type "audio" goes
     * through the expander's parsing.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone_" + i + ".wav";
            types[i] = "audio";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.repeatMode = repeatMode;
        return expander.addTracks(files, files, files, types).build();
    }

    /** The current index after each advance, or x when there was no track to play. */
    private static String advance(Playlist playlist, Playlist.AdvanceType type, int times) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < times; i++) {
            // A false return from next appends "x" and leaves the current index where it was.
            text.append(playlist.next(type) ? String.valueOf(playlist.getCurrentIndex()) : "x");
        }
        return text.toString();
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // The first advance on a new playlist lands on index 0; with repeat OFF the automatic
        // advance stops after the last track, and a manual advance then wraps to 0 and 1.
        assertEquals("012x", advance(off, Playlist.AdvanceType.AUTOMATIC, 4));
        assertEquals(2, off.getCurrentIndex());
        assertEquals("01", advance(off, Playlist.AdvanceType.MANUAL, 2));
        // ALL_TRACKS wraps the automatic advance: after index 2 comes 0.
        assertEquals("0120", advance(playlist(3, Playlist.RepeatMode.ALL_TRACKS), Playlist.AdvanceType.AUTOMATIC, 4));
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats the current track on automatic advances, but a manual advance moves
        // on, and previous from index 0 wraps to the last track.
        assertEquals("11", advance(one, Playlist.AdvanceType.AUTOMATIC, 2));
        assertEquals("2", advance(one, Playlist.AdvanceType.MANUAL, 1));
        one.setCurrentIndex(0);
        assertTrue(one.previous());
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist shuffled = playlist(6, Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(3);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order starts at the current index 3, so that index is put first in played,
        // and next then goes until it returns false.
        shuffled.shuffle();
        List<Integer> played = new ArrayList<>(Arrays.asList(3));
        while (shuffled.next(Playlist.AdvanceType.AUTOMATIC)) {
            played.add(shuffled.getCurrentIndex());
        }
        // Six entries, all distinct, means each of the six tracks was played exactly once.
        assertEquals(6, played.size());
        assertEquals(6, played.stream().distinct().count());
        // After the last track, previous steps back to the fifth track played.
        shuffled.previous();
        assertEquals(played.get(4), Integer.valueOf(shuffled.getCurrentIndex()));
        assertTrue(shuffled.hasSameOrder(shuffled));
        assertFalse(shuffled.hasSameOrder(playlist(6, Playlist.RepeatMode.OFF)));
    }

    @Test
    public void cancelledExpanderStopsBeforeTheNextEntry() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        assertTrue(expander.isPending());
        // A cancelled expander skips every entry, so build returns an empty playlist.
        expander.cancel();
        String[] files = {"tone_a.wav"};
        assertEquals(0, expander.addTracks(files, files, files, new String[] {"audio"}).build().size());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void audioItemKindsAndParcel() {
        // A "stream" item has a link but is neither downloadable nor an asset; a null type still
        // allows an http mp3 to be downloaded; only a relative path counts as an asset, not an
        // absolute path or a content URI; and "video" parses to AUDIO.
        AudioItem stream = new AudioItem("https://host/live", "Live", null, AudioItem.Type.parse("stream"));
        assertTrue(stream.hasLink() && !stream.isDownloadable() && !stream.isAsset());
        assertTrue(new AudioItem("http://host/a.mp3", null, null, AudioItem.Type.parse(null)).isDownloadable());
        assertTrue(new AudioItem("songs/a.wav", null, null, AudioItem.Type.AUDIO).isAsset());
        assertFalse(new AudioItem("/sdcard/a.wav", null, null, AudioItem.Type.AUDIO).isAsset());
        assertFalse(new AudioItem("content://media/1", null, null, AudioItem.Type.AUDIO).isAsset());
        assertEquals(AudioItem.Type.AUDIO, AudioItem.Type.parse("video"));

        stream.artist = "Ann";
        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The Parcel round trip keeps the artist set after construction and the null description.
        assertEquals("https://host/live Live null STREAM Ann", copy.uri + " " + copy.title + " " + copy.description
                + " " + copy.type + " " + copy.artist);
    }

    @Test
    public void httpPlaylistsBecomeTheTracksTheyList() throws Exception {
        File folder = Files.createTempDirectory("lists").toFile();
        // The m3u uses CRLF line ends, an EXTINF title line and a blank line; the pls lists File
        // and Title pairs, and its second entry has no title.
        Files.write(new File(folder, "radio.m3u").toPath(),
                "#EXTM3U\r\n#EXTINF:-1,Radio\r\nhttp://127.0.0.1/stream\r\n\r\nsongs/b.wav\r\n".getBytes());
        Files.write(new File(folder, "more.pls").toPath(),
                "[playlist]\nFile1=c.mp3\nTitle1=C\nFile2=d.mp3\nNumberOfEntries=2\n".getBytes());
        // Port 0 lets the server pick a free port, which getPort reports.
        StubHttpServer server = StubHttpServer.start(0, folder.getPath(), 128, "");
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/";
            String[] files = {url + "radio.m3u", url + "more.pls", url + "missing.m3u", "tone_a.wav"};
            // more.pls is typed "audio" yet is still expanded, as the expected result shows;
            // titles are the file names, which is why tone_a.wav's title is its own name.
            Playlist playlist = new Playlist.PlaylistExpander("p", "P")
                    .addTracks(files, files, files, new String[] {"playlist", "audio", "playlist", "audio"}).build();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < playlist.size(); i++) {
                text.append(playlist.getUri(i)).append(':').append(playlist.getItem(i).title).append(' ');
            }
            // the unreadable playlist (404) is left out
            assertEquals("http://127.0.0.1/stream:Radio songs/b.wav:null c.mp3:C d.mp3:null tone_a.wav:" + files[3] + " ",
                    text.toString());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
