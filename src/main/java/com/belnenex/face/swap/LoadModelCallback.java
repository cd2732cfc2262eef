/*
 * Callbacks for face detection, GIF, mesh and list results; LoadAssetAsync calls onItemLoaded and
 * LoadMeshAsync calls onVerticesLoaded.
 */
package com.belnenex.face.swap;

import com.belnenex.face.swap.png2gif.GifDrawer;
import com.belnenex.face.swap.png2gif.GifProperties;
import com.quamelor.Face;

import java.util.ArrayList;

public interface LoadModelCallback {

    void onFaceRemoved();

    void onFaceDetected(ArrayList<Face> faces);

    void onGifLoaded(GifDrawer gifDrawer, GifProperties gifProperties, boolean has_open_mouth_anim);

    void onVerticesLoaded(Mask mask);

    void onItemLoaded(RowItem item);

    void refreshLayout(RowItem item);

    void redrawGL();
}
