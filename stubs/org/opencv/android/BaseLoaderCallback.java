// Stand-in for OpenCV's BaseLoaderCallback (org.opencv.android): the app calls no OpenCV function,
// so there is no manager to connect to and nothing to install.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Default loader callback; subclasses handle SUCCESS and pass other statuses up.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV not loaded, status " + status);
        }
    }
}
