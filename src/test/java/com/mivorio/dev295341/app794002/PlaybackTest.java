/*
 * Tests AudioService playback using ShadowMediaPlayer's player and a live AudioCacheService bound
 * through Robolectric. setUp registers a 1000 ms media entry for each of three playlist tracks and
 * binds the cache. It then creates the audio service and configures it as a bound screen would.
 * command delivers start intents directly and idles the looper. Assertions read the state, track,
 * position and error broadcasts the service sends, plus the status and size the cache records per
 * URI. Playback moves forward by advancing the looper clock with idle.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mivorio.dev295341.app794002.AudioService.PlaybackState;
import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String BASE = "http://127.0.0.1:8765/podcasts/";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[]{"episode1.mp3", "episode2.mp3", "remote.mp3"}) {
            // Each entry has a 1000 ms duration and no preparation delay, so prepare finishes at
            // once and a track ends after one idle second.
            items.add(new AudioItem(BASE + name, "Track " + name, "", AudioItem.TrackType.REMOTE));
            media(BASE + name, new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        items.get(0).date = "Wed, 01 May 2024 12:00:00 +0000";
        playlist = new Playlist("Podcast31757/podcast_playlist_794002_295341_31757", items);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding AudioCacheService is routed to this cache's own binder, so the audio service
        // updates the same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The ServiceBinder's serviceReference yields the service instance the tests drive, and
        // idle(0) then delivers whatever the start posted.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        idle(0);
        // what the screens do once bound
        service.setPlaylist(playlist);
        // Set to the same player type that command sends. Caching is switched on so that playback
        // changes appear as cache status and size.
        service.playerType = 2;
        service.setUseCache(true);
    }

    private static void media(String source, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends a bare action for pause and stop; otherwise the track index and
        // player type go along.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_DEFAULT)) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent(AudioService.BROADCAST_STATE_CHANGED)) {
            states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
        // Clearing after reading makes each call return only the states sent since the previous
        // call. Calling it just to reset discards earlier states.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void playPauseResumeAndStop() {
        String uri = playlist.getUri(1);
        command(AudioService.ACTION_PLAY, 1);
        Intent changed = sent(AudioService.BROADCAST_STATE_CHANGED).get(0);
        assertEquals(uri, ((AudioItem) changed.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).uri);
        assertEquals(2, changed.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals(1, sent(AudioService.BROADCAST_TRACK_CHANGED).get(0).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(uri, service.getCurrentItem().uri);
        assertEquals(PlaybackState.Playing, playlist.state);
        assertEquals("Track episode2.mp3", service.getNowPlayingText());
        // The player's position follows the looper clock, so 300 ms of idle time reads back as
        // position 300 of the 1000 duration.
        idle(300);
        assertEquals(300, service.getPosition());
        assertEquals(1000, service.getDuration());

        // Pausing reports the held position, 300, in a position broadcast and stores it as the
        // cache size with PAUSED status. The extra 200 ms idle must not move it, as the position
        // after resuming shows.
        command(AudioService.ACTION_PAUSE, -1);
        idle(200);
        assertTrue(service.isPaused());
        assertEquals(300, sent(AudioService.BROADCAST_POSITION_CHANGED).get(0)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        assertEquals(CacheStatus.PAUSED, cache.getStatus(uri));
        assertEquals(300, cache.getSize(uri));
        command(AudioService.ACTION_PLAY, 1);
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        assertEquals(300, service.getPosition());

        // Stop resets the position to -1, marks the cache item STOPPED and returns the now-playing
        // text to the no_track string.
        command(AudioService.ACTION_STOP, -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(-1, service.getPosition());
        assertEquals(CacheStatus.STOPPED, cache.getStatus(uri));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void theEndOfATrackAdvancesAsTheModesSay() {
        command(AudioService.ACTION_PLAY, 2);
        idle(1000); // repeat off: nothing after the last
        assertEquals(PlaybackState.Stopped, service.getState());
        // A track that played to its end leaves cache size 0, unlike a pause, which stores the
        // offset.
        assertEquals(0, cache.getSize(playlist.getUri(2)));

        // With ALL_TRACKS, the end of the last track, index 2, wraps to index 0 and starts it with
        // Preparing then Playing. The states() call before idling throws away the states from the
        // play command itself.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(AudioService.ACTION_PLAY, 2);
        states();
        idle(1000);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // ONE_TRACK replays index 0 when it ends. After that, SHUFFLE with repeat off must move to
        // a different index while still playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        idle(1000);
        assertNotEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedCopyPlaysFromTheFileAnyOtherTrackStreams() throws IOException {
        String uri = playlist.getUri(0);
        // The URI is marked as having a file, an empty file is created at its local path and given
        // its own media entry, so track 0 plays from disk with cache status PLAYING. Track 1 has
        // no file, so it streams from its URL and the cache records STREAMING.
        cache.setFilename(uri, "audio_1.mp3");
        cache.setHasFile(uri, true);
        File file = new File(cache.getLocalPath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        media(file.getPath(), new ShadowMediaPlayer.MediaInfo(1000, 0));
        command(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
        assertEquals(CacheStatus.PLAYING, cache.getStatus(uri));

        command(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingLocalFile());
        assertEquals(CacheStatus.STREAMING, cache.getStatus(playlist.getUri(1)));
    }

    @Test
    public void aPlayerErrorOrABadSourceEndsInStopped() {
        // Track 0 prepares but raises MEDIA_ERROR_UNKNOWN 100 ms into playback. Track 1 throws an
        // IOException when its source is set. Each must broadcast an error naming the track title
        // and end with Stopped as the last state.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        media(playlist.getUri(0), failing);
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("gone"));
        for (int index = 0; index < 2; index++) {
            command(AudioService.ACTION_PLAY, index);
            idle(200);
            List<Intent> errors = sent(AudioService.BROADCAST_ERROR);
            assertEquals("Unable to play Track " + (index == 0 ? "episode1.mp3" : "episode2.mp3"),
                    errors.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            List<String> states = states();
            assertEquals("Stopped", states.get(states.size() - 1));
            assertTrue(service.isStopped());
        }
    }
}
