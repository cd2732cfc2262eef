/*
 * Loads a face mask for one RowItem on a worker thread: it locates the item's coordinates text
 * file, parses its dimension, filter, blend and vertex lines into a Mask, attaches the mask
 * bitmap, and hands the result to LoadModelCallback.onVerticesLoaded on the UI thread. Files under
 * the app storage folder are read from disk, others from theme assets or drawable resources. The
 * static Mesh.doBlending flag is shared state, cleared before each load and set when the file
 * contains a blend line.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.belnenex.face.swap.store.GetThemeResourses;
import com.belnenex.face.swap.utils.GPUImageFilterTools;
import com.badlogic.gdx.math.DelaunayTriangulator;
import com.quamelor.Mesh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class LoadMeshAsync extends AsyncTask<RowItem, Void, Mask> {

    RowItem item;
    /**
     * Reused by each calcHeadProportions call, so a list returned earlier changes when this
     * instance computes proportions again.
     */
    ArrayList<Float> headProportionsList = new ArrayList<>();
    LoadModelCallback callback;
    Context context;

    public LoadMeshAsync(Context context, LoadModelCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the background load, so blending stays off unless the new
        // mask file turns it on.
        Mesh.doBlending = false;
    }

    @Override
    protected Mask doInBackground(RowItem... params) {
        Mask mask = null;
        item = params[0];

        // A null item or an empty path yields a null mask, which onPostExecute ignores.
        if (item != null) {
            if (item.path == null || item.path.equals("")) {
                return mask;
            }
        } else {
            return mask;
        }

        String modelDataFileName = null;

        String modelDataPath = item.path;
        // For downloaded items the path is a thumbnail, so the coordinates are looked up next to
        // the source image instead.
        if (modelDataPath.contains(context.getResources().getString(R.string.app_folder))) {
            modelDataPath = item.getSource_path();
        }

        // Animation paths name a folder, so ".txt" is appended ("animation/x" gives
        // "animation/x.txt"); other paths swap their extension ("animal/cat.png" gives
        // "animal/cat.txt").
        if (item.category != null && item.category.equalsIgnoreCase("Animation")) {
            modelDataPath = item.path;
            modelDataFileName = modelDataPath + ".txt";
        } else {
            modelDataFileName = modelDataPath.substring(0, modelDataPath.lastIndexOf(".")) + ".txt";
        }

        if (modelDataFileName == null) {
            throw new IllegalArgumentException("Model data name_no_ext not specified");
        }
        InputStream modelDataStream;
        try {
            // Device files are opened with a FileInputStream and everything else through the theme
            // asset manager; a file that cannot be opened yields a null mask.
            if (item.path.contains(context.getResources().getString(R.string.app_folder))) {
                File modelDataFile = new File(modelDataFileName);
                modelDataStream = new FileInputStream(modelDataFile);
            } else {
                modelDataStream = GetThemeResourses.getAssets(context).open(modelDataFileName);

            }
        } catch (IOException e) {
            return mask;
        }

        // The mask name is the item's short name, which the non-animation resource lookup later
        // uses as a drawable name.
        return loadModel(item.name_no_ext, modelDataStream, modelDataPath);
    }

    @Override
    protected void onPostExecute(Mask mask) {
        super.onPostExecute(mask);
        if (mask != null) {
            callback.onVerticesLoaded(mask);
        }
    }


    public Mask loadModel(String maskName, InputStream input, String maskPath) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        Mask mask = readModel(maskName, reader, maskPath);
        return mask;
    }

    /**
     * Parses the coordinates file line by line: "dimen W*H" sets the mask size, a line starting
     * with a digit is a vertex, "filter NAME" picks a GPUImageFilterTools filter type by its exact
     * enum name, and a line starting with "blend" sets Mesh.doBlending.
     */
    private Mask readModel(String maskName, BufferedReader reader, String maskPath) {
        Mask maskContent = null;
        boolean done = true;

        String line = null;
        int lineNumber = 0;

        try {
            maskContent = new Mask();

            maskContent.setMaskName(maskName);
            maskContent.setCategory(item.category);

            maskContent.setMaskPath(maskPath);
            ArrayList<Vertices> vertsList = new ArrayList<Vertices>();

            while ((line = reader.readLine()) != null && done) {

                lineNumber++;
                line = line.trim();
                if (line.length() > 0) {
                    if (Character.isDigit(line.charAt(0))) {
                        // vertex line: the part after "-" holds "x*y", scaled by the mask dimensions
                        Vertices vert = new Vertices();
                        // Each vertex is divided by the width and height set so far, so the dimen
                        // line has to come first; with dimen 400*500 the line "3-200*250" gives x
                        // 0.5 and y 0.5.
                        line = line.substring(line.indexOf("-"));

                        vert.setvX(Float.parseFloat(line.substring(1, line.indexOf("*")))
                                * 1.0f / maskContent.getMaskWidth());
                        vert.setvY(Float.parseFloat(line.substring(line.indexOf("*") + 1, line.length()))
                                *1.0f / maskContent.getMaskHeight());
                        vertsList.add(vert);

                    }
                    else if (line.startsWith("dimen ")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        tokens.nextElement();
                        tokens = new StringTokenizer((String) tokens.nextElement(), "*");
                        String temp = (String) tokens.nextElement();
                        if (temp != null) {
                            maskContent.setMaskWidth(Float.parseFloat(temp));
                        }
                        temp = (String) tokens.nextElement();
                        if (temp != null) {
                            maskContent.setMaskHeight(Float.parseFloat(temp));
                        }


                    } else if (line.startsWith("filter ")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        tokens.nextElement();
                        String temp = (String) tokens.nextElement();
                        maskContent.filterType = GPUImageFilterTools.FilterType.valueOf(temp);
                    } else if (line.startsWith("blend")) {
                        Mesh.doBlending = true;
                    }

                }
            }
            reader.close();
            // Width becomes the aspect ratio and height becomes 1, so 400*500 ends as 0.8 by 1.0
            // while the vertices keep their 0 to 1 scale.
            maskContent.setMaskWidth(maskContent.getMaskWidth()*1.0f / maskContent.getMaskHeight());
            maskContent.setMaskHeight(1.0f);

            maskContent.setVertList(vertsList);

            String category = maskContent.getCategory();
            new DelaunayTriangulator(maskContent);
            // Animation images sit beside the coordinates as maskPath plus ".png", decoded from
            // disk under the app folder and from assets otherwise.
            if (category != null && category.equalsIgnoreCase("Animation")) {
                String imagePath = maskContent.getMaskPath() + ".png";
                Log.d("LoadMeshAsync", "Gif bmp path " + imagePath);
                if (imagePath.contains(context.getResources().getString(R.string.app_folder))) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, null);
                    maskContent.setMaskBmp(bitmap);

                } else {
                    Bitmap bitmap = getBitmapFromAsset(context, imagePath);
                    maskContent.setMaskBmp(bitmap);
                }


            } else if (maskContent.getMaskPath().contains(context.getResources().getString(R.string.app_folder))) {

                Bitmap bitmap = BitmapFactory.decodeFile(maskContent.getMaskPath(), null);

                maskContent.setMaskBmp(bitmap);

            } else {

                // Bundled non-animation masks take their image from a drawable named after the
                // mask, such as "cat".
                int resId = context.getResources().getIdentifier(maskContent.maskName, "drawable", context.getPackageName());
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                maskContent.setMaskBmp(bitmap);

            }
            // Head proportions read vertices 17 to 74, so a file with vertices needs at least 75
            // of them.
            if (vertsList.size() > 0) {
                maskContent.setHeadProportionList(calcHeadProportions(vertsList));
            }

        } catch (IOException e) {
            // On a read error the partly filled mask is still returned.
            e.printStackTrace();
        }

        return maskContent;
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = GetThemeResourses.getAssets(context);
        InputStream istr;
        Bitmap bitmap = null;

        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

        } catch (IOException e) {
        }
        return bitmap;
    }


    /**
     * Builds seven ratios, each the distance between two vertices divided by the distance between
     * vertices 27 and 30; with that distance 0.1 and a pair 0.3 apart, the ratio is 3.0.
     */
    ArrayList<Float> calcHeadProportions(ArrayList<Vertices> vertsList) {
        headProportionsList.clear();
        float nose = distanceBtwPoints(vertsList.get(27), vertsList.get(30));
        float tempDistance;

        //l1,r1
        tempDistance = distanceBtwPoints(vertsList.get(17), vertsList.get(74));
        headProportionsList.add(tempDistance / nose);

        //l2,r2
        tempDistance = distanceBtwPoints(vertsList.get(18), vertsList.get(73));
        headProportionsList.add(tempDistance / nose);

        //l3,r3
        tempDistance = distanceBtwPoints(vertsList.get(19), vertsList.get(72));
        headProportionsList.add(tempDistance / nose);

        //forhead
        tempDistance = distanceBtwPoints(vertsList.get(27), vertsList.get(71));
        headProportionsList.add(tempDistance / nose);

        //l4,r4
        tempDistance = distanceBtwPoints(vertsList.get(24), vertsList.get(70));
        headProportionsList.add(tempDistance / nose);

        //l5,r5
        tempDistance = distanceBtwPoints(vertsList.get(25), vertsList.get(69));
        headProportionsList.add(tempDistance / nose);

        //l6,r6
        tempDistance = distanceBtwPoints(vertsList.get(26), vertsList.get(68));
        headProportionsList.add(tempDistance / nose);

        return headProportionsList;
    }


    /**
     * Euclidean distance in the normalized vertex coordinates.
     */
    public static float distanceBtwPoints(Vertices point1, Vertices point2) {

        return (float) Math.sqrt((point2.getvX() - point1.getvX())
                * (point2.getvX() - point1.getvX())
                + (point2.getvY() - point1.getvY())
                * (point2.getvY() - point1.getvY()));
    }

}
