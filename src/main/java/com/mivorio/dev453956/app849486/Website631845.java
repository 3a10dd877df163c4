/*
 * Shows web content in a WebView inside a toolbar activity and routes links the page opens.
 * onCreate sets up the WebView, its download handling and its first page, which comes from an
 * asset path in an intent extra, from saved state, or from a string resource. PageViewClient
 * decides per link whether the WebView loads it, whether an intent sends it to another app or to a
 * browser, or whether a blank page replays the last link; it also updates pageUrl and loading,
 * which drive the refresh menu item and the no-connection dialog. GeoChromeClient links page
 * geolocation prompts to runtime location permissions by parking the WebView callback in fields
 * until onRequestPermissionsResult answers request code 1. Pause and resume forward to the WebView
 * and start or stop cookie sync.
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

public class Website631845 extends MivorioActivity
{
  int adId = -1;
  /**
   * When true, handleUrlLoading lets web links load in place, sends other links to a browser, and
   * skips the in-app sms branch.
   */
  private boolean externalLinkMode = false;
  private int statusCode = -1;
  WebView webView;
  MenuItem refreshItem;
  /**
   * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
   * built mid-load still shows the spinner.
   */
  private boolean loading = false;
  /**
   * Last non-blank URL whose load started; refresh reloads it and the error dialog compares
   * failing URLs against it.
   */
  private String pageUrl;
  /**
   * True between onResume and onPause; the no-connection dialog is shown only while it is true.
   */
  private boolean resumed;
  /**
   * While false, setGeolocationEnabled is never called and every page geolocation prompt is
   * denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives five zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Both location permissions are always requested together, under request code 1.
   */
  private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
  /**
   * Holds a pending geolocation prompt while a permission request or rationale dialog is open;
   * onRequestPermissionsResult acts only when both fields are set.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  // Calls a WebView lifecycle method by name; failures are ignored.
  private void invokeWebViewMethod(String methodName)
  {
    if (this.webView != null)
    {
      try
      {
        // getMethod finds only a public method with no parameters; reflection lets a method the
        // platform lacks be skipped instead of failing.
        WebView.class.getMethod(methodName).invoke(this.webView);
      }
      catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex)
      {
      }
    }
  }

  /**
   * Swaps the refresh icon for a progress view; it does nothing until the menu exists, and
   * onPageFinished restores the icon.
   */
  protected final void showRefreshing()
  {
    if (this.refreshItem != null)
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_view);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Website631845_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // -1 means the ad id has not been fetched yet.
    if (this.adId == -1)
      this.adId = AdConfigLoader.getAdId(this);
    setToolbarTitle(R.string.Website631845_activity_title);
    // The sync manager must exist before getInstance is called in onPause, onResume and
    // onPageFinished.
    CookieSyncManager.createInstance(this);
    // The view comes from the layout set in setContentView, so that layout must contain webView1.
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new GeoChromeClient());
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);
    this.webView.setWebViewClient(new PageViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // The path is built from the package name; for package "a.b" it is
    // "/data/data/a.b/databases/".
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and third-party cookie settings exist only from API 21, so they are set
    // only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > 7)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    // Built-in zoom is on but its on-screen buttons are hidden, leaving pinch zoom.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download is offered to any app that can view its URL and MIME type; if none can, the URL
    // goes to IntentHelper.openUrl.
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Website631845.this.startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
          IntentHelper.openUrl(Website631845.this.webView.getContext(), url);
        }
      }
    });
    // The first page is chosen in order: a non-empty navigation extra, then saved state, then the
    // default URL resource.
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null)
      navigationPage = intent.getStringExtra("com.mivorio.dev453956.app849486.NAVIGATION_PAGE");
    if ((navigationPage != null) && (!navigationPage.equals("")))
      this.webView.loadUrl("file:///android_asset/Website631845" + navigationPage);
    else if (savedInstanceState != null)
      this.webView.restoreState(savedInstanceState);
    else
      this.webView.loadUrl(getString(R.string.Website631845_webview_content));
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so showRefreshing and onPageFinished can change its action view later.
    this.refreshItem = menu.findItem(R.id.refresh);
    // A load that started before the menu existed still gets its spinner here.
    if (this.loading)
      showRefreshing();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The delayed ad goes into the same content layout as the one requested in onCreate.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back steps through web history before leaving the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item is handled here; other items go to the superclass.
    if (item.getItemId() != R.id.refresh)
      return super.onOptionsItemSelected(item);
    if (this.webView != null)
    {
      // Loading pageUrl instead of calling reload() matters after an error, because the WebView
      // then shows about:blank while pageUrl still holds the failed page.
      if (this.pageUrl != null)
        this.webView.loadUrl(this.pageUrl);
      else
        this.webView.reload();
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Sync stops while paused and starts again in onResume.
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 matches both requestPermissions calls in GeoChromeClient; other results, or results
    // with no pending prompt, go to the superclass.
    if ((requestCode != 1) || (this.geoCallback == null) || (this.geoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Granted only when every requested permission was granted.
    boolean allGranted = grantResults.length > 0;
    for (int k = 0; k < grantResults.length; k++)
    {
      if (grantResults[k] != PackageManager.PERMISSION_GRANTED)
      {
        allGranted = false;
        break;
      }
    }
    // The third argument false tells the WebView not to remember this decision for the origin.
    this.geoCallback.invoke(this.geoOrigin, allGranted, false);
    // Clearing the fields makes a later result with code 1 fall through to the superclass instead
    // of reusing a spent callback.
    this.geoCallback = null;
    this.geoOrigin = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // onCreate restores this state only when no navigation extra is given.
    this.webView.saveState(savedInstanceState);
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

  @Override
  protected void setContentView()
  {
    // The layout must hold webView1 and contentAdLayout, which onCreate and the ad loader look up.
    setContentView(R.layout.webview_main);
  }

  /**
   * Answers the page's requests for more database quota and for geolocation.
   */
  private final class GeoChromeClient extends WebChromeClient
  {
    private GeoChromeClient()
    {
    }

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size; for example 5 MB requested gives a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // With geolocation off, control falls to the final deny.
      if (Website631845.this.geolocationEnabled)
      {
        // If both permissions are already granted the origin is allowed at once, with no dialog.
        if ((ContextCompat.checkSelfPermission(Website631845.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(Website631845.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
          return;
        }
        // Stored before any request so the permission result or the dialog buttons can answer the
        // same callback.
        Website631845.this.geoCallback = callback;
        Website631845.this.geoOrigin = origin;
        // When neither permission needs a rationale, the system request is made directly;
        // otherwise a dialog explains first.
        if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website631845.this, Manifest.permission.ACCESS_FINE_LOCATION))
            && (!ActivityCompat.shouldShowRequestPermissionRationale(Website631845.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
        {
          ActivityCompat.requestPermissions(Website631845.this, Website631845.locationPermissions, 1);
          return;
        }
        String message = Website631845.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The dialog sets no neutral button, so the default case only returns.
            switch (which)
            {
            // Negative denies at once; positive goes on to the system request.
            case DialogInterface.BUTTON_NEGATIVE:
              Website631845.this.geoCallback.invoke(Website631845.this.geoOrigin, false, false);
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Website631845.this, Website631845.locationPermissions, 1);
              return;
            default:
              return;
            }
          }
        };
        // Dismissing the dialog without a button counts as a denial, so the WebView still gets an
        // answer.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Website631845.this.geoCallback.invoke(Website631845.this.geoOrigin, false, false);
          }
        };
        new AlertDialog.Builder(Website631845.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        return;
      }
      callback.invoke(origin, false, false);
    }
  }

  /**
   * Decides how each navigation is handled and keeps lastUrl so a blank page can replay the last
   * link.
   */
  private final class PageViewClient extends WebViewClient
  {
    /**
     * Last URL handled or loaded; every branch of handleUrlLoading and both launchers update it.
     */
    String lastUrl = "";

    private PageViewClient()
    {
    }

    /**
     * Acts only when the failing URL is the main page in pageUrl, so failed subresources are
     * ignored.
     */
    private void showNoConnectionDialog(final WebView view, String url)
    {
      if ((Website631845.this.pageUrl != null) && (Website631845.this.pageUrl.equals(url)))
      {
        // Hides the error page; onPageStarted skips about:blank, so pageUrl keeps the failed URL
        // for Retry.
        view.loadUrl("about:blank");
        // No dialog is built for an activity that is paused or finishing.
        if ((Website631845.this.resumed) && (!Website631845.this.isFinishing()))
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(Website631845.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              if (Website631845.this.pageUrl != null)
                view.loadUrl(Website631845.this.pageUrl);
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    private boolean launchUriWithApp(Uri uri, String scheme)
    {
      // Recorded before launching, so a following about:blank can repeat this link.
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Website631845.this.startActivity(intent);
        return true;
      }
      catch (Exception ex)
      {
        Toast.makeText(Website631845.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the app has dealt with the link and the WebView must not load it, false to
     * let the WebView load it; the checks run in the order below and the first match wins.
     */
    private boolean handleUrlLoading(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UriHelper.isMivorioUri(uri))
      {
        if (!IntentHelper.openMivorioUri(Website631845.this, uri))
          Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildTelUri(UriHelper.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      // In external-link mode sms links skip this branch and go to the browser branch below.
      if ((!Website631845.this.externalLinkMode) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        launchUriWithApp(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // Web links still load in place; other links are converted to a browser URI and opened
      // externally, with a toast if that fails.
      if (Website631845.this.externalLinkMode)
      {
        String browserUrl = null;
        Uri browserUri = null;
        // Breaking out of this labelled block skips the browser launch and goes to the failure
        // toasts, with browserUri still null.
        openExternally:
        {
          try
          {
            if (UriHelper.isWebUri(uri))
            {
              this.lastUrl = url;
              // Returning false lets the WebView load the web link itself.
              return false;
            }
            browserUri = IntentFactory.toBrowserUri(uri);
            browserUrl = browserUri.toString();
          }
          catch (Exception ex)
          {
            break openExternally;
          }
          try
          {
            try
            {
              // A missing browser only shows a toast; the link still counts as handled.
              IntentHelper.openUrl(view.getContext(), browserUrl);
            }
            catch (ActivityNotFoundException ex)
            {
              Toast.makeText(Website631845.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = browserUrl;
            return true;
          }
          catch (Exception ex)
          {
          }
        }
        // Reached when converting or opening threw; the toast names the original link, or the
        // converted one if conversion worked.
        if (UriHelper.isWebUri(uri))
        {
          Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, UriHelper.formatDisplayUrl(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
        }
        else
        {
          // Conversion worked but opening failed, so the converted URI is shown and kept as
          // lastUrl.
          if (browserUri != null)
          {
            Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = browserUrl;
            return true;
          }
          Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = url;
        return true;
      }
      // This asset URL is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(url))
        return false;
      if ("about:blank".equalsIgnoreCase(url))
      {
        // A blank page after a handled scheme retries that link, otherwise reloads the last URL.
        Uri lastUri = Uri.parse(this.lastUrl);
        // For example, if lastUrl is "tel:123" the dial intent runs again; if it is an http URL
        // the WebView loads it.
        boolean isSpecialScheme = false;
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          // These schemes match the ones handled by the branches above.
          if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)))
            isSpecialScheme = true;
        }
        if (isSpecialScheme)
        {
          handleUrlLoading(view, lastUri);
          return true;
        }
        view.loadUrl(this.lastUrl);
        return true;
      }
      // Any other URL is recorded and loaded by the WebView.
      this.lastUrl = url;
      return false;
    }

    /**
     * A messageId of 0 turns off the failure toast; on failure it returns false.
     */
    private boolean launchIntentWithFallback(String action, Uri uri, int messageId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Website631845.this.startActivity(intent);
        return true;
      }
      catch (Exception ex)
      {
        if (messageId != 0)
          Toast.makeText(Website631845.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    @Override
    public final void onLoadResource(WebView view, String url)
    {
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
      Website631845.this.loading = false;
      if (Website631845.this.refreshItem != null)
        MenuItemCompat.setActionView(Website631845.this.refreshItem, null);
      // Cookies are flushed after every finished page.
      CookieSyncManager.getInstance().sync();
      // Clearing history after the blank error page makes canGoBack false, so Back leaves the
      // activity instead of walking back through it.
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The blank error page never replaces the real URL kept for refresh and Retry.
      if (!url.equals("about:blank"))
        Website631845.this.pageUrl = url;
      Website631845.this.loading = true;
      Website631845.this.showRefreshing();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // The older error callback passes the failing URL as a string.
      showNoConnectionDialog(view, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      error.getErrorCode();
      // The newer callback reports subresources too; the pageUrl check in showNoConnectionDialog
      // filters them out.
      showNoConnectionDialog(view, request.getUrl().toString());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      // Newer platforms pass a request, whose URI goes straight to the shared routing.
      return handleUrlLoading(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is blocked by returning true, and it is stored as lastUrl.
      if ((url != null) && (!url.equals("")))
        return handleUrlLoading(view, Uri.parse(url));
      this.lastUrl = url;
      return true;
    }
  }
}
