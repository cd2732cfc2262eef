/*
 * A plain holder for a mask's name, size, vertices, index list and bitmap, with no methods.
 */
package com.belnenex.face.swap.gallery;

import android.graphics.Bitmap;

import com.belnenex.face.swap.Vertices;

import java.util.ArrayList;

public class Image {

    String maskName;
    float maskWidth;
    float maskHeight;
    ArrayList<Vertices> vertList;
    ArrayList<Short> indices;
    Bitmap maskBmp;

}
