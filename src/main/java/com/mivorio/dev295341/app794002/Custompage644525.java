/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a default URL from resources, and sends link clicks to other apps by URL
 * scheme. The inner WebViewClient decides for each URL whether the WebView loads it or an intent
 * is started. It records the last handled URL in lastUrl so that a later about:blank navigation
 * can replay it. The inner WebChromeClient answers page geolocation prompts, keeping the callback
 * and origin in activity fields until onRequestPermissionsResult or the rationale dialog resolves
 * them. Page start and finish toggle pageLoading and the refresh item's progress view, while pause
 * and resume are forwarded to the WebView and to cookie syncing.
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

public class Custompage644525 extends MivorioActivity {
	WebView webView;
    /**
     * Holds -1 until onCreate resolves it from AppUtils.getActivityIndex using this class's name;
     * it is resolved only while it still holds -1.
     */
    int configId = -1;
    private int unusedState = -1;
    /**
     * When true, sms and smsto links skip their own branch, and every link not caught by an
     * earlier scheme branch goes out through IntentHelper.openUrl instead of loading in the
     * WebView.
     */
    private boolean openLinksExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so that
     * a menu built mid-load still shows the progress view.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The callback and origin of a geolocation prompt wait here while a permission request or the
     * rationale dialog is open; onRequestPermissionsResult invokes the callback and then sets both
     * fields to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method, looked up by name through reflection. Nothing
     * happens when webView is null, and a missing method, an access failure or an exception thrown
     * inside the call is swallowed.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    MenuItem refreshItem;

    /**
     * Swaps the refresh item's icon for the refresh_progress layout; onPageFinished undoes this by
     * setting a null action view. Before the menu exists, refreshItem is null and the call does
     * nothing.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage644525_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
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

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (configId == -1) {
            configId = AppUtils.getActivityIndex(this, getClass().getName());
        }

		setToolbarTitle(R.string.Custompage644525_activity_title);

		// createInstance must run before the CookieSyncManager.getInstance calls in
		// onPageFinished, onPause and onResume, because getInstance throws IllegalStateException
		// without it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path sits in the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie acceptance exist only from API 21, so they are
		// guarded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are not saved in the app. The URL and MIME type go to an ACTION_VIEW intent,
		// and if no activity accepts it, IntentHelper.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Custompage644525.this.startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationLink = "";
		Intent navIntent = this.getIntent();
		if (navIntent != null) {
			navigationLink = (String) navIntent.getStringExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
		}
		if (navigationLink != null && !navigationLink.equals("")) {
			String url = "file:///android_asset/Custompage644525" + navigationLink;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String url = getString(R.string.Custompage644525_webview_content);
			webView.loadUrl(url);
		}

		// The same ad load runs again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.NONE);
	}

    /**
     * Both shouldOverrideUrlLoading overloads lead to handleUrlLoading. Returning true means this
     * client consumed the URL and the WebView does not load it; returning false lets the WebView
     * load it.
     */
    private class PageWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed and stored as lastUrl.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			Uri uri = Uri.parse(urlString);
			return handleUrlLoading(view, uri);
		}
		/**
		 * Branches are tested top to bottom and the first match wins. With openLinksExternally
		 * true, "sms:123" fails the sms test because of the flag, misses mailto through
		 * vnd.youtube, and lands in the external branch.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				// A failed app link still counts as consumed; the user only sees a toast with the
				// display URL.
				if (!IntentHelper.openAppLink(Custompage644525.this, uri)) {
					Toast.makeText(
							Custompage644525.this.getApplicationContext(),
							Custompage644525.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is converted by UriChecks.toDialUri and built through UriBuilder.
				// ACTION_DIAL opens the dialer without placing the call.
				Uri telUri = UriBuilder.build(UriChecks.toDialUri(uri), 0x1538);
				startIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			} else if (!Custompage644525.this.openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriBuilder.build(uri, 0x1538);
				openExternalIntent(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = UriBuilder.build(uri, 0x152A);
				startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri geoUri = UriBuilder.build(uri, 0x152A);
				startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = UriBuilder.build(uri, 0x1538);
				startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if (("vnd.youtube".equals(scheme))) {
				Uri vidUri = UriBuilder.build(uri, 0x1507);
				startIntentWithFallback(Intent.ACTION_VIEW, vidUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (Custompage644525.this.openLinksExternally) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriChecks.isBlockedScheme(uri)) {
						lastUrl = urlString;
						return false;
					}
					externalUri = UriBuilder.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch(Exception e) {
					final String failedUrl;
					if (UriChecks.isBlockedScheme(uri)) {
						failedUrl = UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri));
					} else if (externalUri != null){
						Toast.makeText(
								Custompage644525.this.getApplicationContext(),
								Custompage644525.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						failedUrl = UriChecks.getDisplayUrl(uri);
					}
					Toast.makeText(
							Custompage644525.this.getApplicationContext(),
							Custompage644525.this.getString(R.string.failed_to_open_url, failedUrl),
							Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri oldUri = Uri.parse(lastUrl);
				boolean isHandledScheme = false;
				if (oldUri != null) {
					scheme = oldUri.getScheme();
					isHandledScheme
							= "mivorio".equals(scheme)
							|| "tel".equals(scheme)
							|| "mailto".equals(scheme)
							|| "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme)
							|| "smsto".equals(scheme);
				}
				if (isHandledScheme) {
					handleUrlLoading(view, oldUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URL is recorded and left to the WebView.
			lastUrl = urlString;
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and the progress view, then asks CookieSyncManager to write
			// cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			updateRefreshItem();
		}
		@Override
		public void onLoadResource(WebView view, String url) {}

		/**
		 * Records the URI as lastUrl before trying, so a failed launch is still what about:blank
		 * replays. Any exception from IntentHelper.createIntent or startActivity shows a toast and
		 * returns false.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception ex) {
				Toast.makeText(getApplicationContext(), 
						com.mivorio.dev295341.app794002.R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		/**
		 * Works like openExternalIntent but with a plain Intent for the given action. A
		 * fallbackMessageId of 0 suppresses the toast on failure.
		 */
		private boolean startIntentWithFallback(String action, Uri uri,
				int fallbackMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch(Exception ex) {
				if(fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(), 
							fallbackMessageId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}

    /**
     * Handles geolocation prompts and database quota requests from page content.
     */
    private final class PageChromeClient extends WebChromeClient {
        PageChromeClient() {
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // If both fine and coarse location are already granted, the origin is allowed at once.
            // Otherwise the prompt is parked and permissions are requested, either directly or
            // after a rationale dialog. The retain argument is false throughout, so WebView does
            // not remember the decision.
            if (geolocationEnabled) {
                int permissionFine = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644525.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int permissionCoarse = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage644525.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (permissionFine == PackageManager.PERMISSION_GRANTED && permissionCoarse == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage644525.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage644525.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!showRationale) {
                        // Request code 1 is the one onRequestPermissionsResult checks for.
                        ActivityCompat.requestPermissions(Custompage644525.this, locationPermissions, 1);
                    } else {
                        String explanation = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage644525.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin through the stored callback
                                        // without requesting permissions.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside touch also denies the
                        // origin.
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage644525.this)
                                .setMessage(explanation)
                                .setPositiveButton(android.R.string.ok, onDialogClick)
                                .setNegativeButton(android.R.string.cancel, onDialogClick)
                                .setOnCancelListener(onCancel)
                                .create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        /**
         * Grants twice the estimated size; an estimate of 5 MB raises the quota to 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // This function gets called when there is more data that an app wants to write than there is space 
            // available in the database.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history, and only with no history left does it reach the
		// superclass.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onPause() {
		super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
        // in the same order after super.
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	protected void onResume() {
		super.onResume();

        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreate restores when no
		// navigation extra is present.
		webView.saveState(outState);
	}

	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}
    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants only if every
     * result is granted.
     */
    private static String[] locationPermissions={ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is captured here so that page callbacks can show or clear its progress view; a
		// page already loading shows it at once.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int code, String permissions[], int[] results) {
		// Handles only request code 1 while a prompt is parked, and passes everything else to
		// super. allowed is true only for a non-empty result array with every entry granted, so
		// [GRANTED, DENIED] or an empty array denies the origin.
		if (code == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
			boolean allowed = false;
			if (results.length > 0) {
				boolean tempAllowed = true;
				for (int result : results) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						tempAllowed = false;
						break;
					}
				}
				allowed = tempAllowed;
			}
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(code, permissions, results);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Reload fires onPageStarted, which shows the progress view again.
			if (this.webView != null) {
				this.webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
