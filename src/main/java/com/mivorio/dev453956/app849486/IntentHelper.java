/*
 * Converts links a website screen intercepts into started activities. createIntent builds an sms
 * compose intent with recipients and body, openMivorioUri starts an explicit intent for a class of
 * this package, and openUrl starts a plain view intent. Only openMivorioUri checks that a target
 * exists first.
 */
package com.mivorio.dev453956.app849486;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what a website screen hands out of its WebView: messages, in-app links and pages for
 * the browser.
 */
public final class IntentHelper {
    /**
     * The intent extra naming the asset page a website screen opens.
     */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev453956.app849486.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * An ACTION_SENDTO intent for an sms: or smsto: link under the given scheme. The recipients
     * come from the link, and a "body" parameter ("sms:123?body=Hi") becomes the message text.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // Split once on the first '?' of the still-encoded part, so an escaped '?' in a recipient
        // stays in the recipient. Example: "sms:123?body=Hi%20there" gives recipients "123" and
        // body "Hi there".
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            for (String parameter : parts[1].split("&")) {
                if (parameter.startsWith("body=")) {
                    // "sms_body" is the extra messaging apps read for the text; with several body
                    // parameters the last one wins.
                    intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
                }
            }
        }
        return intent;
    }

    /**
     * Opens the app screen an in-app link names: "mivorio://Website631843/index.html" starts the
     * Website631843 screen with NAVIGATION_PAGE "/index.html"; without a path the screen opens
     * its own page. False when the link names no screen of this app or it cannot be started, and
     * for a path with a ".." segment, which could lead out of the screen's asset folder.
     */
    public static boolean openMivorioUri(Context context, Uri uri) {
        String screen = uri.getHost();
        // getPathSegments gives decoded segments, so an encoded "%2E%2E" is caught as well.
        if (screen == null || screen.length() == 0 || uri.getPathSegments().contains("..")) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + screen);
        String page = uri.getPath();
        // A path of just "/" is not passed on.
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        if (!(context instanceof Activity)) {
            // Starting from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // resolveActivity returns null when no such activity is declared, so an unknown screen
        // name is refused without trying to start it.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Opens the URL in the app that views it, usually the browser.
     *
     * @throws ActivityNotFoundException when no app can view it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
