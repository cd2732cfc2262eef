/*
 * Holds a cached item's title and three bitmaps, and can rebuild them from a
 * CacheEntrySerializable by decoding each stored byte array back into a Bitmap.
 */
package com.vincentbrison.openlibraries.android.dualcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

public class CacheEntry implements Serializable {

    private static final long serialVersionUID = 7536482295622776147L;
    public String title;
    public Bitmap defaulticon;
    public Bitmap customIcon;
    public Bitmap iconWithBackground;

    public CacheEntry() {}

    public CacheEntry(CacheEntrySerializable cache) {

        this.title = cache.title;
        this.defaulticon = byteToBitmap(cache.defaulticon);
        this.customIcon = byteToBitmap(cache.customIcon);
        this.iconWithBackground = byteToBitmap(cache.iconWithBackground);
    }

    /**
     * A null array throws on its length and the catch turns that into a null result; undecodable
     * bytes also give null, since decodeByteArray returns null for them.
     */
    public Bitmap byteToBitmap(byte[] byteValue) {

        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeByteArray(byteValue, 0, byteValue.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
