// Stand-in for OpenCV's OpenCVLoader (org.opencv.android): the app calls no OpenCV function, so
// there is no native library to load and it always reports the library as loaded.
package org.opencv.android;

import android.content.Context;

/**
 * Reports OpenCV as loaded, both for the bundled (initDebug) and the manager (initAsync) path.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        return true;
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        return true;
    }
}
