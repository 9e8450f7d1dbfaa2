/*
 * Runs an Android service that keeps a map from remote audio URIs to locally cached files, and
 * directs the helper services that fill, save and load that map. Requests arrive either as
 * start-command actions or as direct calls through the binder. Downloads go to FileDownloader,
 * saves to AudioCacheSaver, loads to AudioCacheLoader and cross-file updates to AudioCacheUpdater,
 * and each helper answers with local broadcasts. The inner receivers turn those answers into map
 * updates and into this service's own broadcasts. The active map and the name of its cache file
 * are the shared state, and a static registry keeps maps by file name. Downloads in flight are
 * counted to keep the service in the foreground, and when the last one ends the map is saved if it
 * changed.
 */
package com.valnenia.alnas;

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
 * Every map call in this service reads the cacheMap field at the moment it runs, and
 * currentFilename names the cache file that map belongs to. Switching files therefore changes
 * which map all later calls and receiver callbacks touch, including callbacks for work started
 * before the switch.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * The action strings form three groups: actions handled by onStartCommand, broadcasts this
     * service sends under the AudioCache prefix, and broadcasts it listens for from the four
     * helper services. The listened-for strings must match the senders' strings exactly, because
     * intent filters compare the full action text.
     */
    private final static String ACTION_SET_ITEM =
            "com.valnenia.alnas.AudioCache.action.SET_ITEM";
    private final static String ACTION_SAVE_CACHE =
            "com.valnenia.alnas.AudioCache.action.SAVE_CACHE";
    final static String ACTION_BROADCAST_SAVED =
            "com.valnenia.alnas.AudioCache.broadcast.SAVED";
    final static String ACTION_FROM_UPDATER_SAVED =
            "com.valnenia.alnas.AudioCacheUpdater.broadcast.SAVED";
    private final static String ACTION_FROM_UPDATER_CANCELLED =
            "com.valnenia.alnas.AudioCacheUpdater.broadcast.CANCELLED";
    final static String ACTION_FROM_UPDATER_ERROR =
            "com.valnenia.alnas.AudioCacheUpdater.broadcast.ERROR";
    private static final String ACTION_LOAD_CACHE =
            "com.valnenia.alnas.AudioCache.action.LOAD_CACHE";
    /**
     * Sent by downloadWithOptions when the URI is already cached and its file still exists, in
     * place of starting a download.
     */
    private final static String ACTION_BROADCAST_ALREADY_IN_CACHE =
            "com.valnenia.alnas.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String ACTION_FROM_FILEDOWNLOADER_DOWNLOADED =
            "com.valnenia.alnas.FileDownloader.broadcast.DOWNLOADED";
    final static String ACTION_FROM_FILEDOWNLOADER_PROGRESS =
            "com.valnenia.alnas.FileDownloader.broadcast.PROGRESS";
    final static String ACTION_FROM_FILEDOWNLOADER_DOWNLOADING =
            "com.valnenia.alnas.FileDownloader.broadcast.DOWNLOADING";
    final static String ACTION_FROM_FILEDOWNLOADER_CANCELLED =
            "com.valnenia.alnas.FileDownloader.broadcast.CANCELLED";
    final static String ACTION_FROM_FILEDOWNLOADER_ERROR =
            "com.valnenia.alnas.FileDownloader.broadcast.ERROR";
    /**
     * Used only to start the service; onStartCommand takes no further step for it.
     */
    final static String ACTION_START = "com.valnenia.alnas.AudioCache.action.START";
    /**
     * Extra keys shared with the helper services. The package-private keys are the ones those
     * helpers also read or send back.
     */
    static final String EXTRA_FROM_URI = "com.valnenia.alnas.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.valnenia.alnas.extra.TO_PATH";
    /**
     * onStartCommand reads this from a DOWNLOAD request to decide whether to skip the cache check,
     * but the FileDownloader request always carries false.
     */
    static final String EXTRA_OVERWRITE = "com.valnenia.alnas.extra.OVERWRITE";
    static final String EXTRA_ACCEPT_HEADER = "com.valnenia.alnas.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valnenia.alnas.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.valnenia.alnas.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.valnenia.alnas.extra.AUTOPLAY";
    private static final String EXTRA_STATUS = "com.valnenia.alnas.extra.STATUS";
    private static final String EXTRA_FILE = "com.valnenia.alnas.extra.FILE";
    /**
     * Names the cache file a download belongs to. The downloader's reply carries it back, and
     * FileDownloaderReceiver compares it with currentFilename to route the result.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valnenia.alnas.extra.AUDIO_CACHE_FILENAME";
    final static String EXTRA_FILENAME = "com.valnenia.alnas.extra.FILENAME";
    final static String EXTRA_ERROR_MESSAGE = "com.valnenia.alnas.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.valnenia.alnas.extra.TIMESTAMP";
    static final String EXTRA_KEY = "com.valnenia.alnas.extra.KEY";
    static final String EXTRA_PATH = "com.valnenia.alnas.extra.PATH";
    static final String EXTRA_PROGRESS_BYTES = "com.valnenia.alnas.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.valnenia.alnas.extra.TOTAL_BYTES";
    /**
     * Set by the loader on its replies. In a LOADED reply it selects the adopt-and-delete path; in
     * FILE_NOT_FOUND and ERROR replies it makes the receiver act without broadcasting.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.valnenia.alnas.extra.MERGE_AND_DELETE";
    /**
     * Sent to AudioCacheUpdater by setDownloadedInCache when a finished download belongs to a
     * cache file other than the current one.
     */
    static final String ACTION_SET_DOWNLOADED =
            "com.valnenia.alnas.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_DOWNLOAD =
            "com.valnenia.alnas.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.valnenia.alnas.extra.ONLY_IF_CHANGED";
    private static final String ACTION_DELETE =
            "com.valnenia.alnas.AudioCache.action.DELETE";
    private final static String ACTION_BROADCAST_DOWNLOADED =
            "com.valnenia.alnas.AudioCache.broadcast.DOWNLOADED";
    private final static String ACTION_BROADCAST_DOWNLOADING =
            "com.valnenia.alnas.AudioCache.broadcast.DOWNLOADING";
    private final static String ACTION_BROADCAST_DELETED =
            "com.valnenia.alnas.AudioCache.broadcast.DELETED";
    private final static String ACTION_BROADCAST_CANCELLED =
            "com.valnenia.alnas.AudioCache.broadcast.CANCELLED";
    private final static String ACTION_BROADCAST_ERROR =
            "com.valnenia.alnas.AudioCache.broadcast.ERROR";
    private final static String ACTION_BROADCAST_STATUS_CHANGE =
            "com.valnenia.alnas.AudioCache.broadcast.STATUS_CHANGE";
    final static String ACTION_FROM_AUDIOCACHESAVER_CANCELLED =
            "com.valnenia.alnas.AudioCacheSaver.broadcast.CANCELLED";
    final static String ACTION_FROM_AUDIOCACHESAVER_ERROR =
            "com.valnenia.alnas.AudioCacheSaver.broadcast.ERROR";
    final static String ACTION_FROM_AUDIOCACHESAVER_SAVED =
            "com.valnenia.alnas.AudioCacheSaver.broadcast.SAVED";
    final static String ACTION_FROM_AUDIOCACHELOADER_LOADED =
            "com.valnenia.alnas.AudioCacheLoader.broadcast.LOADED";
    private final static String ACTION_BROADCAST_LOADED =
            "com.valnenia.alnas.AudioCache.broadcast.LOADED";
    final static String ACTION_FROM_AUDIOCACHELOADER_FILE_NOT_FOUND =
            "com.valnenia.alnas.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    final static String ACTION_FROM_AUDIOCACHELOADER_ERROR =
            "com.valnenia.alnas.AudioCacheLoader.broadcast.ERROR";
    private final static String ACTION_FROM_AUDIOCACHELOADER_CANCELLED =
            "com.valnenia.alnas.AudioCacheLoader.broadcast.CANCELLED";
    /**
     * Obtained in onCreate; every receiver registration and outgoing broadcast goes through it, so
     * all traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * An empty name means no cache file is selected. It serves as the fallback name for save and
     * load requests, and it tags each download so replies can be matched to a map.
     */
    String currentFilename = "";
    /**
     * Holds the URIs of downloads counted in activeDownloads. It is null whenever empty, so every
     * reader checks for null first; as a set, adding the same URI twice keeps one entry.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight. startSaver will not start a second save under the same name, and
     * the saver receiver ignores replies for any other name until this is cleared.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight. loadFile skips a repeat request for it, and the loader receiver
     * clears it on a matching reply.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver loads this name after the pending save ends, whatever the
     * outcome, and then clears it.
     */
    private String pendingLoadName = "";
    /**
     * Time of the last confirmed save, set when the saver reports success.
     */
    private long lastSaveTime;
    /**
     * Set on every status change and successful load. For example, activity at 1000 ms and a save
     * at 900 ms make isChangedSinceSave true.
     */
    private long lastActivityTime;
    /**
     * Every map this service adopts gets this listener, which turns the map's delete results into
     * a DELETED broadcast or an error broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String fromUri, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed. onCreate replaces it if it is null or the shared
     * EMPTY map, and only onCreate installs the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    private static final String LOG_TAG = "AudioCacheService";
    /**
     * The preferences file takes its name from the log tag.
     */
    private static final String PREFS_NAME = LOG_TAG;
    /**
     * markNotFound stores a true flag under this prefix plus the file name, so each file gets its
     * own key.
     */
    private final static String KEY_NOT_FOUND = "notfound_";
    /**
     * Created lazily as a ConcurrentHashMap. Being static, it is shared by every instance of the
     * service and keeps its entries after onDestroy, which clears only the instance field.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Incremented once for each download shown in the foreground notification and decremented in
     * finishDownload. It is reset to zero whenever it drops to or below zero.
     */
    private int activeDownloads;
    /**
     * Optional second listener that statusListener calls after its own broadcast; it is skipped
     * while null.
     */
    private CacheStatusListener externalListener;
    /**
     * Installed as the statusListener of every map this service adopts.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.CacheItemStatus status) {
            // The timestamp is stored before anything else, so any status change makes the next
            // isChangedSinceSave check true.
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Each receiver is null while unregistered. onCreate registers only the null ones, and
     * onDestroy unregisters the non-null ones and nulls them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Returns the text after the last '/', or else after the last '\\', or else the whole string;
     * null gives "". For example, "/a/b/song.mp3" gives "song.mp3", and "a/b\\c" gives "b\\c"
     * because the slash is checked first.
     */
    static String fileNameOf(final String pathOrUri) {
        if (pathOrUri == null) {
            return "";
        } else {
            int idx = pathOrUri.lastIndexOf('/');
            if (idx < 0) {
                idx = pathOrUri.lastIndexOf('\\');
            }
            if (idx >= 0) {
                return pathOrUri.substring(idx + 1);
            } else {
                return pathOrUri;
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The channel id "audio_cache"
        // must match the id given to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the download notification channel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel is kept quiet: hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Guards against a missing map or the shared EMPTY map, so the service always starts with
        // a map it owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // The field initializer passes only the delete listener, so status changes reach this
        // service only after this assignment.
        cacheMap.statusListener = statusListener;
        // Every category on an incoming intent must appear in the filter. Adding CATEGORY_DEFAULT
        // to each filter lets senders that set it, as this service's own broadcasts do, still
        // match.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_FROM_FILEDOWNLOADER_DOWNLOADED);
            filter.addAction(ACTION_FROM_FILEDOWNLOADER_DOWNLOADING);
            filter.addAction(ACTION_FROM_FILEDOWNLOADER_PROGRESS);
            filter.addAction(ACTION_FROM_FILEDOWNLOADER_CANCELLED);
            filter.addAction(ACTION_FROM_FILEDOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_FROM_AUDIOCACHESAVER_SAVED);
            filter.addAction(ACTION_FROM_AUDIOCACHESAVER_CANCELLED);
            filter.addAction(ACTION_FROM_AUDIOCACHESAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, filter);
            // Registering the saver receiver also resets the save-in-flight name, so a fresh
            // instance does not wait for a reply meant for an earlier one.
            pendingSaveName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_FROM_AUDIOCACHELOADER_LOADED);
            filter.addAction(ACTION_FROM_AUDIOCACHELOADER_FILE_NOT_FOUND);
            filter.addAction(ACTION_FROM_AUDIOCACHELOADER_CANCELLED);
            filter.addAction(ACTION_FROM_AUDIOCACHELOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, filter);
            // For the same reason, no load is marked as in flight when the loader receiver is
            // registered.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_FROM_UPDATER_SAVED);
            filter.addAction(ACTION_FROM_UPDATER_CANCELLED);
            filter.addAction(ACTION_FROM_UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent's action string, so an action that matches none of the branches
        // is ignored.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current file. If both are empty,
            // startSaver receives an empty or null name and starts nothing.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            // With this flag set, the save runs only when activity is newer than the last
            // confirmed save.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Passes the request's options straight to downloadWithOptions. The autoplay
            // PendingIntent may be absent, in which case null is passed.
            downloadWithOptions(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            // Any result is reported through broadcasts, not through the return value.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Uses the same fallback to the current file name as the save branch.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            // A load of another file makes it the current one; its LOADED then adopts the map.
            if (fileName == null || fileName.equals(currentFilename)) {
                // A null name reaches loadFile, which ignores it; a match with the current name
                // reloads into the current map.
                loadFile(fileName);
            } else {
                // Passed false because no file has been loaded yet, so an existing registered map
                // is adopted without merging.
                switchToFile(fileName, false);
            }
        }
        // The system will not recreate the service after killing it unless start intents are still
        // pending, so onStartCommand always receives a real intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the save below, so no helper reply reaches this instance
        // once destruction has begun.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // backup the cache if necessary
        saveIfChanged();
        // The save above must come first, because startSaver reads cacheMap and registers it by
        // name. The map stays reachable through the static registry, so its listeners are detached
        // to stop it from calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Used when a finished download belongs to another cache file. All three strings must be
     * non-empty, or nothing happens. Every extra from the downloader broadcast, including any
     * autoplay flag and intent, is copied first, and then the file, key and path entries are set
     * explicitly.
     */
    private void setDownloadedInCache(final String targetCacheFileName, final String fromUri,
                                      final String toPath, final Intent intent) {
        if (targetCacheFileName != null && !targetCacheFileName.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            final Intent serviceIntent = new Intent(ACTION_SET_DOWNLOADED,
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if (intent != null) {
                serviceIntent.putExtras(intent.getExtras());
            }
            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, targetCacheFileName);
            serviceIntent.putExtra(EXTRA_KEY, fromUri);
            serviceIntent.putExtra(EXTRA_PATH, toPath);
            // Starting AudioCacheUpdater as a foreground service lets it run while the app is in
            // the background on Android O and later.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Each call counts one more active download. All downloads share one notification id, so
     * repeated calls update a single notification.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only the last finishing download stops the foreground state and triggers the save, so every
     * counted start must end in exactly one call here.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            // we finished all downloads
            // okay to stop the foreground service and save cache
            activeDownloads = 0;
            // save the cache if it changed
            saveIfChanged();
            // stop the download notification
            stopForeground(true);
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save under that name is already
     * in flight. The map is registered under the name before the saver starts, because the saver's
     * intent carries only the name.
     */
    private void startSaver(final String fileName, final AudioCacheMap fromMap) {
        if (fileName != null && fileName.length() > 0 && fromMap != null &&
                !fileName.equals(pendingSaveName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, fromMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            pendingSaveName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Drops the set once it is empty, so that isPending and the receivers see null and not an
     * empty set.
     */
    private void removePendingDownload(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The set is created on first use.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            // allocated lazily
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Always saves the active map, under whatever name the caller gives.
     */
    final void saveCache(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT, so receivers whose filters include that
     * category will match.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The deleted file's path travels under EXTRA_TO_PATH, the same key the download broadcasts
     * use.
     */
    final void broadcastDeleted(final String fromUri, final String fromPath) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, fromPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty file extra and no message. Listeners cannot tell which
     * item failed, so the message-carrying variant is used whenever a message exists.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, so listeners compare against the CacheItemStatus
     * names.
     */
    private void broadcastStatusChange(final String fromUri, final CacheItem.CacheItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    /** CACHE MANAGEMENT **/

    public static AudioCacheMap findMap(final String fileName) {
        // Returns null for an empty name, before any map has been registered, or for a name with
        // no entry.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Registering a null map removes that name's entry. An empty or null name is ignored, and the
     * registry is created on first use.
     */
    public static void registerMap(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * apply() writes asynchronously, so a read straight after may still find the old value in the
     * file but not in memory.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles a LOADED reply flagged for merge-and-delete. The file must be non-empty, differ from
     * the current one and have a registered map, or nothing changes and false is returned. When it
     * succeeds, the loaded map becomes the active map under the current name, and its file is
     * deleted, flagged as not found and removed from the registry.
     */
    private boolean mergeAndDelete(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            // locate the registered map
            final AudioCacheMap deleteMap = findMap(filename);
            if (deleteMap != null) {
                // adopt the map, merging the current one into it, and register it
                deleteMap.deleteListener = mapListener;
                deleteMap.statusListener = statusListener;
                // The merge is skipped when the loaded map is already the active one or no active
                // map exists.
                if (deleteMap != cacheMap && cacheMap != null) {
                    deleteMap.mergeInto(cacheMap);
                }
                cacheMap = deleteMap;
                // The adopted map is filed under the current name, because that name stays current
                // after the merge.
                registerMap(currentFilename, cacheMap);
                // delete the file itself
                final File file = getFileStreamPath(filename);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is not used, so the return value and broadcasts are the
                    // same whether or not the file is removed.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(final boolean success) {
                        }
                    }).execute(new String[] {filePath});
                }
                // mark file as not found
                markNotFound(this, filename);
                // unregister the cache
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    // After this removal, findMap(filename) returns null, so a second merge
                    // request for the same file returns false.
                    cacheMaps.remove(filename);
                }
                // success
                return true;
            }
        }
        return false;
    }

    ///// MAP SWITCHING

    final void switchToFile(final String fileName, final boolean isFileLoaded) {
        // Two cases. An unknown name gets a fresh registered map and a load request; a name
        // already in the registry has its map adopted, and the old map's contents are merged in
        // only when a file was just loaded. In both cases the name becomes current.
        AudioCacheMap switchMap = findMap(fileName);
        if (switchMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            // The load runs after the fresh map is registered and made active, so when LOADED
            // arrives for this name the receiver finds it current and calls switchToFile again
            // with a loaded file.
            loadFile(fileName);
        } else {
            switchMap.deleteListener = mapListener;
            switchMap.statusListener = statusListener;
            if (isFileLoaded && cacheMap != null && switchMap != cacheMap) {
                switchMap.mergeInto(cacheMap);
            }
            cacheMap = switchMap;
        }
        currentFilename = fileName;
    }

    /**
     * A request for the name already loading is dropped, which prevents two loaders from running
     * for one file. loadingFilename is cleared only by the loader receiver.
     */
    final void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFilename = fileName;
            startService(intent);
            // A direct load of the queued name satisfies the queue, so the saver receiver will not
            // load it a second time.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    ///// DOWNLOADER

    public final boolean download(final String fromUri) {
        // Downloads with the cache check on, no autoplay and no autoplay intent.
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadWithOptions(final String fromUri,
                                             final boolean overwrite,
                                             final boolean autoplay,
                                             final PendingIntent autoplayIntent) {
        // A URI already downloading returns true at once without a second request, so it never
        // adds to activeDownloads twice.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // A cache hit counts only when the recorded file still exists. If the file is
                // missing, control falls through and the item is downloaded again.
                if (cacheMap.isCached(fromUri)) {
                    final String toPath = cacheMap.getFilePath(fromUri);
                    final File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
            }
            // With no storage available, false is returned and the item's status is left
            // unchanged.
            if (StorageUtils.isStorageAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                final File dirFile = new File(cacheMap.getDirectory());
                // mkdirs returns false if the directory already exists; the result is not checked.
                dirFile.mkdirs();
                final String computedFilename = cacheMap.computeFileName(fromUri);
                // The path sent below is read back from the map after the computed name is stored,
                // so the downloader writes to whatever path the map builds from that name.
                cacheMap.setFilePath(fromUri, computedFilename);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The tag is fixed at request time. If the current file changes before the reply
                // arrives, the receiver treats the result as belonging to another cache file.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // never overwrite an existing file
                intent.putExtra(EXTRA_OVERWRITE, false);
                // Replies typed text/html are listed as unacceptable for the downloader.
                final ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);
                // The count goes up before the downloader starts and the URI is marked pending
                // right after. A reply that arrives later finds both in place, so finishDownload
                // balances this increment.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    ///// FILE DELETER

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true for any cached URI while storage is available, even when no path is
        // recorded or the delete later fails; the outcome is reported through broadcasts.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                StorageUtils.isStorageAvailable() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // delete file and remove path from CacheItem
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // The callback runs after the delete task finishes and reads the
                            // cacheMap field then. If the active map was switched in the meantime,
                            // the flag and status are written to the new map.
                            if (success) {
                                // remove the file path
                                cacheMap.setFlag(fromUri, false);
                                // the status change triggers a broadcast
                                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                // also broadcast the deletion
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[] {path});
                } else {
                    // remove the file path
                    cacheMap.setFlag(fromUri, false);
                    // the status change triggers a broadcast
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    //// CACHE CONTROL

    private boolean isChangedSinceSave() {
        // Example: a status change at 5000 ms after a save confirmed at 4000 ms makes this true;
        // with no activity since, it stays false.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves under the current name, so it does nothing while no file is current.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    //// NOTIFICATION HELPERS

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. setContentText and setProgress change this shared builder, so
        // each new notification carries the last text and progress set.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** External Interface **/

    public final CacheItem getItem(final String fromUri) {
        // After onDestroy the map is null, and these accessors return empty values instead of
        // throwing.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final String getItemFileName(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    public final String getItemFilePath(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void setItemSize(final String fromUri, final int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, size);
        }
    }

    public final void setItemFlag(final String fromUri, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    public final void setItemStatus(final String fromUri, final CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemStatusForSize(final String fromUri, final int size, final CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final boolean exists(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    ///// INNER CLASSES

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Routes each downloader reply to the active map when the reply is tagged with the current
         * file or the map already holds the URI. Only downloads that are current or pending are
         * counted off with finishDownload.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String targetCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the reply has no tag or the tag names another file.
            final boolean isCurrentCacheFilename = (targetCacheFileName != null &&
                    targetCacheFileName.equals(currentFilename));
            if (ACTION_FROM_FILEDOWNLOADER_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A reply for another file is still applied here if the active map already has the
                // URI.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFilename ||
                                AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marks the URI pending even if the request came from elsewhere, so a later
                    // finished or failed reply for it counts off one download.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if (ACTION_FROM_FILEDOWNLOADER_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFilename ||
                            AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the DOWNLOADED status, so a listener reacting to
                        // the status already sees the item flagged.
                        AudioCacheService.this.cacheMap.setFlag(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        final boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (isAutoplay) {
                            // send the autoplay intent if one was provided
                            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // This must be computed before removePendingDownload, which would make
                        // isPending false and skip finishDownload.
                        final boolean isCountedDownload = isCurrentCacheFilename ||
                                isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isCountedDownload) {
                            finishDownload();
                        }
                    }
                    // Runs whether or not the active map accepted the result, so the file named in
                    // the tag also records the download through the updater.
                    if (!isCurrentCacheFilename) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        setDownloadedInCache(targetCacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            if (ACTION_FROM_FILEDOWNLOADER_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFilename ||
                                AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // The byte counts are cast to int for the progress bar. For example, 512000 of
                    // 2048000 shows a quarter-filled bar, and a total of 0 gives a bar with no
                    // range.
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    final String filename = (toPath != null ? fileNameOf(toPath) : "");
                    final Notification notification =
                            getNotificationBuilder().setContentText(filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                    // Uses the foreground notification's id, so progress replaces the content of
                    // the notification that showForegroundNotification posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if (ACTION_FROM_FILEDOWNLOADER_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFilename ||
                                AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    // Only counted downloads end here, so a cancel for an untracked URI does not
                    // reduce activeDownloads.
                    if (isCurrentCacheFilename || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
            if (ACTION_FROM_FILEDOWNLOADER_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFilename ||
                                AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    final String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message is forwarded with its URI; otherwise the generic error
                    // is sent.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMsg);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCacheFilename || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Ignores replies whose name differs from pendingSaveName. Every matching reply, whether
     * saved, cancelled or failed, clears the name and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_FROM_AUDIOCACHESAVER_SAVED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // The save time is the moment the reply arrives, so any activity stamped
                    // before then no longer counts as a change.
                    updateLastSaveTime();
                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    // The load is started after pendingSaveName is cleared, so a queued load never
                    // runs while this save is still marked in flight.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if (ACTION_FROM_AUDIOCACHESAVER_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if (ACTION_FROM_AUDIOCACHESAVER_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A merge-flagged reply is handled by mergeAndDelete; otherwise a
     * result is applied only while its file is still current, and failures are reported only for
     * the file marked as loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_FROM_AUDIOCACHELOADER_LOADED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // This path neither checks loadingFilename nor clears it.
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // merge the map and delete the file
                        if (mergeAndDelete(fileName)) {
                            // A successful merge counts as activity, so the merged map is saved
                            // again the next time saveIfChanged runs.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // Passing true merges the active map into the loaded one when they differ,
                        // so items added before the load arrived are kept.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            } else if (ACTION_FROM_AUDIOCACHELOADER_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if (ACTION_FROM_AUDIOCACHELOADER_FILE_NOT_FOUND.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge request the missing file is only recorded, and loadingFilename is
                // left unchanged.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // record it, then don't broadcast anything
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if (ACTION_FROM_AUDIOCACHELOADER_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge requests are not broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
                        fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belong to other cache files. Only URIs
     * still pending are counted off with finishDownload.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ACTION_FROM_UPDATER_SAVED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);
                    final boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay flag and intent can arrive here because setDownloadedInCache
                    // copied the downloader's extras into the updater request.
                    if (isAutoplay) {
                        // send the autoplay intent if one was provided
                        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a pending URI also ends a counted
                    // download.
                    final boolean isCountedDownload = isPending(fromUri);
                    if (isCountedDownload) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if (ACTION_FROM_UPDATER_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled and failed updates send no broadcast of their own; they only
                    // release the counted download.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if (ACTION_FROM_UPDATER_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }
}
