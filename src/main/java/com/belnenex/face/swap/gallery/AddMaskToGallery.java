/*
 * Lets the user pick an image, finds faces in it in the background, and turns each face into a
 * reusable mask whose files land in the app's .gallery folder. onCreate opens the picker at once.
 * onActivityResult loads the chosen image into the static mBitmap, scaled to screen width, and
 * starts detection. onLandMarkDetected then calls generateThumb and generateCutoutMask for each
 * face and adds a row to the horizontal list. The cutout code indexes landmarks up to 67, so each
 * face needs at least 68 points, and mBitmap must be loaded before detection runs. saveFaces hands
 * the collected thumbnail paths back to the caller as the result intent's data.
 */
package com.belnenex.face.swap.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;

import com.belnenex.face.swap.Mask;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.Vertices;
import com.badlogic.gdx.math.DelaunayTriangulator;
import com.codelib.CGGallery;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddMaskToGallery extends Activity implements MImageDetectListener {

    /**
     * Request code for every picker launch; onActivityResult acts only on this code.
     */
    public static final int FETCH_FROM_GALLERY = 501;
    /**
     * Appended after each thumbnail path, including the last one, in the string that saveFaces
     * returns.
     */
    public static String DELIMETER = "//://";
    /**
     * Static image read by the detection callback, the thumbnail code and the cutout code; it is
     * replaced only by a successful pick, so a cancelled later pick leaves the earlier image in
     * place until onDestroy clears it.
     */
    public static Bitmap mBitmap;
    /**
     * Folder app_path/.gallery/thumb for thumbnails; its parent, .gallery, receives the cutout
     * PNGs and vertex text files.
     */
    File thumbfile;
    String app_path;
    ArrayList<RowItem> itemlist = new ArrayList<>();
    RecyclerView horizontal_recycler_view;
    AddMaskHorizontalAdapter horizontalAdapter;
    ProgressBar circular_progress;

    int screenWidth, screenHeight;
    /**
     * Filled by saveFaces; if it is still empty there, the result is RESULT_CANCELED.
     */
    String itemsAdded = "";

    /**
     * Screen width divided by bitmap width, used to size the image view; it stays 1 until an image
     * has loaded.
     */
    float sf = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mask_to_gallery);
        // The picker opens before the layout below is wired up; its result comes back through
        // onActivityResult.
        CGGallery.init(this).setTitle("Get Faces")
                .enableCameraOption(true).setDefaultPage(CGGallery.CGGalleryPage.WEB_SEARCH)
                .enableWebSearch(true)
                .startForResult(FETCH_FROM_GALLERY);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        imgView = (AddMaskImageView) findViewById(R.id.imgView);
        findViewById(R.id.gallery).setOnClickListener(clickListener);
        circular_progress = (ProgressBar) findViewById(R.id.progress);
        findViewById(R.id.add).setOnClickListener(clickListener);
        horizontal_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);
        horizontalAdapter = new AddMaskHorizontalAdapter(itemlist, this, screenWidth, false);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        horizontalLayoutManager.setReverseLayout(true);
        horizontal_recycler_view.setLayoutManager(horizontalLayoutManager);
        horizontal_recycler_view.setAdapter(horizontalAdapter);

        // The thumbnail folder is created here and is checked again before each write, in case it
        // has gone missing since.
        app_path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder);
        thumbfile = new File(app_path + "/.gallery/" + "thumb");
        if (!thumbfile.exists()) {
            thumbfile.mkdirs();
        }

    }

    AddMaskImageView imgView;


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The spinner is hidden first and shown again only when detection actually starts.
        circular_progress.setVisibility(View.GONE);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FETCH_FROM_GALLERY: {
                    if (null != data) {
                        String[] imagesPath = data.getStringArrayExtra("data");
                        boolean[] idValue = data.getBooleanArrayExtra("idValue");
                        Uri uri;
                        // Only the first returned image is used; its flag says whether the path is
                        // a URI string or a local file path.
                        if (idValue[0]) {  // true if online search image
                            uri = Uri.parse(imagesPath[0]);
                        } else {    // if gallery image
                            uri = Uri.fromFile(new File(imagesPath[0]));
                        }
                        mBitmap = GalleryBitmapUtils.getPhoto(this, uri, screenWidth);
                        if (mBitmap != null) {
                            // Example: a 1080 px wide screen and a 540x720 bitmap give sf = 2, so
                            // the view is made 1440 px tall.
                            sf = (screenWidth * 1.0f / mBitmap.getWidth());
                            imgView.getLayoutParams().height = (int) (mBitmap.getHeight() * sf);
                            imgView.setScaleFactor(sf);
                            // Detection runs on the thread pool; its faces come back through
                            // onLandMarkDetected.
                            new DetectFacesAsyncTask(AddMaskToGallery.this,
                                    AddMaskToGallery.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mBitmap);
                            circular_progress.setVisibility(View.VISIBLE);
                        }

                    }
                    break;
                }
            }
        }

        // Also reached for a cancelled pick: with no image at all the activity closes, otherwise
        // the current image is shown again.
        if (mBitmap == null) {
            finish();
        } else {
            imgView.setImageBitmap(mBitmap);
            imgView.setScaleFactor(sf);
        }

    }


    /**
     * Walks the list in order and moves each point whose coordinates were already seen one pixel
     * to the left, changing the Point objects in place; the moved point is not checked again.
     * Example: [(5,5), (5,5)] becomes [(5,5), (4,5)].
     */
    public void removingDuplicatesQID(List<Point> list1) {
        Set<Point> uniqueEntries = new HashSet<>();
        int count = 0;
        for (Iterator<Point> iter = list1.iterator(); iter.hasNext(); ) {
            Point element = iter.next();
            // If the element is already in the Set, shift it one pixel to the left
            if (!uniqueEntries.add(element)) {
                count++;
                element.set(element.x - 1, element.y);
            }
        }
        uniqueEntries.clear();
    }

    @Override
    public void onLandMarkDetected(final ArrayList<ImgFace> faces) {

        if (!thumbfile.exists()) {
            thumbfile.mkdirs();
        }

        // With no faces, a dialog offers another pick and the loop below does nothing.
        if (faces.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    circular_progress.setVisibility(View.GONE);
                    if (!isFinishing())
                        showAlertDialog();
                }
            });

        }
        // Each face gets a name from the current time in milliseconds; the thumbnail, the cutout
        // and the vertex file all share that base name.
        if (mBitmap != null) {
            for (ImgFace item : faces) {
                String fName = System.currentTimeMillis() + ".png";
                generateThumb(item, fName);
                generateCutoutMask(item, fName);

                File thumbFile = new File(thumbfile, fName);
                File thumb = new File(thumbfile, fName);
                RowItem rowItem = new RowItem(thumb.getAbsolutePath(), thumb.getName(), fName.substring(0, fName.lastIndexOf(".")), true);
                // getParentFile().getParent() resolves to the .gallery folder, which is where
                // generateCutoutMask writes the PNG and writeVerticesToFile writes the .txt of the
                // same base name.
                rowItem.setSource_path(thumbFile.getParentFile().getParent() + "/" + thumb.getName());
                rowItem.setCoordinates_file(thumbFile.getParentFile().getParent() + "/" + rowItem.name_no_ext + ".txt");
                rowItem.setFilter("normal");
                rowItem.fromServer = true;
                rowItem.isDownloaded = true;
                rowItem.category = "Gallery";

                itemlist.add(rowItem);
                // The list refresh is posted to the UI thread once per face, scrolling to the
                // newest row.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        horizontalAdapter.notifyDataSetChanged();
                        horizontal_recycler_view.scrollToPosition(itemlist.size() - 1);
                        circular_progress.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    /**
     * Saves the face's bounding box, clamped to the bitmap, as a PNG in the thumb folder; the box
     * must overlap the bitmap so that the width and height stay positive.
     */
    void generateThumb(ImgFace item, String fName) {
        int left = item.getBoundingBox().getLeft();
        int top = item.getBoundingBox().getTop();
        int right = item.getBoundingBox().getRight();
        int bottom = item.getBoundingBox().getBottom();

        if (left < 0) {
            left = 0;
        }
        if (right > mBitmap.getWidth()) {
            right = mBitmap.getWidth();
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > mBitmap.getHeight()) {
            bottom = mBitmap.getHeight();
        }

        // Example: a box from -5 to 95 on x is cut from 0 to 95, so it is 95 px wide.
        Bitmap thumb = Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
        File file = new File(thumbfile.getAbsolutePath());

        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            FileOutputStream ostream = new FileOutputStream(new File(file, fName));
            thumb.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // The thumbnail bitmap is freed once written; only the file is kept.
            if(thumb != null)
                thumb.recycle();
        }

    }


    /**
     * this function return a new point which divides the imaginary line between two points in ratio given
     * as m:n internally
     */
    public static Point sectionFormula(float m, int n, float[] mid, int v2, ArrayList<Point> landmarks) {
        // With m = d-2 and n = 2, where d is the distance from the landmark to mid, the result
        // lies 2 px from the landmark toward mid. Example: landmark (100,200), mid (110,200), d =
        // 10 gives x = (8*100 + 2*110)/10 = 102. The result is truncated to int.
        int x = (int) (((m) * (landmarks.get(v2).x) + (n) * mid[0]) / (m + n));
        int y = (int) ((m * landmarks.get(v2).y + n * mid[1]) / (m + n));
        return new Point(x, y);
    }


    /**
     * Widens the box by the offset, then builds the vertex list and two contours from the
     * landmarks. It crops and cuts out the face, writes the vertex file, and then scales the mask
     * to unit height before triangulating.
     */
    public Mask generateCutoutMask(ImgFace item, String fName) {

        int c = GalleryImageFDActivity.offset;
        Mask m = new Mask();
        int left = item.getBoundingBox().getLeft();
        int top = item.getBoundingBox().getTop();
        int right = item.getBoundingBox().getRight();
        int bottom = item.getBoundingBox().getBottom();


        // Each side grows by c; if that would leave the bitmap, the raw box edge is used, clamped
        // to the bitmap. Example with c = 10: left 30 gives 20, left 5 stays 5, left -3 gives 0.
        left = (left - c < 0) ? (item.getBoundingBox().getLeft() < 0) ? 0 : item.getBoundingBox().getLeft() : left - c;
        top = (top - c < 0) ? (item.getBoundingBox().getTop() < 0) ? 0 : item.getBoundingBox().getTop() : top - c;
        right = (right + c > mBitmap.getWidth()) ? (item.getBoundingBox().getRight() > mBitmap.getWidth()) ? mBitmap.getWidth() : item.getBoundingBox().getRight() : right + c;
        bottom = (bottom + c > mBitmap.getHeight()) ? (item.getBoundingBox().getBottom() > mBitmap.getHeight()) ? mBitmap.getHeight() : item.getBoundingBox().getBottom() : bottom + c;

        m.setMaskWidth(right - left);
        m.setMaskHeight(bottom - top);
        // The stored bounding box is the raw one, not the widened crop.
        m.setBoundingBox(item.boundingBox);
        ArrayList<Point> landmarks = item.getLandmarks();
        // This changes the face's own landmark points.
        removingDuplicatesQID(landmarks);

        ArrayList<Vertices> verList = new ArrayList<>();
        android.graphics.Path path = new android.graphics.Path();
        Path mpath = new Path();
        float pX = 0, pY = 0, mX = 0, mY = 0;
        int cnt = -1;
        Point p = new Point();
        float midPointX = 0, midPointY = 0;
        float distance = 0;
        float[] first_section_mid_point =null;
        // Runs size+2 times (70 for 68 landmarks) so that two extra points can be inserted at
        // vertices 60 and 64; cnt always equals v.
        for (int v = 0; v < landmarks.size() + 2; v++) {
            cnt++;
            if(v<60) {
                p.x = landmarks.get(v).x;
                p.y = landmarks.get(v).y;
            }else {
                switch (v) {
                    case 60:
                        // Midpoint of landmarks 61 and 64, and its distance from landmark 48.
                        midPointX = (landmarks.get(61).x + landmarks.get(64).x) * 0.5f;
                        midPointY = (landmarks.get(61).y + landmarks.get(64).y) * 0.5f;
                        distance = (float) Math.sqrt((landmarks.get(48).x - midPointX) * (landmarks.get(48).x - midPointX)
                                + (landmarks.get(48).y - midPointY) * (landmarks.get(48).y - midPointY));
                        first_section_mid_point = new float[2];
                        first_section_mid_point[0] = midPointX;
                        first_section_mid_point[1] = midPointY;
                        p = sectionFormula(distance-2, 2, first_section_mid_point, 48, landmarks);
                        break;
                    case 64:
                        // Reuses the distance measured from landmark 48, so this point is exactly
                        // 2 px from landmark 54 only when both are equally far from the midpoint.
                        p = sectionFormula(distance-2, 2, first_section_mid_point, 54, landmarks);
                        break;
                    default:
                        // Undoes the insertions: vertices 61–63 read landmarks 60–62, and vertices
                        // 65–69 read landmarks 63–67.
                        int id = (v < 64) ? v - 1 : v - 2;
                        p.x = landmarks.get(id).x;
                        p.y = landmarks.get(id).y;
                        break;
                }
            }
            Vertices v1 = new Vertices();
            // Coordinates are relative to the crop and scaled by its size. Example: p.x 150, left
            // 100, width 200 gives 0.25.
            v1.setvX((p.x - left) * (1.0f) / m.getMaskWidth());
            v1.setvY((p.y - top) * (1.0f) / m.getMaskHeight());
            verList.add(v1);

            if (cnt == 0) {
                path.moveTo(p.x - left, p.y - top);
                path.lineTo(p.x - left, p.y - top);
                mX = p.x - left;
                mY = p.y - top;
            } else {
                // Vertices 1–16 extend the outer contour with quadratic curves ending at midpoints
                // between consecutive points, which smooths the outline; mX and mY hold the
                // previous point.
                if (cnt <= 16) {
                    path.quadTo(mX, mY, ((p.x - left + mX) / 2), (((p.y - top) + mY) / 2));
                    mX = p.x - left;
                    mY = p.y - top;
                }
                // Vertices 60–67 form a separate inner path: the point near 48, landmarks 60–62,
                // the point near 54, then landmarks 63–65; vertices 68 and 69 join neither path.
                if (cnt == 60) {
                    mpath.moveTo(p.x - left, p.y - top);
                    mpath.lineTo(p.x - left, p.y - top);
                    pX = p.x - left;
                    pY = p.y - top;

                } else if (cnt > 60 && cnt <= 67) {
                    mpath.quadTo(pX, pY, ((p.x - left + pX) / 2), (((p.y - top) + pY) / 2));
                    pX = p.x - left;
                    pY = p.y - top;
                }
            }
        }

        // Closes the outer contour over landmarks 26 down to 17. Each is raised halfway toward the
        // box top and rotated about landmark 28 by the 39→42 tilt, adding 10 vertices for 80 in
        // all.
        for (int v = 26; v >= 17; v--) {
            Point p1 = landmarks.get(v);
            float x1 = rotated1(left, top, p1.x, 0.5f * (p1.y + item.getBoundingBox().getTop()), true,
                    landmarks);
            float y1 = rotated1(left, top, p1.x, 0.5f * (p1.y + item.getBoundingBox().getTop()), false,
                    landmarks);
            // Negative results are clamped to the crop's top-left edge.
            x1 = (x1 < 0) ? 0 : x1;
            y1 = (y1 < 0) ? 0 : y1;
            path.quadTo(mX, mY, ((x1 + mX) / 2), ((y1 + mY) / 2));
            mX = x1;
            mY = y1;
            Vertices v2 = new Vertices();
            v2.setvX((x1) * (1.0f) / m.getMaskWidth());
            v2.setvY((y1) * (1.0f) / m.getMaskHeight());
            verList.add(v2);
        }

        int width = right - left;
        int height = bottom - top;
        width = (left + width > mBitmap.getWidth()) ? (mBitmap.getWidth() - left) : width;
        height = (top + height > mBitmap.getHeight()) ? mBitmap.getHeight() - top : height;
        Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, width, height);
        // The cutout stroke width scales with the x distance from landmark 0 to landmark 16.
        cropped = cropImage(cropped, path, mpath, landmarks.get(16).x - landmarks.get(0).x);
        m.setVertList(verList);
        // This is written while the width and height are still in pixels, so the file gets pixel
        // coordinates; the normalization below has to come after it.
        writeVerticesToFile(m, fName);

        // normalize the mask dimensions to unit height
        m.setMaskWidth(m.getMaskWidth() * 1.0f / m.getMaskHeight());
        // Example: a 200x250 crop becomes width 0.8, height 1.
        m.setMaskHeight(1.0f);
        m.setMaskBmp(cropped);
        // The triangulator is built on the finished mask and then discarded.
        new DelaunayTriangulator(m);
        if (!thumbfile.exists())
            thumbfile.mkdirs();
        try {
            // The cutout goes into .gallery under the thumbnail's name, which is the RowItem's
            // source path.
            FileOutputStream ostream = new FileOutputStream(new File(thumbfile.getParentFile(), fName));
            cropped.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return m;
    }


    /**
     * Same rotation as rotated, with pivot and result relative to the crop corner (left, top). isX
     * selects the x result when true, y when false.
     */
    public float rotated1(int left, int top, float X1, float Y1, boolean isX, ArrayList<android.graphics.Point> points) {

        //find angle b/w points42 and points 39
        double angle = Math.atan2(points.get(42).y - points.get(39).y, points.get(42).x - points.get(39).x);
        // It is converted back to radians below, so cos and sin get the atan2 angle unchanged.
        // Example: 39 at (100,100) and 42 at (140,100) give 0, and the point is only shifted by
        // (left, top).
        angle = Math.toDegrees(angle);

        //ROTATION OF POINT ABOUT point 28
        double cos_theta = Math.cos(Math.PI * angle / 180.0);
        double sin_theta = Math.sin(Math.PI * angle / 180.0);
        double rotated;
        if (isX) {
            // The left and top terms inside the brackets cancel, so this equals rotated() minus
            // (left, top).
            rotated = points.get(28).x - left + (X1 - left - (points.get(28).x - left)) * cos_theta - (Y1 - top - (points.get(28).y - top)) * sin_theta;
        } else {
            rotated = points.get(28).y - top + (X1 - left - (points.get(28).x - left)) * sin_theta + (Y1 - top - (points.get(28).y - top)) * cos_theta;

        }
        return (float) rotated;
    }

    /**
     * Returns a new bitmap with the image pixels inside p and transparency everywhere else,
     * including a band along p's edge and the area of mp. Both paths are closed in place, which
     * changes the caller's objects.
     */
    Bitmap cropImage(Bitmap myBitmap, Path p, Path mp, int d) {
        Bitmap mMaskBitmap2 = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap mMaskBitmap1 = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mMaskCanvas1 = new Canvas(mMaskBitmap1);
        Canvas mMaskCanvas2 = new Canvas(mMaskBitmap2);
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        BlurMaskFilter innerblurMaskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.INNER);


        mMaskCanvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        p.close();
        mp.close();

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setDither(true);
        // The stroke is centred on the contour. Example: d = 200 gives 8.8 px, so about 4.4 px
        // inside the edge are later removed.
        paint1.setStrokeWidth(d * 0.044f);
        paint1.setColor(Color.BLACK);
        paint1.setStyle(Paint.Style.STROKE);
        mMaskCanvas1.drawPath(p, paint1);
        paint1.setStyle(Paint.Style.FILL);
        paint1.setMaskFilter(innerblurMaskFilter);
        // The inner path is filled with an inner blur, so its removal edge is soft.
        mMaskCanvas1.drawPath(mp, paint1);


        mMaskCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        paint2.setColor(Color.BLACK);
        mMaskCanvas2.drawPath(p, paint2);
        Paint paintn = new Paint();
        paintn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps image pixels only where the filled contour was painted.
        mMaskCanvas2.drawBitmap(myBitmap, 0, 0, paintn);
        paintn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // SRC_OUT keeps these pixels only where mMaskBitmap1 is transparent, so the stroke band
        // and the inner path area drop out.
        mMaskCanvas1.drawBitmap(mMaskBitmap2, 0, 0, paintn);
        return mMaskBitmap1;

    }

    /**
     * Rotates (X, Y) about landmark 28 by the angle of the line from landmark 39 to 42. isX selects
     * which coordinate is returned.
     */
    public float rotated(float X, float Y, boolean isX, ArrayList<android.graphics.Point> points) {
        //find angle b/w points42 and points 39
        double angle = Math.atan2(points.get(42).y - points.get(39).y, points.get(42).x - points.get(39).x);
        angle = Math.toDegrees(angle);


        //ROTATION OF POINT ABOUT point 28
        double cos_theta = Math.cos(Math.PI * angle / 180.0);
        double sin_theta = Math.sin(Math.PI * angle / 180.0);

        // A standard 2D rotation about landmark 28; isX picks which component is returned.
        double rotated = isX ? points.get(28).x + (X - points.get(28).x) * cos_theta - (Y - points.get(28).y) * sin_theta : points.get(28).y + (X - points.get(28).x) * sin_theta + (Y - points.get(28).y) * cos_theta;

        return (float) rotated;
    }

    /**
     * Writes "dimen W*H", then one "i-x*y" line per vertex in pixels, each followed by "\n\r".
     * Example: width 200 and vX 0.25 give x = 50.0.
     */
    private void writeVerticesToFile(Mask m, String fileName) {
        File file = new File(thumbfile.getParentFile(), fileName.substring(0, fileName.lastIndexOf(".")) + ".txt");
        try {

            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fwriter = new FileWriter(file);
            BufferedWriter writer = new BufferedWriter(fwriter);
            ArrayList<Vertices> arrList = m.getVertList();
            String s = "dimen " + m.getMaskWidth() + "*" + m.getMaskHeight();
            writer.write(s);
            writer.append("\n\r");
            writer.flush();
            for (int i = 0; i < arrList.size(); i++) {
                s = i + "-" + ((arrList.get(i).getvX()) * m.getMaskWidth()) + "*" + ((arrList.get(i).getvY()) * m.getMaskHeight());
                writer.write(s);
                writer.append("\n\r");
                writer.flush();
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gallery: {
                    // A new pick replaces mBitmap and appends its faces to the same list.
                    CGGallery.init(AddMaskToGallery.this).setTitle("Select Photo")
                            .enableCameraOption(true).enableWebSearch(true)
                            .startForResult(FETCH_FROM_GALLERY);
                    break;
                }
                case R.id.add:
                    saveFaces();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back asks first instead of closing.
        showExitDialog();
    }


    @Override
    protected void onDestroy() {
        // The static bitmap is freed and cleared so that it does not outlive the activity.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }

    void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("No Face Found !!!")
                .setMessage("Do you want to try with other image ?")
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the picker again; its result goes through onActivityResult as
                        // before.
                        CGGallery.init(AddMaskToGallery.this).setTitle("Change Image")
                                .enableCameraOption(true).setDefaultPage(CGGallery.CGGalleryPage.WEB_SEARCH)
                                .enableWebSearch(true)
                                .startForResult(FETCH_FROM_GALLERY);

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void showExitDialog() {
        new AlertDialog.Builder(this).setTitle("Exit")
                .setMessage("Do you really want to exit, all faces will be lost? ")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No result is set here, and the files already written stay on disk.
                        finish();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Save and Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveFaces();
            }
        }).show();
    }

    /**
     * Builds "path1//://path2//://" from the thumbnail paths and returns it as the launching
     * intent's data.
     */
    void saveFaces() {
        for (RowItem item : itemlist) {
            itemsAdded = itemsAdded + item.path + DELIMETER;
        }
        Intent intent = getIntent();
        intent.setData(Uri.parse(itemsAdded));
        // With no faces the caller gets RESULT_CANCELED, along with the same intent.
        if ((itemsAdded.equals(""))) {
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }


}
