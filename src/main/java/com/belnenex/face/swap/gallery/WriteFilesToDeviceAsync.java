/*
 * Saves a detected face's mask to the gallery folder on a background thread. doInBackground runs
 * three steps in order. It crops a PNG thumbnail from the face's bounding box in
 * GalleryImageFDActivity.gal_bitmap into a "thumb" subfolder, writes the constructor's bitmap
 * under fName, and writes the mask's vertices to a text file with fName's base name. The thumbnail
 * and the mask PNG share the same file name.
 */
package com.belnenex.face.swap.gallery;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.belnenex.face.swap.Mask;
import com.belnenex.face.swap.Vertices;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class WriteFilesToDeviceAsync extends AsyncTask<Mask, Void, Void> {

    File f_gallery;
    String fName;
    Bitmap bmp;
    ImgFace face;

    public WriteFilesToDeviceAsync(ImgFace face, String fName, Bitmap bmp, File file) {
        this.face = face;
        this.fName = fName;
        this.f_gallery = file;
        this.bmp = bmp;
    }

    @Override
    protected Void doInBackground(Mask... params) {
        // Only the first Mask passed to execute is used.
        Mask mask = params[0];
        generateThumb(face,fName);
        saveMask();
        writeVerticesToFile(mask, fName);

        return null;

    }

    void saveMask() {

        if(!f_gallery.exists()){
            f_gallery.mkdirs();
        }

        try {
            // An existing file of the same name is overwritten, and a failed write is only logged.
            FileOutputStream out = new FileOutputStream(new File(f_gallery, fName));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeVerticesToFile(Mask mask, String fName){
        FileWriter fwriter;
        BufferedWriter writer = null;
        // fName must contain a dot, since lastIndexOf returns -1 otherwise and substring then
        // throws; "a.b.png" becomes "a.b.txt".
        File file = new File(f_gallery, fName.substring(0,fName.lastIndexOf("."))+".txt");
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
            fwriter = new FileWriter(file);
            writer = new BufferedWriter(fwriter);

            String s;
            ArrayList<Vertices> arrList = mask.getVertList();
            s = "dimen "+mask.getMaskWidth()+"*"+mask.getMaskHeight();
            writer.write(s);
            writer.append("\n\r");
            writer.flush();
            for(int i = 0; i<arrList.size(); i++) {
                // Vertex coordinates are scaled by the mask size, e.g. vertex 3 with vX 0.5 and vY
                // 0.25 on a 200*300 mask gives "3-100.0*75.0".
                s = i+"-"+(arrList.get(i).getvX()*mask.getMaskWidth())+"*"+(arrList.get(i).getvY()*mask.getMaskHeight());
                writer.write(s);
                writer.append("\n\r");
                writer.flush();
            }
            writer.close();
        }catch (IOException e) {
            e.printStackTrace();
            try {
                if (writer != null) writer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Method to create thumb
     */
    void generateThumb(ImgFace face, String fName) {

        MRect r = face.getBoundingBox();
        int left = r.getLeft();
        int top = r.getTop();
        int right = r.getRight();
        int bottom = r.getBottom();
        // The box must lie inside gal_bitmap with right > left and bottom > top, or createBitmap
        // throws; left 10 and right 110 give a thumbnail 100 pixels wide.
        Bitmap bmp_thumb = Bitmap.createBitmap(GalleryImageFDActivity.gal_bitmap, left, top, right-left, bottom-top);
        File thumb_folder = new File(f_gallery.getAbsolutePath()+"/thumb");
        if(!thumb_folder.exists()) {
            thumb_folder.mkdirs();
        }

        try {

            FileOutputStream out = new FileOutputStream(new File(thumb_folder, fName));
            bmp_thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bmp_thumb != null) {
                // Frees the cropped copy's pixels once it is written, even when writing failed.
                bmp_thumb.recycle();
            }
        }

    }
}
