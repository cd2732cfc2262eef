/*
 * Plain holder for a mask name, a coordinate file path and a show_on_open_mouth flag, each with a
 * getter and setter and no other logic.
 */
package com.belnenex.face.swap.png2gif;

public class GifMask {

    String mask_name;
    String coordinateFilePath;
    /**
     * False until setShow_on_open_mouth sets it.
     */
    boolean show_on_open_mouth;

    public boolean isShow_on_open_mouth() {
        return show_on_open_mouth;
    }

    public void setShow_on_open_mouth(boolean show_on_open_mouth) {
        this.show_on_open_mouth = show_on_open_mouth;
    }

    public String getMask_name() {
        return mask_name;
    }

    public void setMask_name(String mask_name) {
        this.mask_name = mask_name;
    }

    public String getCoordinateFilePath() {
        return coordinateFilePath;
    }

    public void setCoordinateFilePath(String coordinateFilePath) {
        this.coordinateFilePath = coordinateFilePath;
    }
}
