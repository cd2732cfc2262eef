/*
 * Holds one detected face's bounding box and landmark points; AddMaskToGallery reads both, and its
 * duplicate pass changes the points in place.
 */
package com.belnenex.face.swap.gallery;

import android.graphics.Point;

import java.util.ArrayList;

public class ImgFace {
    MRect boundingBox;
    ArrayList<Point> landmarks;

    public MRect getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(MRect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public ArrayList<Point> getLandmarks() {
        return landmarks;
    }

    public void setLandmarks(ArrayList<Point> landmarks) {
        this.landmarks = landmarks;
    }
}
