// Stand-in for OpenCV's Android loader callback interface (org.opencv.android): the app calls no
// OpenCV function, it only asks whether the library is loaded.
package org.opencv.android;

/**
 * Told by OpenCVLoader how loading went.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
