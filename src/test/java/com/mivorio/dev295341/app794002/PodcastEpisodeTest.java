/*
 * Runs the episode-screen tests once per podcast number. Each run gets a fresh PodcastTestSupport,
 * serves the podcast's files from a temporary folder, opens the episode screen on track 0 and
 * keeps that track's item for the assertions. Clicks and menu picks are followed by runServices so
 * the audio service, cache and screen texts can be checked, and close releases the support after
 * each test.
 */
package com.mivorio.dev295341.app794002;

import static com.mivorio.dev295341.app794002.PodcastTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The podcast episode screens, opened from a row of their list; add a podcast's number to podcasts(). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisodeTest {

    /**
     * The "{0,number,#}" pattern prints the number without grouping separators, so runs are named
     * like "Podcast 31757".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast {0,number,#}")
    public static List<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {{31757}, {31758}, {31759}, {31760}, {31761}, {31762}, {31763}, {31764}, {31765}, {31766}, {31767}, {31768}, {31769}, {31770}, {31771}});
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final int number;
    private PodcastTestSupport podcast;
    private File www;
    private Activity episode;
    private AudioItem item;

    public PodcastEpisodeTest(int number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        podcast = new PodcastTestSupport(number);
        // The served folder is kept so the download test can read a served file's size on disk.
        www = podcast.serve(temp.newFolder());
        episode = podcast.openEpisode(0);
        // The item at index 0 of the service's playlist is the track the screen opened on.
        item = podcast.audio.getPlaylist().getItem(0);
    }

    @After
    public void tearDown() {
        podcast.close();
    }

    private void click(int id) throws Exception {
        episode.findViewById(id).performClick();
        // A click may start services; runServices lets them finish before the test asserts.
        podcast.runServices();
    }

    @Test
    public void showsItsTrackAndDrivesPlayback() throws Exception {
        AudioService audio = podcast.audio;
        Calendar date = Calendar.getInstance();
        // Only the year is checked, since the shown text is compared by containment rather than an
        // exact format.
        date.setTime(DateParser.parse(item.date));
        assertEquals(item.title, text(episode, R.id.title_text));
        assertTrue(text(episode, R.id.date_text).contains(String.valueOf(date.get(Calendar.YEAR))));
        assertEquals(item.description, text(episode, R.id.description_text));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(episode, R.id.time_total));
        // Advancing the main looper 2.1 seconds moves the player and the screen's periodic update
        // on to "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(episode, R.id.time_current));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to seek to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        podcast.clickMenu(episode, R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping resets the shown position to "0:00".
        assertEquals("0:00", text(episode, R.id.time_current));

        // Up closes the episode screen, back to its list; it opens no dashboard.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        assertNull(shadowOf(episode).getNextStartedActivity());
    }

    @Test
    public void aTrackWhoseSourceFailsShowsError() throws Exception {
        // The shadow player throws this IOException when the track's uri is set as its source, so
        // play ends stopped with the error status.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("unreachable"));
        click(R.id.play);
        assertTrue(podcast.audio.isStopped());
        assertEquals(podcast.app.getString(R.string.status_error), text(episode, R.id.status_text));
    }

    @Test
    public void downloadShowsItsProgressThenDeleteAndShareWorkAsOnTheList() throws Exception {
        final List<String> shown = new ArrayList<>();
        TextView status = episode.findViewById(R.id.status_text);
        // Records every status text in turn, since the progress text is replaced by the final
        // status before the test can read it.
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        podcast.clickMenu(episode, R.id.download);
        // Stripping scheme and host from the uri finds the served file; a finished download shows
        // its size as both bytes done and bytes total.
        String size = Formatter.formatFileSize(podcast.app,
                new File(www, item.uri.replaceFirst("^http://[^/]*/", "")).length());
        assertTrue(shown.toString(), shown.contains(podcast.app.getString(R.string.downloading_x_of_y_bytesize, size, size)));
        assertEquals(podcast.app.getString(R.string.status_downloaded), status.getText().toString());
        assertTrue(podcast.cache.hasFile(item.uri));

        // The toolbar offers delete once the file is cached.
        assertTrue(((MivorioActivity) episode).toolbar.getMenu().findItem(R.id.delete).isVisible());
        podcast.clickMenu(episode, R.id.delete);
        assertFalse(podcast.cache.hasFile(item.uri));
        assertEquals(podcast.app.getString(R.string.status_deleted), status.getText().toString());
        assertEquals(podcast.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        podcast.clickMenu(episode, R.id.share);
        Intent send = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share text is listening_to applied to the title plus " (", then something else, then
        // ") " and the uri.
        assertTrue(text, text.startsWith(podcast.app.getString(R.string.listening_to, item.title + " ("))
                && text.endsWith(") " + item.uri));
    }
}
