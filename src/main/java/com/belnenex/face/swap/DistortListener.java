/*
 * Receives a selected index together with a list of Face objects.
 */
package com.belnenex.face.swap;

import com.quamelor.Face;

import java.util.ArrayList;

public interface DistortListener {
    void setDistortSelected(int index, ArrayList<Face> lstFace);
}
