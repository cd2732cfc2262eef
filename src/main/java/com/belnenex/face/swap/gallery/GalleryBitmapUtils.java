/*
 * Decodes a photo from a Uri in two passes. The first pass reads only its size. getRotation then
 * reads its EXIF turn, and the second pass decodes it subsampled to a power of two. A final matrix
 * both rotates it upright and scales it so its upright width equals reqWidth exactly. Any failure
 * along the way yields null.
 */
package com.belnenex.face.swap.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

/**
 * Decodes picked photos for the screens that show them.
 */
public class GalleryBitmapUtils {

    /**
     * Decodes a file or content Uri scaled to reqWidth and turned upright by its EXIF orientation;
     * returns null when the Uri cannot be read or decoded.
     */
    public static Bitmap getPhoto(Context context, Uri uri, int reqWidth) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled here; no pixels are allocated.
            opts.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            // The stream has been consumed, so it is closed and a fresh one is opened for the real
            // decode.
            in.close();
            int degrees = getRotation(context, uri);
            // A photo turned by 90 or 270 degrees shows its height across the screen.
            int shownWidth = degrees % 180 == 0 ? opts.outWidth : opts.outHeight;
            // Also catches a stream that could not be decoded, whose bounds stay 0 or negative.
            if (shownWidth <= 0 || reqWidth <= 0) return null;
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            while (shownWidth / (opts.inSampleSize * 2) >= reqWidth) opts.inSampleSize *= 2;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            if (bmp == null) return null;
            Matrix m = new Matrix();
            m.postRotate(degrees);
            // Makes the shown width exactly reqWidth; in the 4000 example the decoded width is
            // 1000, so the scale is 1.
            float scale = reqWidth / (float) (degrees % 180 == 0 ? bmp.getWidth() : bmp.getHeight());
            m.postScale(scale, scale);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0, 90, 180 or 270. On API levels below 24 only file Uris are read; ExifInterface has
     * no InputStream constructor before API 24.
     */
    private static int getRotation(Context context, Uri uri) {
        InputStream in = null;
        try {
            ExifInterface exif;
            if ("file".equals(uri.getScheme())) exif = new ExifInterface(uri.getPath());
            else if (Build.VERSION.SDK_INT >= 24)
                exif = new ExifInterface(in = context.getContentResolver().openInputStream(uri));
            else return 0;
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            // An unreadable EXIF block is treated as an upright photo.
            return 0;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
