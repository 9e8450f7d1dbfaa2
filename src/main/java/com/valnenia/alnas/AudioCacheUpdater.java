/*
 * Runs as a foreground worker that handles only ACTION_SET_DOWNLOADED. It takes the index from, in
 * order, the registered map, the file on disk, or a new empty map, so a download is recorded even
 * when its index is not loaded. The result is broadcast as SAVED or ERROR with the request's
 * extras.
 */
package com.valnenia.alnas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for an index file other than the service's current one: KEY is
 * set cached and DOWNLOADED at PATH in the index AUDIO_CACHE_FILENAME, and that file is written.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must come to the foreground
        startForeground(R.id.audio_download_notification, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final File file = getFileStreamPath(fileName);
        try {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                // A new map with the default capacity lets the first record be kept for an index
                // that was never saved.
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Each setter creates the item if the URL is absent, and setStatus also tells the
            // map's statusListener when it has one.
            map.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // The file is written only after all three fields are set, so it never holds a partial
            // record.
            map.write(file);
            broadcast(AudioCacheService.ACTION_FROM_UPDATER_SAVED, intent);
        } catch (final IOException | IllegalArgumentException e) {
            broadcast(AudioCacheService.ACTION_FROM_UPDATER_ERROR, intent);
        }
    }

    private void broadcast(final String action, final Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
