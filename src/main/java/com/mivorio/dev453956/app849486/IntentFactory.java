/*
 * Turns links from the website screens into the Uri an intent needs. A bare number becomes a tel:
 * URI, a link gets its scheme lower-cased, and a browser address gets http added when the scheme
 * is missing.
 */
package com.mivorio.dev453956.app849486;

import android.net.Uri;

/**
 * Builds the URIs that website screens hand to other apps. Each link is handed on as it is;
 * the int code each call carries is passed in by the screens, but its meaning is not stated
 * anywhere in the app, so nothing here depends on it.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * A tel: URI for the number, for ACTION_DIAL.
     */
    public static Uri buildTelUri(String number, int code) {
        // fromParts encodes the number, so characters such as '#' stay part of it instead of
        // starting a fragment.
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The link for an ACTION_VIEW or ACTION_SENDTO intent, its scheme in lower case as intent
     * filters match schemes case-sensitively.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The address a browser is given for a link the WebView does not keep: a link without a
     * scheme ("www.example.com" or "//example.com") becomes an http link, any other is handed
     * on with its scheme in lower case.
     */
    public static Uri toBrowserUri(Uri uri) {
        if (uri.getScheme() != null) {
            return uri.normalizeScheme();
        }
        String text = uri.toString();
        return Uri.parse(text.startsWith("//") ? "http:" + text : "http://" + text);
    }
}
