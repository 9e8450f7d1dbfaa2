/*
 * Loads a saved cache index on the IntentService worker thread and registers it with
 * AudioCacheService. It then reports one of three outcomes by local broadcast: the file was
 * missing, it loaded, or it could not be read.
 */
package com.valnenia.alnas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files folder into a new map and registers it under
 * that name. Each answer echoes the extras it was started with, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast(AudioCacheService.ACTION_FROM_AUDIOCACHELOADER_FILE_NOT_FOUND, intent);
            return;
        }
        try {
            // The map is registered only after read returns, so a corrupt file never leaves a
            // half-read map registered.
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(file));
            broadcast(AudioCacheService.ACTION_FROM_AUDIOCACHELOADER_LOADED, intent);
        } catch (final IOException | IllegalArgumentException e) {
            // The IllegalArgumentException comes from an unknown status name in the file.
            broadcast(AudioCacheService.ACTION_FROM_AUDIOCACHELOADER_ERROR, intent);
        }
    }

    private void broadcast(final String action, final Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
