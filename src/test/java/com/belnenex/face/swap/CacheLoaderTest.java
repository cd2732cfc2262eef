/*
 * Checks that CacheLoader keeps a bitmap on disk. A bitmap stored under a path is found by the
 * same loader, and a fresh loader with the same cache name reads it back with its size and pixels
 * intact. After clearCache, neither the first loader nor a new one finds it.
 */
package com.belnenex.face.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Uses Robolectric's native graphics mode, so the bitmap's pixels really go through encoding to a
 * file and decoding back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheLoaderTest {

    @Test
    public void bitmapSurvivesRamLossAndInvalidateEmptiesIt() {
        Context ctx = RuntimeEnvironment.getApplication();
        Bitmap bmp = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        // One blue pixel among red ones shows that the disk copy keeps where each colour sits, not
        // only the colours.
        bmp.setPixel(1, 2, Color.BLUE);
        // The key contains slashes and a dot.
        String path = "Themes/Filter.1/thumb.png";

        CacheLoader loader = new CacheLoader(ctx, "test_cache");
        loader.addBitmapToCache(path, bmp);
        assertNotNull(loader.getBitmapFromCache(path));

        Bitmap fromDisk = new CacheLoader(ctx, "test_cache").getBitmapFromCache(path);
        assertEquals(6, fromDisk.getWidth());
        assertEquals(Color.BLUE, fromDisk.getPixel(1, 2));
        assertEquals(Color.RED, fromDisk.getPixel(0, 0));

        loader.clearCache();
        assertNull(loader.getBitmapFromCache(path));
        // A new loader still finds nothing, so clearing reaches the disk and not only this loader.
        assertNull(new CacheLoader(ctx, "test_cache").getBitmapFromCache(path));
    }
}
