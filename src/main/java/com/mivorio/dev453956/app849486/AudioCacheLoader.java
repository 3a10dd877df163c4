/*
 * Handles one intent at a time on the IntentService worker thread. The file is read through
 * AudioCacheMap.load, and the map is handed to AudioCacheService.putCacheMap unless the service
 * was destroyed during the read. The result goes through LocalBroadcastManager to
 * AudioCacheService's receivers. The merge flag is not acted on here; it is only passed back so
 * the receiver can decide what to do with the loaded map.
 */
package com.mivorio.dev453956.app849486;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its app-private file (EXTRA_FILENAME) and registers it with
 * AudioCacheService.putCacheMap under that name before reporting LOADED. A missing file reports
 * FILE_NOT_FOUND, an unreadable one ERROR, and a load overtaken by the service's end CANCELLED.
 * Every broadcast carries the name and echoes EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";

    /** Set when the service is destroyed, so a read still running reports CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(TAG);
    }

    @Override
    public void onDestroy() {
        // onDestroy can run while onHandleIntent is still reading on the worker thread. The
        // volatile flag makes the change visible to that thread so it skips putCacheMap.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        // An absent or empty name cannot name a file, so ERROR is reported without reading, and
        // the broadcast carries that same name.
        if (name == null || name.length() == 0) {
            result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, name);
                // Checked after the read, so a map read by a destroyed service is dropped instead
                // of registered.
                if (cancelled) {
                    result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.putCacheMap(name, map);
                    result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        // Receivers' filters must include CATEGORY_DEFAULT, since every category of the intent has
        // to be listed by a matching filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
