/*
 * Keeps per-URL download state (status, progress, a flag and a file path) in an access-ordered
 * map, so every lookup through get moves that entry to the most recent end. Setters create entries
 * on demand and then trim the oldest past the size limit, deleting their files and telling the
 * delete listener. Status changes go to the status listener. Entries round-trip through JSON in
 * recency order, and mergeFrom folds in another map's entries.
 */
package com.quatelor;

import android.net.Uri;
import android.os.Environment;

import com.quatelor.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of audio files keyed by the track URL. It holds at most {@code size} entries; past that
 * the least recently used entry goes, and its file is deleted.
 */
public class AudioCacheMap {

    /**
     * Called after the file delete of an evicted entry has been tried; success is the result of
     * File.delete.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0, obtain evicts any entry it creates at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int size;
    /**
     * Access order (the third argument, true) makes iteration run from least to most recently
     * used, which evict and writeTo rely on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the existing item or puts a new one. A new one can push the count past size, so
     * evict runs right after the put; with size 0 the new item itself is evicted and returned
     * detached from the map.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the size, deleting their files.
     */
    private void evict() {
        // Entries are collected first and removed afterwards, because removing through the map
        // while iterating its entry set would fail. Example: with size 2 and 3 items the loop
        // stops after one entry, since 3 - 1 is no longer above 2.
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() - evicted.size() > size && iterator.hasNext()) {
            evicted.add(iterator.next());
        }
        for (Map.Entry<String, CacheItem> entry : evicted) {
            items.remove(entry.getKey());
            String path = entry.getValue().path;
            // An entry without a path has no file, so neither the delete nor the listener runs for
            // it.
            if (path != null && path.length() > 0) {
                boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), path, success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItemStatus status) {
        // Copied to a local so that the null check and the call see the same listener even if
        // another thread changes the field.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatus(String key, CacheItemStatus status) {
        obtain(key).status = status;
        notifyStatus(key, status);
    }

    public void setProgressAndStatus(String key, int percent, CacheItemStatus status) {
        CacheItem item = obtain(key);
        item.progress = percent;
        item.status = status;
        notifyStatus(key, status);
    }

    /**
     * Unlike setProgressAndStatus, this sends no status notification.
     */
    public void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gives CacheItem.empty() and is not added, so reading never evicts; a hit still
     * counts as a use and moves the entry to the recent end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Needs both the flag and a non-empty path; a path alone does not count as cached.
     */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.flag && item.path != null && item.path.length() > 0;
    }

    public String getPath(String key) {
        String path = getItem(key).path;
        return path != null ? path : "";
    }

    /**
     * Example: a path ending in /music/b.mp3 gives b.mp3; an item with no path gives an empty
     * name.
     */
    public String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * The cache directory and the URL's last path segment.
     */
    public String createPath(String key) {
        // Example: a key whose last path segment is b.mp3 maps to b.mp3 inside getDirectory().
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Adds the entries of the other map that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is locked only while its entries are copied, and that lock is released
        // before this map is locked, so two maps merging into each other never hold both locks.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Keys already here keep their own item. Added keys share the same CacheItem
                // object with the other map and enter as most recently used.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // Eviction after the merge drops the least recently used entries of the combined map,
            // and those can be this map's own.
            evict();
        }
    }

    /**
     * Replaces the entries with those read from JSON.
     */
    public void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream; the whole stream is buffered before any parsing.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        try {
            // The text is parsed before the lock is taken, so input that is not valid JSON throws
            // before the existing entries are cleared.
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                items.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    // A missing or unknown status name throws and becomes an IOException below.
                    // Progress, flag and path default to 0, false and an empty string when absent.
                    item.status = CacheItemStatus.valueOf(object.getString("status"));
                    item.progress = object.optInt("progress");
                    item.flag = object.optBoolean("flag");
                    item.path = object.optString("path");
                    // Entries are put in file order, and writeTo writes least recent first, so
                    // recency order survives a save and load; a repeated key keeps its last item.
                    items.put(object.getString("key"), item);
                }
                // A file written under a larger size limit is trimmed here, which deletes the
                // files of its oldest entries.
                evict();
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the entries as JSON, least recently used first.
     */
    public void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("flag", item.flag)
                            .put("path", item.path));
                }
            }
            // The JSON is built under the lock, but the bytes are written to the stream only after
            // the lock is released.
            out.write(new JSONObject().put("items", array).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
