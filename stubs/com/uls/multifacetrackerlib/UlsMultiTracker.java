// Stand-in for the ULSee multi-face tracker, a licensed native SDK. activate() is its licence
// check and always refuses. Once initialise() has been called it reports one synthetic face per
// frame: the 66-point layout (iBUG-68 order without the inner mouth corners 60 and 64), in image
// pixels, centred in the frame and sized by its shorter side, with a level pose; the pupils (eye
// centres) come in the pupil modes, the pose in the pose modes. Before initialise() it tracks
// nothing.
package com.uls.multifacetrackerlib;

import android.content.Context;

public class UlsMultiTracker {

    public enum ImageDataType {
        ARGB
    }

    // Points 17-65 in a unit face box (x right, y down); the jaw 0-16 is computed.
    private static final float[] INNER = {
            0.10f, 0.20f, 0.17f, 0.15f, 0.25f, 0.14f, 0.33f, 0.15f, 0.41f, 0.18f,
            0.59f, 0.18f, 0.67f, 0.15f, 0.75f, 0.14f, 0.83f, 0.15f, 0.90f, 0.20f,
            0.50f, 0.30f, 0.50f, 0.38f, 0.50f, 0.46f, 0.50f, 0.54f,
            0.40f, 0.60f, 0.45f, 0.62f, 0.50f, 0.63f, 0.55f, 0.62f, 0.60f, 0.60f,
            0.22f, 0.33f, 0.27f, 0.30f, 0.33f, 0.30f, 0.38f, 0.33f, 0.33f, 0.35f, 0.27f, 0.35f,
            0.62f, 0.33f, 0.67f, 0.30f, 0.73f, 0.30f, 0.78f, 0.33f, 0.73f, 0.35f, 0.67f, 0.35f,
            0.36f, 0.78f, 0.41f, 0.75f, 0.46f, 0.73f, 0.50f, 0.74f, 0.54f, 0.73f, 0.59f, 0.75f,
            0.64f, 0.78f, 0.59f, 0.83f, 0.54f, 0.85f, 0.50f, 0.86f, 0.46f, 0.85f, 0.41f, 0.83f,
            0.45f, 0.775f, 0.50f, 0.78f, 0.55f, 0.775f, 0.55f, 0.785f, 0.50f, 0.79f, 0.45f, 0.785f
    };
    static final int POINTS = 66;

    private final int maxFaces;
    private boolean initialised;
    private UlsTrackerMode trackMode = UlsTrackerMode.TRACK_FACE_AND_POSE;
    private float[] shape;
    private float faceSize;

    public UlsMultiTracker(Context context, int maxFaces) {
        this.maxFaces = maxFaces;
    }

    /**
     * Licence check: no key is valid for the stand-in.
     */
    public boolean activate(String key) {
        return false;
    }

    public void initialise() {
        initialised = true;
    }

    public void setTrackerConfidenceThreshold(float detection, float tracking) {
    }

    public UlsTrackerMode getTrackMode() {
        return trackMode;
    }

    public void setTrackMode(UlsTrackerMode mode) {
        trackMode = mode;
    }

    /**
     * Tracks the frame and returns the number of faces in it.
     */
    public int update(byte[] data, int width, int height, ImageDataType type) {
        shape = null;
        if (!initialised || maxFaces < 1 || data == null || width <= 0 || height <= 0) return 0;
        faceSize = Math.min(width, height) / 2f;
        float left = (width - faceSize) / 2f, top = (height - faceSize) / 2f;
        shape = new float[POINTS * 2];
        for (int i = 0; i <= 16; i++) {
            double t = Math.PI - i * Math.PI / 16;
            shape[2 * i] = left + faceSize * (0.5f + 0.5f * (float) Math.cos(t));
            shape[2 * i + 1] = top + faceSize * (0.35f + 0.65f * (float) Math.sin(t));
        }
        for (int j = 0; j < INNER.length; j += 2) {
            shape[34 + j] = left + faceSize * INNER[j];
            shape[35 + j] = top + faceSize * INNER[j + 1];
        }
        return 1;
    }

    /**
     * Detects faces not tracked yet; the synthetic face is found like any frame.
     */
    public void findFacesAndAdd(byte[] data, int width, int height, int rotation, ImageDataType type) {
        if (shape == null) update(data, width, height, type);
    }

    public float[] getShape(int face) {
        return face == 0 && shape != null ? shape.clone() : null;
    }

    public float[] getConfidence(int face) {
        if (getShape(face) == null) return null;
        float[] c = new float[POINTS];
        java.util.Arrays.fill(c, 1f);
        return c;
    }

    private boolean posed(int face) {
        return getShape(face) != null
                && (trackMode == UlsTrackerMode.TRACK_FACE_AND_POSE || trackMode == UlsTrackerMode.TRACK_COMBINED);
    }

    public float[] getTranslationInImage(int face) {
        return posed(face) ? new float[]{(shape[0] + shape[32]) / 2f, (shape[1] + shape[17]) / 2f} : null;
    }

    public float[] getRotationAngles(int face) {
        return posed(face) ? new float[]{0f, 0f, 0f} : null;
    }

    public float getScaleInImage(int face) {
        return posed(face) ? faceSize : 0f;
    }

    public float getPoseQuality(int face) {
        return posed(face) ? 1f : 0f;
    }

    public float[] getGaze(int face) {
        return posed(face) ? new float[]{0f, 0f, 1f} : null;
    }

    /**
     * [left x, left y, right x, right y]: the centres of eyes 36-41 and 42-47.
     */
    public float[] getPupils(int face) {
        if (getShape(face) == null
                || (trackMode != UlsTrackerMode.TRACK_FACE_AND_PUPILS && trackMode != UlsTrackerMode.TRACK_COMBINED)) {
            return null;
        }
        float[] p = new float[4];
        for (int i = 0; i < 6; i++) {
            p[0] += shape[72 + 2 * i] / 6f;
            p[1] += shape[73 + 2 * i] / 6f;
            p[2] += shape[84 + 2 * i] / 6f;
            p[3] += shape[85 + 2 * i] / 6f;
        }
        return p;
    }
}
