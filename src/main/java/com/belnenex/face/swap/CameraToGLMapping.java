package com.belnenex.face.swap;

/**
 * One tracked face in preview pixels, portrait-rotated (x spans the preview height): the landmarks
 * as interleaved x,y pairs and the pupils as {leftX, leftY, rightX, rightY}, or null when the
 * tracker gave none.
 */
public class CameraToGLMapping {
    private final float[] vertices;
    private final float[] pupils;

    public CameraToGLMapping(float[] vertices, float[] pupils) {
        this.vertices = vertices;
        this.pupils = pupils;
    }

    public float[] getVertices() {
        return vertices;
    }

    public float[] getPupils() {
        return pupils;
    }
}
