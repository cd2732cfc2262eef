/*
 * Holds one face mask's mesh and its look. Vertex, index and texture coordinate arrays are copied
 * into direct NIO buffers in native byte order, and the mask bitmap, dominant color, bounding box,
 * name, path, category and filter type are kept alongside them. setVertices, setMIndices and
 * setTextureCoordinates each allocate a new buffer sized from their array, fill it and rewind it
 * to position 0, so a later reader sees the whole array from the start. mNumOfIndices stays -1
 * until setMIndices has run.
 */
package com.belnenex.face.swap;

import android.graphics.Bitmap;

import com.belnenex.face.swap.gallery.MRect;
import com.belnenex.face.swap.utils.GPUImageFilterTools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class Mask {

    public FloatBuffer mVerticesBuffer = null;

    ArrayList<Vertices> vertList;
    public FloatBuffer mTextureBuffer;
    public ShortBuffer mIndicesBuffer = null;

    public float[] vertices;
    public short[] mindices;
    public float[] textureCoordinates;
    public String category;

    public ArrayList<Vertices> getVertList() {
        return vertList;
    }

    public void setVertList(List<Vertices> vertList) {
        // The cast means callers must pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        this.vertList = (ArrayList<Vertices>) vertList;
    }


    ArrayList<Float> headProportionList;

    public ArrayList<Float> getHeadProportionList() {
        return headProportionList;
    }

    public void setHeadProportionList(ArrayList<Float> headProportionList) {
        this.headProportionList = headProportionList;
    }

    public float getMaskWidth() {
        return maskWidth;
    }

    public void setMaskWidth(float maskWidth) {
        this.maskWidth = maskWidth;
    }

    public float getMaskHeight() {
        return maskHeight;
    }

    public void setMaskHeight(float maskHeight) {
        this.maskHeight = maskHeight;
    }

    float maskWidth;
    float maskHeight;

    public ArrayList<Short> getIndices() {
        return indices;
    }

    public void setIndices(ArrayList<Short> indices) {
        this.indices = indices;
    }

    ArrayList<Short> indices;
    String maskName;
    String maskPath;
    public Bitmap maskBmp;

    public int dominantColor;

    MRect boundingBox;

    GPUImageFilterTools.FilterType filterType;

    /**
     * Number of entries in mIndicesBuffer, set by setMIndices; -1 marks that no indices have been
     * set yet.
     */
    public int mNumOfIndices = -1;

    public boolean mShouldLoadTexture = true;

    public int mTextureId;

    public String getMaskName() {
        return maskName;
    }

    public void setMaskName(String maskName) {
        this.maskName = maskName;
    }

    public String getMaskPath() {
        return maskPath;
    }

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

    public Bitmap getMaskBmp() {
        return maskBmp;
    }

    public void setMaskBmp(Bitmap maskBmp) {
        this.maskBmp = maskBmp;
    }

    public int getDominantColor() {
        return dominantColor;
    }

    public void setDominantColor(int dominantColor) {
        this.dominantColor = dominantColor;
    }

    private boolean islike = false;

    public void setVertices(float vertices[]) {
        // Each float takes four bytes, so 18 floats need 72 bytes. A direct buffer in native byte
        // order is a layout that native code can read without conversion.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVerticesBuffer = vbb.asFloatBuffer();
        // put leaves the position at the end of the data, so it is reset to 0; without that a
        // reader would find no remaining elements.
        mVerticesBuffer.put(vertices);
        ((Buffer) mVerticesBuffer).position(0);

        ((Buffer) vbb).position(0);
    }

    public void setMIndices(short indices[]) {
        // Each short takes two bytes, so 6 indices take 12 bytes.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndicesBuffer = ibb.asShortBuffer();
        mIndicesBuffer.put(indices);
        ((Buffer) mIndicesBuffer).position(0);
        // Recorded here so the count always matches the buffer just filled.
        mNumOfIndices = indices.length;

        ((Buffer) ibb).position(0);
    }

    public void setTextureCoordinates(float textureCoords[]) {
        // Sized the same way as setVertices, at four bytes per float; 8 coordinates take 32 bytes.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mTextureBuffer = byteBuf.asFloatBuffer();
        mTextureBuffer.put(textureCoords);
        ((Buffer) mTextureBuffer).position(0);

        ((Buffer) byteBuf).position(0);
    }

    public MRect getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(MRect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void setIslike(boolean islike) {
        this.islike = islike;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

}
