/*
 * Hosts a WebView that shows one of three things: a bundled asset page named by an intent extra,
 * the state saved before re-creation, or a default URL from string resources. onCreate configures
 * the WebView and installs two inner clients. ChromeWebClient answers geolocation prompts and
 * parks the WebView callback in pendingGeoCallback/pendingGeoOrigin until
 * onRequestPermissionsResult completes it. UrlWebViewClient routes links to other apps by scheme
 * and remembers lastUrl so it can replay it on about:blank. Its page callbacks also toggle
 * pageLoading, which drives the toolbar refresh spinner together with onCreateOptionsMenu.
 * onResume and onPause pause and resume the WebView and cookie syncing in step with the activity.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage644517 extends MivorioActivity {

	// Toolbar refresh item
	MenuItem refreshItem;
	
	// The style id from AppUtils
	int styleId = -1;

	///////////////////////////////////////////////////////////////////////////
	// Runtime permissions ////////////////////////////////////////////////////
	private static String[] locationPermissions =
		{Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * WebView geolocation callback kept while a rationale dialog or runtime permission request is
	 * outstanding; set in onGeolocationPermissionsShowPrompt and invoked and cleared by
	 * onRequestPermissionsResult for request code 1.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Origin that goes with pendingGeoCallback, passed back unchanged when the callback is
	 * invoked.
	 */
	private String pendingGeoOrigin = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after a page has already started loading, when onPageStarted found
		// refreshItem null, so the spinner is applied here if pageLoading is still true.
		refreshItem = menu.findItem(R.id.refresh);
		if( pageLoading )
			startRefreshIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Replaces the refresh button with the progress layout; does nothing until the menu exists,
	 * and onPageFinished restores the button by clearing the action view.
	 */
	protected final void startRefreshIndicator() {
		if( refreshItem != null )
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

///////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Custompage644517_activity_title );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the one static checker shared by all instances of this activity.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main );
	}

	WebView webView;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads into the same container that onCreate fills at startup.
		AdLoader.loadAd(this, (LinearLayout)findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.NONE );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.refresh:
				// Re-requests the current page; onPageStarted then shows the spinner again.
				if( webView != null )
					webView.reload();

				return true;

			default:
				return super.onOptionsItemSelected( item );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the style index as not yet resolved, so the lookup by class name runs only once
		// per instance.
		if( styleId == -1 )
			styleId = AppUtils.getActivityIndex(this, getClass().getName());

		// Set page title for toolbar
		setToolbarTitle(R.string.Custompage644517_activity_title);

		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran
		// first, and onResume, onPause and onPageFinished all call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());

		// Settings allow geolocation only when the flag is set; ChromeWebClient also refuses every
		// prompt while the flag is false.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient( new UrlWebViewClient() );

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Path built from the package name, e.g. package "a.b" gives "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance are API 21 methods, so they are
		// applied only from that level on.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//Allow zooming on the page if this is set
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// All zoom settings follow zoomEnabled; the on-screen buttons stay hidden, so zooming is
		// by pinch only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as an ACTION_VIEW of the URL with its MIME type; if
		// no activity accepts that pair, the URL alone is opened through IntentHelper.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent dIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				dIntent.setDataAndType(uri, mimetype);
				try {
					startActivity(dIntent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageUrl = "";
		Intent intent = this.getIntent();
		if( intent != null ) {
			pageUrl = intent.getStringExtra( "com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
		}

		if (pageUrl != null && !pageUrl.equals("")) {
			String fullUrl = "file:///android_asset/Custompage644517" + pageUrl;
			webView.loadUrl(fullUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState( savedInstanceState );
		} else {
			webView.loadUrl(getString(R.string.Custompage644517_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.NONE );

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The WebView resumes after the activity, and cookie syncing restarts after it.
		callWebViewMethod( "onResume" );
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Uses reflection to call a no-argument WebView method.
	 * @param methodName e.g. onPause or onResume.
	 */
	private void callWebViewMethod(final String methodName) {
		if (webView == null)
			return;
		try {
			// Looked up by name on WebView's public methods; any lookup or invocation failure is
			// swallowed so the lifecycle callback goes on.
			final Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (final NoSuchMethodException ex) {
			// No such method. Ignore
		} catch (final IllegalAccessException ex) {
			// Can't access method. Ignore
		} catch (final InvocationTargetException ex) {
			// Exception in underlying method we tried invoking. Ignore
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		callWebViewMethod( "onPause" );
		// Stops the sync thread started in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		// Writes the back/forward history into the same bundle that onCreate hands to restoreState
		// when no page extra is present.
		webView.saveState( outState );
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. After two in-page navigations, two presses go back
		// through pages and the third reaches the activity's default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles WebView browser-side events: database quota requests and geolocation prompts.
	 */
	private final class ChromeWebClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota((long) (estimatedSize * 2));
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			// Denies the origin without retaining the decision, so the page may ask again.
			if( !geolocationEnabled ) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both location permissions are already held, so access is granted at once, again not
			// retained.
			if( android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644517.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644517.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before asking because the answer arrives later, in onRequestPermissionsResult
			// or a dialog button.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If the system wants a rationale, a dialog is shown first. OK triggers the permission
			// request with code 1, while Cancel or dismissing the dialog denies the pending origin
			// directly.
			if( ActivityCompat.shouldShowRequestPermissionRationale(Custompage644517.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
				ActivityCompat.shouldShowRequestPermissionRationale(Custompage644517.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {

				String ergWhy = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {

							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Custompage644517.this, locationPermissions, 1);
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel( DialogInterface dialog ) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder( Custompage644517.this )
					.setMessage( ergWhy );
				alert.setPositiveButton( android.R.string.ok, l );
				alert.setNegativeButton( android.R.string.cancel, l );
				alert.setOnCancelListener( onCancelListener );
				alert.create().show();

			} else {
				// No rationale needed, so request both permissions with the code that
				// onRequestPermissionsResult matches.
				ActivityCompat.requestPermissions( Custompage644517.this, locationPermissions, 1);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

		// The default branch is listed first but only matches codes other than 1; both branches
		// end in break.
		switch( requestCode ) {

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;

			case 1:
				// Handle location permissions
				if( pendingGeoCallback != null && pendingGeoOrigin != null ) {
					boolean giveLocation = true;

					// If request is cancelled, the result arrays are empty.
					if( grantResults.length > 0 ) {
						// Every entry must be granted, e.g. [GRANTED, DENIED] gives false; an
						// empty array (a cancelled request) also denies.
						for( int i : grantResults ) {
							if( i != PackageManager.PERMISSION_GRANTED ) {
								giveLocation = false;
								break;
							}
						}
					} else {
						giveLocation = false;
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, giveLocation, false);
					// Cleared so a later result cannot reinvoke a callback that was already
					// answered.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				}
				break;
		}
	}

	/**
	 * Decides per link whether the WebView loads it or another app opens it, and tracks page-load
	 * state for the spinner.
	 */
	private final class UrlWebViewClient extends WebViewClient {

		/**
		 * API 24+ entry point; it passes the request's Uri straight to shouldHandleUrl, while the
		 * older overload parses the string first.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldHandleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed (true stops the WebView loading it) and recorded as
			// lastUrl.
			if( url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			Uri originalUri = Uri.parse(url);

			return shouldHandleUrl( view, originalUri );
		}

		/**
		 * Last URL that was handled or allowed to load; the about:blank branch replays it.
		 */
		String lastUrl = "";

		private boolean launchIntentFromUri(Uri uri, String scheme) {
			// Recorded before the attempt, so a failed launch is still replayed after about:blank.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent( uri, scheme );
				startActivity( intent );
				return true;
			} catch( Exception e ) {
				Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
				return false;
			}
		}

		/**
		 * Starts an activity for the action and Uri; an errorMessageId of 0 suppresses the toast
		 * on failure, and false reports the failure.
		 */
		private boolean startViewIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent( action, uri );
				startActivity( intent );
				return true;
			} catch( Exception e ) {
				if( errorMessageId != 0 )
					Toast.makeText( getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT ).show();
				return false;
			}
		}

		/**
		 * Returns true when the link was consumed here and false to let the WebView load it.
		 * Checks run in order: app links, tel, sms (only when not opening externally), mailto,
		 * geo, market, vnd.youtube, the external-open branch, the asset webkit page, about:blank,
		 * then the default.
		 */
		private boolean shouldHandleUrl(WebView view, Uri originalUri) {
			String uriScheme = originalUri.getScheme();
			String originalUrl = originalUri.toString();

			// Android internal link
			if( UriChecks.isAppLink( originalUri ) ) {
				if( !IntentHelper.openAppLink( Custompage644517.this, originalUri ) )
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl( originalUri ) ), Toast.LENGTH_SHORT ).show();

				lastUrl = originalUri.toString();
				return true;
			}

			// Telephone link
			if( "tel".equals( uriScheme ) ) {
				// ACTION_DIAL shows the number in the dialer without placing a call; the link
				// counts as handled even if no dialer exists.
				startViewIntent( Intent.ACTION_DIAL, UriBuilder.build( UriChecks.toDialUri( originalUri ), 5432 ), R.string.dialer_not_available );
				return true;
			}

			// SMS link
			if( !openExternally && ("sms".equals( uriScheme ) || "smsto".equals( uriScheme )) ) {
				launchIntentFromUri( UriBuilder.build( originalUri, 5432 ), uriScheme );
				return true;
			}

			// Mail link
			if( "mailto".equals( uriScheme ) ) {
				startViewIntent( Intent.ACTION_VIEW, UriBuilder.build( originalUri, 5418 ), R.string.no_email_clients_configured );
				return true;
			}

			// Map marker link
			if( "geo".equals( uriScheme ) ) {
				startViewIntent( Intent.ACTION_VIEW, UriBuilder.build( originalUri, 5418 ), R.string.no_app_found_to_open_map_location );
				return true;
			}

			// Google Play Link. market://details?id=com.example.android.hellojni
			if( "market".equals( uriScheme ) ) {
				startViewIntent( Intent.ACTION_VIEW, UriBuilder.build( originalUri, 5432 ), R.string.no_app_found_to_open_market_link );
				return true;
			}

			// YouTube link
			if( "vnd.youtube".equals( uriScheme ) ) {
				startViewIntent( Intent.ACTION_VIEW, UriBuilder.build( originalUri, 5383 ), R.string.no_app_found_to_open_url );
				return true;
			}

			// When set, any link not consumed above leaves the WebView, except blocked schemes.
			if( openExternally ) {
				// Open all links in external browser or app
				Uri strippedUri = null;

				try {
					// Some links still load in the WebView
					if( UriChecks.isBlockedScheme( originalUri ) ) {
						lastUrl = originalUrl;
						return false;
					}

					strippedUri = UriBuilder.toExternalUri( originalUri );
					String url = strippedUri.toString();

					// A missing handler only shows a toast here; the link still counts as handled.
					try {
						IntentHelper.openUrl( view.getContext(), url );
					} catch( android.content.ActivityNotFoundException e ) {
						Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
					}

					lastUrl = url;
					return true;

				} catch( Exception e ) {
					// Any other failure, such as one while building the external Uri, shows a
					// failure toast naming the best-known URL, and the link is still consumed.
					if( UriChecks.isBlockedScheme( originalUri ) ) {
						Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.formatDisplayUrl( UriChecks.getDisplayUrl( originalUri ) ) ),
								Toast.LENGTH_SHORT ).show();

					} else {
						if( strippedUri != null ) {
							Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl( strippedUri ) ),
									Toast.LENGTH_SHORT ).show();
							lastUrl = strippedUri.toString();
							return true;
						}
						Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl( originalUri ) ), Toast.LENGTH_SHORT ).show();
					}

					lastUrl = originalUrl;
					return true;
				}
			}

			// Let the WebView load this asset page itself
			if( "file:///android_asset/webkit/".equals( originalUrl ) )
				return false;

			// Blank page: handle the last URL again
			if( "about:blank".equalsIgnoreCase( originalUrl ) ) {
				Uri lastUri = Uri.parse( lastUrl );
				final boolean isSpecialUrl = (null != lastUri)
						&& ("mivorio".equals( lastUri.getScheme() ) || "tel".equals( lastUri.getScheme() ) || "mailto".equals( lastUri.getScheme() ) || "geo".equals( lastUri.getScheme() ) || "market".equals(
						lastUri.getScheme() ) || "vnd.youtube".equals( lastUri.getScheme() ) || "sms".equals( lastUri.getScheme() ) || "smsto".equals( lastUri.getScheme() ));

				if( isSpecialUrl )
					shouldHandleUrl( view, lastUri );
				else
					view.loadUrl( lastUrl );

				return true;
			}

			// Ordinary link: remembered and left to the WebView.
			lastUrl = originalUrl;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Do nothing
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag and spinner, then flushes cookies so they are saved once the page is
			// done.
			pageLoading = false;

			if( refreshItem != null )
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets the flag before starting the spinner so that a menu created mid-load can see it
			// in onCreateOptionsMenu.
			pageLoading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Passes the default interception result through unchanged.
			WebResourceResponse r = super.shouldInterceptRequest(view, url);
			return r;
		}
	}

	private int pendingState = -1;

	/**
	 * When true, ordinary links open outside the WebView and sms links lose their dedicated
	 * branch.
	 */
	private boolean openExternally = false;

	/**
	 * Shared between the page callbacks and onCreateOptionsMenu to keep the spinner in step with
	 * loading.
	 */
	private boolean pageLoading = false;

	/**
	 * Read by both onCreate's settings and the geolocation prompt handler.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives all four zoom-related WebView settings in onCreate.
	 */
	private boolean zoomEnabled = true;
}
