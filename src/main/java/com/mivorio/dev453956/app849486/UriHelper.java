/*
 * Stateless checks sort each link into in-app, web page or other; the other methods turn links
 * into text for the user.
 */
package com.mivorio.dev453956.app849486;

import android.net.Uri;

/**
 * Tests and texts for the links a website screen's WebView is asked to open.
 */
public final class UriHelper {
    /**
     * The scheme of in-app links, for example "mivorio://Website631843/index.html".
     */
    public static final String MIVORIO_SCHEME = "mivorio";

    private UriHelper() {
    }

    /**
     * True for an in-app link (scheme "mivorio"); IntentHelper.openMivorioUri opens it.
     */
    public static boolean isMivorioUri(Uri uri) {
        // Exact comparison, so the scheme must be the lowercase "mivorio".
        return MIVORIO_SCHEME.equals(uri.getScheme());
    }

    /**
     * True for a link the WebView shows itself: an http or https page, or one of the app's own
     * asset pages under file:///android_asset/.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return true;
        }
        String path = uri.getPath();
        return "file".equalsIgnoreCase(scheme) && path != null && path.startsWith("/android_asset/");
    }

    /**
     * The number of a tel: link, with its escapes decoded: "tel:+1%20555" gives "+1 555".
     */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /**
     * The link as a user reads it, with its %-escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a web address for a message: "https://example.com/" gives "example.com".
     */
    public static String formatDisplayUrl(String url) {
        String text = url.replaceFirst("^(?i)https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }
}
