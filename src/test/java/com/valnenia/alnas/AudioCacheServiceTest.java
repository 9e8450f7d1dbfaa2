/*
 * Exercises AudioCacheService end to end under Robolectric. Commands go straight to
 * onStartCommand, bound calls go through the binder, and every worker service the app starts is
 * run by hand, so each test controls when downloads, saves and loads happen. A loopback HTTP
 * server serves the downloads, and a local receiver records each AudioCache broadcast for await to
 * find. Job tests check broadcasts and files, and rule tests check AudioCacheMap directly.
 */
package com.valnenia.alnas;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.valnenia.alnas.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.valnenia.alnas.CacheItem.CacheItemStatus.ERROR;
import static com.valnenia.alnas.CacheItem.CacheItemStatus.QUEUED;
import static com.valnenia.alnas.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs AudioCacheService as Android would: the test does the host's part of starting each worker
 * service that it asks for, and hears it through LocalBroadcastManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the body of every response, whatever the path or status.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every AudioCache broadcast received, in arrival order. await scans all of it, so a
     * loop that reuses an action clears it first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted so downloads are allowed; one test unmounts it to see
        // them refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        // The workers add CATEGORY_DEFAULT to each broadcast, and a filter matches only intents
        // whose categories it lists.
        for (final String name : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction("com.valnenia.alnas.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but not started; each test starts it through command or calls its
        // methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Port 0 takes any free port on the loopback address, and url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths starting /page answer HTML and paths starting /missing answer 404, both still
            // carrying the eight audio bytes. Anything else answers audio/mpeg with 200.
            final boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            final boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(missing ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroying the service and unregistering the receiver keep broadcasts from one test out
        // of the next.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    ///// HELPERS

    private String url(final String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    private static Intent action(final String name) {
        return new Intent("com.valnenia.alnas.AudioCache.action." + name);
    }

    private static String extra(final String name) {
        return "com.valnenia.alnas.extra." + name;
    }

    /**
     * Calls onStartCommand directly with start id 1, then drains the main looper so that work
     * posted there, such as broadcasts, is done before the caller asserts.
     */
    private void command(final Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds. It idles the main looper before
     * each check so that results the worker threads posted there are delivered.
     */
    private static void awaitTrue(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Returns the last matching broadcast in the list, not the first.
     */
    private Intent await(final String name) throws Exception {
        final String action = "com.valnenia.alnas.AudioCache.broadcast." + name;
        final Intent[] found = new Intent[1];
        awaitTrue(() -> {
            for (final Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Builds the service class the intent names and runs onCreate and onStartCommand. An
     * IntentService then works on its own thread, so its results must be awaited.
     */
    private static void run(final Intent intent) throws Exception {
        final Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * The host's part: waits for the next service that the app starts, then creates and starts it.
     */
    private Intent runNextService() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedService takes the intent off Robolectric's record of started services;
        // Robolectric never runs those services itself.
        awaitTrue(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        run(next[0]);
        return next[0];
    }

    /**
     * Records fromUri as cached in the service's map, with a file that can be deleted or, a folder
     * that is not empty, one that can't.
     */
    private File cachedFile(final String fromUri, final boolean deletable) throws Exception {
        service.cacheMap.setFilePath(fromUri, AudioCacheService.fileNameOf(fromUri));
        service.cacheMap.setFlag(fromUri, true);
        final File file = new File(service.getItemFilePath(fromUri));
        file.getParentFile().mkdirs();
        // assertTrue fails if the file or folder was left over. A folder with a child cannot be
        // removed by File.delete, which gives the undeletable case.
        assertTrue(deletable ? file.createNewFile() : new File(file, "inside").mkdirs());
        return file;
    }

    ///// JOBS

    @Test
    @SuppressWarnings("unchecked")
    public void startAndBindHandOutTheApiWhoseChangesAreBroadcast() throws Exception {
        final String uri = "http://example.invalid/a.mp3";
        // The service is started, then bound as a client would bind it, and the binder's object is
        // used as the API.
        command(action("START"));
        final CacheServiceApi api = ((ServiceBinder<CacheServiceApi>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        api.setItemStatusForSize(uri, 42, QUEUED);
        // The status change arrives as STATUS_CHANGE, with the status name and the URL under FILE.
        final Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(extra("STATUS")));
        assertEquals(uri, change.getStringExtra(extra("FILE")));
        assertTrue(api.exists(uri));
        assertEquals(42, api.getItem(uri).getSize());
        assertFalse(api.isCached(uri));
        api.setItemSize(uri, 7);
        api.setItemFlag(uri, true);
        api.setItemStatus(uri, READY);
        assertEquals(7, api.getItem(uri).getSize());
        assertEquals(READY, api.getItem(uri).getStatus());
        assertTrue(api.isCached(uri));
        assertFalse(api.exists("http://example.invalid/b.mp3"));
        // No file path was ever set for this URL, so the path is empty.
        assertEquals("", api.getItemFilePath(uri));
        assertTrue(api.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void downloadStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
        final String uri = url("/song.mp3");
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with a PendingIntent asks for that intent to be sent once the file is stored.
        command(action("DOWNLOAD").putExtra(extra("FROM_URI"), uri)
                .putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay));
        // Right after the command, the item is QUEUED and the service is in the foreground, before
        // any worker runs.
        assertEquals(QUEUED, service.getItem(uri).getStatus());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs the download worker that the service started.
        runNextService();
        final Intent downloaded = await("DOWNLOADED");
        // DOWNLOADING came earlier, but await searches every broadcast received, so the order of
        // these waits does not matter.
        assertNotNull(await("DOWNLOADING"));
        final String path = service.getItemFilePath(uri);
        // The cache file takes its name from the URL's last path segment.
        assertEquals(service.getCacheDirectory() + "song.mp3", path);
        assertEquals(path, downloaded.getStringExtra(extra("TO_PATH")));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(DOWNLOADED, service.getItem(uri).getStatus());
        assertTrue(service.isCached(uri));
        // The autoplay PendingIntent was a broadcast with action play, so its sending shows up
        // among the app's broadcast intents.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The foreground state is dropped once no work is left.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() throws Exception {
        for (final String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            final String uri = url(path);
            // Cleared so that await cannot return the previous iteration's ERROR.
            broadcasts.clear();
            assertTrue(service.download(uri));
            runNextService();
            final Intent error = await("ERROR");
            assertEquals(uri, error.getStringExtra(extra("FILE")));
            // The HTML answer is refused by its content type and the 404 by its status; either
            // way, the message names the reason.
            assertTrue(error.getStringExtra(extra("ERROR_MESSAGE")),
                    error.getStringExtra(extra("ERROR_MESSAGE")).contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(ERROR, service.getItem(uri).getStatus());
            // No file is left behind in either case.
            assertFalse(new File(service.getItemFilePath(uri)).exists());
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
    }

    @Test
    public void cachedUrlAnswersAlreadyInCacheWithoutDownloading() throws Exception {
        final String uri = url("/cached.mp3");
        final File file = cachedFile(uri, true);
        // With the file already cached, no worker starts; ALREADY_IN_CACHE carries the existing
        // path, and the status stays READY.
        command(action("DOWNLOAD").putExtra(extra("FROM_URI"), uri));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(extra("TO_PATH")));
        assertEquals(READY, service.getItem(uri).getStatus());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download refuses at once and never enters the foreground.
        assertFalse(service.download(url("/song.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileOrReportsThatItCannot() throws Exception {
        final String uri = "http://example.invalid/gone.mp3";
        final File file = cachedFile(uri, true);
        command(action("DELETE").putExtra(extra("FROM_URI"), uri));
        assertEquals(uri, await("DELETED").getStringExtra(extra("FROM_URI")));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));

        final String stuckUri = "http://example.invalid/stuck.mp3";
        final File stuck = cachedFile(stuckUri, false);
        // deleteCachedFile returns true on taking the job. The failure arrives later as ERROR with
        // the path in its message, and the item stays cached.
        assertTrue(service.deleteCachedFile(stuckUri));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                await("ERROR").getStringExtra(extra("ERROR_MESSAGE")));
        assertTrue(service.isCached(stuckUri));
    }

    @Test
    public void saveWritesTheIndexAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        final String uri = "http://example.invalid/saved.mp3";
        service.setItemStatusForSize(uri, 9, DOWNLOADED);
        // A worker does the saving, so it is run and awaited before the file is read back.
        command(action("SAVE_CACHE").putExtra(extra("FILENAME"), "save.idx"));
        runNextService();
        assertEquals("save.idx", await("SAVED").getStringExtra(extra("FILENAME")));
        assertEquals(9, AudioCacheMap.read(app.getFileStreamPath("save.idx")).getItem(uri).getSize());
        // With nothing changed since the save, ONLY_IF_CHANGED starts no worker.
        command(action("SAVE_CACHE").putExtra(extra("FILENAME"), "save.idx")
                .putExtra(extra("ONLY_IF_CHANGED"), true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadMakesASavedIndexCurrentAndAMissingOneAnError() throws Exception {
        final String uri = "http://example.invalid/loaded.mp3";
        service.setItemStatusForSize(uri, 5, DOWNLOADED);
        service.saveCache("load.idx");
        runNextService();
        await("SAVED");
        // a new process: a new service instance, and no map registered yet
        controller.destroy();
        // Clears the registration, which outlives the service instance, so the load has to read
        // the file.
        AudioCacheService.registerMap("load.idx", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        assertFalse(service.exists(uri));

        // The load worker reads load.idx, and the service's items then come from it.
        command(action("LOAD_CACHE").putExtra(extra("FILENAME"), "load.idx"));
        runNextService();
        assertEquals("load.idx", await("LOADED").getStringExtra(extra("FILENAME")));
        assertEquals(5, service.getItem(uri).getSize());
        assertEquals(DOWNLOADED, service.getItem(uri).getStatus());

        // A missing index ends in ERROR.
        command(action("LOAD_CACHE").putExtra(extra("FILENAME"), "none.idx"));
        runNextService();
        assertNotNull(await("ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherIndexInAndRecordsAMissingOne() throws Exception {
        final String shared = "http://example.invalid/shared.mp3";
        final String other = "http://example.invalid/other.mp3";
        // A separate index is written straight to merge.idx and shares one URL with the service's
        // map.
        final AudioCacheMap otherMap = new AudioCacheMap(10, null);
        otherMap.setStatus(other, DOWNLOADED);
        otherMap.setStatus(shared, ERROR);
        final File otherFile = app.getFileStreamPath("merge.idx");
        otherMap.write(otherFile);
        service.setItemStatus(shared, READY);

        // The loader is run directly with MERGE_AND_DELETE, as if the service had asked for it.
        run(new Intent(app, AudioCacheLoader.class).putExtra(extra("FILENAME"), "merge.idx")
                .putExtra(extra("MERGE_AND_DELETE"), true));
        assertEquals("merge.idx", await("LOADED").getStringExtra(extra("FILENAME")));
        assertEquals(DOWNLOADED, service.getItem(other).getStatus());
        // Where both maps hold a URL, the service keeps its own item: shared stays READY, not
        // ERROR.
        assertEquals(READY, service.getItem(shared).getStatus());
        // The merged file is deleted after the merge, so the test waits for that.
        awaitTrue(() -> !otherFile.exists());

        run(new Intent(app, AudioCacheLoader.class).putExtra(extra("FILENAME"), "lost.idx")
                .putExtra(extra("MERGE_AND_DELETE"), true));
        // A missing file with MERGE_AND_DELETE is remembered in the service's preferences as
        // notfound_ followed by the file name.
        awaitTrue(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_lost.idx", false));
    }

    @Test
    public void downloadForAnIndexNoLongerCurrentIsRecordedInItsFile() throws Exception {
        final String uri = url("/late.mp3");
        // a.idx does not exist, so the load ends in ERROR, yet the download below is still
        // recorded for a.idx.
        command(action("LOAD_CACHE").putExtra(extra("FILENAME"), "a.idx"));
        runNextService();
        await("ERROR");
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.downloadWithOptions(uri, false, true, autoplay));
        // The download worker's intent is kept and run only after b.idx is loaded.
        final Intent download = shadowOf(app).getNextStartedService();
        command(action("LOAD_CACHE").putExtra(extra("FILENAME"), "b.idx"));
        runNextService();
        run(download);
        // Because a.idx is no longer current, the finished download starts AudioCacheUpdater
        // instead of changing the service's map.
        assertEquals(AudioCacheUpdater.class.getName(), runNextService().getComponent().getClassName());
        assertEquals(uri, await("DOWNLOADED").getStringExtra(extra("FROM_URI")));
        final AudioCacheMap indexA = AudioCacheMap.read(app.getFileStreamPath("a.idx"));
        assertTrue(indexA.isCached(uri));
        assertEquals(DOWNLOADED, indexA.getItem(uri).getStatus());
        // The current map, read for b.idx, has no entry for the URL.
        assertFalse(service.exists(uri));
        // Autoplay still fires for the late download.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theEldestItemPastTheCapacityIsDroppedWithItsFile() throws Exception {
        final String eldest = "http://example.invalid/eldest.mp3";
        final String stuck = "http://example.invalid/stuck.mp3";
        final File eldestFile = cachedFile(eldest, true);
        final File stuckFile = cachedFile(stuck, false);
        // Adds defaultCacheSize more URLs after eldest and stuck, two more than the capacity, so
        // both are evicted in order. With a capacity of 3, the order is eldest, stuck, 2; then 3
        // evicts eldest and 4 evicts stuck, leaving 2, 3 and 4.
        for (int i = 2; i <= AudioCacheService.defaultCacheSize() + 1; i++) {
            service.setItemStatus("http://example.invalid/" + i, READY);
        }
        assertEquals(eldest, await("DELETED").getStringExtra(extra("FROM_URI")));
        assertFalse(eldestFile.exists());
        // stuck is a folder that is not empty, so its deletion fails and is reported as ERROR, yet
        // its entry is gone.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuckFile.getPath()),
                await("ERROR").getStringExtra(extra("ERROR_MESSAGE")));
        assertFalse(service.exists(eldest));
        assertFalse(service.exists(stuck));
        assertTrue(service.exists("http://example.invalid/2"));
    }

    ///// RULES

    @Test
    public void computeFileNameGivesANameFreeInTheFolder() throws Exception {
        final AudioCacheMap map = service.cacheMap;
        // Another URL already owns song.mp3.
        map.setFilePath("http://example.invalid/x/song.mp3", "song.mp3");
        new File(map.getDirectory()).mkdirs();
        // song-1.mp3 is also taken, on disk.
        assertTrue(new File(map.getDirectory(), "song-1.mp3").createNewFile());
        // The query is not part of the path, and with song.mp3 and song-1.mp3 taken, the next
        // number is 2.
        assertEquals("song-2.mp3", map.computeFileName("http://example.invalid/y/song.mp3?v=1"));
        // The URL that owns song.mp3 gets its own name back.
        assertEquals("song.mp3", map.computeFileName("http://example.invalid/x/song.mp3"));
        // An empty last segment falls back to audio.
        assertEquals("audio", map.computeFileName("http://example.invalid/"));
    }
}
