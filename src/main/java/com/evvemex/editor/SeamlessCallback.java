/*
 * Callback that hands over a finished seamless result as a Bitmap.
 */
package com.evvemex.editor;

import android.graphics.Bitmap;

public interface SeamlessCallback {

    void seamlessDone(Bitmap seamlessRes);
}
