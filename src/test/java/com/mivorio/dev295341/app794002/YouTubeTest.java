/*
 * Tests the feed screen Youtube170249 against a local HTTP server from StandInServer, which serves
 * a per-test copy of a sample Atom feed. The screen starts YouTubeService with the feed URL. The
 * tests run that service by hand through onHandleIntent, then idle the main looper until the list
 * shows what was stored. The cases cover the first fetch in newest-first order, refreshes from the
 * menu and from a swipe including a cut-off feed and a stopped server, reuse of stored rows within
 * five minutes, video taps, up navigation, the provider's channel and item rules, and the parser's
 * handling of entries without an id.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    /**
     * Gives each test a fresh folder, so edits to the feed never leak into another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private File feed;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        File root = folder.newFolder("www");
        feed = new File(root, "feeds/videos.xml");
        feed.getParentFile().mkdirs();
        Files.copy(new File("stubs/www/feeds/videos.xml").toPath(), feed.toPath());
        // Serves the copied tree rather than the stubs, so editFeed changes what the next fetch
        // sees.
        server = StandInServer.start(StandInServer.PORT, root);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Skipped when a test has already stopped the server and cleared the field.
            server.stop(0);
        }
    }

    /** Opens the first YouTube screen from its dashboard tile. */
    private Youtube170249 open() {
        // The intent from tile 16 is passed on, so the screen starts as the dashboard would start
        // it.
        Intent intent = shadowOf(DashboardTest.tap(16)).getNextStartedActivity();
        return Robolectric.buildActivity(Youtube170249.class, intent).setup().get();
    }

    /** Runs the feed service the screen started, and waits until the list has taken the result. */
    private void runService(Youtube170249 screen) throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        // Fails unless the next queued service is the feed service, so no other start slips in
        // first.
        assertEquals(YouTubeService.class.getName(), service.getComponent().getClassName());
        // Calls onHandleIntent on this thread instead of a worker, so the fetch and store are done
        // before settle runs.
        Robolectric.buildService(YouTubeService.class, service).create().get().onHandleIntent(service);
        settle();
    }

    /**
     * Twenty rounds of idling with 20 ms sleeps, about 400 ms in all, give work done off the main
     * thread time to post back and be run.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> titles(Youtube170249 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Binds a fresh holder for each position instead of reading laid-out rows, so no
            // measure or layout is needed.
            RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
            recycler.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private void editFeed(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        Files.write(feed.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void screenFetchesItsFeedAndShowsTheVideosNewestFirst() throws Exception {
        Youtube170249 screen = open();
        assertEquals("YouTube 170249", screen.getSupportActionBar().getTitle().toString());
        // Peeks, which leaves the intent queued for runService to take.
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(screen.getString(R.string.Youtube170249_youtube_feed_url), service.getStringExtra("URL"));
        assertTrue(service.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        runService(screen);
        assertEquals(List.of("Third sample video", "Second sample video", "First sample video"), titles(screen));

        // another feed screen opened on top leaves this one on its own feed
        Robolectric.buildActivity(Youtube170250.class).setup();
        shadowOf(app).clearStartedServices();
        screen.loadFeed(true);
        assertEquals(screen.getString(R.string.Youtube170249_youtube_feed_url), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void refreshFetchesAgainAndTheSpinnersStopAlsoWhenTheFetchFails() throws Exception {
        Youtube170249 screen = open();
        runService(screen);
        // Renames the oldest entry, so after refresh its row reads Fourth but stays at the bottom.
        editFeed("sample00001", "sample00004");
        editFeed("First sample video", "Fourth sample video");

        // The menu item starts a fetch, whose spinner stops when the feed is processed.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(YouTubeService.class, service).create().get().onHandleIntent(service);
        settle();
        assertEquals(List.of("Third sample video", "Second sample video", "Fourth sample video"), titles(screen));
        // No action view on the refresh item means its spinner has stopped.
        assertNull(refresh.getActionView());

        // The swipe starts one too; a feed cut off after its first entry keeps the rows and stops both spinners.
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Eight is the length of the closing entry tag, so the cut keeps the first entry whole and
        // drops the rest along with the feed's closing tag.
        Files.write(feed.toPath(), text.substring(0, text.indexOf("</entry>") + 8).getBytes(StandardCharsets.UTF_8));
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        // Turned on by hand, as a swipe would, so the check below shows that the screen turned it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(YouTubeService.class, service).create().get().onHandleIntent(service);
        settle();
        assertFalse(swipe.isRefreshing());
        assertNull(refresh.getActionView());
        // All three rows stay, so the partial result removes none of the missing entries.
        assertEquals(3, titles(screen).size());

        // A server that is down does the same, and the next refresh is not blocked.
        server.stop(0);
        // Cleared so that the After method does not stop it a second time.
        server = null;
        screen.loadFeed(true);
        runService(screen);
        assertEquals(3, titles(screen).size());
        screen.loadFeed(true);
        // A new fetch still starts, so the failed one left nothing blocking it.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reopeningWithinFiveMinutesShowsTheStoredRowsWithoutAFetch() throws Exception {
        runService(open());
        Youtube170249 again = open();
        // The feed was stored moments ago, so opening again starts no fetch.
        assertNull(shadowOf(app).getNextStartedService());
        settle();
        assertEquals(3, titles(again).size());

        ContentValues old = new ContentValues();
        // Backdating last_update on every channel row makes the stored feed older than five
        // minutes, so the next open fetches.
        old.put("last_update", "2000-01-01T00:00:00Z");
        app.getContentResolver().update(FeedContract.Channels.CONTENT_URI, old, null, null);
        open();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tappingAVideoOpensItsWatchPage() throws Exception {
        Youtube170249 screen = open();
        runService(screen);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Zero is an unspecified measure spec, which lets the list size itself before the fixed
        // layout creates holders.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 480);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Position 0 is the newest entry, so the page is the one for its video id.
        assertEquals("https://www.youtube.com/watch?v=sample00003", view.getDataString());

        // Now the view intent cannot resolve, and the tap must end in a toast.
        shadowOf(app).checkActivities(true);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheDashboard() {
        Youtube170249 screen = open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        // Clear-top returns to the existing dashboard rather than stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void providerKeepsOneRowPerChannelLinkAndNotifiesItemWrites() throws Exception {
        ContentValues channel = new ContentValues();
        channel.put("link", "http://127.0.0.1:8765/a");
        Uri first = app.getContentResolver().insert(FeedContract.Channels.CONTENT_URI, channel);
        // A second insert with the same link returns the first row's URI instead of adding a row.
        assertEquals(first, app.getContentResolver().insert(FeedContract.Channels.CONTENT_URI, channel));

        // A one-element array, so the anonymous observer can set the flag.
        final boolean[] notified = { false };
        app.getContentResolver().registerContentObserver(FeedContract.Items.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified[0] = true;
                    }
                });
        ContentValues item = new ContentValues();
        item.put("channel_id", 1);
        item.put("video_id", "v");
        app.getContentResolver().insert(FeedContract.Items.CONTENT_URI, item);
        // Runs pending main-thread work before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified[0]);
    }

    @Test
    public void anEntryWithoutVideoIdIsSkipped() throws Exception {
        // The first entry has a title but no yt:videoId element, and the second entry's id is
        // padded with spaces.
        String atom = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:yt='http://www.youtube.com/xml/schemas/2015'>"
                + "<entry><title>No id</title></entry>"
                + "<entry><yt:videoId> v1 </yt:videoId><title>One</title></entry></feed>";
        List<ContentValues> entries = YouTubeService.parse(new ByteArrayInputStream(atom.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, entries.size());
        // The id comes back as v1, so the parser trims the padding.
        assertArrayEquals(new String[] { "v1", "One" },
                new String[] { entries.get(0).getAsString("video_id"), entries.get(0).getAsString("title") });
    }
}
