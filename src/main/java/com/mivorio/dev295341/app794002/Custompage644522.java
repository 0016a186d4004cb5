/*
 * Hosts a WebView page inside the app's toolbar activity. It picks a bundled asset page, restored
 * state or a configured home page, and passes link clicks through PageViewClient.handleUrl, which
 * hands non-web schemes to other apps through intents. ChromeClient links a page's geolocation
 * prompt to the Android location permissions, keeping the WebView callback in pendingGeoCallback
 * and pendingGeoOrigin until onRequestPermissionsResult answers it. The loading flag, set and
 * cleared by the page callbacks, decides whether the refresh item shows a spinner, and the
 * lifecycle methods pause and resume both the WebView and cookie syncing.
 */
package com.mivorio.dev295341.app794002;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage644522 extends MivorioActivity {

    /**
     * Both are requested together with request code 1, and onRequestPermissionsResult allows web
     * geolocation only when every entry comes back granted.
     */
    private static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it with the fixed
     * key "material".
     */
    private static final ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not yet resolved; onCreate looks the index up through AppUtils.getActivityIndex
     * only while it is still -1.
     */
    int sourceId = -1;
    private int initialState = -1;
    /**
     * When true, links with ordinary schemes leave the WebView for another app, and sms/smsto
     * links skip their own branch in handleUrl.
     */
    private boolean openExternally = false;
    /**
     * Lets onCreateOptionsMenu show the spinner when a page started loading before the menu
     * existed.
     */
    private boolean loading = false;
    MenuItem refreshItem;
    /**
     * Gates both setGeolocationEnabled in onCreate and the prompt handling in ChromeClient; while
     * false, every page geolocation request is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together when a permission request or rationale dialog is opened, and cleared together
     * once the permission result has answered the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    WebView webView;

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds public methods only, so a name the running WebView lacks throws
                // NoSuchMethodException and the call is skipped.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Swaps in the refresh_progress layout as a busy indicator; onPageFinished removes it by
     * setting a null action view. Does nothing until onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage644522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this, getClass().getName());
        }
        setToolbarTitle(R.string.Custompage644522_activity_title);

        // Creates the sync manager before onResume, onPause and onPageFinished fetch it with
        // getInstance().
        CookieSyncManager.createInstance(this);

        // The view comes from webview_main, the layout named in setContentView(); every settings
        // call below depends on it being found.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Path built from the package name, so package a.b gives /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and the third-party cookie setting only exist from API 21, so
        // older devices skip both.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView saves nothing itself: the URL goes to an app that can view its MIME type,
        // such as a PDF viewer for application/pdf. If no such app exists, IntentHelper.openUrl
        // gets the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anf) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
        }
        if ((pageName != null) && (!pageName.equals(""))) {
            String pageUrl = "file:///android_asset/" + "Custompage644522" + pageName;
            webView.loadUrl(pageUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String homePage = getString(R.string.Custompage644522_webview_content);
                webView.loadUrl(homePage);
            }
        }

        android.widget.LinearLayout adArea = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, adArea, AdConfig.AdPlacement.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored for updateRefreshItem and onPageFinished; when a page is already loading as the
        // menu is built, the spinner is applied at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        android.widget.LinearLayout adArea = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adArea, AdConfig.AdPlacement.NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first; only when there is no earlier page does
        // the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // The spinner for the reload comes from onPageStarted, not from here.
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and cookie syncing while the activity is not in front; onResume
        // undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a prompt still pending is handled here; anything else goes to
        // the superclass.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Starts true only when there are results, so an empty array denies. One denial, such as
        // fine granted but coarse denied, also gives false.
        boolean allowGeo = (grantResults.length > 0);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allowGeo = false;
                break;
            }
        }

        // The last argument false stops the WebView from keeping the answer, so the origin is
        // asked again next time. Clearing both fields makes a later code-1 result fall through to
        // super.
        pendingGeoCallback.invoke(pendingGeoOrigin, allowGeo, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota runs out, it becomes twice the estimated size: an estimate of 5
            // MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow the page without
                // asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644522.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644522.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Saved before any request or dialog so that onRequestPermissionsResult or the
                // dialog listeners can answer the page later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // If the system advises no rationale for either permission, it is requested at
                // once. Otherwise a dialog explains first, where OK requests and Cancel or
                // dismissal deny.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage644522.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage644522.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage644522.this, locationPermissions, 1);
                    return;
                }

                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage644522.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Custompage644522.this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * The last URL this client handled or let through, used when the WebView lands on
         * about:blank.
         */
        String lastUrl = "";

        /**
         * Records the URI, then starts the intent built for the scheme. Any exception, not only a
         * missing app, shows the toast and returns false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.mivorio.dev295341.app794002.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is consumed (sent to another app, reloaded or dropped) and
         * false when the WebView should load it. App links and special schemes are checked before
         * openExternally, so a tel link reaches the dialer even when that flag is set.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage644522.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev295341.app794002.R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                uri = UriBuilder.build(UriChecks.toDialUri(uri), 5432);
                startActivityFor(Intent.ACTION_DIAL, uri, com.mivorio.dev295341.app794002.R.string.dialer_not_available);
                return true;
            } else if ((!openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriBuilder.build(uri, 5432);
                startIntentForUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UriBuilder.build(uri, 5418);
                startActivityFor(Intent.ACTION_VIEW, uri, com.mivorio.dev295341.app794002.R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriBuilder.build(uri, 5418);
                startActivityFor(Intent.ACTION_VIEW, uri, com.mivorio.dev295341.app794002.R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriBuilder.build(uri, 5432);
                startActivityFor(Intent.ACTION_VIEW, uri, com.mivorio.dev295341.app794002.R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriBuilder.build(uri, 5383);
                startActivityFor(Intent.ACTION_VIEW, uri, com.mivorio.dev295341.app794002.R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri builtUri = null;
                String parsedUrlString = null;
                try {
                    // Blocked schemes are recorded and returned false, leaving them to the
                    // WebView.
                    if (UriChecks.isBlockedScheme(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    builtUri = UriBuilder.toExternalUri(uri);
                    parsedUrlString = builtUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), parsedUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.mivorio.dev295341.app794002.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = parsedUrlString;

                    return true;
                } catch (Exception ignored) {
                }

                // Reached only when building or opening the external URI threw something other
                // than ActivityNotFoundException. The toast shows the built URI when one exists;
                // otherwise it shows the original URI.
                if (UriChecks.isBlockedScheme(uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev295341.app794002.R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (builtUri != null) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev295341.app794002.R.string.failed_to_open_url, UriChecks.getDisplayUrl(builtUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = parsedUrlString;

                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev295341.app794002.R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Returning false lets the WebView load this asset root itself.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-handle the last special-scheme link instead of showing a blank page
                uri = Uri.parse(lastUrl);
                boolean hasUri = uri != null;
                if (hasUri) {
                    final String uriScheme = uri.getScheme();
                    // A last URL with one of these schemes goes through handleUrl again. Any other
                    // is reloaded in the WebView, so the blank page is replaced by the previous
                    // one.
                    hasUri = "mivorio".equals(uriScheme) || "tel".equals(uriScheme) || "mailto".equals(uriScheme) || "geo".equals(uriScheme) || "market".equals(uriScheme) || "vnd.youtube".equals(uriScheme) || "sms".equals(uriScheme) || "smsto".equals(uriScheme);
                }
                if (hasUri) {
                    handleUrl(view, uri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            } else {
                // Ordinary links are recorded and loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Like startIntentForUri, but with a plain action intent; a failToast of 0 suppresses the
         * toast.
         */
        private boolean startActivityFor(String action, Uri uri, int failToast) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failToast != 0) {
                    Toast.makeText(getApplicationContext(), failToast, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Flushes cookies to storage once each page has finished.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From API 24 the WebView calls this overload, and older devices call the String
            // version below; both end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading it.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }
}
