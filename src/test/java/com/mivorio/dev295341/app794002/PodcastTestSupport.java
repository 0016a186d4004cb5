package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Drives podcast screen N as the app joins it: the dashboard tile, the bound AudioService and AudioCacheService
 * (one instance each, as Android would give every screen), and the services the screens start, run by hand.
 * Every audio source plays for a minute.
 */
final class PodcastTestSupport {
    static final String P = "com.mivorio.dev295341.app794002.";

    final int number;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;
    /** Every intent the screens started, in order. */
    final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;
    private File www;

    PodcastTestSupport(int number) {
        this.number = number;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        cache = bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        audio = bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
    }

    /** Creates the service and hands its binder to every bindService of an intent with one of these actions. */
    static <T extends Service> T bind(Class<T> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return service;
    }

    /** Serves a copy of stubs/www (the tests may change it) on the stand-in server; returns the copy. */
    File serve(File temp) throws Exception {
        www = temp;
        new File(www, "podcasts").mkdirs();
        for (File source : new File("stubs/www/podcasts").listFiles()) {
            Files.copy(source.toPath(), new File(www, "podcasts/" + source.getName()).toPath());
        }
        Files.copy(new File("stubs/www/7.html").toPath(), new File(www, "7.html").toPath());
        server = StandInServer.start(StandInServer.PORT, www);
        return www;
    }

    void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    void close() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        stopServer();
    }

    /** Taps the podcast's dashboard tile and returns the list screen with its playlist shown. */
    Activity openList() throws Exception {
        int position = AppUtils.getActivityIndex(app, P + "Podcast" + number);
        return open(shadowOf(DashboardTest.tap(position)).getNextStartedActivity());
    }

    /** Opens the list and taps the row; returns the episode screen. */
    Activity openEpisode(int row) throws Exception {
        Activity list = openList();
        row(list, row).performClick();
        return open(shadowOf(list).getNextStartedActivity());
    }

    /** Starts the screen the intent names, as Android would, and runs what it starts. */
    Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(screen);
        runServices();
        return screen.get();
    }

    /**
     * Android's part: hands the started intents to the bound services, runs the intent services (playlist manager,
     * cache loader and saver, downloader) and delivers the broadcasts, until nothing moves.
     */
    void runServices() throws Exception {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
            } else {
                quiet = 0;
                started.add(intent);
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    cache.onStartCommand(intent, 0, 1);
                } else {
                    Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                            .create().get();
                    ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
                }
            }
        }
    }

    /** The list's rows, laid out (all of them) as on a tall screen. */
    static RecyclerView recycler(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    static View row(Activity list, int position) {
        return recycler(list).findViewHolderForAdapterPosition(position).itemView;
    }

    static AudioItem item(Activity list, int position) {
        return ((PlaylistAdapter) recycler(list).getAdapter()).getItem(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static List<String> rowTitles(Activity list) {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = recycler(list);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(text(recycler.findViewHolderForAdapterPosition(i).itemView, R.id.title_text));
        }
        return titles;
    }

    /** The rows the podcast must show: each rss entry of its track arrays as the items of the served feed. */
    List<String> expectedTitles() throws Exception {
        String[] files = app.getResources().getStringArray(array("files"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        String[] types = app.getResources().getStringArray(array("types"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals(Playlist.RSS_TYPE)) {
                String feed = new String(Files.readAllBytes(new File(www, files[i].replaceFirst("^http://[^/]*/", "")).toPath()));
                Matcher item = Pattern.compile("<item>.*?<title>(.*?)</title>", Pattern.DOTALL).matcher(feed);
                while (item.find()) {
                    expected.add(item.group(1));
                }
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    private int array(String kind) {
        return app.getResources().getIdentifier("Podcast" + number + "_track_" + kind, "array", app.getPackageName());
    }

    /** Long-presses the view and picks the entry of its context menu with that title; returns false if none. */
    boolean choose(Activity screen, View view, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getTitle().toString().equals(app.getString(title))) {
                screen.onContextItemSelected(entry);
                runServices();
                return true;
            }
        }
        return false;
    }

    /** Picks an options-menu entry of the screen's toolbar. */
    void clickMenu(Activity screen, int id) throws Exception {
        MenuItem item = ((MivorioActivity) screen).toolbar.getMenu().findItem(id);
        assertNotNull(item);
        screen.onOptionsItemSelected(item);
        runServices();
    }
}
