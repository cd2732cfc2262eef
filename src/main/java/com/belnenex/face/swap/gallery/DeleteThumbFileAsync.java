package com.belnenex.face.swap.gallery;

import android.os.AsyncTask;

import com.belnenex.face.swap.RowItem;

import java.io.File;

/**
 * Deletes a library face's files: its thumbnail, its cut-out and its mesh file. Bundled items
 * (not on the device) are left alone.
 */
public class DeleteThumbFileAsync extends AsyncTask<RowItem, Void, Void> {

    @Override
    protected Void doInBackground(RowItem... items) {
        for (RowItem item : items) {
            if (item.fromServer && item.isDownloaded) {
                for (String path : new String[]{item.path, item.getSource_path(), item.getCoordinates_file()}) {
                    if (path != null) {
                        new File(path).delete();
                    }
                }
            }
        }
        return null;
    }
}
