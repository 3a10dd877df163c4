/*
 * Compares the external storage state with MEDIA_MOUNTED; a read-only mount reports a different
 * state and gives false.
 */
package com.mivorio.dev453956.app849486;

import android.os.Environment;

/**
 * Checks on the shared external storage, where downloaded episodes are kept.
 */
public class StorageUtils {

    /**
     * True when external storage is mounted with write access, so a download can be written.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
