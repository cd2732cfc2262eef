/*
 * Receives the faces found in one image; AddMaskToGallery implements it.
 */
package com.belnenex.face.swap.gallery;

import java.util.ArrayList;

public interface MImageDetectListener {
	void onLandMarkDetected(ArrayList<ImgFace> faces);
}
