/*
 * Blends a selected bitmap into a base bitmap by iterative solving over a pixel mask. The
 * constructor records every pixel of the selected bitmap and a one-cell ring around it, and
 * getSelectionArea lays both into mask. blendBitmaps then builds a BitmapMatrixSolver from that
 * mask and starts a thread running IterationBlender. That thread runs batches of 100 solver steps,
 * copying the result into selectedImage after each batch, until the error falls to 1 or state
 * leaves BLENDING, and then calls finalizeBlending. mask, the two point lists, the bounding box
 * and state are shared between the caller's thread and that thread.
 */
package com.belnenex.face.swap.poisson;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Poisson {

    public static final String TAG = "Poisson";
    public static final String SELECT_REGION = "Select Region", SELECT_IMAGE1 = "Select Left Image", SELECT_IMAGE2 = "Select Right Image",
            BLEND_SELECTION = "Blend Selection",
            FLATTEN_SELECTION = "Flatten Selection",
            SAVE_IMAGE = "Save Image to File",
    STOP = "STOP";

    public boolean doneAnything = false;
    /**
     * Gates both the PNG dump in finalizeBlending and the whole iteration loop in
     * IterationBlender, so with it false the thread finalizes without running any solver steps.
     */
    boolean DEBUG = true;

    //global information
    public static final int Width = 1200, Height = 800;
    public Bitmap image, selectedImage;

    public BitmapMatrixSolver solver;
    /**
     * Indexed [x][y]. After updateMask a cell holds -2 outside the selection, -1 on the border
     * ring, or its index in selectionArea when inside.
     */
    public int[][] mask = new int[Width][Height];

    public static final int NOTHING = 0, SELECTING = 1, DRAGGING = 2, BLENDING = 3;

    //selection information
    public ArrayList<Point> selectionArea, selectionBorder;
    /**
     * Bounding box of selectionBorder, moved by updateMask together with the points.
     */
    int xMin,xMax,yMin,yMax;

    public int state = NOTHING;
    /**
     * Pending offset of the selection; updateMask clamps it, applies it to every point and to the
     * box, then resets it to 0.
     */
    public int dx, dy;
    public boolean dragValid;
    public boolean selectingLeft;
    public int lastX, lastY;

    public Thread blendingThread;

    public Poisson(Bitmap base, Bitmap selected)
    {
        for(int i=0; i<Width; i++)
            for(int j=0; j<Height; j++)
                mask[i][j] = 0;
        selectionArea = new ArrayList<Point>();
        selectionBorder = new ArrayList<Point>();

        image = base;
        selectedImage = selected;

        // Must run before blendBitmaps, because the solver is built from the mask and the xMin,
        // yMin that this call sets up.
        getSelectionArea(selected);
        blendBitmaps();
    }

    /**
     * Clamps dx and dy so the box stays within columns 1..Width-1 and rows 1..Height-1, moves
     * every border and area point in place, then rebuilds the mask from the two lists. Example:
     * with xMin at 0 and dx at 0, the first test sets dx to 1, so everything shifts one column
     * right.
     */
    void updateMask() {
        if (xMin+dx < 1) dx = 1-xMin;
        if (xMax+dx > Width-1) dx = Width-1-xMax;
        if (yMin+dy < 1) dy = 1-yMin;
        if (yMax+dy > Height-1) dy = Height-1-yMax;

        // Every cell is reset first, so whatever was written into mask before is dropped and only
        // the two lists decide the result.
        for (int i=0; i<Width; i++)
            for (int j=0; j<Height; j++)
                mask[i][j] = -2;

        //identify the border in the mask
        for (int i=0; i<selectionBorder.size(); i ++) {
            int x = selectionBorder.get(i).x + dx;
            int y = selectionBorder.get(i).y + dy;

            selectionBorder.get(i).x = x;
            selectionBorder.get(i).y = y;

            mask[x][y] = -1;
        }

        for (int i=0; i< selectionArea.size(); i ++) {

            int x = selectionArea.get(i).x + dx;
            int y = selectionArea.get(i).y + dy;

            selectionArea.get(i).x = x;
            selectionArea.get(i).y = y;

            // An interior cell's value is its position in selectionArea, so 0 marks the first
            // interior point.
            mask[x][y] = i;
        }


        xMin = xMin + dx;
        xMax = xMax + dx;
        yMin = yMin + dy;
        yMax = yMax + dy;

        dx = 0;
        dy = 0;
    }

    /**
     * updateMask runs first so that mask, xMin and yMin include any pending dx, dy when the solver
     * is built. The solving happens on blendingThread, so this method returns at once.
     */
    void blendBitmaps() {

        state = BLENDING;
        updateMask();
        // The bounding box holds the border ring, so the selected bitmap starts one cell inside it.
        solver = new BitmapMatrixSolver(mask, image, selectedImage, xMin+1, yMin+1, Width, Height, false);

        IterationBlender ib = new IterationBlender();
        blendingThread = new Thread(ib);
        blendingThread.start();
    }

    //flood-fill the area outside the selection border with 0
    void fillOutside(int x, int y) {
        // Iterative 4-neighbour flood fill that uses the list as a stack. Points off the mask are
        // dropped when popped, and the -1 ring keeps the fill from reaching inside. Cells already
        // 0 are skipped, which ends revisits.
        ArrayList<Point> tmp = new ArrayList<Point>();
        tmp.add(new Point(x, y));

        while (tmp.size() > 0) {
            Point p = tmp.remove(tmp.size()-1);
            x = p.x;
            y = p.y;

            if (x < 0 || x >= Width || y < 0 || y >= Height)
                continue;

            if (mask[x][y] == -1 || mask[x][y] == 0) //-1 is saved border, 0 cannot be in.
                continue;

            mask[x][y] = 0;
            tmp.add(new Point(x-1, y));
            tmp.add(new Point(x+1, y));
            tmp.add(new Point(x, y-1));
            tmp.add(new Point(x, y+1));

        }

    }

    public void getSelectionArea(Bitmap selected) {
        //take every pixel of the selected bitmap into the selection

        selectionArea.clear();
        for(int i=0; i<selected.getWidth(); i++)
            for(int j=0; j<selected.getHeight(); j++)
                selectionArea.add(new Point(i, j));
        //the border is the ring of cells around the selected bitmap
        for(int i=-1; i<=selected.getWidth(); i++)
            for(int j=-1; j<=selected.getHeight(); j++)
                if (i<0 || j<0 || i==selected.getWidth() || j==selected.getHeight())
                    selectionBorder.add(new Point(i, j));

        // Points are appended, not replaced, so selectionBorder is expected to be empty, as the
        // constructor leaves it. The ring starts at -1; with xMin still 0, this updateMask shifts
        // every point by (1,1). Example: a 100 by 60 bitmap gets its ring at x 0..101, y 0..61.
        updateMask();

        //bounding box of the border
        xMin = Width;
        xMax = 0;
        yMin = Height;
        yMax = 0;

        for(int i=0; i<selectionBorder.size(); i++){
            int x = selectionBorder.get(i).x,
                    y = selectionBorder.get(i).y;

            if (x < xMin) xMin = x;
            if (x > xMax) xMax = x;

            if (y < yMin) yMin = y;
            if (y > yMax) yMax = y;
        }

        //fill the region outside of borders
        boolean filledOne = false;
        // Seeks one cell whose column and row both lie outside the box; the first found is
        // (xMax+1, yMax+1), which is (102, 62) in the example. If the box reaches the right or
        // bottom edge of the mask, no seed exists and no fill runs.
        for (int i=0; i<Width && !filledOne; i++)
        {
            for (int j=0; j<Height && !filledOne; j++)
            {
                if (i>=xMin && i <= xMax)
                    continue;
                if (j>=yMin && j <= yMax)
                    continue;

                filledOne = true;
                fillOutside(i, j);
            }
        }


        // Cells the fill reached go back to -2. Cells still at -2 were not reached, so they lie
        // inside the ring and are appended. The updateMask below rebuilds the mask from the lists
        // in any case.
        for (int i=0; i<Width; i++) {
            for (int j=0; j<Height; j++) {
                //alter the mask
                if (mask[i][j] == 0) { //not border, not inside
                    mask[i][j] = -2;
                    continue;
                }
                if (mask[i][j] != -2) //original border, or a pixel already in selectionArea
                    continue;

                // Every enclosed cell not yet in the selection is appended, and its mask value
                // becomes its new index. The pixel of index 0 was taken for outside above; the
                // updateMask below writes its index back.
                mask[i][j] = selectionArea.size();
                selectionArea.add(new Point(i, j));
            }
        }

        // Shifts by (1,1) again, because the recomputed xMin and yMin are 0. In the example this
        // puts the ring at 1..102 by 1..62 and the bitmap at 2..101 by 2..61, where the solver's
        // xMin+1, yMin+1 origin expects it.
        updateMask();

    }

    /**
     * Runs on blendingThread. The write into selectedImage holds that bitmap's monitor, so a
     * reader synchronized on the same bitmap never sees a half-written result.
     */
    public void nextIteration() {
        for (int i=0; i<100; i++) {
            solver.nextIteration();
        }
        synchronized (selectedImage)
        {
                solver.updateImage(selectedImage);
        }

    }

    /**
     * Runs on blendingThread after the loop. With DEBUG on, it writes selectedImage as a PNG to
     * the root of external storage; PNG is lossless, so the quality value 90 is ignored. Clearing
     * the lists and setting state to NOTHING ends the blend.
     */
    public void finalizeBlending()
    {
        if(DEBUG){
            try {
                FileOutputStream out = new FileOutputStream(new File(
                        Environment.getExternalStorageDirectory(), "BWImage.png"));
                selectedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                if (DEBUG)
                    Log.d(TAG, "try end");
            } catch (IOException e) {
                    e.printStackTrace();
                    if (DEBUG)
                        Log.d(TAG, "catch" );
            }
        }
        selectionBorder.clear();
        selectionArea.clear();

        state = NOTHING;
    }

    class IterationBlender implements Runnable {

        @Override
        public void run() {

            int i = 0;
            // errorZero is the log of the error after the first batch. t = 1 - log(error)/errorZero,
            // so e1 = 1000 and error = 10 give t of about 0.67.
            double t = 0, errorZero = 1;
            if(DEBUG) {
                double error;
                // The error is read before each batch but tested after it, so at least one batch
                // runs, and one more runs after the error reaches 1 or below. Setting state away
                // from BLENDING from another thread stops the loop at the next test.
                do {
                    error = solver.getError();
                    if (i == 1)
                        errorZero = Math.log(error);
                    if (i >= 1)
                        t = 1-Math.log(error)/errorZero;
                    i++;

                    nextIteration();

                } while (error > 1 && state == BLENDING);
            }


            finalizeBlending();
            // i counts batches of 100 solver steps each, so the printed figure is batches, not
            // single steps.
            System.out.println("Did " + i + "iterations");
        }

    }


}
