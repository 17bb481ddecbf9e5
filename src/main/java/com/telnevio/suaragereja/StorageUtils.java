/*
 * Reports whether external storage is mounted, the only state counted as available.
 */
package com.telnevio.suaragereja;

import android.os.Environment;

/**
 * External storage state.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
