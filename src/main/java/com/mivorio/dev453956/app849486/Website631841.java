/*
 * Hosts a single WebView screen that loads a bundled asset page, a restored session or a URL from
 * resources, and decides per navigation whether a link stays in the WebView or goes to another
 * app. The PageClient records the last handled URL and the current page URL, and turns load errors
 * into a blank page plus a retry dialog. The ChromeClient and onRequestPermissionsResult share the
 * pending geolocation callback and origin across the runtime permission request made with request
 * code 1. Lifecycle methods keep the WebView, cookie syncing and the resumed flag in step, and the
 * refresh menu item reflects whether a page is loading.
 */
package com.mivorio.dev453956.app849486;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website631841 extends MivorioActivity {
    /**
     * Static, so one reachability helper serves every instance of this activity; isParentReachable
     * is its only reader here.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
    /**
     * Fine and coarse location are requested together and must both be granted before a page's
     * geolocation prompt is allowed without asking.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    MenuItem refreshItem;
    /**
     * Minus one means the ad id has not been loaded yet; onCreate fills it only in that case.
     */
    int adId = -1;
    private int pendingRequestCode = -1;
    private boolean externalLinksEnabled = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Real page URL used by refresh and by the error retry; about:blank is kept out of it so a
     * retry reloads the failed page, not the blank one.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    private boolean zoomEnabled = true;
    /**
     * Geolocation permission request in flight: the WebView callback and origin wait here until
     * the user answers the dialog or the system permission prompt.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        /**
         * Example: a page whose database is estimated at 5,000,000 bytes gets a quota of
         * 10,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated database size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Unless geolocation is enabled, every page prompt is denied at once; the last
            // argument false tells the WebView not to remember the decision.
            if (Website631841.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website631841.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website631841.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before any dialog or request, because the answer
                    // comes back later through the listeners or onRequestPermissionsResult.
                    Website631841.this.geoCallback = callback;
                    Website631841.this.geoOrigin = origin;
                    // The system suggests a rationale when the user has denied before, so an
                    // explanation is shown first and the request is made only on OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website631841.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website631841.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String permissionRequestText = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK starts the system request; Cancel denies the page right away
                                // and leaves the stored callback in place.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Website631841.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        Website631841.this.geoCallback.invoke(Website631841.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or a tap outside counts as a denial, so
                        // the page never waits forever.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Website631841.this.geoCallback.invoke(Website631841.this.geoOrigin, false, false);
                            }
                        };

                        (new AlertDialog.Builder(Website631841.this))
                                .setMessage(permissionRequestText)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale needed: request straight away; the result arrives in
                        // onRequestPermissionsResult under request code 1.
                        ActivityCompat.requestPermissions(Website631841.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * URL most recently handled or stored by this client; the about:blank branch of
         * handleUrlOverride replays or reloads it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true so the WebView loads nothing, and
            // it still becomes the last URL.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrlOverride(view, Uri.parse(url));
            }
        }

        /**
         * Records the URI first, then starts an intent built from it with the given scheme as the
         * default protocol; any failure shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String defaultProtocol) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, defaultProtocol);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                Toast.makeText(Website631841.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Like launchIntentForUri but with a plain action and data; an errorMessageId of 0
         * suppresses the toast on failure.
         */
        private boolean launchIntent(String action, Uri data, int errorMessageId) {
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(Website631841.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it itself; branch order matters, since the specific schemes are tested before the
         * external-links and default branches.
         */
        private boolean handleUrlOverride(WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            final String uriString = uri.toString();

            // App-specific URIs are opened in-app; a failure only shows a toast, and the
            // navigation is consumed either way.
            if (UriHelper.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Website631841.this, uri)) {
                    Toast.makeText(Website631841.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;
            } else if ("tel".equals(scheme)) {
                // TEL URI
                String phoneNumber = UriHelper.getPhoneNumber(uri);
                // The dial URI is built from the extracted number, and launchIntent records that
                // built URI, not the original one, as the last URL.
                Uri dialUri = IntentFactory.buildTelUri(phoneNumber, 5432);

                // The launch result is ignored; the WebView must not try to load a tel link
                // whether or not a dialer exists.
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // SMS
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Open email application
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksEnabled) {
                Uri browserUri = null;
                String url = null;

                try {
                    if (UriHelper.isWebUri(uri)) {
                        lastUrl = uriString;

                        return false;
                    }

                    // The browser URI and URL are declared outside the try so the catch can tell
                    // whether conversion got that far.
                    browserUri = IntentFactory.toBrowserUri(uri);
                    url = browserUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Website631841.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;

                    return true;
                } catch (Exception ex) {
                    // If conversion produced a browser URI before failing, that URI is shown in
                    // the toast and recorded; otherwise the original one is.
                    if (UriHelper.isWebUri(uri)) {
                        Toast.makeText(Website631841.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.formatDisplayUrl(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (browserUri != null) {
                            Toast.makeText(Website631841.this.getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriHelper.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        }

                        Toast.makeText(Website631841.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriString;

                    return true;
                }
            } else {
                // Always keep webkit assets in webview
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // Replay the last special-scheme URL, or go back to the last loaded URL
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isSpecialScheme = false;

                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isSpecialScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if (isSpecialScheme) {
                        handleUrlOverride(view, lastUri);
                        return true;
                    }

                    // Without a special scheme, the blank page is replaced by the last URL the
                    // WebView loaded itself.
                    view.loadUrl(lastUrl);

                    return true;
                } else {
                    // Ordinary navigations are recorded so a later about:blank can return to them.
                    lastUrl = uriString;
                    return false;
                }
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Ignore about:blank urls
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Marks loading and shows the spinner; if the menu is not built yet,
            // onCreateOptionsMenu applies it later.
            pageLoading = true;
            animateRefresh();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Cookies from the finished page are written through the sync manager created in
            // onCreate.
            CookieSyncManager.getInstance().sync();

            // Once the blank error page finishes, history is cleared so Back leaves the activity
            // instead of stepping through the failed page.
            if (url.equals("about:blank"))
            {
                webView.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Failures of subresources are ignored because only an error whose URL equals the current
         * page URL triggers the blank page and dialog.
         */
        private void handleLoadError(final WebView view, String url) {
            // Only process errors with the current url
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // The dialog needs a live, visible activity, so it is skipped when paused or
                // finishing; the blank page is still loaded.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website631841.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page, because onPageStarted
                                // does not overwrite it with about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback, still invoked on platforms before the request-based overload
            // existed; both routes share handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based variant skips the null or empty check of the string overload and goes
            // straight to handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }
    }

    /**
     * Calls a public no-argument WebView method by name via reflection; a missing method or an
     * exception it throws is silently ignored, as is a null WebView.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ex) {
                // Do nothing
            } catch (IllegalAccessException ex) {
                // Do nothing
            } catch (InvocationTargetException ex) {
                // Do nothing
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view; onPageFinished restores it by clearing the
     * action view.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad id is loaded only once per instance, keyed off the -1 sentinel.
        if (adId == -1) adId = AdConfigLoader.getAdId(this);

        setToolbarTitle(R.string.Website631841_activity_title);

        // The cookie sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation in the WebView follows the same flag that the ChromeClient checks before
        // prompting.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // HTML5 support
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases directory from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        // Enable local storage
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed HTTP/HTTPS content and third-party cookies on Android 5.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API level 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Add download support
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are offered to any app that views this URL and MIME type; if none
                // exists, the URL is opened through IntentHelper instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }} );

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev453956.app849486.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Website631841" + navigationPage);
        } else {
            if (savedInstanceState != null) {
                // Pairs with saveState in onSaveInstanceState; it is skipped whenever a navigation
                // page extra is present.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website631841_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item exists only from here on, so a load that started earlier gets its
        // spinner now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The WebView state goes into the same bundle that onCreate passes to restoreState.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // Loads currentUrl instead of reload() because after an error the WebView shows
            // about:blank, and reload() would reload that blank page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }

                isHandled = true;
                break;
        }

        // Items other than refresh are left to the superclass.
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout as onCreate does.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The WebView is paused alongside the activity and cookie syncing stops; resumed turns
        // false so error dialogs are no longer shown.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: the WebView and cookie syncing restart, and error dialogs become
        // allowed again.
        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the geolocation request with a stored callback and origin is answered here; other
        // requests go to the superclass.
        if (requestCode == 1 &&
                Website631841.this.geoCallback != null &&
                Website631841.this.geoOrigin != null) {
            // If request is cancelled, the result arrays are empty.
            boolean allGranted = true;
            // Every entry must be granted: for example, results granted and denied give false, and
            // an empty array from a cancelled request also gives false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            Website631841.this.geoCallback.invoke(geoOrigin, allGranted, false);

            // Clearing the pending request stops a later result for code 1 from invoking a
            // callback that was already answered.
            Website631841.this.geoCallback = null;
            Website631841.this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper for this activity with the argument
        // "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website631841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label sent to analytics with the activity title above.
        return "Website";
    }
}
