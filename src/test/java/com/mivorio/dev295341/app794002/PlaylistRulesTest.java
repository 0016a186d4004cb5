/*
 * Tests Playlist's own rules without the managers: moving between tracks under the repeat and
 * shuffle modes, finding items, deciding whether a podcast's arrays can be expanded, and reading
 * feed durations and text. fixed() builds Podcast31757's four fixed entries from resources without
 * any server. The feed test writes a generated feed into a temporary folder, serves it on the
 * fixed port, expands it and stops the server in finally.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Robolectric's application supplies the resources the arrays are read from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The four fixed items of Podcast31757: remote, stream, asset, file. */
    private Playlist fixed() {
        // Reads the four arrays by resource id; the fixed entries need no feed, so no server runs.
        return new Playlist.PlaylistExpander(context).fromResources(context, R.array.Podcast31757_track_files,
                R.array.Podcast31757_track_titles, R.array.Podcast31757_track_descriptions,
                R.array.Podcast31757_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist p = fixed();
        assertEquals(4, p.size());
        assertTrue(p.isValidIndex(3));
        assertFalse(p.isValidIndex(4) || p.isValidIndex(-1));
        // An index past the end is not taken, leaving -1, which means no current track.
        p.setCurrentIndex(4);
        assertEquals(-1, p.getCurrentIndex());

        // From no current track, next moves to index 0.
        assertTrue(p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        assertFalse(p.next(Playlist.Advance.AUTOMATIC));   // the end of the last track ends playback
        p.setCurrentIndex(3);
        // A manual next from the last track wraps to 0 even with repeat off.
        assertTrue(p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        assertTrue(p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // Under ALL_TRACKS previous wraps from index 0 back to the last index, 3.
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on an automatic advance, while a manual next still moves from
        // 2 to 3.
        p.next(Playlist.Advance.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.Advance.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Still under ONE_TRACK, previous at index 0 stays on 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Over 20 manual advances, shuffle each time reports a move and never lands on the index
        // it left.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.next(Playlist.Advance.MANUAL));
            assertNotEquals(before, p.getCurrentIndex());
        }

        // Items match by uri: a copy with another title is found at index 2.
        AudioItem copy = new AudioItem(p.getUri(2), "other title", "", AudioItem.TrackType.ASSET);
        assertEquals(2, p.indexOf(copy));
        // indexOfUri finds "sample.mp3" at index 2, the uri of that same item.
        assertEquals(2, p.indexOfUri("sample.mp3"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(-1, p.indexOfUri(""));

        // With no items neither direction can move, and the index stays -1.
        Playlist empty = new Playlist.PlaylistExpander(context).build();
        assertFalse(empty.next(Playlist.Advance.MANUAL) || empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void aPodcastIsExpandableOnlyWithAnRssEntry() {
        // Takes the types array and then the files array; both Podcast31757 and Podcast31771 list
        // a feed among their types.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast31757_track_types, R.array.Podcast31757_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast31771_track_types, R.array.Podcast31771_track_files));
        // the titles hold no word "rss"
        assertFalse(Playlist.isExpandable(context, R.array.Podcast31757_track_titles, R.array.Podcast31757_track_files));
    }

    @Test
    public void feedItemsTakeTheItunesDurationFormsAndNeedAnEnclosure() throws Exception {
        // "1:02:03" and "62:03" both give 3723 seconds, "75.9" gives 75 with the fraction dropped,
        // and an empty, four-part or worded value gives 0.
        String[] durations = {"1:02:03", "62:03", "75", "75.9", "", "1:2:3:4", "12 minutes"};
        // The first item has no enclosure; only the seven items with one become entries, matching
        // the seven durations asserted.
        StringBuilder feed = new StringBuilder("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Durations</title><item><title>No enclosure</title></item>");
        for (String d : durations) {
            // The description is escaped HTML: XML decoding leaves "<p>Plain &amp; simple</p>",
            // and converting that to text gives "Plain & simple".
            feed.append("<item><description>&lt;p&gt;Plain &amp;amp; simple&lt;/p&gt;</description>"
                    + "<itunes:author>Guest</itunes:author><itunes:duration>").append(d)
                    .append("</itunes:duration><enclosure url=\"http://127.0.0.1:8765/podcasts/episode1.mp3\"/></item>");
        }
        File folder = temp.newFolder("podcasts");
        Files.write(new File(folder, "feed.xml").toPath(), feed.append("</channel></rss>").toString().getBytes("UTF-8"));
        // Served from the temporary folder's parent so the file sits at /podcasts/feed.xml on the
        // fixed port.
        HttpServer server = StandInServer.start(StandInServer.PORT, folder.getParentFile());
        try {
            // One feed entry typed "RSS " with a trailing space and null titles and descriptions;
            // items take artist from the item author and album from the channel title.
            Playlist p = new Playlist.PlaylistExpander("Podcast31757/durations", "")
                    .expand(new String[] {"http://127.0.0.1:8765/podcasts/feed.xml"}, null, null, new String[] {"RSS "})
                    .build();
            int[] seconds = new int[p.size()];
            for (int i = 0; i < seconds.length; i++) {
                seconds[i] = p.getItem(i).duration;
            }
            assertEquals("[3723, 3723, 75, 75, 0, 0, 0]", java.util.Arrays.toString(seconds));
            AudioItem item = p.getItem(0);
            assertEquals("Plain & simple|Guest|Durations", item.description + "|" + item.artist + "|" + item.album);
        } finally {
            server.stop(0);
        }
    }
}
