/*
 * Callbacks a ScreenCapture host implements; screenShotDone follows each frame.
 */
package com.belnenex.face.swap;

public interface ScreenShotListener {

    public void screenShotStarted();
    public void screenShotDone();
}
