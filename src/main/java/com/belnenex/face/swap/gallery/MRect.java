/*
 * The four edges are fixed by the constructor and have no setters. Nothing checks that left ≤
 * right or that top ≤ bottom.
 */
package com.belnenex.face.swap.gallery;

/**
 * An integer rectangle in bitmap pixels: a face's bounding box.
 */
public class MRect {
    private int left, top, right, bottom;

    public MRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
