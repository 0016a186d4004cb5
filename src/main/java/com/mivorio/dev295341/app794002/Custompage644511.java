/*
 * Hosts a single in-app web page screen. onCreate configures a WebView with JavaScript, DOM and
 * database storage, zoom and download handling, then loads one of three things: an asset page
 * named by an intent extra, the saved WebView state, or a URL from string resources.
 * PageViewClient sends each navigation through handleUrl. That method hands app links and phone,
 * messaging, mail, map, store and video links to other apps, lets ordinary URLs load in place, and
 * records the last URL so an about:blank can be replayed. PageChromeClient answers geolocation
 * prompts; when runtime permission is needed it stores the callback and origin in fields that
 * onRequestPermissionsResult later consumes. Page start and finish toggle a loading flag that
 * drives the refresh menu item's progress view.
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

public class Custompage644511 extends MivorioActivity {

  /**
   * Runs the base delayed-ad hook, then loads an ad into the content ad layout with no placement;
   * onCreate makes the same call into the same layout.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
  }

  /**
   * Both location permissions are requested together under request code 1, which
   * onRequestPermissionsResult matches to resume a pending geolocation prompt.
   */
  private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable passes it
   * this activity and a fixed key.
   */
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

  /**
   * -1 means unset; onCreate fills it from AppUtils.getActivityIndex on first creation.
   */
  int themeId = -1;
  private int pendingRequest = -1;
  /**
   * While false, handleUrl sends sms and smsto links to launchUriIntent and skips the
   * external-link branch; nothing in this class assigns it.
   */
  private boolean externalLinks = false;

  WebView webView;
  MenuItem refreshItem;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
   * built mid-load still shows progress.
   */
  private boolean loading = false;

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return this.helper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage644511_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Invokes a no-argument WebView method by name, ignoring any failure.
   */
  private void invokeWebViewMethod(String name) {
    // Guards the onResume and onPause calls, which do nothing if the WebView has not been
    // assigned.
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
   * Off by default: onCreate leaves geolocation disabled and the chrome client denies every origin
   * at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives all five zoom-related settings in onCreate together, so turning it off also disables
   * the wide viewport and overview mode.
   */
  private boolean zoomEnabled = true;

  /**
   * Returns true if the page name has no parent-directory segments, so the
   * resulting URL stays inside this page's asset folder.
   */
  private static boolean isAssetPagePath(String pageName) {
    // The name is URL-decoded first so an encoded dot pair still counts, e.g. "a/%2E%2E/b" becomes
    // "a/../b" and is rejected; tabs and line breaks are stripped and backslashes become slashes
    // so "a\..\b" splits into a, .., b.
    String path = Uri.decode(pageName).replaceAll("[\\t\\n\\r]", "").replace('\\', '/');
    // An empty name splits into one empty segment and passes here; onCreate rejects empty names
    // separately.
    for (String segment : path.split("/")) {
      if (segment.equals("..")) {
        return false;
      }
    }
    return true;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (themeId == -1) themeId = AppUtils.getActivityIndex(this, getClass().getName());
    setToolbarTitle(R.string.Custompage644511_activity_title);
    // The legacy cookie sync manager must exist before onPageFinished, onResume and onPause call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);

    // Every later step dereferences this view, which comes from the layout set in setContentView.
    webView = (WebView)findViewById(R.id.webView1);

    webView.setWebChromeClient(new PageChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    // Code for Local Database
    webView.getSettings().setDatabaseEnabled(true);
    // Database path is built from the package name under the app's data directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Allow mixed content and third-party cookies on API 21+
      if (Build.VERSION.SDK_INT >= 21) {
          // Compatibility mode lets some insecure subresources load on secure pages; both calls
          // need API 21.
          webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
          CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }

    // Plugin state is only set above API 7.
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Built-in zoom stays available for gestures while the on-screen zoom buttons are hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads go to an app that can view the MIME type; if none exists the URL is passed to
    // IntentHelper.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          Custompage644511.this.startActivity(intent);
        }
        catch (ActivityNotFoundException exc) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String pageName = "";
    Intent i = getIntent();
    if (i != null) {
      // getStringExtra yields null when the extra is absent, which the next check handles.
      pageName = i.getStringExtra("com.mivorio.dev295341.app794002.NAVIGATION_PAGE");
    }

    if (pageName != null && !pageName.equals("") && isAssetPagePath(pageName)) {
      String url = "file:///android_asset/Custompage644511" + pageName;
      webView.loadUrl(url);
    }
    else if (savedInstanceState != null) {
      // Restoring state only when no page name is given means an explicit page overrides what was
      // open before recreation.
      webView.restoreState(savedInstanceState);
    }
    else {
      webView.loadUrl(getString(R.string.Custompage644511_webview_content));
    }

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
  }

  private final class PageChromeClient extends WebChromeClient {
    @Override
    @SuppressWarnings("deprecation")
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size each time, e.g. an estimate of 5 MB raises the quota to 10
      // MB.
      quotaUpdater.updateQuota(estimatedSize * 2l);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (!geolocationEnabled) {
        // The third argument false means the denial is not remembered, so the page can ask again.
        callback.invoke(origin, false, false);
        return;
      }
      // Allows immediately only when both fine and coarse location are already granted; otherwise
      // the request path below runs.
      if (ContextCompat.checkSelfPermission(Custompage644511.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(Custompage644511.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        return;
      }
      // Stored so the dialog or onRequestPermissionsResult can answer later; a new prompt
      // overwrites one still pending.
      geoCallback = callback;
      geoOrigin = origin;
      
      // If a rationale should be shown for either permission, an explanation dialog comes first:
      // OK requests the permissions, while Cancel or dismissing denies the origin.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage644511.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
          ActivityCompat.shouldShowRequestPermissionRationale(Custompage644511.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
        String prompt = Custompage644511.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_NEGATIVE) {
              geoCallback.invoke(geoOrigin, false, false);
            }
            else if (button == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Custompage644511.this, locationPermissions, 1);
            }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            geoCallback.invoke(geoOrigin, false, false);
          }
        };
        new android.support.v7.app.AlertDialog.Builder(Custompage644511.this).setMessage(prompt).setPositiveButton(android.R.string.ok, confirm).setNegativeButton(android.R.string.cancel, confirm).setOnCancelListener(onCancel).create().show();
      }
      else {
        // No rationale is needed, so the system permission dialog is requested directly.
        ActivityCompat.requestPermissions(Custompage644511.this, locationPermissions, 1);
      }
    }
  }

  private final class PageViewClient extends WebViewClient {
    /**
     * Records the URI in lastUrl before trying, so a following about:blank can replay it, then
     * starts the intent built by IntentHelper; any failure shows a toast and returns false.
     */
    private boolean launchUriIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception exc) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Last URL handled or allowed to load; handleUrl replays it when the page then navigates to
     * about:blank.
     */
    String lastUrl = "";
    /**
     * Like launchUriIntent but builds a plain action intent; errorCode is a string resource shown
     * on failure, and 0 suppresses the toast.
     */
    private boolean launchAction(String action, Uri uri, int errorCode) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception exc) {
        if (errorCode != 0) {
          Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    /**
     * Load errors are ignored, leaving whatever the WebView displays.
     */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String url) {
    }

    /**
     * Returns true when the link was handled here so the WebView does not load it, false to let
     * the WebView load it. Checks run in order: app links, device schemes, then either the
     * external-link branch or in-place loading.
     */
    private boolean handleUrl(WebView view, Uri targeturi) {
      String targeturl;
      String scheme = targeturi.getScheme();
      String urlScheme = targeturi.toString();

      targeturl = targeturi.toString();

      // App links are tried first; on failure a toast shows the display URL, and the WebView still
      // does not load it.
      if (UriChecks.isAppLink(targeturi)) {
        if (!IntentHelper.openAppLink(Custompage644511.this, targeturi)) {
          Toast.makeText(
              Custompage644511.this.getApplicationContext(),
              Custompage644511.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(targeturi)),
              Toast.LENGTH_SHORT).show();
        }
        lastUrl = targeturi.toString();
        return true;
      }
      // accomodate for certain schemes that open on device (rather than
      // in-app browser)
      else if ("tel".equals(scheme)) {
        // tel links open the dialer with the number filled in rather than placing a call.
        launchAction(Intent.ACTION_DIAL, UriBuilder.build(UriChecks.toDialUri(targeturi), 5432), R.string.dialer_not_available);
        return true;
      }
      else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        this.launchUriIntent(UriBuilder.build(targeturi, 5432), scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(targeturi, 5418), R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(targeturi, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(targeturi, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, UriBuilder.build(targeturi, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      else if (externalLinks) {
        Uri fallbackUri = null;
        String fallbackUrl = null;
        try {
          if (UriChecks.isBlockedScheme(targeturi)) {
            lastUrl = urlScheme;
            return false;
          }

          fallbackUri = UriBuilder.toExternalUri(targeturi);
          fallbackUrl = fallbackUri.toString();

          try {
            IntentHelper.openUrl(view.getContext(), fallbackUrl);
          }
          catch (ActivityNotFoundException exc) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = fallbackUrl;
          return true;
        }
        catch (Exception fallbackExc) {
          Uri blockedUri = UriChecks.isBlockedScheme(targeturi) ? targeturi : null;
          if (blockedUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(blockedUri))),
                Toast.LENGTH_SHORT).show();

          }
          else if (fallbackUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(fallbackUri)),
                Toast.LENGTH_SHORT).show();
            lastUrl = fallbackUrl;
            return true;
          }
          else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(targeturi)),
                Toast.LENGTH_SHORT).show();
          }
          lastUrl = urlScheme;
          return true;
        }
      }
      else {
        // The asset webkit folder URL loads normally.
        if ("file:///android_asset/webkit/".equals(targeturl)) { return false; }
        // about:blank is never shown: if lastUrl has one of the listed schemes it is handled
        // again, otherwise lastUrl is reloaded. For example, a tel link followed by about:blank
        // re-opens the dialer.
        if ("about:blank".equalsIgnoreCase(targeturl)) {
          Uri last = Uri.parse(lastUrl);
          boolean handlecl = last != null;
          if (handlecl) {
            String lastScheme = last.getScheme();
            handlecl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
          }
          if (handlecl) {
            handleUrl(view, last);
          }
          else {
            view.loadUrl(lastUrl);
          }
          return true;
        }
        else {
          // Ordinary URLs are recorded and left to the WebView.
          lastUrl = targeturl;
          return false;
        }
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean refresh = true;
      // Null or empty URLs are consumed without loading anything.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return refresh;
      }

      // handle custom URI
      Uri targeturi = Uri.parse(url);
      return handleUrl(view, targeturi);
    }

    /**
     * API 24 overload; both overloads go through handleUrl, so routing is the same on every
     * version.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // handle custom URI
      Uri targeturi = request.getUrl();
      return handleUrl(view, targeturi);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The flag is set first so a menu created later during this load can still show progress.
      loading = true;
      showLoadingIndicator();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        // Clearing the action view restores the plain refresh icon.
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
      }
      // Flushes cookies after each page load through the legacy sync manager.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }

  /**
   * Does nothing until the options menu exists; onCreateOptionsMenu calls it again if a load is
   * still running.
   */
  protected final void showLoadingIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so page callbacks can swap its action view between progress and icon.
    refreshItem = menu.findItem(R.id.refresh);

    if (loading) {
      showLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Refresh reloads the current page and consumes the event; other items go to the base class.
    if (id == R.id.refresh) {
      if (this.webView != null) {
        this.webView.reload();
      }

    }
    else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    // If it wasn't the Back key or there's no web page history, bubble up to
    // the default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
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
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);
    // Saved after the base state so onCreate can restore history when no page name is passed.
    webView.saveState(savedState);
  }

  /**
   * Pending geolocation request, set by PageChromeClient and cleared once
   * onRequestPermissionsResult answers it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only request code 1 with a pending callback and origin is handled here; anything else goes
      // to the base class.
      if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
        // An empty result counts as denied; otherwise every entry must be granted, e.g. fine
        // granted and coarse denied gives false.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
          allGranted = allGranted && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        this.geoCallback.invoke(this.geoOrigin, allGranted, false);
        // Cleared so a later result cannot answer the same origin twice.
        this.geoCallback = null;
        this.geoOrigin = null;
      }
      else {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes the WebView and cookie syncing; onPause pauses both.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    // Supplies the layout holding webView1 and the ad layout that onCreate looks up.
    setContentView(R.layout.webview_main);
  }
}
