/*
 * Gives a bound service a Binder that holds the service only weakly; a client in the same process
 * calls serviceRef.get() after binding and gets the service object itself.
 */
package com.mivorio.dev453956.app849486;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own bound services (AudioService, AudioCacheService). Clients in
 * the same process read the service straight from serviceRef. The reference is weak so a binder
 * kept by a client does not keep a destroyed service alive; it can therefore come back null.
 */
public class LocalBinder<T> extends Binder {

    /**
     * The service that returned this binder from onBind.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
