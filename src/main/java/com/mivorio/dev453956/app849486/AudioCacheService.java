/*
 * Keeps the current audio download cache, an AudioCacheMap, and runs its life cycle through
 * separate worker services: a loader, a saver, an updater and a file downloader. Each worker is
 * started with an intent and answers by local broadcast, and three inner receivers turn those
 * answers back into state changes and into this service's own broadcasts. Maps live in a static
 * registry keyed by cache file name, so a saver or a recreated service can reach the same map by
 * name. Saving compares lastChangeTime with lastSaveTime, while pendingSaveName and loadingName
 * stop a second save or load of the same name while one is in flight. Downloads hold the service
 * in the foreground while activeDownloads is above zero.
 */
package com.mivorio.dev453956.app849486;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheIndex for clients bound through onBind. Most query methods forward to cache and
 * return a neutral value (NONE, false, "", -1 or an empty item) once cache is null, which is the
 * case after onDestroy.
 */
public class AudioCacheService extends Service
        implements CacheIndex {

    /**
     * onStartCommand dispatches on these ACTION_ values. ACTION_START and ACTION_SET_ITEM are
     * accepted but do nothing beyond starting the service.
     */
    public static final String ACTION_START = "com.mivorio.dev453956.app849486.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev453956.app849486.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev453956.app849486.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev453956.app849486.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev453956.app849486.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev453956.app849486.AudioCache.action.SET_ITEM";
    /**
     * The BROADCAST_ values are sent on the LocalBroadcastManager and carry CATEGORY_DEFAULT, so a
     * listener's IntentFilter has to list that category to match them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app849486.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev453956.app849486.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev453956.app849486.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev453956.app849486.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev453956.app849486.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app849486.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_CACHED = "com.mivorio.dev453956.app849486.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app849486.AudioCache.broadcast.ERROR";
    /**
     * The EXTRA_ keys are shared by requests to this service, intents to the workers and outgoing
     * broadcasts. FileDownloaderReceiver copies the downloader's extras onto updater intents, so
     * one key is read on both sides.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev453956.app849486.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app849486.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app849486.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.mivorio.dev453956.app849486.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev453956.app849486.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev453956.app849486.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev453956.app849486.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev453956.app849486.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev453956.app849486.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev453956.app849486.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev453956.app849486.extra.TOTAL_BYTES";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev453956.app849486.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev453956.app849486.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev453956.app849486.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app849486.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev453956.app849486.extra.MERGE_AND_DELETE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev453956.app849486.extra.TIMESTAMP";
    
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * they depend on onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy; a recreated
     * service finds earlier maps by name through getCacheMap. It is created lazily by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file the current map belongs to, and "" until switchCache sets it. Save
     * and load requests that carry no filename fall back to it, and download intents are stamped
     * with it.
     */
    private String currentName = "";
    /**
     * Name of the save in flight, "" when there is none (null before onCreate). startSaver refuses
     * a second save of this name, and the saver receiver acts only on results that carry this
     * name.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight. loadCache refuses to start this name again, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only when they match it.
     */
    private String loadingName;
    /**
     * A load that waits for the pending save to settle. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadName = "";
    /**
     * isChanged compares this with lastSaveTime. Every status change and every applied load or
     * merge moves this forward. A save only moves lastSaveTime when the saver reports success for
     * the pending name, and then to the time the save started.
     */
    private long lastChangeTime;
    /**
     * Each receiver field is created and registered in onCreate only while it is null. onDestroy
     * unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private long lastSaveTime;
    /**
     * Stamped when startSaver launches a save and copied into lastSaveTime on a matching SAVED.
     * Example: a save starts at 1000, a status change lands at 1005 and SAVED arrives at 1010, so
     * lastSaveTime becomes 1000, which is below 1005, and isChanged stays true.
     */
    private long pendingSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Uris whose download this instance is tracking. The set is created on first add and set back
     * to null when it empties, so null and empty both mean none; isDownloading accepts either.
     */
    private Set<String> downloadingUris;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. startDownload adds one per newly
     * queued download, and each counted finish, cancel or error takes one away. Reaching zero
     * clamps it to 0, saves if changed and calls stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Optional extra observer. When it is non-null, it is told of each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private CacheIndex.StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Given to every map this service adopts. It turns the map's delete result into
     * BROADCAST_DELETED, or into an error broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The current map. It is package-private, and it is null after onDestroy, which is why the
     * accessors below check it.
     */
    AudioCacheMap cache;
    /**
     * Stamps lastChangeTime first, so every status change marks the cache as unsaved for the next
     * saveIfChanged. It then broadcasts STATUS_CHANGE with the enum name and the uri, and forwards
     * the change to listener.
     */
    private CacheIndex.StatusListener cacheStatusListener = new CacheIndex.StatusListener() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * With a live instance this saves directly, and only if there are changes. Otherwise it starts
     * the service with ACTION_SAVE_CACHE and EXTRA_ONLY_IF_CHANGED but no filename, so
     * onStartCommand falls back to currentName. A null context does nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService cacheService) {
        if (context != null) {
            if (cacheService != null) {
                cacheService.saveIfChanged();
            } else {
                Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * Builds a map at once, so cache is non-null even before onCreate. onCreate replaces it only
     * when it is null or the EMPTY sentinel.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(cacheListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Registers map under name, or removes the entry when map is null. Null or empty names are
     * ignored, which keeps null keys away from ConcurrentHashMap, since it rejects them.
     */
    public static void putCacheMap(String name, AudioCacheMap map) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(name, map);
            } else {
                cacheMaps.remove(name);
            }
        }
    }

    /**
     * Saves the current map under currentName only when isChanged holds. startSaver still skips an
     * empty currentName or a name that already has a save pending.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentName, cache);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" + name, that this
     * cache file has nothing left to merge. mergeAndDelete reads the flag and skips marked names.
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + name, true);
                editor.apply();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityCheck.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// used in getNotificationBuilder, or the download notification would name a channel that
		// does not exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor's map is kept unless it is missing or the shared EMPTY sentinel, which
        // must not be written into.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // Attaching the listener here is what makes status changes on this map update
        // lastChangeTime and reach broadcast listeners.
        cache.statusListener = cacheStatusListener;

        if (this.downloaderReceiver == null) {
            // Listens for all five downloader results; CATEGORY_DEFAULT is added because the
            // downloader's broadcasts are matched by category as well as by action.
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.BROADCAST_PROGRESS);
            filter.addAction(FileDownloaderReceiver.BROADCAST_CANCELLED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.BROADCAST_SAVED);
            filter.addAction(AudioCacheSaverReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resetting to "" here lets startSaver's equals check compare against a non-null
                // name from now on.
                this.pendingSaveName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.BROADCAST_LOADED);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Reset for the same reason as pendingSaveName, so loadCache's equals check starts
                // from "".
                this.loadingName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.BROADCAST_SAVED);
            filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results that arrive after this point no
        // longer touch this instance's state.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs after pendingSaveName was reset to "", so a save still in flight for currentName
        // does not block this final one. startSaver registers the map before starting the saver,
        // so the saver can still reach it after cache is set to null.
        saveIfChanged();

        // The map stays in the static registry after this instance is gone, so its listeners are
        // detached to stop it calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename falls back to currentName. If both are empty, name stays null or
            // empty and startSaver returns without doing anything.
            if ((name == null || name.length() == 0) &&
                    currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs
            // only when isChanged holds.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
                saveCache(name);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving; loadCache ignores a name that is still null or empty.
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if ((name == null || name.length() == 0) &&
                    currentName != null && currentName.length() > 0) {
                name = currentName;
            }
            loadCache(name);

        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent goes along with the download request and is sent by a receiver
            // once the file has been downloaded.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCacheFile(uri);
        }

        // START_NOT_STICKY, so the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    private void saveCache(String name) {
        startSaver(name, cache);
    }

    /**
     * The saver's intent carries only the filename, so the map is first put in the registry, where
     * getCacheMap finds it under that name. ContextCompat.startForegroundService on API 26 and
     * later requires the started service to call startForeground promptly.
     */
    private void startSaver(String name, AudioCacheMap map) {
        if (name == null || name.length() <= 0 ||
                map == null || name.equals(this.pendingSaveName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(name, map);
        intent.putExtra(EXTRA_FILENAME, name);
        this.pendingSaveName = name;
        this.pendingSaveTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered under name, a new map is installed and registered at once, and
     * a load is started; with merge on, it starts with the current cache's entries. When the
     * loader reports LOADED for this name, switchCache runs again with merge on. If the current
     * cache is a different object, its entries are merged into the registered map.
     */
    private void switchCache(String name, boolean mergeCurrentCache) {
        AudioCacheMap map = getCacheMap(name);
        if (map == null) {
            AudioCacheMap current = this.cache;
            // A fresh empty map is installed and registered before the load starts, so callers see
            // a usable map while the loader reads the file.
            this.cache = new AudioCacheMap(this.cacheListener);
            this.cache.statusListener = cacheStatusListener;
            if (mergeCurrentCache && current != null) {
                this.cache.mergeFrom(current);
            }
            putCacheMap(name, this.cache);
            this.loadCache(name);
        } else {
            map.deleteListener = this.cacheListener;
            map.statusListener = cacheStatusListener;
            if (mergeCurrentCache && this.cache != null && map != this.cache) {
                map.mergeFrom(this.cache);
            }
            this.cache = map;
        }

        // currentName is set last. When LOADED later arrives for this name, the loader receiver's
        // name.equals(currentName) test passes, and switchCache runs again and finds the
        // registered map.
        this.currentName = name;
    }

    /**
     * Starts the loader with only the filename and records it in loadingName, which blocks repeats
     * until the loader reports. If this name was the load waiting on a save, clearing
     * pendingLoadName stops the saver receiver from starting it a second time.
     */
    final void loadCache(String name) {
        if (name == null || name.length() <= 0 || name.equals(this.loadingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, name);

        this.loadingName = name;
        this.startService(intent);
        if (name.equals(this.pendingLoadName)) {
            this.pendingLoadName = "";
        }
    }

    /**
     * Generic failure with an empty EXTRA_FILE and no message. It is used when a save or load
     * fails, or a download error has no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying the affected uri or filename and a user-facing message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a save or load for filename was cancelled by its worker.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is adopted, or after a merge has been applied.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_TO_PATH carries the downloaded file's path as the downloader or updater reported it.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Adding a uri that is already present leaves the set unchanged, so startDownload and the
     * DOWNLOADING handler can both add the same uri.
     */
    private void addDownloading(String uri) {
        if (this.downloadingUris == null) {
            this.downloadingUris = new ArraySet<>();
        }
        this.downloadingUris.add(uri);
    }

    final boolean isDownloading(String uri) {
        return this.downloadingUris != null && uri != null && this.downloadingUris.contains(uri);
    }

    /**
     * Strictly greater, so equal times count as saved. Example: lastChangeTime 500 and
     * lastSaveTime 500 gives false; a later change at 501 gives true.
     */
    private boolean isChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Asks the loader to read another cache file with the merge flag set. The loader receiver then
     * folds the current entries into that map, adopts it under currentName, removes the file and
     * marks the name as not found. The request is skipped for the current name or for a name
     * already marked. name must be non-null.
     */
    public final void mergeAndDelete(String name) {
        if (name.length() > 0) {
            boolean notFound = false;
            if (name.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + name, false);
                }
            }
            if (!notFound && !name.equals(this.currentName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, name);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                this.startService(intent);
            }
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, by sending ACTION_CANCEL to the downloader
     * together with currentName. The CANCELLED status is applied when the downloader's broadcast
     * returns, not here.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status =
                    cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                startService(intent);
            }
        }
    }

    /**
     * The same name is a no-op. When no cache is named yet, the entries gathered so far are
     * carried into the new cache by merging. Otherwise the old map is registered and saved under
     * its own name before switching without a merge. With cache null it switches without a merge.
     * name must be non-null.
     */
    public final void setCacheFile(String name) {
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(this.currentName)) {
                    return;
                }
                if (this.currentName == null || this.currentName.length() <= 0) {
                    this.switchCache(name, true);
                } else {
                    putCacheMap(this.currentName, this.cache);
                    this.saveCache(this.currentName);
                    this.switchCache(name, false);
                }
            } else {
                this.switchCache(name, false);
            }
        }
    }

    /**
     * Never overwrites and passes no PendingIntent, so autoplay here only sets the flag on the
     * downloader intent.
     */
    public final boolean downloadFile(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true when the uri is already downloading, already cached with its file on disk, or
     * newly queued. Returns false when cache is null, the uri is null or empty, or there is no
     * connectivity. The foreground notification is posted only for a newly queued download.
     */
    public final boolean startDownload(String uri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeated request for a uri in flight neither requeues it nor adds to
        // activeDownloads.
        if (this.isDownloading(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is still on disk is marked READY and reported as already
            // cached. If the file is missing, the code falls through and downloads it again.
            if (!overwrite && cache.isCached(uri)) {
                String toPath = cache.getFilePath(uri);
                File targetFile = new File(toPath);
                if (targetFile.exists()) {
                    this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_CACHED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectivityCheck.isAvailable()) {
                Notification notification = getNotificationBuilder().
                        setContentText("").
                        build();
                // Counted before startForeground. Each increment is matched by one decrement in a
                // receiver when the download finishes, is cancelled or fails.
                ++this.activeDownloads;
                // The notification id is shared with the progress updates, which notify the same
                // id and so replace this notification's text and bar.
                startForeground(R.id.audio_download_notification, notification);

                // The item is marked QUEUED before the downloader starts; the DOWNLOADING
                // broadcast moves it on from there.
                this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // The download folder is created if missing, and a fresh path is assigned before
                // it is read back into EXTRA_TO_PATH.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                cache.setPath(uri, cache.createPath(uri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> forbiddenMimeTypes = new ArrayList<>();
                forbiddenMimeTypes.add("text/html");
                intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        forbiddenMimeTypes);
                startService(intent);

                // Tracked after the start request. The DOWNLOADING broadcast adds the uri again,
                // which the set ignores.
                this.addDownloading(uri);
                return true;
            }
        }

        return false;
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setItemProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemProgress(uri, progress, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem.CacheStatus getItemStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        // NONE also stands for a uri the service cannot look up because there is no current map.
        return CacheItem.CacheStatus.NONE;
    }

    public final boolean containsItem(String uri) {
        if (cache != null) {
            return cache.containsItem(uri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isFileCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    /**
     * Maps a path recorded in the cache to the file it names: an absolute path stays as it is, a
     * relative one is taken inside the cache's download folder. Returns "" once cache is null.
     */
    public final String getCacheFilePath(String path) {
        if (cache != null && path != null) {
            File file = new File(path);
            if (!file.isAbsolute()) {
                file = new File(cache.getDirectory(), path);
            }
            return file.getPath();
        }
        return "";
    }

    public final void setItemHasFile(String uri, boolean hasFile) {
        if (cache != null) {
            cache.setHasFile(uri, hasFile);
        }
    }

    /**
     * Returns the progress stored for uri as the saved playback position, or -1 when there is no
     * current map.
     */
    @Override
    public final int getSavedPosition(String uri) {
        if (cache != null) {
            return cache.getProgress(uri);
        }
        return -1;
    }

    /**
     * Requires connectivity as well as a cached uri. It returns true for any cached uri, even when
     * the path is empty or the removal is still running; the outcome arrives later through the
     * callback.
     */
    public final boolean deleteCacheFile(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && ConnectivityCheck.isAvailable()) {
            if (this.cache.isCached(uri)) {
                final String path = this.cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // On success the item keeps its entry but loses its file, goes back to
                        // READY and BROADCAST_DELETED is sent.
                        FileRemover remover = new FileRemover(new FileRemover.ResultCallback() {
                            @SuppressWarnings("ConstantConditions")
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cache.setHasFile(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        remover.execute(path);
                    } else {
                        // A file already gone from disk needs no removal: only the entry is
                        // updated, and no broadcast is sent.
                        cache.setHasFile(uri, false);
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. setContentText and setProgress change the shared builder, which
        // is why startDownload resets the text to "" before posting.
        if (this.notificationBuilder == null) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name == null || name.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(name);
    }

    /**
     * Applies downloader results. An event is applied when it was requested under the current
     * cache file, or when the current map already holds the uri. A finished download for another
     * cache file is also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.DOWNLOADING";
        public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.DOWNLOADED";
        public static final String BROADCAST_PROGRESS = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.PROGRESS";
        public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app849486.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache name was stamped when the download was requested. If setCacheFile switched
            // files since then, isCurrentCache is false even for this instance's own download.
            String downloadCacheName =
            		intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentCache =
            		downloadCacheName != null && downloadCacheName.equals(currentName);

            if (BROADCAST_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.containsItem(uri))) {
                    String toPath =
                    		intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cache.
                            setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    addDownloading(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if (BROADCAST_DOWNLOADED.equals(action)) {
                String uri =
                		intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(uri)) {
                        String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);

                        // The file flag is set before the DOWNLOADED status, so a listener
                        // reacting to that status already sees the file as present.
                        AudioCacheService.this.cache.setHasFile(uri, true);
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay =
                                intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The caller no longer wants the autoplay; ignore.
                                }
                            }
                        }

                        // Only downloads counted by this instance, or started under the current
                        // cache, give back their activeDownloads slot. Example: with one active
                        // download, this takes the count to 0, saves if changed and removes the
                        // foreground notification.
                        if (isCurrentCache || isDownloading(uri)) {
                            if (AudioCacheService.this.downloadingUris != null) {
                                AudioCacheService.this.downloadingUris.remove(uri);
                                if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                    AudioCacheService.this.downloadingUris = null;
                                }
                            }
                            AudioCacheService.this.broadcastDownloaded(uri, toPath);
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        } else {
                            // An entry in the current map that this instance is not tracking is
                            // still reported, but leaves the counter untouched.
                            AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        }
                    }
                    // The extras from the downloader, including the autoplay flag and
                    // PendingIntent, are copied onto the updater intent. The updater receiver
                    // reads them again when the updater reports SAVED; the flag is dropped when
                    // this cache's entry already sent the autoplay.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // Without a cache name, uri and path, the updater could not record the
                        // download, so handling ends here.
                        if (downloadCacheName == null || downloadCacheName.isEmpty() ||
                                uri == null || uri.isEmpty() ||
                                toPath == null || toPath.isEmpty()) {
                            return;
                        }
                        Intent updaterIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null,
                                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        if (cache.containsItem(uri)) {
                            updaterIntent.removeExtra(EXTRA_AUTOPLAY);
                        }
                        updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, downloadCacheName);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, uri);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                        // Started as a foreground service. Its SAVED, CANCELLED or ERROR result
                        // comes back to AudioCacheUpdaterReceiver, which settles the counters.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if (BROADCAST_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.containsItem(uri))) {
                    long progressBytes =
                    		intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    // The notification text is the last path segment. Example:
                    // "/data/audio/song.mp3" becomes "song.mp3"; a path without a separator is
                    // shown whole.
                    String name = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        name = toPath;
                        int slash = name.lastIndexOf('/');
                        if (slash < 0) {
                            slash = name.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            name = name.substring(slash + 1);
                        }
                    }
                    // Both byte counts are cast to int for setProgress, and the notification is
                    // updated in place under the download id.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().
                            setContentText(name).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }

            if (BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.containsItem(uri))) {
                    // The item is marked CANCELLED; the counter handling below mirrors the
                    // DOWNLOADED branch.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrentCache || isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if (BROADCAST_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentCache || cache.containsItem(uri))) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage =
                            intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A downloader message is forwarded as it is, without EXTRA_FILE. Otherwise
                    // the generic broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                    	AudioCacheService.this.broadcastError();
                    }

                    // The failed download gives back its slot the same way a finished one does, so
                    // the foreground state ends once none remain.
                    if (isCurrentCache || isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies saver results only for pendingSaveName, so results for an older or unknown name are
     * ignored. Any matching outcome clears pendingSaveName and starts the load that was waiting
     * for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public static final String BROADCAST_SAVED = "com.mivorio.dev453956.app849486.AudioCacheSaver.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app849486.AudioCacheSaver.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app849486.AudioCacheSaver.broadcast.ERROR";

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_SAVED.equals(action)) {
                String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (name != null && name.equals(pendingSaveName)) {
                    // Only SAVED advances lastSaveTime, and only to the start time of this save.
                    // Cancel and error leave the cache counted as unsaved.
                    lastSaveTime = pendingSaveTime;
                                    
                    Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, name);
			        localBroadcastManager.sendBroadcast(broadcastIntent);

                    pendingSaveName = "";
                    // The waiting load starts only after the save has settled, so the file being
                    // loaded is not read while it is still being written.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(pendingSaveName)) {
                	broadcastCancelled(name);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads, which are adopted through switchCache, and merge loads from
     * mergeAndDelete, which fold the current entries into the loaded map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public static final String BROADCAST_LOADED = "com.mivorio.dev453956.app849486.AudioCacheLoader.broadcast.LOADED";
        public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app849486.AudioCacheLoader.broadcast.CANCELLED";
        public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev453956.app849486.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app849486.AudioCacheLoader.broadcast.ERROR";

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_LOADED.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.length() > 0) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        boolean deleteCache = false;
                        // A merge result for the current name, or for a name with no registered
                        // map, changes nothing and sends no broadcast.
                        if (name.length() > 0 && !name.equals(currentName)) {
                            AudioCacheMap map = getCacheMap(name);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = cacheListener;
                                    map.statusListener = cacheStatusListener;
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;

                                    // The adopted map is registered under currentName. The entry
                                    // for the merged name is removed below, so the registry keeps
                                    // one name for the combined map.
                                    putCacheMap(currentName, AudioCacheService.this.cache);
                                }

                                // The merged cache file is no longer needed.
                                File file = AudioCacheService.this.getFileStreamPath(name);
                                // getFileStreamPath resolves the name inside the app's private
                                // files folder, which is where the merged cache file is removed
                                // from.
                                String path = file.getAbsolutePath();
                                if  (file.exists()) {
                                    FileRemover remover = new FileRemover(new FileRemover.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    remover.execute(path);
                                }
                                // Marking the name stops mergeAndDelete from asking for the same
                                // file again.
                                markNotFound(AudioCacheService.this, name);
                                deleteCache = true;

                                if (name != null && name.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(name);
                                }
                            }
                        }
                        if (deleteCache) {
                            // Marked as changed, so the combined map is saved under currentName by
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else if (name.equals(currentName)) {
                        switchCache(name, true);

                        if (name.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Adopting and merging changes the current map, so it is stamped as
                        // unsaved before LOADED is sent.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        // Cleared last, which lets a later loadCache of the same name run again.
                        loadingName = "";
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingName)) {
                    broadcastCancelled(name);
                    loadingName = "";
                }
            } else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is only marked, so mergeAndDelete stops
                // asking for it; no error is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are silent. A plain load reports an error only when it
                // is the load in flight.
                if (!merge) {
                    if (name != null && name.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Settles downloads that were handed to the updater because they belonged to another cache
     * file. It fires autoplay when the flag survived, and releases the counter slot when this
     * instance is tracking the uri.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public static final String BROADCAST_SAVED = "com.mivorio.dev453956.app849486.AudioCacheUpdater.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app849486.AudioCacheUpdater.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.mivorio.dev453956.app849486.AudioCacheUpdater.broadcast.ERROR";

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_SAVED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {

                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The caller no longer wants the autoplay; ignore.
                            }
                        }
                    }

                    // Mirrors FileDownloaderReceiver: a tracked uri leaves the set and gives back
                    // its slot, and the last slot triggers a save and stopForeground.
                    if (isDownloading(uri)) {
                            if (AudioCacheService.this.downloadingUris != null) {
                                AudioCacheService.this.downloadingUris.remove(uri);
                                if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                    AudioCacheService.this.downloadingUris = null;
                                }
                            }
                            AudioCacheService.this.broadcastDownloaded(uri, path);
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        } else {
                            AudioCacheService.this.broadcastDownloaded(uri, path);
                        }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error change no item status here, because the uri belongs to another
                // cache file; they only release the counter slot of a tracked download.
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
