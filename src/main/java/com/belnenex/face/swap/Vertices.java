package com.belnenex.face.swap;

/**
 * One mesh point: x and y, normalised or in pixels as its owner uses them.
 */
public class Vertices {
    private float vX, vY;

    public Vertices() {
    }

    public Vertices(float vX, float vY) {
        this.vX = vX;
        this.vY = vY;
    }

    public float getvX() {
        return vX;
    }

    public void setvX(float vX) {
        this.vX = vX;
    }

    public float getvY() {
        return vY;
    }

    public void setvY(float vY) {
        this.vY = vY;
    }
}
