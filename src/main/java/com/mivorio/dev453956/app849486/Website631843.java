/*
 * Shows a web page in a WebView, sends link clicks to other apps by URI scheme, and turns WebView
 * location prompts into runtime permission requests. onCreate sets up the WebView and installs
 * WebClientHandler (navigation, load errors, refresh spinner) and ChromeClientHandler (storage
 * quota, location). It then loads an asset page named by the intent extra, the saved state, or the
 * configured start URL. Each real page start is stored in lastUrl, which the refresh item and the
 * error dialog's Retry reload. A location prompt that needs a permission request waits in
 * geoCallback/geoOrigin until onRequestPermissionsResult answers it with request code 1 and clears
 * them.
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
import java.lang.reflect.Method;

public class Website631843 extends MivorioActivity {

    /**
     * Both entries are requested together with request code 1, and onRequestPermissionsResult
     * treats the prompt as allowed only if every returned result is granted.
     */
    private final static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one instance serves every instance of this activity; isParentReachable queries it
     * with "material".
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A missing
     * method, an access failure or an exception thrown inside the call is swallowed, so the call
     * then does nothing. It also does nothing while webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // ignore
            } catch (IllegalAccessException iae) {
                // ignore
            } catch (InvocationTargetException ite) {
                // ignore
            }
        }
    }

    /**
     * Decides which navigations stay in the WebView and which go to other apps, remembers the URL
     * it last handled, and reacts to load failures.
     */
    private final class WebClientHandler extends WebViewClient {
        /**
         * Last URL this client let load or sent to another app; the about:blank branch of
         * handleUrlScheme replays it. It starts empty.
         */
        String currentUrl = "";

        /**
         * Acts only when the failing URL equals lastUrl, the page recorded in onPageStarted, so a
         * failed image or script with another URL leaves the page alone. The page becomes
         * about:blank, which onPageStarted does not store, so lastUrl still holds the failed URL.
         * The dialog is built only while the activity is resumed and not finishing.
         */
        private void showLoadError(final WebView view, String url) {
            if (lastUrl != null && lastUrl.equals(url)) {
                // it's the last URL we tried to load - replace with an empty page
                view.loadUrl("about:blank");
                // and show an alert
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Website631843.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // retry the load
                            if (lastUrl != null) {
                                // Reads lastUrl when the button is pressed; after the blank page
                                // it is still the URL that failed.
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert.create().show();
                }
            }
        }


        /**
         * String form of the callback. A null or empty URL is stored in currentUrl and swallowed
         * by returning true, so nothing loads. Any other URL is parsed and takes the same path as
         * the request-based form.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString == null || urlString.equals("")) {
                currentUrl = urlString;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(urlString));
        }

        /**
         * Request-based form; the URL goes straight to the shared scheme routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }


        /**
         * Sets currentUrl before trying, so even a failed launch is recorded. Any exception,
         * including no app for the intent, gives a toast and false.
         */
        private boolean startUriIntent(Uri uri, String intentScheme) {
            currentUrl = uri.toString();
            Intent intent;
            try {
                intent = IntentHelper.createIntent(uri, intentScheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with a plain action intent. An errorMessageId of 0 means a failure is
         * silent apart from returning false.
         */
        private boolean startActionIntent(String action, Uri uri, int errorMessageId) {
            currentUrl = uri.toString();
            Intent intent;
            try {
                intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }


        /**
         * Returning true means this code handled the URI and the WebView must not load it.
         * Returning false lets the WebView load it itself. Branch order matters: mivorio URIs come
         * first, and tel always goes to the dialer.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            boolean isSpecialScheme;
            // isSpecialScheme above is assigned only in the about:blank branch at the end.
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriHelper.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Website631843.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is taken out of the URI and put into a new tel URI. ACTION_DIAL opens
                // the dialer with the number filled in and does not place the call. The URI counts
                // as handled even when no dialer exists.
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.buildTelUri(UriHelper.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each open with ACTION_VIEW and their own
                // failure message. Each returns true whatever the launch result, so the WebView
                // never tries to load these schemes itself.
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksEnabled) {
                String browserUrl = null;
                Uri externalUri = null;
                try {
                    if (UriHelper.isWebUri(uri)) {
                        currentUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toBrowserUri(uri);
                    browserUrl = externalUri.toString();
                    try {
                        // Try to show anyway
                        IntentHelper.openUrl(view.getContext(), browserUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = browserUrl;
                    return true;
                } catch (Exception e) {
                    // Just fall through
                }
                // Reached only after an exception above. The toast names the best URI on hand: the
                // formatted web URI, then the converted URI if conversion succeeded, then the
                // original. Every case returns true, so nothing loads.
                if (UriHelper.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatDisplayUrl(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    currentUrl = urlString;
                    return true;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    currentUrl = browserUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    currentUrl = urlString;
                    return true;
                }
            } else {
                // External links are off and the scheme is not one of those above. The WebView's
                // own asset page loads without changing currentUrl.
                if (!"file:///android_asset/webkit/".equals(urlString)) {
                    if ("about:blank".equalsIgnoreCase(urlString)) {
                        Uri prevUri = Uri.parse(currentUrl);
                        if (prevUri != null) {
                            String prevScheme = prevUri.getScheme();
                            if ("mivorio".equals(prevScheme)
                                    || "tel".equals(prevScheme)
                                    || "mailto".equals(prevScheme)
                                    || "geo".equals(prevScheme)
                                    || "market".equals(prevScheme)
                                    || "vnd.youtube".equals(prevScheme)
                                    || "sms".equals(prevScheme)
                                    || "smsto".equals(prevScheme)) {
                                isSpecialScheme = true;
                            } else {
                                isSpecialScheme = false;
                            }
                        } else {
                            isSpecialScheme = false;
                        }
                        if (isSpecialScheme) {
                            // Try firing the event
                            handleUrlScheme(view, prevUri);
                            return true;
                        } else {
                            // Try again
                            view.loadUrl(currentUrl);
                            return true;
                        }
                    }
                } else {
                    return false;
                }
                // Any other URL is recorded and loaded by the WebView.
                currentUrl = urlString;
                return false;
            }
        }


        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag that onCreateOptionsMenu checks, and removes the spinner by
            // resetting the item's action view.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes the cookie store so cookies set by this page are saved.
            CookieSyncManager.getInstance().sync();
            // Clear history if the page is empty
            if (url.equals("about:blank")) {
                // After an error swaps in about:blank, clearing history leaves canGoBack false, so
                // onKeyDown's Back falls through to the activity.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that lastUrl keeps the real page for Retry and refresh
            // after showLoadError blanks the page.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Always returns the default result, so no request is replaced.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback; showLoadError ignores any URL other than lastUrl.
            showLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This form is also called for subresource requests; showLoadError's lastUrl
            // comparison keeps those from blanking the page.
            showLoadError(view, request.getUrl().toString());
        }

    }

    /**
     * Handles storage quota requests and location prompts from page content.
     */
    private final class ChromeClientHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // give double the requested size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When location is turned off for this screen, every prompt is denied right away and
            // the answer is not retained.
            if (geolocationEnabled) {
                int fineLocation = ContextCompat.checkSelfPermission(Website631843.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocation = ContextCompat.checkSelfPermission(Website631843.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                // Both permissions already granted: the origin is allowed at once, without the
                // WebView remembering the choice.
                if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Save the callback details so we can call it later.
                    geoCallback = callback;
                    // The pair waits for onRequestPermissionsResult or a dialog button. A later
                    // prompt that arrives before that replaces it.
                    geoOrigin = origin;
                    // If either permission calls for a rationale, a dialog explains it first. OK
                    // leads to the system request, while Cancel or dismissing the dialog denies
                    // the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website631843.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website631843.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // We do need to show an explanation.
                        String text = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // Request the permission which should bring up the system dialog
                                        ActivityCompat.requestPermissions(Website631843.this, locationPermissions, 1);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website631843.this)
                                .setMessage(text)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website631843.this, locationPermissions, 1);
                        // Bring up the system dialog. If the user selects an option, we will process it in onRequestPermissionsResult.
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Set in onCreate and read from the inner client classes.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why each use checks it.
     */
    MenuItem refreshItem;
    /**
     * Last page that started loading, not counting about:blank; refresh and Retry load it.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; showLoadError shows its dialog only while it is true.
     */
    private boolean resumed;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Puts a progress layout in place of the refresh item's icon; onPageFinished takes it out.
     * Before the menu exists this does nothing, and onCreateOptionsMenu catches up through
     * pageLoading.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }

    /**
     * -1 means no id yet; onCreate fetches it only in that case.
     */
    int adId = -1;
    private int pendingRequestCode = -1;
    /**
     * While false, handleUrlScheme catches sms links itself and ends in its final else branch
     * instead of sending non-web links to a browser.
     */
    private boolean externalLinksEnabled = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;


    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a waiting callback is handled here. An empty result array counts as
        // denied, and any entry not granted denies the origin. For example, [GRANTED, DENIED]
        // gives false. The pair is then cleared so the same callback is not answered twice. Other
        // codes go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int permResult : grantResults) {
                    if (permResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie syncing, and clears resumed so load
        // errors raise no dialog while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing, and lets showLoadError show dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website631843_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the superclass work, then loads the content ad into the same layout onCreate uses.
        super.onDelayedAdLoad();
        // Load the ads
        AdLoader.loadAd(Website631843.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per instance; later runs keep the stored id.
        if (adId == -1) {
            adId = AdConfigLoader.getAdId(this);
        }

        // The cookie sync manager is created before onResume, onPause and onPageFinished call
        // getInstance on it.
        setToolbarTitle(R.string.Website631843_activity_title);

        // The activity is being created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before any load, so the first navigation and its errors go
        // through them.
        webView.setWebChromeClient(new ChromeClientHandler());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClientHandler());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage path inside the app's data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Lollipop and later: mixed content is loaded in compatibility mode, and this WebView
        // accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom gestures follow zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that views its URL with the given MIME type. If none
        // exists, the URL is opened through IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        String url = "";
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev453956.app849486.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("") && isAssetPath("file:///android_asset/" + "Website631843" + url)) {
            url = "file:///android_asset/" + "Website631843" + url;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Restores back/forward history saved by onSaveInstanceState, but only when no
                // valid asset page was requested.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website631843_webview_content));
            }
        }

        // Display ads now
        AdLoader.loadAd(Website631843.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    private static boolean isAssetPath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Captured so page callbacks can switch the spinner. If a load began before the menu was
        // built, the spinner starts here.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the WebView's history in the bundle, which onCreate passes to restoreState.
        webView.saveState(savedInstanceState);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; only with no history left does the
        // default handling run.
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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Loads lastUrl rather than calling reload(), because after an error the shown page is
            // about:blank and reload would only reload that. reload() runs only when no page has
            // started yet.
            case R.id.refresh:
                if (webView != null) {
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
