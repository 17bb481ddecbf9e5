package com.telnevio.suaragereja;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used map of cache items by key (the remote uri) holding at most its capacity; an
 * item pushed out has its cached file deleted. Saved as a JSON array of items, least recently used
 * first, in an app-private file.
 */
public class AudioCacheMap {
    public interface RemovalCallback {
        // Called after the cached file of an evicted item is deleted, or failed to be.
        void onRemoved(String key, String path, boolean result);
    }

    /**
     * With capacity 0, each put evicts the entry it just added, so this map always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheController.StatusListener statusListener;
    volatile RemovalCallback removalCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, RemovalCallback removalCallback) {
        this.removalCallback = removalCallback;
        // Access order: get and put move an entry to the end, so iteration runs from least to most
        // recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Only runs after a put, so at most one entry is evicted per put, and only once
                // size exceeds capacity.
                if (size() <= capacity)
                    return false;
                final String key = eldest.getKey();
                final String path = eldest.getValue().path;
                // An item with no path, or whose file is already gone, is dropped without a delete
                // and without a callback.
                if (path.length() > 0 && new File(path).exists())
                    new FileDeleteTask(result -> {
                        // The callback is read when the delete finishes, so one set after the
                        // eviction is still reached.
                        final RemovalCallback callback = AudioCacheMap.this.removalCallback;
                        if (callback != null)
                            callback.onRemoved(key, path, result);
                    }).execute(path);
                return true;
            }
        };
    }

    // The item of the key, created READY when there is none.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Locks this map, then the other. Items are copied so the two maps never share one. Keys
     * already present are overwritten, and capacity still applies.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * containsKey does not count as an access, so this leaves the order unchanged, unlike the
     * getters.
     */
    synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    // A copy of the key's item, or an empty item when the key is not cached.
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Returns a copy so callers cannot change the map's item outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        // Null is stored as "", so path is never null. Empty means no local file.
        item(key).path = path != null ? path : "";
    }

    /**
     * The listener is called outside the lock so that it may call back into the map.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Read once, so a listener cleared concurrently cannot become null between the check and
        // the call.
        final CacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    // Sets the status together with the progress at which it is reached.
    void setStatusAt(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    // The cache folder under external storage.
    String getDirectory() {
        // For example, the external storage root plus
        // "Android/data/com.telnevio.suaragereja/files/audio_cache".
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    // The folder of the key's cached file, or an empty string when it has no path.
    String getItemDirectory(String key) {
        final String path = getPath(key);
        // For example, ".../audio_cache/song.mp3" gives ".../audio_cache".
        return path.length() > 0 ? new File(path).getParent() : "";
    }

    // A path in the cache folder that no file and no other item takes, named from the uri's file
    // name.
    synchronized String allocatePath(String uri) {
        // For example, ".../a/song.mp3" gives "song.mp3", and when that is taken, "song-1.mp3",
        // then "song-2.mp3". A name starting with its only dot keeps it in the base. A uri without
        // a path gives "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Both disk and items are checked, because a path given to an item may have no file yet.
        for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getPath();
    }

    /**
     * Callers hold the lock.
     */
    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values())
            if (item.path.equals(path))
                return true;
        return false;
    }

    // Writes the map to the app-private file of that name; when cancelled the file is left as it
    // was.
    void save(Context context, String filename, CancelSignal cancel) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Only building the array holds the lock. The file is written outside it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (cancel != null && cancel.isCancelled())
            return;
        final File file = context.getFileStreamPath(filename);
        // Written to a ".tmp" sibling and then renamed over the file, so a failed write leaves the
        // saved map as it was.
        final File temporary = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8")) {
            writer.write(array.toString());
        }
        if (!temporary.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }
}
