// Stand-in for the maker's CGGallery photo picker library (com.codelib), which no registry serves.
package com.codelib;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds and starts the picker screen (GalleryActivity). The result is RESULT_OK with "data"
 * (String[] of picked paths) and "idValue" (boolean[], false for a file path). Web search has no
 * service here, so that page is never offered and the picker opens on the image list.
 */
public class CGGallery {

    public enum CGGalleryPage { GALLERY, WEB_SEARCH }

    private final Activity activity;
    private final Intent intent;

    private CGGallery(Activity activity) {
        this.activity = activity;
        intent = new Intent(activity, GalleryActivity.class);
    }

    public static CGGallery init(Activity activity) {
        return new CGGallery(activity);
    }

    public CGGallery setTitle(String title) {
        intent.putExtra(GalleryActivity.EXTRA_TITLE, title);
        return this;
    }

    /** Lists only the images of this folder instead of the device's images. */
    public CGGallery setPath(String path) {
        intent.putExtra(GalleryActivity.EXTRA_PATH, path);
        return this;
    }

    public CGGallery enableCameraOption(boolean enable) {
        intent.putExtra(GalleryActivity.EXTRA_CAMERA, enable);
        return this;
    }

    public CGGallery enableWebSearch(boolean enable) {
        return this;
    }

    public CGGallery setDefaultPage(CGGalleryPage page) {
        return this;
    }

    public void startForResult(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
