/*
 * Each AppHost stands in for one app process in a test. Its constructor clears process-wide state,
 * builds the bound services and registers their binders. service() keeps one instance per class,
 * so bound and started calls reach the same object. runServices drains the started-service queue,
 * idling the main looper before each intent. Intent services are handled synchronously on the test
 * thread, so their own work is done when runServices returns.
 */
package com.mivorio.dev453956.app849486;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android host's part under Robolectric and no more: it creates the two bound services so
 * that bindService hands their real binders to the screens, and it runs each service intent that
 * the app starts (intent services on the calling thread), as the system would.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Service instances by class name; every lookup of a class gives the same object.
     */
    private final Map<String, Service> services = new HashMap<>();

    AppHost() {
        // A fresh process has no receivers and no cache map in memory: drop those of earlier tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        try {
            // mInstance is the static singleton of the support LocalBroadcastManager. Nulling it
            // makes the next getInstance build a manager with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Both bind actions of AudioService get the same binder.
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /** Robolectric keeps one default binder only, so each service is registered per bind intent. */
    private void bindable(Class<? extends Service> type, String... bindActions) {
        Service service = service(type.getName());
        ComponentName name = new ComponentName(app, type);
        // onBind is called once, and that one binder is handed out for every listed action.
        IBinder binder = service.onBind(new Intent(app, type));
        for (String action : bindActions)
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name, binder);
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        // Built with create() only; onStartCommand comes later, from runServices.
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Runs every started service intent, and those they start in turn, until none is left. */
    void runServices() {
        // The limit of 100 rounds stops services that keep starting each other from looping
        // forever; the method then simply returns.
        for (int round = 0; round < 100; round++) {
            // Idling first delivers posted work, which may start the next service, before the
            // queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null)
                return;
            // The started intent must name its component; an implicit intent would fail here.
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService)
                handle((IntentService) service, intent);
            else
                service.onStartCommand(intent, 0, round);
        }
    }

    private static void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected and declared on IntentService, so it is looked up there
            // and made accessible; invoke still runs the subclass's override. An exception from
            // the service arrives as InvocationTargetException and is rethrown as
            // IllegalStateException.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
