package com.belnenex.face.swap.video;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Media controls for the result video. VideoPlayerActivity only declares a field of this type and
 * plays through the platform MediaController, so nothing is built here.
 */
public class VideoControllerView extends FrameLayout {
    public VideoControllerView(Context context) {
        super(context);
    }
}
