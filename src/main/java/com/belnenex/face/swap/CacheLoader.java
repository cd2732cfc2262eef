package com.belnenex.face.swap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.JsonSerializer;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;

/**
 * Bitmap cache with a RAM layer sized from free memory and a 50 MiB serialized disk layer. Keys
 * are sanitized paths.
 */
public class CacheLoader {
    Context context;
    // Declare the dual cache.
    private DualCache<Bitmap, byte[]> diskCache;
    private int RAM_MAX_SIZE = 1024*1024*10;

    // Set the size for the disk cache.
    private int DISK_MAX_SIZE = 1024*1024*50;

    // Set the id.
    private String CACHE_ID = "Assets_Bitmap";

    private static final String CACHE_FILE_PREFIX = "dualcache";

    public CacheLoader(Context context,String cache_id) {
        this.context=context;
        CACHE_ID=cache_id;
        // Create the sizeOf object. It permit to know the size of an entry in memory.
        SizeOf<Bitmap> sizeOfBitmap = new SizeOf<Bitmap>() {
            @Override
            public int sizeOf(Bitmap data) {
                // Counts 4 bytes per pixel, e.g. a 100 x 200 bitmap counts as 80,000 bytes.
                return data.getHeight() * data.getWidth() * 4;
            }
        };

        // Create the serializer. Here we use an integrated serialized who use Json.
        CacheSerializer<byte[]> jsonSerializer = new JsonSerializer<>(byte[].class);
        ActivityManager.MemoryInfo memInfo = getAvailableMemory();
        // The RAM layer gets 10% of the currently available memory.
        RAM_MAX_SIZE = (int) (memInfo.availMem*10/100);
        // Create the dualcache instance. It will be useful to add some data in the cache.
        diskCache = new Builder<Bitmap, byte[]>(CACHE_ID, 1).enableLog() // Add an unique identifier present in the identifier for the disk cache.
                // It is very important to increment the version number each time you want to empty the disk cache.
                // Declare the use of references for the ram layer.

                .useReferenceInRam(RAM_MAX_SIZE, sizeOfBitmap)
                // Declare the use of a serialized disk layer with a disk serializer.
                // The second parameter define that we use an app version. On app update, our disk cache will be clear.

                .useSerializerInDisk(DISK_MAX_SIZE, true, jsonSerializer, context).build();

    }

    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    void clearCache(){
        diskCache.invalidate();
    }

    /**
     * Returns null for a null path and for a missing entry.
     */
    public Bitmap getBitmapFromCache(String key_val){
        if (key_val==null)
            return null;
        String key = convertToString(key_val);
        Bitmap bitmap=null;
        if(diskCache!=null) {
            bitmap = diskCache.get(key);
        }
        return bitmap;
    }
    /**
     * Maps '.', '/' and ':' to '_' and lowercases, so "A/b.png" becomes "a_b_png". Keys longer
     * than 64 characters are cut to 62, so long paths sharing those 62 characters map to the same
     * entry.
     */
    public String convertToString(String key){
        key=key.replace(".","_");
        key=key.replace("/","_");
        key=key.replace(":","_");
        key=key.toLowerCase();
        if (key.length()>64) {
            int ln = 62;
            key=key.substring(0,ln);
        }
        return key;
    }
    /**
     * An existing entry is never replaced; whatever is already cached under the key is kept.
     */
    public void addBitmapToCache(String path,Bitmap bitmap){
        Bitmap bitmap2 = getBitmapFromCache(path);
        if (bitmap2==null) {
            String key = convertToString(path);
            diskCache.put(key,bitmap);
        }
    }
}
