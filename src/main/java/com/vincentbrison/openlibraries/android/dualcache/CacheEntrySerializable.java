/*
 * Turns a CacheEntry into a serializable form by compressing each of its bitmaps into a byte array
 * with the fixed format and quality below; CacheEntry's constructor that takes this class does the
 * reverse decode.
 */
package com.vincentbrison.openlibraries.android.dualcache;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class CacheEntrySerializable implements Serializable {

    private static final long serialVersionUID = 7536482295622776147L;
    public String title;
    public byte[] defaulticon;
    public byte[] customIcon;
    public byte[] iconWithBackground;
    /**
     * PNG is lossless, so the quality value of 70 does not change the output while this format is
     * used.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    private int mCompressQuality = 70;


    public CacheEntrySerializable(CacheEntry cacheEntry) {

        this.title = cacheEntry.title;
        this.defaulticon = bitmapToByte(cacheEntry.defaulticon);
        this.customIcon = bitmapToByte(cacheEntry.customIcon);
        this.iconWithBackground = bitmapToByte(cacheEntry.iconWithBackground);
    }

    /**
     * A null bitmap makes the compress call throw, and the catch leaves byteValue null, so that
     * icon is stored as null.
     */
    public byte[] bitmapToByte(Bitmap bitmap) {

        byte[] byteValue = null;

        try {

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bitmap.compress(mCompressFormat, mCompressQuality, bo);
            byteValue = bo.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteValue;
    }
}
