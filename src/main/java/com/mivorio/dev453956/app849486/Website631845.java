package com.mivorio.dev453956.app849486;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
  int adStatus = -1;
  private boolean externalLinkMode = false;
  private int statusCode = -1;
  WebView webView;
  MenuItem refreshItem;
  private boolean loading = false;
  private String pageUrl;
  private boolean resumed;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  // Calls a WebView lifecycle method by name; failures are ignored.
  private void invokeWebViewMethod(String paramString)
  {
    if (this.webView != null)
    {
      try
      {
        WebView.class.getMethod(paramString).invoke(this.webView);
      }
      catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException localException)
      {
      }
    }
  }

  protected final void showRefreshing()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_view);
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
    return parentChecker.isReachable(this, "material");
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
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // -1 means the ad status has not been fetched yet.
    if (this.adStatus == -1)
      this.adStatus = AdConfigLoader.getAdId(this);
    setToolbarTitle(R.string.Website631845_activity_title);
    // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
    // onPageFinished.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new GeoChromeClient());
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);
    this.webView.setWebViewClient(new PageViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21.
    if (Build.VERSION.SDK_INT >= 21)
    {
      this.webView.getSettings().setMixedContentMode(2);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    // setPluginState exists only from API 8.
    if (Build.VERSION.SDK_INT > 7)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    // zoomEnabled drives all zoom and viewport settings together. The on-screen controls stay
    // hidden, so zoom is by pinch only.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String paramUrl, String paramUserAgent, String paramContentDisposition, String paramMimeType, long paramContentLength)
      {
        // Downloads are handed to whichever app views that MIME type. If none exists, the URL is
        // opened through IntentHelper instead.
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setDataAndType(Uri.parse(paramUrl), paramMimeType);
        try
        {
          Website631845.this.startActivity(localIntent);
        }
        catch (ActivityNotFoundException localActivityNotFoundException)
        {
          IntentHelper.openUrl(Website631845.this.webView.getContext(), paramUrl);
        }
      }
    });
    String str = "";
    Intent localIntent = getIntent();
    if (localIntent != null)
      str = localIntent.getStringExtra("com.mivorio.dev453956.app849486.NAVIGATION_PAGE");
    if ((str != null) && (!str.equals("")))
      this.webView.loadUrl("file:///android_asset/Website631845" + str);
    else if (paramBundle != null)
      this.webView.restoreState(paramBundle);
    else
      this.webView.loadUrl(getString(R.string.Website631845_webview_content));
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, paramMenu);
    this.refreshItem = paramMenu.findItem(R.id.refresh);
    // The menu can be created after a load has already started, so the refresh indicator is
    // reapplied here.
    if (this.loading)
      showRefreshing();
    return super.onCreateOptionsMenu(paramMenu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    // Key code 4 is KEYCODE_BACK. Back steps through web history before leaving the activity.
    if ((paramInt == 4) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(paramInt, paramKeyEvent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() != R.id.refresh)
      return super.onOptionsItemSelected(paramMenuItem);
    if (this.webView != null)
    {
      // Loading pageUrl rather than calling reload() avoids reloading the about:blank shown after
      // a failed load.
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
    CookieSyncManager.getInstance().stopSync();
    // resumed gates the no-connection dialog in PageViewClient.
    this.resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // Request code 1 matches the one passed to requestPermissions. Results for other codes, or
    // with no pending geolocation callback, go to the superclass.
    if ((paramInt != 1) || (this.geoCallback == null) || (this.geoOrigin == null))
    {
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      return;
    }
    // Granted only when every requested permission was granted.
    boolean bool = paramArrayOfInt.length > 0;
    for (int k = 0; k < paramArrayOfInt.length; k++)
    {
      if (paramArrayOfInt[k] != 0)
      {
        bool = false;
        break;
      }
    }
    // An empty grant array, as after an interrupted request, counts as denied. The callback and
    // origin are cleared so each prompt is answered once.
    this.geoCallback.invoke(this.geoOrigin, bool, false);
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
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    this.webView.saveState(paramBundle);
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
    setContentView(R.layout.webview_main);
  }

  private final class GeoChromeClient extends WebChromeClient
  {
    private GeoChromeClient()
    {
    }

    @Override
    public final void onExceededDatabaseQuota(String paramString1, String paramString2, long paramLong1, long paramLong2, long paramLong3, WebStorage.QuotaUpdater paramQuotaUpdater)
    {
      // Grants twice the second size argument; for example 5 MB requested gives a 10 MB quota.
      paramQuotaUpdater.updateQuota(2L * paramLong2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String paramString, GeolocationPermissions.Callback paramCallback)
    {
      // The third invoke argument is false throughout, so the WebView does not retain the decision
      // and asks again for later prompts.
      if (Website631845.this.geolocationEnabled)
      {
        if ((ContextCompat.checkSelfPermission(Website631845.this, "android.permission.ACCESS_FINE_LOCATION") == 0)
            && (ContextCompat.checkSelfPermission(Website631845.this, "android.permission.ACCESS_COARSE_LOCATION") == 0))
        {
          paramCallback.invoke(paramString, true, false);
          return;
        }
        // Stored for onRequestPermissionsResult or the rationale dialog, which answer the prompt
        // later.
        Website631845.this.geoCallback = paramCallback;
        Website631845.this.geoOrigin = paramString;
        // With no rationale needed the system request is made directly. Otherwise the dialog below
        // explains it first.
        if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website631845.this, "android.permission.ACCESS_FINE_LOCATION"))
            && (!ActivityCompat.shouldShowRequestPermissionRationale(Website631845.this, "android.permission.ACCESS_COARSE_LOCATION")))
        {
          ActivityCompat.requestPermissions(Website631845.this, Website631845.locationPermissions, 1);
          return;
        }
        String str = Website631845.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener local1 = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Negative denies
            // at once; positive goes on to the system request.
            case -2:
              Website631845.this.geoCallback.invoke(Website631845.this.geoOrigin, false, false);
              return;
            case -1:
              ActivityCompat.requestPermissions(Website631845.this, Website631845.locationPermissions, 1);
              return;
            default:
              return;
            }
          }
        };
        DialogInterface.OnCancelListener local2 = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Website631845.this.geoCallback.invoke(Website631845.this.geoOrigin, false, false);
          }
        };
        new android.support.v7.app.AlertDialog.Builder(Website631845.this).setMessage(str).setPositiveButton(android.R.string.ok, local1).setNegativeButton(android.R.string.cancel, local1).setOnCancelListener(local2).create().show();
        return;
      }
      paramCallback.invoke(paramString, false, false);
    }
  }

  private final class PageViewClient extends WebViewClient
  {
    String lastUrl = "";

    private PageViewClient()
    {
    }

    /**
     * Only a failure of the main page URL, the last non-blank URL seen in onPageStarted, triggers
     * this. Errors from subresources are ignored. The page is swapped for about:blank and the
     * dialog offers to reload pageUrl.
     */
    private void showNoConnectionDialog(final WebView paramWebView, String paramString)
    {
      if ((Website631845.this.pageUrl != null) && (Website631845.this.pageUrl.equals(paramString)))
      {
        paramWebView.loadUrl("about:blank");
        // The dialog needs a visible, live activity. A paused or finishing one skips it and just
        // leaves the blank page.
        if ((Website631845.this.resumed) && (!Website631845.this.isFinishing()))
        {
          android.support.v7.app.AlertDialog.Builder locala = new android.support.v7.app.AlertDialog.Builder(Website631845.this);
          locala.setTitle("No Internet connection");
          locala.setMessage("Please check your connection and try again.");
          locala.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface paramDialogInterface, int paramInt)
            {
              if (Website631845.this.pageUrl != null)
                paramWebView.loadUrl(Website631845.this.pageUrl);
            }
          });
          locala.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface paramDialogInterface, int paramInt)
            {
              paramDialogInterface.dismiss();
            }
          });
          locala.create().show();
        }
      }
    }

    private boolean launchUriWithApp(Uri paramUri, String paramString)
    {
      // lastUrl is set before launching so a following about:blank can retry this link.
      this.lastUrl = paramUri.toString();
      try
      {
        Intent localIntent = IntentHelper.createIntent(paramUri, paramString);
        Website631845.this.startActivity(localIntent);
        return true;
      }
      catch (Exception localException)
      {
        Toast.makeText(Website631845.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
        return false;
      }
    }

    /**
     * Decides whether a URL stays in the WebView. App links and the special schemes are checked
     * before externalLinkMode, so they go to other apps in either mode. sms/smsto are the one
     * exception: in external mode they fall through to the external branch. Every branch that
     * hands a link off first records it in lastUrl, so a later about:blank can retry it.
     */
    private boolean handleUrlLoading(WebView paramWebView, Uri paramUri)
    {
      String str1 = paramUri.getScheme();
      String str2 = paramUri.toString();
      if (UriHelper.isMivorioUri(paramUri))
      {
        if (!IntentHelper.openMivorioUri(Website631845.this, paramUri))
          Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, new Object[] { UriHelper.toDisplayString(paramUri) }), 0).show();
        this.lastUrl = paramUri.toString();
        return true;
      }
      if ("tel".equals(str1))
      {
        launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildTelUri(UriHelper.getPhoneNumber(paramUri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Website631845.this.externalLinkMode) && (("sms".equals(str1)) || ("smsto".equals(str1))))
      {
        launchUriWithApp(IntentFactory.buildUri(paramUri, 5432), str1);
        return true;
      }
      if ("mailto".equals(str1))
      {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(paramUri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(str1))
      {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(paramUri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(str1))
      {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(paramUri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(str1))
      {
        launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(paramUri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      if (Website631845.this.externalLinkMode)
      {
        String str4 = null;
        Uri localUri = null;
        // Internal URLs return false and stay in the WebView. Other URLs are converted and opened
        // outside. If the conversion throws, the break skips the open attempt and goes straight to
        // the toast branches.
        openExternally:
        {
          try
          {
            if (UriHelper.isWebUri(paramUri))
            {
              this.lastUrl = str2;
              return false;
            }
            localUri = IntentFactory.toBrowserUri(paramUri);
            str4 = localUri.toString();
          }
          catch (Exception localException1)
          {
            break openExternally;
          }
          try
          {
            try
            {
              IntentHelper.openUrl(paramWebView.getContext(), str4);
            }
            catch (ActivityNotFoundException localActivityNotFoundException)
            {
              Toast.makeText(Website631845.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
            }
            this.lastUrl = str4;
            return true;
          }
          catch (Exception localException2)
          {
          }
        }
        if (UriHelper.isWebUri(paramUri))
        {
          Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, new Object[] { UriHelper.formatDisplayUrl(UriHelper.toDisplayString(paramUri)) }), 0).show();
        }
        else
        {
          // Reached when the conversion succeeded but opening threw something other than
          // ActivityNotFoundException. The toast shows the converted URI and lastUrl keeps it.
          if (localUri != null)
          {
            Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, new Object[] { UriHelper.toDisplayString(localUri) }), 0).show();
            this.lastUrl = str4;
            return true;
          }
          Toast.makeText(Website631845.this.getApplicationContext(), Website631845.this.getString(R.string.failed_to_open_url, new Object[] { UriHelper.toDisplayString(paramUri) }), 0).show();
        }
        this.lastUrl = str2;
        return true;
      }
      // Returns false without touching lastUrl.
      if ("file:///android_asset/webkit/".equals(str2))
        return false;
      if ("about:blank".equalsIgnoreCase(str2))
      {
        // A blank page after a handled scheme retries that link, otherwise reloads the last URL.
        Uri localUri7 = Uri.parse(this.lastUrl);
        int i = 0;
        if (localUri7 != null)
        {
          String str3 = localUri7.getScheme();
          if (("mivorio".equals(str3)) || ("tel".equals(str3)) || ("mailto".equals(str3)) || ("geo".equals(str3)) || ("market".equals(str3)) || ("vnd.youtube".equals(str3)) || ("sms".equals(str3)) || ("smsto".equals(str3)))
            i = 1;
        }
        if (i != 0)
        {
          handleUrlLoading(paramWebView, localUri7);
          return true;
        }
        // lastUrl holds an ordinary page here, so loading it again replaces the blank page.
        paramWebView.loadUrl(this.lastUrl);
        return true;
      }
      this.lastUrl = str2;
      return false;
    }

    private boolean launchIntentWithFallback(String paramString, Uri paramUri, int paramInt)
    {
      this.lastUrl = paramUri.toString();
      try
      {
        Intent localIntent = new Intent(paramString, paramUri);
        Website631845.this.startActivity(localIntent);
        return true;
      }
      catch (Exception localException)
      {
        // A resource id of 0 means fail silently with no toast.
        if (paramInt != 0)
          Toast.makeText(Website631845.this.getApplicationContext(), paramInt, 0).show();
        return false;
      }
    }

    @Override
    public final void onLoadResource(WebView paramWebView, String paramString)
    {
    }

    @Override
    public final void onPageFinished(WebView paramWebView, String paramString)
    {
      Website631845.this.loading = false;
      if (Website631845.this.refreshItem != null)
        android.support.v4.view.MenuItemCompat.setActionView(Website631845.this.refreshItem, (android.view.View) null);
      CookieSyncManager.getInstance().sync();
      // Clearing history here means Back cannot return to the blank error page or anything before
      // it.
      if (paramString.equals("about:blank"))
        paramWebView.clearHistory();
    }

    @Override
    public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
      // about:blank is never stored in pageUrl, so Refresh and Retry reload the real page rather
      // than the blank placeholder.
      if (!paramString.equals("about:blank"))
        Website631845.this.pageUrl = paramString;
      Website631845.this.loading = true;
      Website631845.this.showRefreshing();
    }

    @Override
    public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
    {
      showNoConnectionDialog(paramWebView, paramString2);
    }

    @Override
    @TargetApi(value=24)
    public final void onReceivedError(WebView paramWebView, WebResourceRequest paramWebResourceRequest, WebResourceError paramWebResourceError)
    {
      paramWebResourceError.getErrorCode();
      showNoConnectionDialog(paramWebView, paramWebResourceRequest.getUrl().toString());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString)
    {
      return super.shouldInterceptRequest(paramWebView, paramString);
    }

    @Override
    @TargetApi(value=24)
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, WebResourceRequest paramWebResourceRequest)
    {
      return handleUrlLoading(paramWebView, paramWebResourceRequest.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
    {
      if ((paramString != null) && (!paramString.equals("")))
        return handleUrlLoading(paramWebView, Uri.parse(paramString));
      // A null or empty URL is reported as handled, so the WebView does not try to load it.
      this.lastUrl = paramString;
      return true;
    }
  }
}
