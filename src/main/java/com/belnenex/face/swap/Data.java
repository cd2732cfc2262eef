/*
 * Pairs an integer image id with a text string.
 */
package com.belnenex.face.swap;

public class Data {
    public int imageId;
    public String txt;

    Data(int imageId, String text) {
        this.imageId = imageId;
        this.txt = text;
    }
}
