/*
 * Keeps per-uri cache records (state, progress, persistence, file name) in an access-ordered map
 * bounded by a capacity, and deletes a record's downloaded file from external storage when the
 * record is pushed out. Lookups through get, writes through item, and puts all refresh a record's
 * recency. Status changes are reported to statusCallback, and deletions the map makes by itself go
 * to deleteListener. toJson and fromJson turn the records into a JSON array and back;
 * AudioCacheSaver writes that array and AudioCacheLoader reads it.
 */
package com.mivorio.dev331365.app396518;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by uri, at most capacity of them: the least recently
 * used record goes first, and its downloaded file with it.
 */
public class AudioCacheMap {

    /** Told of each file the map deletes by itself. */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any record put into this map is evicted by the same put, so the map never
     * keeps one.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public CacheListener statusCallback;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order true makes get and put move a key to the end, so the eldest entry is the
        // least recently used. For example, with capacity 2: put a, put b, get a, put c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, and one put removes at most one record. mergeFrom and
                // fromJson also put one record at a time, so the size never passes capacity.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Only a persistent record has a downloaded file. The path is built the same way
        // getFilePath builds it, and the listener gets the delete result even when the file was
        // absent.
        if (item.persistent) {
            String path = getCacheDirectory() + "/" + item.fileName;
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, path, deleted);
            }
        }
    }

    /** The record for key, made on first use. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Takes the last path segment and turns every character other than letters, digits,
            // dot, underscore and hyphen into an underscore. The hex hash of the whole key is
            // prefixed so that different uris ending alike get different files; for example,
            // .../ep 1.mp3 gives <hash>_ep_1.mp3.
            String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            item.fileName = Integer.toHexString(key.hashCode()) + "_" + name;
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** Downloaded and kept. */
    public synchronized boolean isCached(String key) {
        // containsKey does not count as an access, but get does, so this call makes the record the
        // most recent.
        return containsItem(key) && items.get(key).persistent;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio_cache").getPath();
    }

    /** Where the downloaded file of key is kept. */
    public String getFilePath(String key) {
        // Goes through item, so asking for a path creates the record if absent and may evict the
        // eldest one.
        return getCacheDirectory() + "/" + item(key).fileName;
    }

    public String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public String getFileUrl(String path) {
        return android.net.Uri.fromFile(new File(path)).toString();
    }

    public synchronized int getProgress(String key) {
        return containsItem(key) ? items.get(key).progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void updateProgress(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return containsItem(key) ? items.get(key).state : CacheItem.CacheState.NONE;
    }

    /**
     * The lock covers only the write; the callback runs outside it.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized void setPersistent(String key, boolean persistent) {
        item(key).persistent = persistent;
    }

    /** Takes in the other map's records, keeping its own where both have one. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Takes a snapshot under the other map's lock so its entries aren't iterated while it
            // changes. Afterwards both maps share the same CacheItem objects.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("persistent", item.persistent).put("fileName", item.fileName).put("progress", item.progress));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.persistent = o.getBoolean("persistent");
            item.fileName = o.getString("fileName");
            item.progress = o.getInt("progress");
            map.items.put(o.getString("key"), item);
        }
        return map;
    }
}
