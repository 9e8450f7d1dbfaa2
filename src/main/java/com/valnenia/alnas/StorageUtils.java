/*
 * A read-only mount has its own state string, so isStorageAvailable is false then.
 */
package com.valnenia.alnas;

import android.os.Environment;

public final class StorageUtils {
    /**
     * True when external storage, where the audio cache folder lives, is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
