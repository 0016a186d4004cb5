/*
 * Hosts one WebView screen that shows a bundled asset page named in the launching intent, the
 * restored WebView state, or a URL from string resources, in that order of preference. PageClient
 * decides for each navigation whether the WebView loads a link itself or hands it to another app,
 * and it records the last handled URL in lastUrl so that a later about:blank can send it out again
 * or reload it. ChromeClient answers geolocation prompts and keeps the pending origin and callback
 * in fields until a dialog or onRequestPermissionsResult answers them. Page start and finish
 * events set pageLoading and swap the refresh menu item's progress view, and onPause and onResume
 * pause the WebView and cookie syncing.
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

public class Website557201 extends MivorioActivity {

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks that the index has not been computed yet; onCreate fills it once from
	 * AppUtils.getActivityIndex.
	 */
	int adId = -1;
	private int pendingIndex = -1;
	/**
	 * When true, ordinary links and sms/smsto links go to the external-opening branch of
	 * handleUrlOverride instead of loading in the WebView.
	 */
	private boolean openLinksExternally = false;
	private boolean pageLoading = false;
	/**
	 * While false, every geolocation prompt is denied at once and the WebView's geolocation
	 * setting is left untouched.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom-related settings in onCreate, including overview mode and wide
	 * viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin while a permission request or rationale dialog is
	 * outstanding; only onRequestPermissionsResult clears the two fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private final static int REQUEST_CODE_GEOLOCATION_PERMISSIONS = 1;
	private String pendingGeoOrigin = null;
	/**
	 * Both location permissions are requested together, and the result handler grants access only
	 * if every entry is granted.
	 */
	private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION" };
	private static ParentChecker helper = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website557201_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Checks that a page name has no parent-folder segments
	private static boolean isWithinAssetFolder(String pageName) {
		// Decoding first means percent-encoded dots count as "..", and removing tabs and line
		// breaks stops them from hiding a ".." segment.
		String decoded = Uri.decode(pageName).replaceAll("[\\t\\n\\r]", "");
		// Splits on slash, backslash, '?' and '#'; for example "/a/%2E%2E/b" decodes to "/a/../b",
		// gives the segments "", "a", "..", "b", and is rejected.
		for (String segment : decoded.split("[/\\\\?#]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String name) {
		// Resolving the method by reflection lets a missing method, an inaccessible one, or an
		// exception thrown inside it end the call quietly, so the lifecycle callbacks always
		// continue.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				return;
			} catch (IllegalAccessException e) {
				return;
			} catch (InvocationTargetException e) {
			}
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 1 MB raises the quota to 2 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// A result of 0 is PERMISSION_GRANTED; when both permissions are already held, the
			// origin is allowed without asking to retain the decision.
			if (ContextCompat.checkSelfPermission(Website557201.this, "android.permission.ACCESS_FINE_LOCATION") == 0
					&& ContextCompat.checkSelfPermission(Website557201.this,
							"android.permission.ACCESS_COARSE_LOCATION") == 0) {
				callback.invoke(origin, true, false);
				return;
			}
			// Stored before any request or dialog, because the answer arrives later in the dialog
			// listeners or in onRequestPermissionsResult.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If neither permission needs a rationale, the system request is made directly with no
			// dialog.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website557201.this,
					"android.permission.ACCESS_FINE_LOCATION")
					&& !ActivityCompat.shouldShowRequestPermissionRationale(Website557201.this,
							"android.permission.ACCESS_COARSE_LOCATION")) {
				ActivityCompat.requestPermissions(Website557201.this, locationPermissions,
						REQUEST_CODE_GEOLOCATION_PERMISSIONS);
				return;
			}

			String message = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; both buttons share this
					// listener. OK only starts the request and leaves the callback to
					// onRequestPermissionsResult.
					switch (which) {
					case -1:
						ActivityCompat.requestPermissions(Website557201.this, locationPermissions,
								REQUEST_CODE_GEOLOCATION_PERMISSIONS);
						return;
					case -2:
						break;
					default:
						return;
					}
					// Reached only through Cancel; the origin is denied, and the pending fields
					// keep their values.
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website557201.this);
			builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (adId == -1) {
			adId = AppUtils.getActivityIndex(this, getClass().getName());
		}
		setToolbarTitle(R.string.Website557201_activity_title);
		// Creates the cookie sync singleton before onPageFinished, onPause or onResume call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = ((WebView) findViewById(R.id.webView1));
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Places the WebView databases under this package's private data folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and later, mode 2 is MIXED_CONTENT_COMPATIBILITY_MODE, and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The zoom flag controls gestures, overview mode and wide viewport, while the on-screen
		// zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can VIEW the URL with its MIME type; if no app can,
		// the URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException activityNotFoundException) {
					IntentHelper.openUrl(webView.getContext(), url);
					return;
				}
			}
		});

		// A page name from the intent wins even when a saved state exists; without one, the saved
		// state is restored; on a first start the resource URL is loaded.
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
		}
		if (pageName != null && !pageName.equals("") && isWithinAssetFolder(pageName)) {
			String pageUrl = "file:///android_asset/Website557201" + pageName;
			webView.loadUrl(pageUrl);
		} else if (bundle != null) {
			webView.restoreState(bundle);
		} else {
			String url = getString(R.string.Website557201_webview_content);
			webView.loadUrl(url);
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a page has already started, so the progress view is applied
		// here from the remembered flag.
		if (pageLoading) {
			showStopIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing before the menu exists, which is why onPageStarted also keeps pageLoading.
	 */
	protected final void showStopIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private final class PageClient extends WebViewClient {
		/**
		 * Last URL this client handled or sent out; the about:blank branch re-dispatches or
		 * reloads it.
		 */
		String lastUrl = "";

		private PageClient() {
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading state and progress view, then writes cookies to storage once the
			// page is done.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showStopIcon();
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
			// Used on API 24 and later; the String overload covers older devices, and both end in
			// handleUrlOverride.
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView never loads it.
			if ((url == null) || (url.equals(""))) {
				this.lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		/**
		 * Returning true keeps the WebView from loading the URI, and false lets it load. The
		 * checks run in order: app links, tel, sms (only when not external), mailto, geo, market,
		 * vnd.youtube, external mode, the webkit asset URL, about:blank, then the default. For
		 * example, an https link with openLinksExternally false is recorded and returns false.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriText = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Website557201.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(uri) }), Toast.LENGTH_SHORT)
							.show();
				}
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is converted by UriChecks.toDialUri and opened with ACTION_DIAL,
				// which shows the dialer without placing a call.
				startActionIntent("android.intent.action.DIAL",
						UriBuilder.build(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((!openLinksExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				startUriIntent(UriBuilder.build(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (openLinksExternally) {
				Uri tempUri = null;
				String tempUriText = null;
				try {
					if (UriChecks.isBlockedScheme(uri)) {
						this.lastUrl = uriText;
						return false;
					}
					tempUri = UriBuilder.toExternalUri(uri);
					tempUriText = tempUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), tempUriText);
					} catch (ActivityNotFoundException notFound) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = tempUriText;
					return true;
				} catch (Exception e) {
					Toast toast;
					if (UriChecks.isBlockedScheme(uri)) {
						toast = Toast.makeText(getApplicationContext(), getString(
								R.string.failed_to_open_url, new Object[] { UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri)) }),
								Toast.LENGTH_SHORT);
						toast.show();
						this.lastUrl = uriText;
						return true;
					} else if (tempUri != null) {
						toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								new Object[] { UriChecks.getDisplayUrl(tempUri) }), Toast.LENGTH_SHORT);
						toast.show();
						this.lastUrl = tempUriText;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							new Object[] { UriChecks.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
					this.lastUrl = uriText;
					return true;
				}
			}
			// This exact asset URL is passed through to the WebView unchanged.
			if ("file:///android_asset/webkit/".equals(uriText))
				return false;
			// A blank page after a handled link: re-dispatch or reload the last URL
			if ("about:blank".equalsIgnoreCase(uriText)) {
				// If lastUrl has one of the listed schemes, it goes through handleUrlOverride
				// again, so a stored "geo:" link reopens the map app; otherwise the WebView
				// reloads lastUrl.
				Uri u = Uri.parse(this.lastUrl);
				Object open = null;
				if ((u != null)
						&& (("mivorio".equals(u.getScheme())) || ("tel".equals(u.getScheme()))
								|| ("mailto".equals(u.getScheme())) || ("geo".equals(u.getScheme()))
								|| ("market".equals(u.getScheme())) || ("vnd.youtube".equals(u.getScheme()))
								|| ("sms".equals(u.getScheme())) || ("smsto".equals(u.getScheme()))))
					open = u;
				if ((u != null) && (open != null)) {
					handleUrlOverride(view, (Uri) open);
					return true;
				}
				view.loadUrl(this.lastUrl);
				return true;
			}
			// Default case: the URL is recorded and the WebView loads it itself.
			this.lastUrl = uriText;
			return false;
		}

		/**
		 * lastUrl is set before the attempt so about:blank can retry even after a failure; callers
		 * ignore the boolean result and return true.
		 */
		private boolean startUriIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * An errorResId of 0 suppresses the failure toast; as with startUriIntent, lastUrl is
		 * recorded first.
		 */
		private boolean startActionIntent(String action, Uri uri, int errorResId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KEYCODE_BACK; the WebView history is walked back before the activity
		// handles the key.
		if ((keyCode == 4) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// A reload fires onPageStarted, which shows the progress view again.
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the WebView and stopping cookie sync pair with the matching calls in onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes, or ones arriving when no prompt is pending, go to the
		// superclass.
		if ((requestCode != REQUEST_CODE_GEOLOCATION_PERMISSIONS) || pendingGeoCallback == null
				|| pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// An empty result array counts as denied, and any single denial fails the whole check,
			// so {0, -1} gives false.
			boolean allowed = grantResults.length > 0;
			if (allowed) {
				for (int code : grantResults) {
					if (code != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			// The callback is answered exactly once and then cleared, so a later result cannot
			// reach a stale prompt.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// onCreate uses this saved state only when the intent carries no page name.
		webView.saveState(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
