/*
 * Opens each website screen and calls its WebViewClient by hand to check what page it loads and
 * where its links go. SCREENS and PAGES are parallel arrays, so the screen at index i must load
 * the string at the same index. Links are passed to shouldOverrideUrlLoading, and any intent
 * started is read from the activity shadow. The error test calls onPageStarted, then
 * onReceivedError, then clicks the dialog's positive button, and the last test checks how the
 * NAVIGATION_PAGE extra becomes an asset URL.
 */
package com.mivorio.dev453956.app849486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The three website screens: each shows its page and hands the links its WebView should not open
 * to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final Class<?>[] SCREENS = {Website631841.class, Website631843.class, Website631845.class};
    private static final int[] PAGES = {R.string.Website631841_webview_content,
            R.string.Website631843_webview_content, R.string.Website631845_webview_content};
    /**
     * The extra key is written out as a string, so it must match the key the screen reads.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev453956.app849486.NAVIGATION_PAGE";

    @SuppressWarnings("unchecked")
    private static Activity open(Class<?> screen, Intent intent) {
        // The cast is unchecked because SCREENS holds Class<?>; unlike open in NavigationTest,
        // this does not idle the looper.
        return Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    @Test
    public void eachScreenShowsItsPageAndSendsATelLinkToTheDialer() {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(SCREENS[i], null);
            WebView web = webView(screen);
            // The last loaded URL is the page string resource itself, passed to the WebView as it
            // stands.
            assertEquals(screen.getString(PAGES[i]), shadowOf(web).getLastLoadedUrl());

            // True means the WebView does not load the tel: link itself; the screen starts
            // ACTION_DIAL with the number as the scheme-specific part.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100"));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void linksGoToTheirAppsAndWebLinksStay() {
        for (Class<?> type : SCREENS) {
            // With checkActivities(false), a start succeeds even though no app matches, so the
            // mailto intent is recorded; with true, as set for the geo: link below, the start
            // fails instead.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            Activity screen = open(type, null);
            WebView web = webView(screen);
            WebViewClient client = shadowOf(web).getWebViewClient();

            assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.com"));
            Intent mail = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:info@example.com", mail.getDataString());

            // Web links return false, so the WebView loads them itself and no intent is started.
            assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/about"));
            assertNull(shadowOf(screen).getNextStartedActivity());

            // With no map app installed the geo: link ends in the screen's toast.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(web, "geo:0,0?q=Main+Street"));
            assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void loadErrorOfThePageOffersRetry() {
        for (Class<?> type : SCREENS) {
            Activity screen = open(type, null);
            WebView web = webView(screen);
            WebViewClient client = shadowOf(web).getWebViewClient();
            String page = "https://www.example.com/news";

            // After the error for the page that had started, the view shows about:blank and a
            // retry dialog appears.
            client.onPageStarted(web, page, null);
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The positive button retries; after idling, the failed page is loaded again.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void navigationPageMustStayInTheAssetFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website631843.class);
        // A leading slash is resolved inside the screen's own asset folder.
        Activity screen = open(Website631843.class, intent.putExtra(NAVIGATION_PAGE, "/index.html"));
        assertEquals("file:///android_asset/Website631843/index.html", shadowOf(webView(screen)).getLastLoadedUrl());

        // The same intent is reused with the extra replaced; a path that climbs out with .. is not
        // followed, and the screen loads its usual page instead.
        screen = open(Website631843.class, intent.putExtra(NAVIGATION_PAGE, "/../x"));
        assertEquals(screen.getString(R.string.Website631843_webview_content), shadowOf(webView(screen)).getLastLoadedUrl());
    }
}
