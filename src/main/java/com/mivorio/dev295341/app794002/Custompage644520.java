/*
 * Hosts one WebView screen that loads either a bundled asset page named by the launching intent or
 * a default URL from resources, and gives it browser-like behaviour. onCreate configures the
 * WebView and installs two inner clients: a chrome client that answers storage-quota and
 * geolocation prompts, and a view client that tracks loading for the refresh menu item and sends
 * links to other apps by scheme. The geolocation flow spans separate calls: the prompt stores a
 * pending callback and origin, then onRequestPermissionsResult answers it for request code 1 and
 * clears them. Lifecycle hooks pause and resume the WebView and cookie syncing, and save and
 * restore its history.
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
import android.support.v4.content.ContextCompat;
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
import java.lang.reflect.Method;

public class Custompage644520 extends MivorioActivity {

	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

		WebView webView;

	/**
	 * -1 means the index has not been looked up yet; onCreate fills it once from the class name.
	 */
	int styleId = -1;

	/**
	 * While false, onCreate leaves geolocation off in the settings and every page prompt goes to
	 * the deny branch of onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Replaces the refresh item's view with the progress layout; before the menu exists
	 * refreshItem is null, so onCreateOptionsMenu replays this when a load is already running.
	 */
	protected final void startRefreshAnimation() {
	    if ( refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	    }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage644520_activity_title);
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
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
        return false;
	}

	@Override
	protected boolean isParentReachable() {
		return compatHelper.isReachable( this, "material");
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

		// Checking the sentinel keeps the lookup to one call per instance.
		if ( styleId == -1) {
	    	styleId = AppUtils.getActivityIndex(Custompage644520.this, getClass().getName());
	    }

        setToolbarTitle(R.string.Custompage644520_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		// Enable geolocation in the webview only when the page allows it
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient( new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true);
		webView.getSettings().setLightTouchEnabled( true);
		webView.getSettings().setDatabaseEnabled( true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

		// setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, so older
		// devices skip both.
		if (Build.VERSION.SDK_INT >= 21) {
            // Handle mixed content the way a modern browser does
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Try to enable 3rd party cookies where available
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > 7){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in zoom gestures stay on while the on-screen zoom buttons are hidden by the next
		// call.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app that can view the URL with its MIME type; when none is
        // installed, the plain URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
			@Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

				try {
					Custompage644520.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
            }
        });
		// Stays empty, or becomes null when the extra is absent, in which case the asset branch
		// below is skipped.
		String pageUrl = "";
		Intent intent = getIntent();
		if ( intent != null) {
			pageUrl = intent.getStringExtra( "com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
		}

		if (pageUrl != null && !pageUrl.equals("") && isPageAssetUrl("file:///android_asset/Custompage644520" + pageUrl))  {
			webView.loadUrl("file:///android_asset/Custompage644520" + pageUrl);
		} else {
			// Saved history, written by onSaveInstanceState, wins over the default URL after the
			// activity is recreated.
			if ( savedInstanceState != null) {
				webView.restoreState( savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage644520_webview_content));
			}
		}

		LinearLayout viewGroup = (LinearLayout) findViewById( R.id.contentAdLayout);
        AdLoader.loadAd( this, viewGroup, AdConfig.AdPlacement.NONE);

	}
	private static boolean isPageAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Custompage644520")) {
			return false;
		}
		for (String segment : uri.getPathSegments()) {
			if (".".equals(segment) || "..".equals(segment) || segment.indexOf('\\') >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null until onCreateOptionsMenu runs; every use checks for null first.
	 */
	MenuItem refreshItem;
	private  int unusedIndex = -1;
	/**
	 * While false, sms and smsto links go through launchExternalUri and the generic external
	 * branch of handleUrlOverride is never taken.
	 */
	private boolean externalSchemeHandling = false;
	/**
	 * Set by PageViewClient when a page starts and cleared when it finishes, so the menu can show
	 * the right state whenever it is created.
	 */
	private boolean pageLoading = false;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem( R.id.refresh);
        // Covers a page that began loading before the menu was inflated.
        if ( pageLoading) {
        	startRefreshAnimation();
        }
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        LinearLayout viewGroup = (LinearLayout) findViewById( R.id.contentAdLayout);
        AdLoader.loadAd( this, viewGroup, AdConfig.AdPlacement.NONE);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first and only leaves the activity when there is nothing
	    // left to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId()) {
		case R.id.refresh:
			// Guards against a menu tap before onCreate has found the WebView.
			if ( webView != null) {
				webView.reload();
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is swallowed, so the lifecycle callbacks that use it carry on either way.
	 */
	private void invokeWebViewMethod(String method)
    {
        if (webView == null) {
            return;
        }

        try {
            Method m = WebView.class.getMethod(method);
            m.invoke(webView);
        } catch(NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		// Pairs with startSync in onResume so cookie syncing runs only while the screen is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
	}



    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Geolocation callback and origin waiting for the result of the location permission request.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for code 1 with a pending prompt is handled here; anything else goes to
        // the parent.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = true;
            // An empty result array counts as a denial, as does any single permission that was
            // refused.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            // The third argument false asks WebView not to remember the decision, so the origin is
            // asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            // Clearing both fields keeps a later result from answering a prompt that is already
            // settled.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
		// Stores the WebView history that onCreate restores when no asset page was requested.
		webView.saveState( outState);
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

    /**
     * Receives browser-level events from the WebView and reads the activity's geolocation flag and
     * pending-prompt fields.
     */
    private final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                long estimatedDatabaseSize,
                long totalQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Grant right away when both location permissions are already held
                boolean fineLocationGranted = ( ContextCompat.checkSelfPermission(Custompage644520.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED );
                boolean coarseLocationGranted = ( ContextCompat.checkSelfPermission(Custompage644520.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED );

                // Both permissions must already be held to answer at once; otherwise the answer
                // waits for the permission flow.
                if (fineLocationGranted && coarseLocationGranted) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before asking, so onRequestPermissionsResult or the dialog listeners can
                // answer the page later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // When the system says a rationale is due for either permission, an explanation
                // dialog comes before the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage644520.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage644520.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK starts the permission request, whose answer reaches
                            // onRequestPermissionsResult; Cancel denies the page at once.
                            switch (i) {
                                case android.content.DialogInterface.BUTTON_POSITIVE:
                                    // Prompt user for permission
                                    ActivityCompat.requestPermissions(Custompage644520.this, locationPermissions, 1);
                                    break;
                                case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    // Explicitly deny the permission request to JavaScript
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button denies the page, like Cancel.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Explicitly deny the permission request to JavaScript
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage644520.this);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, dialogListener);
                    builder.setNegativeButton(android.R.string.cancel, dialogListener);
                    builder.setOnCancelListener(cancelListener);
                    builder.create().show();
                } else {
                    // Proceed with acquiring permission
                    ActivityCompat.requestPermissions(Custompage644520.this, locationPermissions, 1);
                }
            } else {
                // In all other cases, deny the geolocation permission request to JavaScript
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Tracks page loads for the refresh indicator and cookie sync, and decides for each navigation
     * whether the WebView loads it or another app handles it.
     */
    private final class PageViewClient extends WebViewClient {

        /**
         * Last URL routed by this client; an about:blank navigation replays it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource( WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view stops the progress animation set by startRefreshAnimation.
            pageLoading = false;
            if ( refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Flushes cookies after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * API 24 and later pass a request object; its URL goes through the same routing as the
         * string version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(webView, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty url is remembered and the load is consumed
            if (url == null || url.equals("")) {
                // The empty or null value is recorded so a later about:blank replay sees it.
                lastUrl = url;
                return true;
            }

            Uri uriToOpen = Uri.parse(url);
            return handleUrlOverride(webView, uriToOpen);
        }

        /**
         * Returns true when the navigation was consumed (sent to another app or answered with a
         * message) and false when the WebView should load it. Checks run in order: app links, tel,
         * sms or smsto while external handling is off, mailto, geo, market, vnd.youtube, the
         * generic external branch, one WebView asset URL, about:blank, and finally an ordinary
         * load.
         */
        private boolean handleUrlOverride(WebView webView, Uri uriToOpen) {
            String scheme = uriToOpen.getScheme();
            String currentUrl = uriToOpen.toString();

            boolean internal = UriChecks.isAppLink( uriToOpen);
            if (internal) {

                // internal is reused to hold whether opening the app link worked; the navigation
                // is consumed either way and only a failure shows a toast.
                internal = IntentHelper.openAppLink(Custompage644520.this, uriToOpen);
                if (!internal) {
                    Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl(uriToOpen)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriToOpen.toString();
                return true;
            } else if ("tel".equals(scheme)) {

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntentWithFallback(
                        Intent.ACTION_DIAL,
                        UriBuilder.build(UriChecks.toDialUri(uriToOpen), 5432),
                        R.string.dialer_not_available
                );
                return true;
            } else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriBuilder.build( uriToOpen, 5432);
                launchExternalUri( smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        UriBuilder.build(uriToOpen, 5418),
                        R.string.no_email_clients_configured
                );
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        UriBuilder.build(uriToOpen, 5418),
                        R.string.no_app_found_to_open_map_location
                );
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        UriBuilder.build(uriToOpen, 5432),
                        R.string.no_app_found_to_open_market_link
                );
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        UriBuilder.build(uriToOpen, 5383),
                        R.string.no_app_found_to_open_url
                );
                return true;
            } else if (externalSchemeHandling) {
                Uri newUri = null;
                try {

                    // These are left for the WebView to load itself
                    if (UriChecks.isBlockedScheme(uriToOpen)) {
                        lastUrl = currentUrl;
                        return false;
                    }

                    // Build new URI to load in browser and do so
                    newUri = UriBuilder.toExternalUri(uriToOpen);
                        currentUrl = newUri.toString();
                        try {
                            IntentHelper.openUrl(webView.getContext(), currentUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    lastUrl = currentUrl;
                    return true;
                } catch (Exception ex) {
                }

                // Failed to open the URL somehow so show an error
                if (UriChecks.isBlockedScheme(uriToOpen)) {
                    Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.formatDisplayUrl( UriChecks.getDisplayUrl( uriToOpen))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriToOpen.toString();
                    return true;
                } else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl( newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = currentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl( uriToOpen)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = currentUrl;
                return true;

            } else if ("file:///android_asset/webkit/".equals( currentUrl)) {

                // Left for the WebView to load
                return false;

            } else if ("about:blank".equalsIgnoreCase(currentUrl)) {

                // Replay the last URL instead of the blank page
                boolean openInBrowser = false;
                // Example: a last URL of "tel:123" is routed again and reopens the dialer, while
                // an https page is simply loaded in the WebView.
                Uri lastUri = Uri.parse( lastUrl);

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // These schemes are the ones sent outside the WebView, so replaying them means
                    // routing again rather than loading.
                    openInBrowser = "mivorio".equals(lastScheme)
									|| "tel".equals(lastScheme)
									|| "mailto".equals(lastScheme)
									|| "geo".equals(lastScheme)
									|| "market".equals(lastScheme)
									|| "vnd.youtube".equals(lastScheme)
		                            || "sms".equals(lastScheme)
		                            || "smsto".equals(lastScheme)
                                    ;
                }

                if (openInBrowser) {
                    handleUrlOverride(webView, lastUri);
                    return true;
                } else {
                    webView.loadUrl(lastUrl);
                    return true;
                }

            } else {

                // We're good. This URI can simply be loaded in the WebView
                lastUrl = currentUrl;
                return false;

            }
        }

        /**
         * Records the URI before launching so about:blank replay sees it even when no app can open
         * it; any launch failure shows a toast and returns false.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity( intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern for a plain action and URI; an errorMsgId of 0 suppresses the toast on
         * failure.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent( intentAction, uri);
                startActivity( intent);
                return true;
            } catch (Exception ex) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

    }

}
