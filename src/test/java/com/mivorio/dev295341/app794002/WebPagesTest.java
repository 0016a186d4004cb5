/*
 * Tests the web-page screens that dashboard tiles 35 to 43 open, each built from the intent the
 * dashboard started. The WebView is read back through its Robolectric shadow: its last loaded URL,
 * the client and download listener the screen installed, and its reload and go-back counts. Link
 * handling is checked first with every intent accepted, then with checkActivities(true), where an
 * unresolved intent fails and the screen must show a toast. A page extra picks a page inside the
 * screen's asset folder, and guarded screens fall back to their start page for a path that leaves
 * it.
 */
package com.mivorio.dev295341.app794002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Extra key naming the page to load, as a path that starts with a slash.
     */
    private static final String PAGE = "com.mivorio.dev295341.app794002.NAVIGATION_PAGE";
    /**
     * Start page expected from tile 35, which is loaded over HTTP instead of from the asset
     * folder.
     */
    private static final String WEBSITE = "http://127.0.0.1:8765/website/index.html";

    /** The screen the dashboard tile opens, built from the intent the dashboard started. */
    private static Intent tileIntent(int position) {
        // Pops the intent the tap started, so each call consumes it.
        return shadowOf(DashboardTest.tap(position)).getNextStartedActivity();
    }

    private static AppCompatActivity open(Intent intent) throws ClassNotFoundException {
        // Builds whatever class the intent names, so the test runs the screen the tile chose
        // without naming it.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (AppCompatActivity) Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    @Test
    public void tilesOpenTheScreensOnTheirStartPageOrTheNamedPage() throws Exception {
        for (int position = 35; position <= 43; position++) {
            Intent intent = tileIntent(position);
            // Inside the app package the short class name starts with a dot, as in
            // .Custompage644511, so dropping it leaves the asset folder name.
            String name = intent.getComponent().getShortClassName().substring(1);
            AppCompatActivity screen = open(intent);
            String title = screen.getResources().getStringArray(R.array.activity_000_titles)[position];
            assertEquals(title, screen.getSupportActionBar().getTitle().toString());
            assertEquals(position == 35 ? WEBSITE : "file:///android_asset/" + name + "/index.html",
                    web(screen).getLastLoadedUrl());

            // The same intent with a page extra must load that page from the screen's asset
            // folder, and for tile 35 too the expected URL is under the assets.
            intent.putExtra(PAGE, "/more.html");
            assertEquals("file:///android_asset/" + name + "/more.html", web(open(intent)).getLastLoadedUrl());
        }
    }

    @Test
    public void linksGoToTheirAppsTheWebViewOrAnotherScreen() throws Exception {
        Activity page = open(tileIntent(36));
        WebView webView = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each row holds a link, the action of the intent it must start, and that intent's data;
        // the '#' in the first link must arrive as %23.
        String[][] handedOn = {
                {"tel:123#4", Intent.ACTION_DIAL, "tel:123%234"},
                {"sms:123", Intent.ACTION_SENDTO, "sms:123"},
                {"smsto:123", Intent.ACTION_SENDTO, "smsto:123"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:52.52,13.40", Intent.ACTION_VIEW, "geo:52.52,13.40"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:sample00001", Intent.ACTION_VIEW, "vnd.youtube:sample00001"},
        };
        for (String[] link : handedOn) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // A blank page replays the last link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // The replayed link is the last one handed on, the final row of the table.
        assertEquals("vnd.youtube:sample00001", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+49-40-5550-1234"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // Two intents are queued, the dial for the link and the replay from the blank page, and
        // both carry '+' encoded as %2B.
        assertEquals("tel:%2B49-40-5550-1234", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals("tel:%2B49-40-5550-1234", shadowOf(page).getNextStartedActivity().getDataString());

        // These web links return false, so the WebView loads them itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, WEBSITE));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertNull(shadowOf(page).getNextStartedActivity());

        // A link in the app's own scheme names a screen class as host and a page as path, and must
        // start that screen with the path in the page extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Custompage644511/more.html"));
        Intent inApp = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage644511.class.getName(), inApp.getComponent().getClassName());
        assertEquals("/more.html", inApp.getStringExtra(PAGE));
        assertEquals("file:///android_asset/Custompage644511/more.html", web(open(inApp)).getLastLoadedUrl());

        // From here on, starting an intent that nothing resolves fails, so each link below must be
        // caught and reported with its own toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] failing = {
                {"tel:123", "No dialer app available."},
                {"sms:123", "No app found to open this link."},
                {"mailto:info@example.com", "No email clients configured."},
                {"geo:52.52,13.40", "No app found to open this map location."},
                {"market://details?id=x", "No app found to open this store link."},
                {"vnd.youtube:sample00001", "No app found to open this link."},
                {"mivorio://Nothing/x.html", "Failed to open mivorio://Nothing/x.html"},
        };
        // Even a failed link returns true, so the WebView does not try to load it.
        for (String[] link : failing) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseToTheBrowser() throws Exception {
        Activity website = open(tileIntent(35));
        String url = "http://127.0.0.1:8765/website/sample.dat";
        // The arguments are the URL, an empty user agent and content disposition, the MIME type
        // and a length of 17.
        web(website).getDownloadListener().onDownloadStart(url, "", "", "application/octet-stream", 17);
        Intent viewer = shadowOf(website).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getDataString());
        assertEquals("application/octet-stream", viewer.getType());

        // Now only the registered browser matches, and only a plain http view, so the typed intent
        // has no handler and the download must be retried without a type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(website.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(website.getPackageManager()).addIntentFilterForActivity(browser, http);
        web(website).getDownloadListener().onDownloadStart(url, "", "", "application/octet-stream", 17);
        Intent fallback = shadowOf(website).getNextStartedActivity();
        assertEquals(url, fallback.getDataString());
        // A null type tells the fallback apart from the first, typed intent.
        assertNull(fallback.getType());
    }

    @Test
    public void refreshReloadsWithTheSpinnerWhileLoading() throws Exception {
        AppCompatActivity page = open(tileIntent(37));
        // Runs posted main-thread work before the toolbar menu is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((MivorioActivity) page).toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(page.onOptionsItemSelected(refresh));
        assertEquals(1, web(page).getReloadInvocations());

        WebView webView = page.findViewById(R.id.webView1);
        // While a page loads, the refresh item carries an action view as its spinner, and
        // finishing the load removes it.
        web(page).getWebViewClient().onPageStarted(webView, WEBSITE, null);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        web(page).getWebViewClient().onPageFinished(webView, WEBSITE);
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void backGoesBackInThePageElseClosesTheScreen() throws Exception {
        Activity page = open(tileIntent(38));
        // With history to return to, back steps the page back and keeps the screen open.
        web(page).setCanGoBack(true);
        back(page);
        assertEquals(1, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());

        web(page).setCanGoBack(false);
        back(page);
        // The count stays at one: without history the key does not call goBack and instead
        // finishes the screen.
        assertEquals(1, web(page).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    private static void back(Activity activity) {
        // Sends both halves of a key press, so the screen sees a complete back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void guardedScreensLoadTheirStartPageForAPathOutOfTheirFolder() throws Exception {
        // Classes and their start pages are matched by index.
        Class<?>[] guarded = {Custompage644511.class, Custompage644520.class, Website557201.class};
        String[] start = {"file:///android_asset/Custompage644511/index.html",
                "file:///android_asset/Custompage644520/index.html", WEBSITE};
        for (int i = 0; i < guarded.length; i++) {
            // A raw and a percent-encoded parent step; both must be rejected.
            for (String path : new String[] {"/../x.html", "/%2E%2E/x.html"}) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), guarded[i]).putExtra(PAGE, path);
                assertEquals(start[i], web(open(intent)).getLastLoadedUrl());
            }
        }
    }
}
