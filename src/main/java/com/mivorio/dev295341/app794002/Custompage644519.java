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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage644519 extends MivorioActivity
{
    // Copy of options menu item so that we can update at runtime
    MenuItem refreshItem;

    // Web view used to display page content
    WebView webView;

    // Layout mode selected for rendering on this activity
    int layoutMode = -1;

    private int savedState = -1;

    // Flag indicating whether to pass links requiring an app other than the browser to an external
    // handler (phone, email, map)
    private boolean externalHandlerEnabled = false;

    // Flag indicating whether a page is currently loading
    private boolean pageLoading = false;

    // Geolocation permission request status
    private boolean geolocationEnabled = false;
    /**
     * The geolocation callback and its origin are stored and cleared as a pair. They carry a
     * WebView prompt across the asynchronous permission request, until onRequestPermissionsResult
     * or the rationale dialog answers it. Only one prompt is held at a time; a newer prompt
     * replaces the earlier pair.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Results arriving with this request code are routed to the pending geolocation callback; any
     * other code goes to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    // Helper used to determine whether the parent activity is reachable
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Flag indicating whether zoom controls are enabled
    private boolean zoomEnabled = true;

    /**
     * Helper method for invoking methods on the WebView by name.
     * Quietly fails if the API method does not exist.
     * @param methodName the name of the method to invoke
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod is called with no parameter types, so only public no-argument WebView
                // methods can be reached this way. Lookup, access and invocation failures are all
                // swallowed, including an exception thrown by the invoked method itself.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Helper method to update the UI to match the loading state.
     */
    protected final void showLoadingState() {
        // The refresh menu item is only available once onCreateOptionsMenu has been called.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Returns the title of the activity to be used for analytics tracking
     * @return  the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage644519_activity_title);
    }

    /**
     * Returns the type of the activity to be used for analytics tracking
     * @return  the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    /**
     * Flag indicating whether this activity should apply the toolbar background color as the system
     * status bar background color
     * @return  true if the toolbar background color is to be applied, false otherwise
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Produces the list of parent activities and types for this activity.
     * @return The parent types.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns a flag indicating whether this activity represents a detail activity.
     * @return true if this activity represents a detail activity, false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Flag indicating whether this activity's parent is reachable (used to control visibility of the
     * Up navigation drawable in the nav bar)
     * @return true if the parent activity is reachable, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns a flag indicating whether this activity should have a toolbar
     * @return True if the activity should have a toolbar, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

     /**
      * Handle back key press
      */
    @Override
    public void onBackPressed()
    {
       super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine the layout mode if it has not been set yet
        if (layoutMode == -1) {
            // Only computed while still -1, so a layout mode assigned before onCreate runs is
            // kept.
            layoutMode = AppUtils.getActivityIndex(this, getClass().getName());
        }
       
        // Apply custom title
        setToolbarTitle(R.string.Custompage644519_activity_title);

        // Create cookie manager instance to enable cookie persistence in webview
        CookieSyncManager.createInstance(this);
       
        // Store web view locally for later use
        webView = (WebView)findViewById(R.id.webView1);

        // Initialize the web chrome client used to handle features such as geolocation
        webView.setWebChromeClient(new CustomWebChromeClient());

        // Configure geolocation support
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Initialize the web view client used to track progress and handle links
        webView.setWebViewClient(new CustomWebViewClient());
                   
        // Set flag indicating whether to allow javascript execution
        webView.getSettings().setJavaScriptEnabled(true);

        // Flag indicating whether javascript is allowed to open up new windows with the Window.Open
        // method
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Flag indicating that the WebView should be more efficient on the low-end
        webView.getSettings().setLightTouchEnabled(true);
        
        // Enable database
        webView.getSettings().setDatabaseEnabled(true);
        // With package name com.example.app this gives "/data/data/com.example.app/databases/".
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        // Enable dom storage
        webView.getSettings().setDomStorageEnabled(true);

        // Configure mixed content and cookie handling for lollipop and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These two calls exist only from Lollipop onward, hence the version check.
            // Compatibility mode lets an https page load some http subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugin support
        if (Build.VERSION.SDK_INT > 7) {
            // Plugin state is switched on only above API level 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom controls if configured
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays governed by zoomEnabled, but the on-screen zoom buttons are always
        // hidden, leaving pinch zoom only.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Register a listener to handle download requests
        webView.setDownloadListener(new DownloadListener() {
            
            @Override
            public void onDownloadStart(String url, String arg1, String arg2, String mimetype, long arg4) {
                // Initialize the intent to hand off the download to the device's download handler
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The download is handed to whatever app views this URL and MIME type. If none
                // exists, the URL is opened through IntentHelper instead, so the download request
                // is never silently dropped.
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    // No application is available to handle the download
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load the configured content URL into the web_view
        String webContent = "";

        // Fetch the navigation page being loaded into the activity from the activity's intent
        Intent intent = getIntent();
        // The content source is chosen in this order: a non-empty page extra, then saved WebView
        // state, then the default content string. A recreated activity whose intent still carries
        // the extra reloads that page rather than restoring its history.
        if (intent != null)
        {
            // Fetch the page name from the intent
            webContent = intent.getStringExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
        }

        // Determine if page content was provided in the intent
        if (webContent != null && !webContent.equals(""))
        {
            // Set target path for page's html file
            String targetPage = "file:///android_asset/Custompage644519" + webContent;
            webView.loadUrl(targetPage);
        }
        else if (savedInstanceState != null) {
            // Content being restored by calling activity - restore state of embedded webview
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Custompage644519_webview_content));
        }
        
        // Register this activity and the content ad layout for inflation of a content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    /**
     * Called when the options menu is being inflated and configured.
     * @param menu Options menu instance
     * @return     true if the menu should be displayed, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so that page-load callbacks can update it later.
        refreshItem = menu.findItem(R.id.refresh);

        // Show the loading state if a page is already loading
        if (pageLoading) {
            // onPageStarted may have run before the menu existed, when refreshItem was still null.
            // Replaying the loading state here keeps the item in step with the page.
            showLoadingState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Register this activity and the content ad layout for inflation of a content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    /**
     * Called on destruction of the activity.
     */
    @Override
    protected void onDestroy()
    {
       super.onDestroy();
    }

    /**
     * Overrides the back button functionality to navigate back into the webview context
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
        // Back walks the WebView history first. The activity's own back handling runs only when
        // there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called whenever an item in the options menu is selected.
     * @param item The item selected from the options menu. The  returned MenuItem is the same instance
     *   originally passed to onCreateOptionsMenu(Menu)
     * @return true if the event was handled properly; false to allow it to be propagated
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // Refresh is reported as handled even when there is no web view to reload.
                return true;
        }
	
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called during pauses between activities.
     */
    @Override
    protected void onPause() {
        // The WebView is paused by reflection, so a missing method is ignored. stopSync pairs with
        // startSync in onResume. CookieSyncManager.getInstance needs the createInstance call made
        // in onCreate, which always runs before the first onPause.
        super.onPause();

        // Pass the onPause event to the web view
        invokeWebViewMethod("onPause");

        // Pause cookie manager
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Called when a request for permissions is received.
     * @param requestCode the requested permission
     * @param permissions a list of permissions requested
     * @param grantResults a list of status indicators for permissions requested indicating which were granted
     */
    @Override
    public void onRequestPermissionsResult (final int requestCode, String[] permissions, int[] grantResults) {
        // Report the location permission result back to the pending geolocation request
        if (requestCode == LOCATION_PERMISSION_REQUEST && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Check whether any have not been granted
            boolean allGranted = grantResults.length > 0;

            // allGranted starts false for an empty result array, which Android delivers when the
            // request is interrupted. That case is reported as a denial. Any single non-granted
            // entry also denies.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // Handle callback and clear the callback status
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            // The grant is passed with retain set to false, so the WebView prompts again on the
            // next request. Clearing the pair afterwards stops a later result from answering a
            // request twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            // Results with another request code, or arriving when no geolocation prompt is
            // pending, fall through to the superclass.
            super .onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called after onRestart(), or onPause(), for your activity to start interacting with the user.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Pass the onResume event to the web view
        invokeWebViewMethod("onResume");
        
        // Resume cookie manager
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be
     * restored in onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated by this
     * method will be passed to both).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Allow the webview to save state
        webView.saveState(outState);
    }

    /**
     * Called just before the activity becomes visible to the user.
     */
    @Override
    protected void onStart()
    {
       super.onStart();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
       super.onStop();
    }

    /**
     * The layout set here must contain webView1 and contentAdLayout, because onCreate looks both
     * up.
     */
    @Override
    protected void setContentView() {
        // Set the content view.
        setContentView(R.layout.webview_main);
    }

    /**
     * Custom subclass of WebViewClient to handle app-specific view processing.
     */
    private final class CustomWebViewClient extends WebViewClient {

        /**
         * Remembers the last URL routed anywhere, whether loaded, sent to an app or failed. The
         * about:blank branch of handleUrlOverride replays or reloads it.
         */
        String lastUrl = "";

        /**
         * Starts an external activity for the specified url.
         * @param url          the URL to be used to populate the intent
         * @param protocolName the protocol name to be used in building the intent
         * @return true if an activity was found to handle the intent, false otherwise
         */
        private boolean startExternalIntent(Uri url, String protocolName) {
            // Set last url
            lastUrl = url.toString();

            // Marshal parameters to utility method
            try {
                // lastUrl is set before the attempt, so a failed launch is still remembered. Any
                // exception, not only a missing activity, shows the toast and yields false.
                Intent intent = IntentHelper.createIntent(url, protocolName);

                // Start the specified activity.
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                // Activity not found
                Toast.makeText(Custompage644519.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Method for handling url intercepts.
         * @param view      the web view loading the url
         * @param intentUri the url of the page about to be loaded
         * @return true if the url was handled here, false to let the web view load it
         */
        private boolean handleUrlOverride(WebView view, Uri intentUri) {
            // Initialize key variables
            String scheme = intentUri.getScheme();
            // The checks below run in a fixed order, and the return value decides who loads the
            // URL: true means it was handled here, false means the WebView loads it. Dedicated
            // handled links come first. Next come tel, sms, mailto, geo, market and vnd.youtube.
            // Only then come the external-handler branch and the special pages, so moving a check
            // changes which handler wins.
            String intentUrl = intentUri.toString();

            // Handle links that require a dedicated link handler
            if (UriChecks.isAppLink(intentUri)) {
                // Resolve into intent and start activity
                if (!IntentHelper.openAppLink(Custompage644519.this, intentUri)) {
                    // No application is available to handle the link
                    Toast.makeText(Custompage644519.this.getApplicationContext(),
                            Custompage644519.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                }

                // Set last url loaded
                lastUrl = intentUri.toString();

                // Processing handled
                return true;
            }

            // Handle phone number links
            if ("tel".equals(scheme)) {
                // Initialize the intent to dial the specified number
                startIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UriChecks.toDialUri(intentUri), 5432), R.string.dialer_not_available);
                // The true return is given even if the dialer could not start. A failure only
                // shows a toast.
                return true;
            }

            // If the external handler is not enabled, check for sms: url
            if (!externalHandlerEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Initialize the intent to invoke the SMS app
                startExternalIntent(UriBuilder.build(intentUri, 5432), scheme);
                // When the external handler is on, sms links are not caught here and go to the
                // external-handler branch instead.
                return true;
            }

            // Handle email links
            if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(intentUri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Handle geo links to display a map
            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(intentUri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle Google Play Urls
            if ("market".equals(scheme)) {
                // Initialize the intent to open the url in the Google Play app
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(intentUri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle YouTube Urls
            if ("vnd.youtube".equals(scheme)) {
                // Initialize the intent to open the url in the YouTube app
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(intentUri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Pass links to the external handler if enabled
            if (externalHandlerEnabled) {
                Uri externalUri = null;
                String externalUrl = null;

                // If final processing of url is successful, set last url and return true
                try {
                    // Determine if this url should be loaded by the web view
                    if (UriChecks.isBlockedScheme(intentUri)) {
                        // Don't process this url - just set as the last url loaded and continue
                        lastUrl = intentUrl;
                        // Even with the external handler enabled, ordinary web URLs stay inside
                        // the WebView.
                        return false;
                    }

                    // Convert the url for handling by an external app
                    externalUri = UriBuilder.toExternalUri(intentUri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        // No application is available to handle the link
                        Toast.makeText(Custompage644519.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Set the last url
                    lastUrl = externalUrl;
                    // Reached even when no app could open the link. In that case the toast has
                    // already shown, and the WebView still does not load it.
                    return true;
                }
                catch (Exception e) {
                    // Display message indicating that the url could not be handled and set the last url
                    if (UriChecks.isBlockedScheme(intentUri)) {
                        // The failure message reflects how far processing got. A web URL shows its
                        // shortened display form. If conversion succeeded, the converted URI is
                        // shown. Otherwise the original URI is shown. lastUrl is set to match.
                        Toast.makeText(Custompage644519.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(intentUri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    }
                    else if (externalUri != null) {
                        Toast.makeText(Custompage644519.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    }
                    else {
                        Toast.makeText(Custompage644519.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    }

                    // Processing handled
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(intentUrl)) {
                // Let the web view load this url
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(intentUrl)) {
                // If the last url was one handled by an external app, process it again instead of
                // loading the blank page; otherwise reload the last url.
                Uri testUri = Uri.parse(lastUrl);
                // A blank page that follows a link sent to an app re-sends that link rather than
                // showing the blank page. This branch only runs when the external handler is off.
                boolean processBlank = false;
                if (testUri != null) {
                    // Examine the last good url saved
                    String lastScheme = testUri.getScheme();
                    // These are the schemes this client routes to other apps. Replaying one cannot
                    // recurse back into this branch, because "about" is not among them.
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(testUri.getScheme()) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                        processBlank = true;
                }

                if (processBlank) {
                    // Send the last intent to get processed again
                    handleUrlOverride(view, testUri);
                    return true;
                }

                // Drop out and reload the last known good url
                view.loadUrl(lastUrl);
                return true;
            }
            else {
                // Every remaining URL is recorded and then loaded by the WebView through the false
                // return below.
                lastUrl = intentUrl;
            }

            return false;
        }
    
        /**
         * Sets lastUrl and starts an activity for the action and URI, returning whether it
         * started. Any exception counts as failure. An errorMessage of 0 suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri intentUri, int errorMessage) {
            // Set last url loaded
            lastUrl = intentUri.toString();

            try {
                // Try creating and starting the intent
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                // Activity not found
                if (errorMessage != 0) {
                    Toast.makeText(Custompage644519.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            // Do nothing
        }

        /**
         * Clears the loading flag and resets the refresh item. The cookie sync after every
         * finished page writes session cookies to storage without waiting for the periodic sync.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            // Page has finished loading - update the refresh menu item
            pageLoading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Sync the manager
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before showLoadingState so that onCreateOptionsMenu can replay the
            // state if the menu does not exist yet.
            pageLoading = true;
            showLoadingState();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                                          String description, String failingUrl) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view,  request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Process links that don't require the browser
            if (url != null && !url.equals("")) {
                // A null or empty URL is recorded as lastUrl and consumed, so the WebView loads
                // nothing.
                return handleUrlOverride(view, Uri.parse(url));
            }
            
            lastUrl = url;
            
           return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
           return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Custom subclass of WebChromeClient to handle app-specific view processing.
     */
    private final class CustomWebChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5,000,000 bytes yields
            // a quota of 10,000,000 bytes.
            long size = estimatedSize * 2;
            quotaUpdater.updateQuota(size);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback geolocation) {
            // Call back if location permissions are not allowed
            if (!geolocationEnabled) {
                // With geolocation switched off, every prompt is denied at once and nothing is
                // remembered.
                geolocation.invoke(origin, false, false);
                return;
            }

            // Call back with allowed status if all permissions are already granted
            if (ContextCompat.checkSelfPermission(Custompage644519.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Custompage644519.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // When both location permissions are already held, access is granted without any
                // dialog.
                geolocation.invoke(origin, true, false);
                return;

            }

            // Save callback and origin for use in callback from permission request
            pendingGeoCallback = geolocation;
            // Stored before any dialog or request appears, because the answer arrives later in
            // onRequestPermissionsResult or in the dialog listeners.
            pendingGeoOrigin = origin;

            // Display rationale for permissions request, if necessary
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage644519.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage644519.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // A rationale is shown first when Android reports that either location permission
                // warrants one. Only the positive button goes on to the system permission request.
                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage644519.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining the rationale, or cancelling the dialog below, denies
                                // the origin without asking the system for permission.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Custompage644519.this)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            }
            else {
                // No rationale is needed, so the system permission request is made directly. Its
                // result comes back under LOCATION_PERMISSION_REQUEST.
                ActivityCompat.requestPermissions(Custompage644519.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
            }
        }
    }
}
