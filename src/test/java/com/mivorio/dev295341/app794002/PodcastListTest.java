/*
 * Runs the list-screen tests once per podcast number against its served files: rows and the saved
 * playlist, feed refresh, opening an episode, row context menus, toolbar buttons and the options
 * menu. Each test gets a fresh PodcastTestSupport whose audio service, cache and record of started
 * intents the assertions read. Actions go through its clickMenu and choose helpers or a click
 * followed by runServices, so services finish before the checks. shown reduces a row to its mark
 * and status text, so playback state compares as short strings such as "paused Paused".
 */
package com.mivorio.dev295341.app794002;

import static com.mivorio.dev295341.app794002.PodcastTestSupport.P;
import static com.mivorio.dev295341.app794002.PodcastTestSupport.item;
import static com.mivorio.dev295341.app794002.PodcastTestSupport.row;
import static com.mivorio.dev295341.app794002.PodcastTestSupport.rowTitles;
import static com.mivorio.dev295341.app794002.PodcastTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The podcast list screens, each opened from its dashboard tile; add a podcast's number to podcasts(). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast {0,number,#}")
    public static List<Object[]> podcasts() {
        // Each number here yields one run of every test, the same numbers as the episode tests.
        return Arrays.asList(new Object[][] {{31757}, {31758}, {31759}, {31760}, {31761}, {31762}, {31763}, {31764}, {31765}, {31766}, {31767}, {31768}, {31769}, {31770}, {31771}});
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final int number;
    private PodcastTestSupport podcast;
    private File www;

    public PodcastListTest(int number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        podcast = new PodcastTestSupport(number);
        // The served folder is kept so the refresh test can edit its feed.
        www = podcast.serve(temp.newFolder());
    }

    @After
    public void tearDown() {
        podcast.close();
    }

    /** The row's current-track mark ("playing "/"paused ") and status line. */
    private static String shown(Activity list, int position) {
        View row = row(list, position);
        ImageView mark = row.findViewById(R.id.now_playing);
        // A mark created from the pause drawable reads "paused ", any other visible mark "playing
        // ", and the status text counts only when visible.
        String state = mark.getVisibility() != View.VISIBLE ? ""
                : shadowOf(mark.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause ? "paused " : "playing ";
        return state + (row.findViewById(R.id.status_text).getVisibility() == View.VISIBLE ? text(row, R.id.status_text) : "");
    }

    private String sharedText(Activity screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each share is read
        // once.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksAndTheNextStartLoadsTheSavedPlaylist() throws Exception {
        List<String> expected = podcast.expectedTitles();
        // The first open expands the playlist and saves it, which the file check next confirms.
        assertEquals(expected, rowTitles(podcast.openList()));
        assertTrue(new File(podcast.app.getFilesDir(), "Podcast" + number + "_playlist.json").exists());

        podcast.stopServer(); // within a day the saved playlist is shown without fetching
        assertEquals(expected, rowTitles(podcast.openList()));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Activity list = podcast.openList();
        File feed = new File(www, "podcasts/feed.xml");
        // Inserts the new item before the feed's first item, so the edited feed starts with "New
        // episode".
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath())).replaceFirst("<item>",
                "<item><title>New episode</title><enclosure url=\"http://127.0.0.1:8765/podcasts/remote.mp3\"/></item><item>")
                .getBytes());
        // Refresh fetches the feed again even though a fresh saved playlist exists.
        podcast.clickMenu(list, R.id.refresh);
        assertEquals(podcast.expectedTitles(), rowTitles(list));
        assertTrue(rowTitles(list).contains("New episode"));
    }

    @Test
    public void tappingARowOpensTheEpisodeScreenOnThatTrack() throws Exception {
        Activity list = podcast.openList();
        // Row 1 is the second track, so the episode screen shows 2 of the row count through
        // x_of_y.
        row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(P + "Podcast" + number + "_Episode", intent.getComponent().getClassName());
        Activity episode = podcast.open(intent);
        assertEquals(item(list, 1).title, text(episode, R.id.title_text));
        assertEquals(podcast.app.getString(R.string.x_of_y, 2, rowTitles(list).size()), text(episode, R.id.track_text));
    }

    @Test
    public void rowMenuAndButtonsDrivePlaybackAndTheRowsFollow() throws Exception {
        Activity list = podcast.openList();
        AudioService audio = podcast.audio;
        AudioItem first = item(list, 0);
        // Streaming plays without a download; the row then shows the play mark and "Streaming".
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_stream));
        assertTrue(audio.isPlaying());
        assertEquals("playing Streaming", shown(list, 0));
        podcast.clickMenu(list, R.id.share); // the toolbar's share names the playing track
        assertEquals(podcast.app.getString(R.string.listening_to, first.title) + " " + first.uri, sharedText(list));

        // Two seconds of playback move the position past 2000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_pause));
        assertEquals("paused Paused", shown(list, 0));
        assertTrue(audio.getPosition() >= 2000);
        // While paused, the cache's size for the uri equals the playback position, and rewinding
        // sets both to 0.
        assertEquals(audio.getPosition(), podcast.cache.getSize(first.uri));
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_rewind));
        assertEquals(0, audio.getPosition());
        assertEquals(0, podcast.cache.getSize(first.uri));
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_stop));
        assertTrue(audio.isStopped());
        assertEquals("", shown(list, 0));

        // play starts track 0, next moves to 1, prev back to 0, next to 1 again, then pause, so
        // track 1 ends paused.
        for (int id : new int[] {R.id.play, R.id.next, R.id.prev, R.id.next, R.id.pause}) {
            list.findViewById(id).performClick();
            podcast.runServices();
        }
        assertEquals(1, audio.currentTrackIndex);
        assertEquals("paused Paused", shown(list, 1));
        assertEquals("", shown(list, 0)); // the tracks left are stopped
    }

    @Test
    public void playOnAFreshListStartsTheFirstTrackAndTheBundledFilePlays() throws Exception {
        Activity list = podcast.openList();
        list.findViewById(R.id.play).performClick();
        podcast.runServices();
        assertTrue(podcast.audio.isPlaying());
        assertEquals(0, podcast.audio.currentTrackIndex);

        int bundled = rowTitles(list).indexOf("Sample bundled file"); // Podcast 31757 bundles one
        // Podcasts without that entry skip this part.
        if (bundled >= 0) {
            assertTrue(podcast.choose(list, row(list, bundled), R.string.audio_context_menu_play));
            assertTrue(podcast.audio.isPlayingLocalFile());
            assertEquals("playing Playing", shown(list, bundled));
        }
    }

    @Test
    public void rowMenuDownloadsAndDeletesThroughTheCache() throws Exception {
        Activity list = podcast.openList();
        String uri = item(list, 0).uri;
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_download));
        // A finished download shows only "Downloaded", with no current-track mark.
        assertEquals("Downloaded", shown(list, 0));
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_delete));
        assertEquals(podcast.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(podcast.cache.hasFile(uri));
        assertEquals("", shown(list, 0));

        // The track plays from its local file, and stopping it leaves the row showing
        // "Downloaded".
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_download_and_play));
        assertTrue(podcast.audio.isPlayingLocalFile());
        assertEquals("playing Playing", shown(list, 0));
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_stop));
        assertEquals("Downloaded", shown(list, 0));

        String next = item(list, 1).uri;
        // A DOWNLOADING status makes the row menu offer cancel_download.
        podcast.cache.setStatus(next, CacheStatus.DOWNLOADING); // as when the downloader has begun
        assertTrue(podcast.choose(list, row(list, 1), R.string.audio_context_menu_cancel_download));
        // The last started intent must be FileDownloader's CANCEL action carrying the row's uri in
        // FROM_URI.
        Intent cancel = podcast.started.get(podcast.started.size() - 1);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(next, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void rowShareSendsTheListeningToText() throws Exception {
        Activity list = podcast.openList();
        AudioItem item = item(list, 0);
        assertTrue(podcast.choose(list, row(list, 0), R.string.audio_context_menu_share));
        String text = sharedText(list);
        assertTrue(text, text.startsWith(podcast.app.getString(R.string.listening_to, item.title + " ("))
                && text.endsWith(") " + item.uri));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackStopsAndSetsTheModes() throws Exception {
        Activity list = podcast.openList();
        podcast.clickMenu(list, R.id.goto_current_track);
        // With nothing playing, goto_current_track shows a toast and opens no screen.
        assertEquals(podcast.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(podcast.choose(list, row(list, 1), R.string.audio_context_menu_stream));
        podcast.clickMenu(list, R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(P + "Podcast" + number + "_Episode", episode.getComponent().getClassName());
        // The episode intent carries the current track index under "TRACK_INDEX", 1 for the row
        // streamed above.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        podcast.clickMenu(list, R.id.stop);
        assertTrue(podcast.audio.isStopped());

        Playlist playlist = podcast.audio.getPlaylist();
        podcast.clickMenu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        podcast.clickMenu(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        podcast.clickMenu(list, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Tapping the shuffle indicator turns SHUFFLE back to SEQUENTIAL.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(podcast.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // From OFF, the repeat indicator moves to ONE_TRACK and a second tap moves to ALL_TRACKS.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(podcast.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // The preferences item opens the PodcastPreferences screen.
        podcast.clickMenu(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
