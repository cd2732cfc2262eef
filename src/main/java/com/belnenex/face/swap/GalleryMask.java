package com.belnenex.face.swap;

import java.util.ArrayList;

/**
 * A face mask drawn on other geometry: it keeps the face texture's own coordinates (its vertex
 * list as it is now) and its triangles, while the caller may then give mask other vertices of the
 * same order (the gallery template), read from mask.vertices at draw time.
 */
public class GalleryMask {
    public Mask mask;
    /** u,v per vertex, from the face's own vertex list. */
    public final float[] textureCoordinates;
    /** The face's triangles as index triples. */
    public final short[] indices;

    public GalleryMask(Mask mask) {
        this.mask = mask;
        ArrayList<Vertices> list = mask.getVertList();
        textureCoordinates = new float[list.size() * 2];
        for (int i = 0; i < list.size(); i++) {
            textureCoordinates[2 * i] = list.get(i).getvX();
            textureCoordinates[2 * i + 1] = list.get(i).getvY();
        }
        indices = mask.mindices == null ? new short[0] : mask.mindices.clone();
    }
}
