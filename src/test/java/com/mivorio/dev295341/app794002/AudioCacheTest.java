/*
 * Exercises AudioCacheService and its helper services against a local HTTP server that serves
 * files from a temporary folder. Each test sends the cache intents as the screens would. It then
 * runs by hand whatever service the cache queued, such as a downloader, loader or saver. Finally
 * it reads the broadcasts Robolectric recorded, so status lists and last-seen intents show what a
 * receiver would get. Setup writes a 5000-byte audio file and an HTML page, reports storage as
 * mounted and creates the cache; the server is stopped after each test.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev295341.app794002.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Test URIs are built on this base, with the file or context path appended.
     */
    private static final String BASE = "http://127.0.0.1:8765/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with byte 7 in setUp and served as episode.mp3. A download can then be compared byte
     * for byte, and its length, 5000, is the expected count in progress broadcasts.
     */
    private final byte[] audio = new byte[5000];
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        File root = folder.newFolder("www");
        Arrays.fill(audio, (byte) 7);
        Files.write(new File(root, "episode.mp3").toPath(), audio);
        Files.write(new File(root, "page.html").toPath(), "<html></html>".getBytes());
        server = StandInServer.start(StandInServer.PORT, root);
        // Set before startCache, so the service sees mounted storage from its creation on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = startCache();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private AudioCacheService startCache() {
        // Only create runs here, so onStartCommand is reached later through command.
        Intent start = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        return Robolectric.buildService(AudioCacheService.class, start).create().get();
    }

    /** Sends an action for an item to the cache service, as the screens do. */
    private void command(String action, String uri) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.extra.FROM_URI, uri).putExtra(AudioCacheService.extra.AUTOPLAY, true);
        // Calling onStartCommand directly makes the cache act at once. Any service it starts is
        // only recorded until runStarted takes it.
        cache.onStartCommand(intent, 0, 1);
    }

    /** Runs the service started last (downloader, loader or saver) and delivers its broadcasts. */
    private void runStarted() throws Exception {
        // Takes and removes the next recorded service start. If nothing was started this is null
        // and the next line throws, so tests that expect no start check with getNextStartedService
        // themselves.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().get();
        // The protected onHandleIntent is called by reflection, so the work runs on the test
        // thread and finishes before the looper is idled to deliver its broadcasts. This requires
        // the started class to declare that method.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
     * posted results and broadcasts land. On timeout it returns quietly and leaves the caller's
     * assertions to fail. It idles once more so the last change is delivered.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the whole recorded list so each later match replaces an earlier one. The result is the
     * latest broadcast with this action, or null if none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /**
     * Keeps send order and skips status broadcasts for other URIs, so a test can check a whole
     * sequence such as QUEUED, DOWNLOADING, DOWNLOADED for one item.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.extra.FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.extra.STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void downloadFillsTheCacheAndASecondDownloadAnswersFromIt() throws Exception {
        String uri = BASE + "episode.mp3";
        command(AudioCacheService.ACTION_DOWNLOAD, uri);
        runStarted();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        // Both counts in the last progress broadcast equal the 5000 bytes served, showing the
        // transfer reached the end.
        Intent progress = last(FileDownloader.ACTION_PROGRESS);
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.PROGRESS_BYTES, 0));
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.TOTAL_BYTES, 0));
        // The local path must sit directly in the cache directory and hold exactly the served
        // bytes.
        File file = new File(cache.getLocalPath(uri));
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(cache.hasFile(uri));
        assertTrue(last(AudioCacheService.BROADCAST_DOWNLOADED).getBooleanExtra(AudioCacheService.extra.AUTOPLAY, false));

        // A second request for a cached URI queues no downloader and answers with
        // ALREADY_IN_CACHE, whose TO_PATH is the same file.
        command(AudioCacheService.ACTION_DOWNLOAD, uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.extra.TO_PATH));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        // The answer stops halfway until the test lets it go on.
        CountDownLatch release = new CountDownLatch(1);
        // The handler announces twice the audio length, 10000 bytes, sends one half and blocks on
        // the latch. The download therefore stays mid-transfer with a partial file on disk until
        // the latch is released. Errors once the client has gone are swallowed.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
                out.flush();
                release.await();
                out.write(audio);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        String uri = BASE + "slow.mp3";
        command(AudioCacheService.ACTION_DOWNLOAD, uri);
        // The downloader is built and started directly with the queued intent. The test then waits
        // until the partial file exists and the status reads DOWNLOADING before it cancels.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File file = new File(cache.getLocalPath(uri));
        await(() -> file.exists() && cache.getStatus(uri) == CacheStatus.DOWNLOADING);
        assertTrue(file.exists());

        // cancelDownload queues another downloader intent, which is delivered to the running
        // downloader as start id 2. The downloader is then destroyed and the server released, so
        // the interrupted transfer can end and its partial file be removed.
        cache.cancelDownload(uri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy(); // what the system does after the downloader's stopSelf
        release.countDown();
        await(() -> !file.exists());
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(uri));
        assertFalse(file.exists());
    }

    @Test
    public void deletingADownloadedFileRemovesIt() throws Exception {
        String uri = BASE + "episode.mp3";
        command(AudioCacheService.ACTION_DOWNLOAD, uri);
        runStarted();
        File file = new File(cache.getLocalPath(uri));

        // The delete finishes later, so the test waits for the DELETED broadcast, whose TO_PATH
        // must name the downloaded file.
        command(AudioCacheService.ACTION_DELETE, uri);
        await(() -> last(AudioCacheService.BROADCAST_DELETED) != null);
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.extra.TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(uri));

        // a delete that ends after the service is destroyed still reports
        command(AudioCacheService.ACTION_DOWNLOAD, uri);
        runStarted();
        // Earlier broadcasts are cleared, so the wait below can only be satisfied by a DELETED
        // sent for the second delete.
        shadowOf(app).clearBroadcastIntents();
        command(AudioCacheService.ACTION_DELETE, uri);
        cache.onDestroy();
        await(() -> last(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
    }

    @Test
    public void theIndexIsSavedAndLoadedBackAndABadFileLoadsEmpty() throws Exception {
        // Two index file names are used in turn: switching away from one saves it, and switching
        // back loads it.
        String name = "Podcast31757_cache.dat";
        String paused = BASE + "a.mp3";
        String running = BASE + "b.mp3";
        cache.switchCacheFile(name);
        runStarted(); // no file yet: an empty index
        assertEquals(name, last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.extra.FILENAME));
        // One item is left PAUSED with a size, file name and file flag, and another mid-download,
        // to see what survives a save and load.
        cache.setSizeAndStatus(paused, 125000, CacheStatus.PAUSED);
        cache.setFilename(paused, "audio_a.mp3");
        cache.setHasFile(paused, true);
        cache.setStatus(running, CacheStatus.DOWNLOADING);
        // This switch queues the saver for the index being left and then the loader for the new
        // one, and the next two runStarted calls run them in that order.
        cache.switchCacheFile("Podcast31758_cache.dat");
        runStarted(); // saves the index being left
        assertEquals(name, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.extra.FILENAME));
        runStarted(); // then loads the other

        // A new service instance loads the same name, so the values can only come from the saved
        // file. The paused item keeps all its fields, while the item that was DOWNLOADING comes
        // back QUEUED.
        AudioCacheService again = startCache();
        again.switchCacheFile(name);
        runStarted();
        assertEquals(CacheStatus.PAUSED, again.getStatus(paused));
        assertEquals(125000, again.getSize(paused));
        assertTrue(again.hasFile(paused));
        assertEquals("audio_a.mp3", again.getFilename(paused));
        assertEquals(CacheStatus.QUEUED, again.getStatus(running));

        // The saved file is overwritten with truncated JSON. A load that cannot parse must give an
        // empty index yet still broadcast LOADED with the file name.
        Files.write(app.getFileStreamPath(name).toPath(), "{\"items\":[".getBytes());
        AudioCacheService third = startCache();
        third.switchCacheFile(name);
        runStarted();
        assertFalse(third.contains(paused));
        assertEquals(name, last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.extra.FILENAME));
    }

    /**
     * Requests a download that must fail and checks the common outcome: ERROR status, an ERROR
     * broadcast naming the URI, and no file left behind. It returns the error message so each
     * caller can compare its own text.
     */
    private String downloadError(String uri) throws Exception {
        command(AudioCacheService.ACTION_DOWNLOAD, uri);
        runStarted();
        assertEquals(CacheStatus.ERROR, cache.getStatus(uri));
        Intent error = last(AudioCacheService.BROADCAST_ERROR);
        assertEquals(uri, error.getStringExtra(AudioCacheService.extra.FROM_URI));
        assertFalse(new File(cache.getLocalPath(uri)).exists());
        return error.getStringExtra(AudioCacheService.extra.ERROR_MESSAGE);
    }

    @Test
    public void aPageAnHttpErrorOrADownServerEndInError() throws Exception {
        // An HTML page is refused by content type, and a missing file reports its HTTP status
        // line. With the server stopped, the connection failure must still give a non-empty
        // message.
        assertEquals("Unacceptable content-type.", downloadError(BASE + "page.html"));
        assertEquals("HTTP 404 Not Found", downloadError(BASE + "missing.mp3"));
        server.stop(0);
        // Clearing the field keeps the @After hook from stopping the server a second time.
        server = null;
        assertFalse(downloadError(BASE + "episode.mp3").isEmpty());
    }

    @Test
    public void redirectsAreFollowedUpToFive() throws Exception {
        // Each /old/<name> answers 302 with a relative Location. For example, old/episode.mp3
        // points to ../episode.mp3 and reaches the real file in one hop. old/loop points back at
        // itself every time.
        server.createContext("/old/", exchange -> {
            String rest = exchange.getRequestURI().getPath().substring("/old/".length());
            exchange.getResponseHeaders().set("Location", rest.equals("loop") ? "loop" : "../" + rest);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // openConnection follows the redirect itself, so the returned connection already reports
        // the final URL and the file's content type.
        HttpURLConnection connection = DownloadHelper.openConnection(BASE + "old/episode.mp3", null, null, 5000, 5000);
        assertEquals(BASE + "episode.mp3", connection.getURL().toString());
        assertEquals("audio/mpeg", connection.getContentType());
        connection.disconnect();
        // The looping redirect is abandoned after the limit and surfaces as an IOException whose
        // message starts with the last status, HTTP 302.
        try {
            DownloadHelper.openConnection(BASE + "old/loop", null, null, 5000, 5000);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 302"));
        }
    }

    @Test
    public void createFilenameNeverReusesANameAndKeepsAudioExtensions() throws Exception {
        String uri = BASE + "episode.mp3";
        // A name is audio_ plus hex digits plus the audio extension. If another URI already has
        // that name, _1 goes before the extension, so audio_x.mp3 becomes audio_x_1.mp3. If that
        // name also exists as a file in the cache directory, the next try is _2.
        String first = cache.createFilename(uri);
        assertTrue(first, first.matches("audio_[0-9a-f]+\\.mp3"));
        cache.setFilename(BASE + "other.mp3", first);
        String second = cache.createFilename(uri);
        assertEquals(first.replace(".mp3", "_1.mp3"), second);
        new File(cache.getCacheDirPath()).mkdirs();
        new File(cache.getCacheDirPath(), second).createNewFile();
        assertEquals(first.replace(".mp3", "_2.mp3"), cache.createFilename(uri));
        // The extension is read from the path even with a query string after it and comes out
        // lower case. A non-audio extension such as .html falls back to .mp3.
        assertTrue(cache.createFilename(BASE + "show.M4A?x=1").endsWith(".m4a"));
        assertTrue(cache.createFilename(BASE + "page.html").endsWith(".mp3"));
    }

    @Test
    public void theIndexTravelsAsAParcel() {
        // The map is written to a Parcel and read back through CREATOR. setDataPosition(0) rewinds
        // first; without it the read would start after the written data.
        AudioCacheMap map = new AudioCacheMap();
        map.setSizeAndStatus(BASE + "a.mp3", 900, CacheStatus.DOWNLOADED);
        map.setFilename(BASE + "a.mp3", "audio_a.mp3");
        map.setHasFile(BASE + "a.mp3", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(BASE + "a.mp3"));
        assertEquals(900, copy.getSize(BASE + "a.mp3"));
        assertEquals(copy.getCacheDirPath() + "/audio_a.mp3", copy.getLocalPath(BASE + "a.mp3"));
        assertTrue(copy.hasFile(BASE + "a.mp3"));
    }
}
