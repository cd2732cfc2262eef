// Stand-in for the Android Dual Cache library's DualCache, in the two-type-parameter form this app
// calls: a RAM layer and a disk layer kept in a DiskLruCache.
package com.vincentbrison.openlibraries.android.dualcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-layer cache: values of type R are kept in RAM (least recently used dropped first, bounded by
 * SizeOf) and their disk form D, as written by the serializer, in a DiskLruCache. A Bitmap is kept
 * on disk as its PNG bytes.
 */
public class DualCache<R, D> {
    private static final String TAG = "DualCache";
    private final String id;
    private final int appVersion;
    private final boolean logEnabled;
    private final int ramMaxSize;
    private final SizeOf<R> sizeOf;
    private final LinkedHashMap<String, R> ram = new LinkedHashMap<>(16, 0.75f, true);
    private int ramSize;
    private final File diskFolder;
    private final int diskMaxSize;
    private final CacheSerializer<D> serializer;
    private DiskLruCache disk;

    DualCache(String id, int appVersion, boolean logEnabled, int ramMaxSize, SizeOf<R> sizeOf,
              File diskFolder, int diskMaxSize, CacheSerializer<D> serializer) {
        this.id = id;
        this.appVersion = appVersion;
        this.logEnabled = logEnabled;
        this.ramMaxSize = ramMaxSize;
        this.sizeOf = sizeOf;
        this.diskFolder = diskFolder;
        this.diskMaxSize = diskMaxSize;
        this.serializer = serializer;
        openDisk();
    }

    private void openDisk() {
        if (diskFolder == null) return;
        try {
            disk = DiskLruCache.open(diskFolder, appVersion, 1, diskMaxSize);
        } catch (IOException e) {
            log("cannot open disk cache " + id + ": " + e);
        }
    }

    public synchronized R get(String key) {
        R value = ram.get(key);
        if (value != null || disk == null) return value;
        try {
            DiskLruCache.Snapshot snapshot = disk.get(key);
            if (snapshot == null) return null;
            String data = snapshot.getString(0);
            snapshot.close();
            value = fromDisk(serializer.fromString(data));
            if (value != null) putInRam(key, value);
        } catch (IOException e) {
            log("read failed for " + key + ": " + e);
        }
        return value;
    }

    public synchronized void put(String key, R value) {
        putInRam(key, value);
        if (disk == null) return;
        try {
            DiskLruCache.Editor editor = disk.edit(key);
            if (editor == null) return;
            editor.set(0, serializer.toString(toDisk(value)));
            editor.commit();
        } catch (IOException e) {
            log("write failed for " + key + ": " + e);
        }
    }

    /**
     * Empties both layers.
     */
    public synchronized void invalidate() {
        ram.clear();
        ramSize = 0;
        if (disk == null) return;
        try {
            disk.delete();
        } catch (IOException e) {
            log("delete failed: " + e);
        }
        openDisk();
    }

    private void putInRam(String key, R value) {
        R old = ram.put(key, value);
        if (old != null) ramSize -= sizeOf.sizeOf(old);
        ramSize += sizeOf.sizeOf(value);
        Iterator<Map.Entry<String, R>> it = ram.entrySet().iterator();
        while (ramSize > ramMaxSize && it.hasNext()) {
            ramSize -= sizeOf.sizeOf(it.next().getValue());
            it.remove();
        }
    }

    @SuppressWarnings("unchecked")
    private D toDisk(R value) {
        if (value instanceof Bitmap) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
            return (D) out.toByteArray();
        }
        return (D) value;
    }

    @SuppressWarnings("unchecked")
    private R fromDisk(D data) {
        if (data instanceof byte[]) {
            byte[] bytes = (byte[]) data;
            return (R) BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return (R) data;
    }

    private void log(String msg) {
        if (logEnabled) Log.d(TAG, msg);
    }
}
