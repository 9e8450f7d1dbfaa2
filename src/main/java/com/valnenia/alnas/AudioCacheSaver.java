/*
 * Saves a registered cache index to the app's files folder as a foreground worker, then broadcasts
 * CANCELLED, SAVED or ERROR with the request's extras.
 */
package com.valnenia.alnas;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must come to the foreground
        startForeground(R.id.audio_download_notification, workNotification(this));
    }

    /**
     * What the foreground workers show while they run, on the service's channel.
     */
    static Notification workNotification(final Context context) {
        // AudioCacheUpdater shows this same notification, so both workers use one id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.findMap(fileName);
        // When no map is registered under that name, nothing is written.
        if (map == null) {
            broadcast(AudioCacheService.ACTION_FROM_AUDIOCACHESAVER_CANCELLED, intent);
            return;
        }
        try {
            // write holds the map's lock for the whole write, so edits from other threads wait and
            // the file is one consistent snapshot.
            map.write(getFileStreamPath(fileName));
            broadcast(AudioCacheService.ACTION_FROM_AUDIOCACHESAVER_SAVED, intent);
        } catch (final IOException e) {
            broadcast(AudioCacheService.ACTION_FROM_AUDIOCACHESAVER_ERROR, intent);
        }
    }

    private void broadcast(final String action, final Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
