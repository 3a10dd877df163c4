/*
 * Answers whether the device has a connected active network. It asks the system connectivity
 * service through an application context that init stores once and later checks read from any
 * thread.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. Callers pass no Context, so this holds the
 * application context itself; AudioCacheService hands it over in onCreate, before any of its
 * downloads or deletions ask.
 */
public class ConnectivityCheck {

    /**
     * Volatile so a context stored on one thread is seen by checks running on others.
     */
    private static volatile Context appContext;

    /**
     * Keeps the application context of context for later checks.
     */
    static void init(Context context) {
        if (context != null) {
            // The application context lives as long as the process, so keeping it holds no
            // shorter-lived component in memory.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * True when the active network is connected. False when there is no connectivity, or when no
     * context has been handed over yet, since nothing can be asked then.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
