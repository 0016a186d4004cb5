/*
 * Shows a web page inside an activity, with a WebView set up in onCreate and two nested clients
 * that handle navigation and browser prompts. CustomWebViewClient decides for each URL whether to
 * pass it to another app by intent or let the WebView load it. It records the last URL in lastUrl
 * so that a later about:blank navigation can be redirected. CustomChromeClient answers geolocation
 * prompts, parking the callback and origin in shared fields while a runtime permission request is
 * pending; onRequestPermissionsResult completes it. The pageLoading and refreshItem fields connect
 * the page start/finish callbacks with the options menu, so the refresh spinner appears whichever
 * of them happens first.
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

public class Custompage644508 extends MivorioActivity {

	WebView webView;
	MenuItem refreshItem;
	/**
	 * A value of -1 means the index has not been looked up yet; onCreate fills it from
	 * AppUtils.getActivityIndex.
	 */
	int sessionValue = -1;
	/**
	 * When true, sms and smsto links skip their own branch and, like ordinary web links, go
	 * through the external-open branch of handleUrlLoading instead of loading in the WebView.
	 */
	private boolean openExternally = false;
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves geolocation off in the WebView settings and every geolocation
	 * prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set only while a location permission request or rationale dialog is pending;
	 * onRequestPermissionsResult invokes it and then clears it together with the origin.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	/**
	 * Requested together under request code 1, which is the code onRequestPermissionsResult checks
	 * for.
	 */
	private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	private final class CustomWebViewClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * The scheme is passed as the action to IntentHelper. lastUrl is recorded before the
		 * attempt, so it is set even when no app can take the intent; any exception becomes a
		 * toast and a false result.
		 */
		private boolean launchUriIntent(Uri uri, String action) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, action);
				startActivity(intent);
				return true;
			}
			catch (Exception ee) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessage of 0 suppresses the toast, so the launch fails silently.
		 */
		private boolean launchActivityForUrl(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ee) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean handleUrlLoading(final WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				// A failed app-link open only shows a toast; it still returns true, so the WebView
				// never loads the link.
				if (!IntentHelper.openAppLink(Custompage644508.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in, rather than placing the
				// call.
				launchActivityForUrl(Intent.ACTION_DIAL, UriBuilder.build(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && (("sms".equals(scheme) || ("smsto".equals(scheme))))) {
				launchUriIntent(UriBuilder.build(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchActivityForUrl(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchActivityForUrl(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchActivityForUrl(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchActivityForUrl(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally) {
				Uri realUri = null;
				try {
					// Blocked schemes are returned to the WebView to load instead of being sent
					// outside.
					if (UriChecks.isBlockedScheme(uri)) {
						lastUrl = url;
						return false;
					}

					realUri = UriBuilder.toExternalUri(uri);
					url = realUri.toString();
					try {
						// A missing handler app only shows a toast, and the link still counts as
						// handled.
						IntentHelper.openUrl(view.getContext(), url);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
				catch (Exception e) {
					// Picks the URL shown in the error toast: a formatted display form for blocked
					// schemes, the converted URI if conversion succeeded, otherwise the original.
					// Every path still returns true.
					String errorText = "";
					if (UriChecks.isBlockedScheme(uri)) {
						errorText = getString( R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri)));
					}
					else if (realUri != null) {
						errorText = getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl(realUri));
						Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					else {
						errorText = getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri));
					}
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// about:blank replays lastUrl. If it used one of the intercepted schemes, it is
				// routed through handleUrlLoading again, so after tapping a mailto link (stored as
				// built by UriBuilder) the mail app opens again; otherwise lastUrl is loaded in
				// the WebView.
				Uri lastUri = Uri.parse(lastUrl);
				boolean loadLastUrl = false;
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					loadLastUrl = ("mivorio".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme));
				}

				// Override behavior in case of web with internal url
				if (loadLastUrl) {
					this.handleUrlLoading(view, lastUri);
					return true;
				}
				else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			lastUrl = url;
			return false;
		}

		/**
		 * The request-based overload used from API 24; both overloads end up in handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is swallowed: returning true keeps the WebView from loading
			// anything.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlLoading(view, Uri.parse(url));
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Flushes cookies after each page so they are written to storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recorded so that an options menu created later still shows the spinner.
			pageLoading = true;
			startRefreshing();
		}
	}

	private final class CustomChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String origin_url, String db_name, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate regardless of currentQuota; for example, an estimate of 5
			// MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644508.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644508.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The final false means the decision is not retained, so the page is asked
					// again on later requests.
					callback.invoke(origin, true, false);
				}
				else {

					// Saved first because the answer arrives later, in the dialog listeners or in
					// onRequestPermissionsResult.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage644508.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage644508.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage644508.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies location without asking the system at all.
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;

									default:
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Dismissing the dialog also denies, so the page is not left
								// waiting for an answer.
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage644508.this);
						builder.setMessage(msg).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
					}
					else {
						ActivityCompat.requestPermissions(Custompage644508.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Any of the three
	 * reflection exceptions is ignored, so nothing happens if the method is absent. It is used for
	 * onPause and onResume.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished restores it by clearing the
	 * action view.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage644508_activity_title);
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
		// Delegates to the static checker shared by all instances, using the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static ParentChecker themeChecker = new ParentChecker();

	private int savedIndex = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (sessionValue == -1) {
			sessionValue = AppUtils.getActivityIndex(this, getClass().getName());
		}

		setToolbarTitle(R.string.Custompage644508_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Places WebView databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21, allows mixed content in compatibility mode and accepts third-party
			// cookies for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Tries to open a download in an app that views its URL and MIME type; if none exists,
		// falls back to opening the URL through IntentHelper.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
									String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch(android.content.ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pagePath = "";
		Intent intent = getIntent();
		if (intent != null) {
			pagePath = intent.getStringExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
		}

		if (pagePath != null && !pagePath.equals("")) {
			pagePath = "file:///android_asset/" + "Custompage644508" + pagePath;
			webView.loadUrl(pagePath);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			String url = getString(R.string.Custompage644508_webview_content);
			webView.loadUrl(url);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so that onPageStarted and onPageFinished can toggle the spinner on this item.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and only leaves the activity when there is none.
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
				webView.reload();
			}
			// Consumes the refresh item even when there is no WebView to reload.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		// Pairs with startSync in onResume, so cookies are synced only while the activity is in
		// the foreground.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only code 1 with a pending prompt. Success needs a non-empty result with every
		// entry granted, so an interrupted request with no results counts as a denial.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean success = grantResults.length > 0;
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					success = false;
					break;
				}
			}
			pendingLocationCallback.invoke(pendingLocationOrigin, success, false);
			// Cleared so that a later result cannot invoke the callback a second time.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
		else {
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
		// The state saved here is restored in onCreate only when no page extra is present.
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the ad load from onCreate with the same layout and placement.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
