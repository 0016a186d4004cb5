/*
 * Hosts one web page in an embedded WebView with a toolbar, a refresh menu item and an ad area,
 * and sends links with special schemes to other apps through intents. onCreate sets up the WebView
 * and attaches CustomWebViewClient, which decides for each URL whether the WebView loads it or an
 * intent takes it. It also attaches CustomChromeClient, which answers database quota and
 * geolocation prompts. The first page comes from, in order, an asset path in the navigation extra,
 * the saved state, or a URL string resource. The pageLoading and refreshItem fields link page
 * start/finish events to the refresh spinner, and locationCallback/locationOrigin hold a
 * geolocation prompt until onRequestPermissionsResult answers it for request code 1.
 */
package com.mivorio.dev295341.app794002;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage644514 extends MivorioActivity
{
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * allows location only if every entry comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

    WebView webView;

    /**
     * -1 is the unset marker; onCreate fills this from the activity index only while it still
     * holds -1.
     */
    int pageMode = -1;
    private int pendingState = -1;
    /**
     * While false, sms and smsto links go through startUriIntent and ordinary web links stay in
     * the WebView; when true, every remaining URL is sent out to other apps.
     */
    private boolean handleExternalUrls = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebSettings geolocation switch in onCreate and the prompt handler; while
     * false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together, so pinch zoom, overview
     * mode and wide viewport switch on or off as a group.
     */
    private boolean zoomEnabled = true;

    /**
     * Null until onCreateOptionsMenu runs, so every place that changes the spinner checks it
     * first.
     */
    MenuItem refreshItem;
    /**
     * Together with locationOrigin, holds the WebView's pending geolocation request between the
     * prompt and the permission result; onRequestPermissionsResult nulls both after answering.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring it when unavailable
    private void callWebViewMethod(String method)
    {
        // Lifecycle callbacks can arrive before onCreate has found the view, so the call is
        // dropped in that case.
        if (webView == null) return;

        try
        {
            // Looked up by name at run time, so a platform without the method raises
            // NoSuchMethodException, which is swallowed and turns the call into a no-op; an
            // exception thrown inside the method itself is swallowed too.
            WebView.class.getMethod(method).invoke(webView);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore)
        {
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }
 
    @Override 
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // Keeps any value set before onCreate and only derives the index when the -1 marker is
        // still present.
        if (pageMode == -1)
            pageMode = AppUtils.getActivityIndex(this, getClass().getName());

        setToolbarTitle(R.string.Custompage644514_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which throw IllegalStateException if no instance was created.
        CookieSyncManager.createInstance(this);

        // The layout set in setContentView() must contain webView1; otherwise this is null and the
        // next line fails.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomChromeClient());

        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Both settings exist only from API 21: compatibility mode lets an HTTPS page load some
        // HTTP subresources, and third-party cookies are accepted for this WebView only.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState appeared after API 7, hence the version check.
        if (android.os.Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Display zoom controls are always hidden, so when zoomEnabled is true, zoom works by
        // pinch gestures alone.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // A download is handed to any app that views this URL with its MIME type, so the
                // WebView never stores files itself.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(i);
                }
                catch(ActivityNotFoundException e)
                {
                    // Runs only when no app matches the URL and MIME type; an exception thrown by
                    // this fallback is not caught here.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });


        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String pageParameter = "";

        Intent intent = getIntent();
        if (intent != null)
            pageParameter = intent.getStringExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE");

        if (pageParameter != null && !pageParameter.equals(""))
        {
            pageParameter = "file:///android_asset/Custompage644514" + pageParameter;
            webView.loadUrl(pageParameter);
        }
        else if (savedInstanceState != null)
        {
            // Saved history is restored only when no page was requested, so an explicit navigation
            // extra always wins over restored state.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            // A fresh start with neither an extra nor saved state loads the URL held in the string
            // resource.
            webView.loadUrl(getString(R.string.Custompage644514_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }
    
  
    @Override
	protected void setContentView()
    {
    	setContentView(R.layout.webview_main);
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage644514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    /**
     * onPageStarted can fire before the menu exists, so the spinner is skipped then and applied
     * later by onCreateOptionsMenu.
     */
    protected final void showLoadingIndicator()
    {
        if (refreshItem == null) return;

        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is cached here because both page callbacks swap its action view later on.
        refreshItem = menu.findItem(R.id.refresh);

        // Catches up on a load that started before the menu was built, when showLoadingIndicator
        // returned early.
        if (pageLoading) showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    @Override
	protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                {
                    if (webView != null) {
                        // The reload triggers onPageStarted, which shows the spinner again.
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through WebView history and only falls to the default handling once
		// there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a stored callback and origin is handled here; any other result
        // goes to the superclass untouched.
        if (requestCode != 1 || locationCallback == null || locationOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allowed = false;
        // An empty result array, as from an interrupted request, counts as denied; otherwise a
        // single denial wins, so fine granted and coarse denied gives false.
        if (grantResults.length > 0)
        {
            allowed = true;
            for (int result : grantResults)
            {
                allowed = allowed && result == PackageManager.PERMISSION_GRANTED;
            }
        }
        // The last argument false tells the WebView not to remember this decision, so the origin
        // is asked again on its next request.
        locationCallback.invoke(locationOrigin, allowed, false);
        // Clearing both fields means a repeated result with code 1 falls through to the superclass
        // instead of answering a used callback.
        locationCallback = null;
        locationOrigin = null;
    }

    @Override
	protected void onPause()
    {
    	super.onPause();
        // Pauses the WebView's processing and stops background cookie syncing; onResume restarts
        // both after super.onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
  
    @Override
	protected void onResume()
    {
    	super.onResume();
    	callWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    }
   
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list into the bundle that onCreate passes to restoreState when no
        // navigation extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Decides URL by URL whether the WebView loads a link or an intent takes it, and drives the
     * refresh spinner from page start and finish events.
     */
    private final class CustomWebViewClient extends WebViewClient
    {
        /**
         * Records the last URL that was handled or passed to the WebView; the about:blank branch
         * replays it.
         */
        String lastUrl = "";

        /**
         * lastUrl is set before the attempt, so it records the URL even when no app opens it; any
         * exception shows a toast and returns false.
         */
        private boolean startUriIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * An errorMessageId of 0 suppresses the toast. Callers ignore the result and return true
         * anyway, so the WebView never loads these schemes even when no app opens them.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL and false to let it load. The checks
         * run in a fixed order: app links, the fixed schemes, external mode, then the asset and
         * about:blank special cases.
         */
        private boolean handleUrlLoading(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String original = uri.toString();

            // App links are claimed first, so no later scheme check sees them; a failed open shows
            // a toast naming the URL but still blocks the load.
            if (UriChecks.isAppLink(uri))
            {
                boolean opened = IntentHelper.openAppLink(Custompage644514.this, uri);
                if (!opened)
                {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                Uri number = UriChecks.toDialUri(uri);
                Uri target = UriBuilder.build(number, 5432);
                // ACTION_DIAL fills the number into the dialer without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, target, R.string.dialer_not_available);
                return true;
            }

            // With handleExternalUrls on, sms and smsto skip this branch and fall into the
            // external-URL branch below.
            if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri target = UriBuilder.build(uri, 5432);
                startUriIntent(target, scheme);
                return true;
            }

            if ("mailto".equals(scheme))
            {
                Uri target = UriBuilder.build(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                Uri target = UriBuilder.build(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                Uri target = UriBuilder.build(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                Uri target = UriBuilder.build(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, every URL not claimed above leaves the WebView, web links
            // included; only a blocked scheme returns false and loads in place.
            if (handleExternalUrls)
            {
                Uri intentUri = null;

                try
                {
                    if (UriChecks.isBlockedScheme(uri))
                    {
                        lastUrl = original;
                        return false;
                    }

                    // Any exception here other than ActivityNotFoundException skips to the toast
                    // logic below the try block.
                    intentUri = UriBuilder.toExternalUri(uri);
                    String target = intentUri.toString();

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), target);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = target;
                    return true;
                }
                catch(Exception e)
                {
                }

                // The toast names the blocked URL if the check matches, else the converted URI if
                // conversion succeeded, else the original; each path then returns true.
                if (UriChecks.isBlockedScheme(uri))
                {
                    String blockedUrl = UriChecks.getDisplayUrl(uri);
                    blockedUrl = UriChecks.formatDisplayUrl(blockedUrl);
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, blockedUrl),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                else if (intentUri != null)
                {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = intentUri.toString();
                    return true;
                }
                else
                {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = original;
                return true;
            }

            // The asset webkit directory URL loads in the WebView as is, without changing lastUrl.
            if ("file:///android_asset/webkit/".equals(original))
                return false;

            // about:blank replays the previous navigation: after a mailto link, for instance, the
            // mailto branch runs again through recursion, while any other previous URL is simply
            // reloaded in the WebView.
            if ("about:blank".equalsIgnoreCase(original))
            {
                Uri last = Uri.parse(lastUrl);
                boolean handle = false;

                if (last != null)
                {
                    String lastScheme = last.getScheme();
                    handle = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (handle)
                    handleUrlLoading(view, last);
                else
                    view.loadUrl(lastUrl);
                return true;
            }

            // Every other URL is recorded and left for the WebView to load.
            lastUrl = original;
            return false;
        }

        /**
         * Platforms from API 24 call this overload and older ones call the String overload below,
         * so both share handleUrlLoading.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is reported as handled, so nothing loads, and lastUrl takes that
            // value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
            return super.shouldInterceptRequest (view, url);
        }

       @Override
       public void onPageFinished(WebView view, String url)
       {
           // Clears the flag and removes the spinner, undoing what onPageStarted set.
           pageLoading = false;

           if (refreshItem != null)
               android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

           // Flushes cookies gathered during the load to persistent storage.
           CookieSyncManager.getInstance().sync();
       }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override 
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }
    
    private final class CustomChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page asked for, so a 5 MB estimate receives a 10 MB quota;
            // there is no upper cap.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Granted permissions answer at once; otherwise the callback is stored and answered in
            // onRequestPermissionsResult or by the rationale dialog.
            if (geolocationEnabled)
            {
                if (
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644514.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644514.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    locationCallback = callback;
                    locationOrigin = origin;

                    // The rationale dialog appears only when the platform reports that the user
                    // declined before; OK asks again, while Cancel or dismissing denies the page
                    // straight away.
                    if (
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage644514.this, "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage644514.this, "android.permission.ACCESS_COARSE_LOCATION"))
                    {

                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage644514.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage644514.this).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, requestListener)
                                .setNegativeButton(android.R.string.cancel, requestListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        locationCallback.invoke(locationOrigin, false, false);
                                    }
                                }).create().show();
                    }
                    else
                    {
                        // No rationale is needed, so the system dialog is shown directly and its
                        // answer arrives in onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Custompage644514.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
            else
            {
                // With geolocation turned off, every prompt is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }
}
