/*
 * Writes maps one intent at a time on the IntentService worker thread. The map comes from
 * AudioCacheService.getCacheMap under the given name and is written with AudioCacheMap.save.
 * Nothing is read from disk, so a name with no registered map reports ERROR. onStartCommand enters
 * the foreground before each intent is queued, and onDestroy leaves it. buildNotification is
 * shared with AudioCacheUpdater so both writers look alike.
 */
package com.mivorio.dev453956.app849486;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes one cache map to its app-private file. The intent carries only the file name
 * (EXTRA_FILENAME); the map is the one AudioCacheService registered under that name. Started as a
 * foreground service, so it shows a notification while it writes. The outcome goes out as a local
 * SAVED, CANCELLED or ERROR broadcast carrying the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";

    /** Set when the service is destroyed, so a write still running reports CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(TAG);
    }

    /**
     * The notification every cache-file writer shows while it runs in the foreground, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps a notification that is already showing from alerting again when
        // startForeground is called once more for the next queued intent.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start with the same id, so queued intents share one notification
        // instead of stacking. It runs before super queues the intent, so the service is in the
        // foreground before any writing begins.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Passing true removes the notification as well as the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result;
        if (map == null) {
            result = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_ERROR;
        } else if (cancelled) {
            result = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_CANCELLED;
        } else {
            try {
                map.save(this, name);
                result = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        // Receivers' filters must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
