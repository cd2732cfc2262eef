// Stand-in for the CGGallery library's album loader (com.codelib), which no registry serves.
package com.codelib;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's images (MediaStore file paths, newest first) for the picker. load() runs the
 * query once in the background so the media provider is warm when the picker opens.
 */
public class AlbumLoader {

    private static AlbumLoader instance;
    private final Context context;

    private AlbumLoader(Context context) {
        this.context = context;
    }

    public static synchronized AlbumLoader getInstance(Context context) {
        if (instance == null) instance = new AlbumLoader(context.getApplicationContext());
        return instance;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                images();
            }
        }).start();
    }

    List<String> images() {
        List<String> paths = new ArrayList<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && new File(path).isFile()) paths.add(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return paths;
    }
}
