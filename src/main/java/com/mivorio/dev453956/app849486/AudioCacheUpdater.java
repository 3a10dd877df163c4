/*
 * Marks a download as finished in a cache file other than the open one. It sets the record's path,
 * file flag and DOWNLOADED status, then writes the file back. A map registered under the name is
 * preferred, so an open copy changes in memory and on disk together. Runs one intent at a time on
 * the IntentService worker, in the foreground with the saver's notification. Every broadcast
 * carries EXTRA_KEY, even on error, so the receiver can match it to its download.
 */
package com.mivorio.dev453956.app849486;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open
 * (ACTION_SET_DOWNLOADED with EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY = uri and EXTRA_PATH). The
 * map registered under that name is updated when there is one; otherwise the file is read (or
 * started empty when missing). The file is then written. Started as a foreground service, so it
 * shows a notification while it works. It answers SAVED (with the key, path and the autoplay
 * extras of the download), CANCELLED or ERROR, each carrying EXTRA_KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String TAG = "AudioCacheUpdater";

    /**
     * Intents with any other action are dropped silently, with no broadcast.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev453956.app849486.AudioCacheUpdater.action.SET_DOWNLOADED";

    /** Set when the service is destroyed, so an update still running reports CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses its own notification id and the saver's notification content.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

        Intent broadcast;
        // Any missing or empty extra reports ERROR without touching a map or file.
        if (name == null || name.length() == 0 || uri == null || uri.length() == 0
                || path == null || path.length() == 0) {
            broadcast = new Intent(AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_ERROR);
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(name);
                if (map == null) {
                    try {
                        // A map read here is not registered with AudioCacheService, so updating it
                        // changes only the file.
                        map = AudioCacheMap.load(this, name);
                    } catch (FileNotFoundException e) {
                        // A missing file starts from an empty map; save then creates the file
                        // holding just this record.
                        map = new AudioCacheMap(null);
                    }
                }
                // Checked after the read and before any change, so a destroyed service leaves both
                // map and file as they were.
                if (cancelled) {
                    broadcast = new Intent(AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_CANCELLED);
                } else {
                    // Path and file flag are set before the status, so a statusListener told of
                    // DOWNLOADED already finds them in place.
                    map.setPath(uri, path);
                    map.setHasFile(uri, true);
                    map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    // If save throws, a registered map keeps the changes made above while the file
                    // keeps its old contents, and ERROR is reported.
                    map.save(this, name);
                    broadcast = new Intent(AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_SAVED);
                    broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
                    // The autoplay flag and pending intent are copied from the request only on
                    // SAVED, so the receiver can start playback of the saved file.
                    broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                            intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcast = new Intent(AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_ERROR);
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after every branch so each outcome carries the key, even when it is null.
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
