/*
 * Tests the per-podcast playlist manager services by building their intents, running
 * onHandleIntent directly on a Robolectric-built service, and collecting the broadcasts sent back.
 * Playlist state held statically in each manager class is seeded with setPlaylist or
 * setCurrentPlaylist before EXPAND or SAVE and read back afterwards. The JSON file in app storage
 * carries a SAVE over to a later LOAD. Feed-based tests first start a local HTTP server over a
 * folder, which stopServer stops after the test when it is still set. Status checks are tested by
 * writing the STATUS string straight into the manager's shared preferences.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Drives the playlist managers through their intents as the podcast list screens do. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P is the package prefix shared by class names, actions and preference names; X prefixes
     * every extra key the managers read or send.
     */
    static final String P = "com.mivorio.dev295341.app794002.";
    static final String X = P + "PlaylistManager.extra.";

    /**
     * Gives the failing-feed test a writable web root that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Robolectric's application is the Context for services, resources, file storage and
     * receivers.
     */
    private final android.app.Application context = RuntimeEnvironment.getApplication();
    /**
     * Held so stopServer can stop it; a test that stops it itself sets it to null so it is not
     * stopped twice.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that serve nothing, or that already stopped the server, leave this null.
        if (server != null) {
            // A delay of 0 stops at once, freeing the fixed port for the next test's server.
            server.stop(0);
        }
    }

    /**
     * Starts on the fixed StandInServer.PORT over the given folder; the feed and episode URLs
     * asserted below depend on that port.
     */
    private void serve(File folder) throws Exception {
        server = StandInServer.start(StandInServer.PORT, folder);
    }

    /**
     * Loads a manager by number, e.g. 31757 gives Podcast31757_PlaylistManager in package P, so
     * one helper reaches any podcast's manager.
     */
    static Class<?> manager(int n) throws Exception {
        return Class.forName(P + "Podcast" + n + "_PlaylistManager");
    }

    /** The empty playlist a list screen hands to the manager before EXPAND. */
    static Playlist skeleton(Context context, int n) {
        // The id joins a podcast folder and a playlist name with a slash, e.g.
        // "Podcast31757/podcast_playlist_794002_295341_31757"; activityClassName names the episode
        // screen class.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Podcast" + n + "/podcast_playlist_794002_295341_" + n;
        expander.activityClassName = P + "Podcast" + n + "_Episode";
        return expander.build();
    }

    private Intent intent(int n, String action) throws Exception {
        // The action is P + "Podcast" + n + ".PlaylistManager.action." + the verb, aimed
        // explicitly at the manager class; FILENAME names the file in app storage to load or save,
        // e.g. "Podcast31762_playlist.json".
        Intent intent = new Intent(P + "Podcast" + n + ".PlaylistManager.action." + action, null, context, manager(n));
        return intent.putExtra(X + "FILENAME", "Podcast" + n + "_playlist.json");
    }

    private Intent expand(int n) throws Exception {
        // SAVE_AFTER_EXPANDING makes the manager write the file after expanding, so
        // PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
        Intent intent = intent(n, "EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // "TRACK_TYPES" loses "TRACK_" and is lowercased to "types", giving
            // "Podcast31757_track_types"; "FILES" gives "Podcast31757_track_files".
            String name = "Podcast" + n + "_track_" + array.replace("TRACK_", "").toLowerCase();
            // getIdentifier returns 0 when no array has that name, and the extra then carries 0.
            intent.putExtra(X + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        return intent;
    }

    /** Runs the intent on the manager's worker as startService would; returns the broadcasts a screen receives. */
    private List<Intent> handle(Intent intent) throws Exception {
        List<Intent> received = new ArrayList<>();
        // "...Podcast31757.PlaylistManager.action.EXPAND" becomes "...broadcast.EXPAND", and
        // cutting after the last dot leaves the "...broadcast." prefix to which each reply name is
        // added.
        String prefix = intent.getAction().replace(".action.", ".broadcast.");
        prefix = prefix.substring(0, prefix.lastIndexOf('.') + 1);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        // A filter rejects an intent carrying a category it does not list, so CATEGORY_DEFAULT is
        // added to still match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        };
        // Registered before the intent is handled so no broadcast sent during onHandleIntent is
        // missed.
        context.registerReceiver(receiver, filter);
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object service = Robolectric.buildService((Class) cls, intent).create().get();
        // Reached by reflection with setAccessible and run synchronously on the test thread, so
        // all work is done before the looper is idled.
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Broadcasts are delivered on the main looper; idling it hands every queued one to the
        // receiver before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from collecting a later call's broadcasts.
        context.unregisterReceiver(receiver);
        return received;
    }

    /**
     * Reduces each broadcast to its last action segment plus the STATUS extra when present, e.g.
     * "PLAYLIST_NOT_LOADED STALE", so sequences compare as plain string lists.
     */
    private static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            String action = i.getAction();
            String status = i.getStringExtra(X + "STATUS");
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names;
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        // The expanded arrays include a feed entry, which is fetched from this web root.
        serve(new File("stubs/www"));
        // The manager expands the playlist already set on it, so the skeleton must be in place
        // first.
        Podcast31757_PlaylistManager.setPlaylist(skeleton(context, 31757));
        List<Intent> broadcasts = handle(expand(31757));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(broadcasts));
        // Once both steps are done, neither the loading nor the saving status is left stored.
        assertFalse(Podcast31757_PlaylistManager.isLoading(context) || Podcast31757_PlaylistManager.isSaving(context));

        Playlist playlist = Podcast31757_PlaylistManager.getPlaylist();
        // The broadcast carries the id of the playlist it concerns.
        assertEquals(playlist.id, broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("Sample podcast|Mivorio|http://127.0.0.1:8765/podcasts/|The sample feed of the stand-in server.",
                playlist.title + "|" + playlist.author + "|" + playlist.link + "|" + playlist.description);
        AudioItem episode = playlist.getItem(0);
        // Channel fields become each episode's artist and album, and the enclosure URL becomes its
        // uri.
        assertEquals("http://127.0.0.1:8765/podcasts/episode2.mp3|Second sample episode|The second episode of the "
                        + "sample feed.|Thu, 02 May 2024 12:00:00 +0000|1|Mivorio|Sample podcast|REMOTE",
                episode.uri + "|" + episode.title + "|" + episode.description + "|" + episode.date + "|"
                        + episode.duration + "|" + episode.artist + "|" + episode.album + "|" + episode.type);
        String[] kinds = new String[playlist.size()];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = playlist.getItem(i).title + " " + playlist.getItem(i).type;
        }
        // The two feed episodes come first, then the four fixed entries of the arrays, each
        // keeping the type its array gives.
        assertArrayEquals(new String[] {"Second sample episode REMOTE", "First sample episode REMOTE",
                "Sample remote file REMOTE", "Sample live stream STREAM", "Sample bundled file ASSET",
                "Sample device file FILE"}, kinds);
        // getFileStreamPath resolves FILENAME in the app's files directory, where the save after
        // expanding wrote it.
        assertTrue(context.getFileStreamPath("Podcast31757_playlist.json").isFile());
    }

    @Test
    public void loadGivesAFreshFileAndReportsAStaleOrMissingOne() throws Exception {
        Playlist playlist = skeleton(context, 31762);
        Podcast31762_PlaylistManager.setPlaylist(playlist);
        // Setting the timestamp 25 hours back makes the saved file older than the maximum age a
        // plain LOAD accepts.
        playlist.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), names(handle(intent(31762, "SAVE"))));
        // Clearing the static playlist shows that any playlist present after LOAD came from the
        // file.
        Podcast31762_PlaylistManager.setPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), names(handle(intent(31762, "LOAD"))));
        // A stale file is reported but its playlist is not installed.
        assertNull(Podcast31762_PlaylistManager.getPlaylist());
        // a maximum age of 0 takes a file of any age
        Intent anyAge = intent(31762, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(handle(anyAge)));
        assertEquals(playlist.id, Podcast31762_PlaylistManager.getPlaylist().id);

        // A current timestamp makes the file fresh under the default maximum age.
        playlist.timestamp = System.currentTimeMillis();
        Podcast31762_PlaylistManager.setPlaylist(playlist);
        handle(intent(31762, "SAVE"));
        Podcast31762_PlaylistManager.setPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(handle(intent(31762, "LOAD"))));
        assertEquals(playlist.id, Podcast31762_PlaylistManager.getPlaylist().id);

        // delete returns true only if the file existed, confirming the SAVE wrote it.
        assertTrue(context.getFileStreamPath("Podcast31762_playlist.json").delete());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), names(handle(intent(31762, "LOAD"))));

        // A lone "{" is unparseable JSON, so the file exists but fails to load.
        Files.write(context.getFileStreamPath("Podcast31762_playlist.json").toPath(), "{".getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), names(handle(intent(31762, "LOAD"))));
        // A failed load does not leave the loading status stored.
        assertFalse(Podcast31762_PlaylistManager.isLoading(context));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
        serve(new File("stubs/www"));
        // Takes the id and a second string, empty here; the loaded playlist's audioFolder is
        // asserted as the id's part before the slash.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast31764/podcast_playlist_794002_295341_31764", "");
        expander.imageUrl = "http://127.0.0.1:8765/thumbs/sample.jpg";
        expander.activityClassName = P + "Podcast31764_Episode";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Expands Podcast31757's arrays, feed included, so the server must be running; the
        // non-default shuffle and repeat modes check that both survive the JSON round trip.
        Playlist saved = expander.expand(array("files"), array("titles"), array("descriptions"), array("types")).build();
        Podcast31764_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), names(handle(intent(31764, "SAVE"))));
        // Cleared so the playlist read after LOAD can only come from the file.
        Podcast31764_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), names(handle(intent(31764, "LOAD"))));

        Playlist loaded = Podcast31764_PlaylistManager.getCurrentPlaylist();
        assertEquals(describe(saved), describe(loaded));
        // The timestamp comes back as saved, so a reloaded file keeps its age.
        assertEquals(saved.timestamp, loaded.timestamp);
        assertEquals("Podcast31764", loaded.audioFolder);
    }

    /** An array of Podcast31757, which holds every kind of entry. */
    private String[] array(String name) {
        // For an unknown name getIdentifier returns 0 and getStringArray throws
        // Resources.NotFoundException, so a wrong name fails the test.
        return context.getResources().getStringArray(context.getResources()
                .getIdentifier("Podcast31757_track_" + name, "array", context.getPackageName()));
    }

    private static String describe(Playlist p) {
        // Joins the playlist fields and then one line per item with "|", so one assertEquals
        // compares whole playlists and shows any difference; timestamp and audioFolder are checked
        // separately.
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.author + "|" + p.imageUrl + "|"
                + p.description + "|" + p.link + "|" + p.activityClassName + "|" + p.loadMode + "|" + p.shuffleMode
                + "|" + p.repeatMode);
        for (int i = 0; i < p.size(); i++) {
            AudioItem a = p.getItem(i);
            s.append("\n").append(a.uri).append("|").append(a.title).append("|").append(a.description).append("|")
                    .append(a.date).append("|").append(a.duration).append("|").append(a.artist).append("|")
                    .append(a.album).append("|").append(a.type);
        }
        return s.toString();
    }

    @Test
    public void aFailingFeedReportsErrorExpandingAndKeepsTheLastGoodFile() throws Exception {
        // newFolder("www", "podcasts") makes www/podcasts; serving its parent keeps the copied
        // feed at /podcasts/feed.xml.
        File folder = temp.newFolder("www", "podcasts");
        File feed = new File(folder, "feed.xml");
        Files.copy(new File("stubs/www/podcasts/feed.xml").toPath(), feed.toPath());
        serve(folder.getParentFile());
        Podcast31757_PlaylistManager.setPlaylist(skeleton(context, 31757));
        // A first good expand writes the file whose bytes every failure below must leave
        // unchanged.
        handle(expand(31757));
        Playlist good = Podcast31757_PlaylistManager.getPlaylist();
        File file = context.getFileStreamPath("Podcast31757_playlist.json");
        byte[] goodFile = Files.readAllBytes(file.toPath());

        // Each failure builds on the last: truncated XML, then the feed removed so its request
        // fails, then the server stopped so the connection fails.
        for (String failure : new String[] {"malformed", "http error", "server down"}) {
            if (failure.equals("malformed")) {
                Files.write(feed.toPath(), "<rss><channel><item>".getBytes("UTF-8"));
            } else if (failure.equals("http error")) {
                assertTrue(feed.delete());
            } else {
                server.stop(0);
                // Nulled so stopServer does not stop it a second time.
                server = null;
            }
            List<Intent> broadcasts = handle(expand(31757));
            assertEquals(failure, Arrays.asList("ERROR ERROR_EXPANDING"), names(broadcasts));
            assertEquals(good.id, broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
            // assertSame shows the manager still holds the very playlist object from the good
            // expand.
            assertSame(good, Podcast31757_PlaylistManager.getPlaylist());
            assertArrayEquals(goodFile, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void statusChecksReadTheStoredStatus() throws Exception {
        String[] statuses = {null, "LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each expected string has one character per check, its letter when true and '-' when
        // false; EXPANDING makes all three true, giving "LSE", while null and "SAVED" make all
        // false.
        String[] expected = {"---", "L--", "LSE", "-S-", "---"};
        for (int n : new int[] {31757, 31761}) {
            // Podcast31761 is checked through its combined methods, which must give the same flags
            // as Podcast31757's single checks.
            String[] checks = n == 31757 ? new String[] {"isLoading", "isSaving", "isExpanding"}
                    : new String[] {"isLoadingOrExpanding", "isSavingOrExpanding", "isExpanding"};
            for (int i = 0; i < statuses.length; i++) {
                // Writes STATUS into the preferences file the checks read; commit writes
                // synchronously, and a null value removes the key.
                context.getSharedPreferences(P + "Podcast" + n + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                        .putString("STATUS", statuses[i]).commit();
                String flags = "";
                for (int c = 0; c < 3; c++) {
                    // The checks are static and take a ContextWrapper, so they are invoked with a
                    // null receiver and the application.
                    Method check = manager(n).getDeclaredMethod(checks[c], android.content.ContextWrapper.class);
                    flags += (Boolean) check.invoke(null, context) ? "LSE".charAt(c) : '-';
                }
                assertEquals(n + " " + statuses[i], expected[i], flags);
            }
        }
    }
}
