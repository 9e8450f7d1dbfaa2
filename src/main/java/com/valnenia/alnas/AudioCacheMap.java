/*
 * Keeps the audio cache index in memory as an insertion-ordered map from source URL to CacheItem,
 * bounded by a capacity fixed at construction. Reads and edits go through synchronized methods, so
 * one map can be shared by the service, its bound callers and the worker services. Setters create
 * the item on first use. An add that overflows the capacity evicts the eldest entry and deletes
 * its cached file in the background. write and read carry the same map through a binary index
 * file.
 */
package com.valnenia.alnas;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per URL, in the order the URLs were added. Past its capacity the
 * eldest item is dropped; if its file was cached, that file is deleted and deleteListener told.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With capacity 0, every item added is dropped again at once, so this map never holds an
     * entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final String DIRECTORY = "/Android/data/com.valnenia.alnas/cache/audio/";
    public CacheStatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Every access happens under this map's lock, except while read fills a map that no one else
     * holds yet.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion, and insertion order, not access order, decides
                // the eldest. With capacity 3 holding a, b and c, adding d makes the size 4, so a
                // is dropped, and its file is deleted if a was cached.
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), getDirectory() + eldest.getValue().fileName);
                }
                return true;
            }
        };
    }

    /**
     * The deletion runs as an AsyncTask, so the map lock is not held while the disk is touched.
     * deleteListener is read when the result arrives on the main thread, not when the task starts.
     */
    private void deleteFile(final String fromUri, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleteResult(final boolean success) {
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(fromUri, path, success);
                }
            }
        }).execute(path);
    }

    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    ///// ITEMS

    public synchronized boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(final String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * For an unknown URL this returns a fresh item that is not stored, so editing it changes
     * nothing in the map.
     */
    public synchronized CacheItem getItem(final String fromUri) {
        return hasItem(fromUri) ? items.get(fromUri) : CacheItem.empty();
    }

    public String getFileName(final String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * The cache folder plus the item's file name, or "" while it has none.
     */
    public String getFilePath(final String fromUri) {
        final String fileName = getFileName(fromUri);
        return fileName.isEmpty() ? "" : getDirectory() + fileName;
    }

    /**
     * Keeps only the file name of the path: the file always lives in the cache folder.
     */
    public synchronized void setFilePath(final String fromUri, final String path) {
        item(fromUri).fileName = AudioCacheService.fileNameOf(path);
    }

    /**
     * The cache folder on external storage, ending with a separator.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + DIRECTORY;
    }

    /**
     * The last segment of the URL's path (or "audio"), numbered before its extension until
     * neither a file in the cache folder nor another item has that name.
     */
    public synchronized String computeFileName(final String fromUri) {
        String name = AudioCacheService.fileNameOf(Uri.parse(fromUri).getPath());
        if (name.isEmpty()) {
            name = "audio";
        }
        // A dot counts as an extension only when it is not the first character. song.mp3 gives dot
        // 4 and song-1.mp3, while audio or .mp3 get the number at the end, as audio-1 or .mp3-1.
        final int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String fileName = name;
        for (int number = 1; isTaken(fileName, fromUri); number++) {
            fileName = name.substring(0, dot) + "-" + number + name.substring(dot);
        }
        return fileName;
    }

    /**
     * A name is taken by a file already on disk or by another URL's item. The URL's own item is
     * skipped, so recomputing for it returns its current name.
     */
    private boolean isTaken(final String fileName, final String fromUri) {
        if (new File(getDirectory() + fileName).exists()) {
            return true;
        }
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFlag(final String fromUri, final boolean flag) {
        item(fromUri).cached = flag;
    }

    public synchronized void setSize(final String fromUri, final int size) {
        item(fromUri).size = size;
    }

    public synchronized void setStatus(final String fromUri, final CacheItem.CacheItemStatus status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * The size is set before setStatus, so the status listener already sees it.
     */
    public synchronized void setSizeAndStatus(final String fromUri, final int size,
                                              final CacheItem.CacheItemStatus status) {
        item(fromUri).size = size;
        setStatus(fromUri, status);
    }

    /**
     * Folds the other map's items into this one; where both hold a URL, the other's item wins.
     */
    public synchronized void mergeInto(final AudioCacheMap other) {
        // Locks this map, then the other. The CacheItem objects are put by reference, so both maps
        // share them afterwards; new URLs go to the end and may evict this map's eldest entries.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    ///// INDEX FILE

    synchronized void write(final File file) throws IOException {
        // The layout is an int count, then for each item the URL, file name, size, cached flag and
        // status name, in insertion order. writeUTF throws UTFDataFormatException, an IOException,
        // for a string over 65535 encoded bytes.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Reads a file written by write into a new map with no listeners.
     */
    static AudioCacheMap read(final File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // A zero or negative count yields an empty map. Items go in through item, so a
            // repeated URL overwrites the earlier entry, and more entries than the default
            // capacity evict the eldest while reading, deleting their cached files.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            }
        }
        return map;
    }
}
