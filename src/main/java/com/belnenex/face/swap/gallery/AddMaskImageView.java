/*
 * Draws a photo at a chosen scale and outlines detected face regions over it with dashed boxes.
 * The caller supplies the bitmap, the mask list, a rect mask and the scale. onDraw draws boxes
 * only once the mask list and the rect mask are both set and the list is non-empty. Which boxes
 * show depends on static state in GalleryImageFDActivity: before the first touch every mask's box
 * is drawn red, and after it only the touched face's box. calculateRectBoundries turns a rect into
 * the vertex data of a mask.
 */
package com.belnenex.face.swap.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belnenex.face.swap.Mask;

import java.util.ArrayList;

public class AddMaskImageView extends ImageView{

    private ArrayList<Mask> arrMask;
    Paint rect_paint;
    Bitmap topBitmap;
    private boolean isTouched = false;
    /**
     * sf scales the plain bitmap; scaleFactor scales the boxes and the touched bitmap, and stops
     * following sf once the first touch has happened.
     */
    private float sf = 1;
    float scaleFactor = 1;
    int some_constant = 18;
    Context context;
    private ArrayList<ImgFace> faceList;
    private Mask rectMask;

    public AddMaskImageView(Context context) {
        super(context);
        init(context);
    }

    public AddMaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddMaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AddMaskImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        rect_paint = new Paint();
        rect_paint.setStrokeWidth(4);
        rect_paint.setColor(Color.RED);
        rect_paint.setStyle(Paint.Style.STROKE);
        rect_paint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
    }

    @Override
    public void setImageBitmap(Bitmap top_bitmap) {
        // The bitmap is kept for onDraw's own drawing and is not passed on to ImageView.
        this.topBitmap = top_bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (topBitmap != null) {
            canvas.save();
            if (isTouched){
                canvas.scale(scaleFactor, scaleFactor);
                canvas.drawBitmap(GalleryImageFDActivity.gal_bitmap, 0, 0, null);
            }else {
                canvas.scale(sf,sf);
                canvas.drawBitmap(topBitmap, 0, 0, null);
            }
            canvas.restore();
        }

        canvas.save();
        canvas.scale(scaleFactor, scaleFactor);
        if ((arrMask != null) && (rectMask != null)){
            // arrMask is the screen's own list, emptied while a new photo's faces are found, so
            // it is checked here rather than the face list of the earlier photo.
            if (arrMask.size()>0) {
                if (GalleryImageFDActivity.firstTimeTouched) {

                        // touchedFace must be a valid index into arrMask here. The paint colour is
                        // whatever the last full pass left, white after any red pass, since only
                        // that branch changes the colour.
                        MRect mRect =arrMask.get(GalleryImageFDActivity.touchedFace).getBoundingBox();
                        canvas.drawRect(mRect.getLeft(), mRect.getTop(), mRect.getRight(), mRect.getBottom(),rect_paint);


                } else {
                    rect_paint.setColor(Color.RED);
                    for (int i = 0; i < arrMask.size(); i++) {

                        MRect mRect = arrMask.get(i).getBoundingBox();
                        canvas.drawRect(mRect.getLeft(), mRect.getTop(), mRect.getRight(), mRect.getBottom(), rect_paint);
                    }
                    rect_paint.setColor(Color.WHITE);
                }
            }
        }

        canvas.restore();
    }

    // Writes the corners of a square, sized by the rect's height, into the mask's vertices as x, y, z triples.
    void calculateRectBoundries(MRect mRect, Mask selectedRectMask) {
        int counter = 0;
        float curX = 0;
        float curY = 0;

        float boundingBoxSide = mRect.getBottom() - mRect.getTop();

        // Corners are written top-left, bottom-left, bottom-right, top-right; for example left 10,
        // top 20 and bottom 70 give side 50 and corners (10,20), (10,70), (60,70), (60,20).
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    curX = mRect.getLeft();
                    curY = mRect.getTop();
                    break;
                case 1:
                    curX = mRect.getLeft();
                    curY = mRect.getTop() + boundingBoxSide;
                    break;
                case 2:
                    curX = mRect.getLeft() + boundingBoxSide;
                    curY = mRect.getTop() + boundingBoxSide;
                    break;
                case 3:
                    curX = mRect.getLeft() + boundingBoxSide;
                    curY = mRect.getTop();
                    break;
            }

            // vertices needs at least 12 floats for the four x, y, z triples.
            selectedRectMask.vertices[counter] = curX;
            selectedRectMask.vertices[counter + 1] = curY;
            selectedRectMask.vertices[counter + 2] = 0;
            counter += 3;
        }
    }

    public void setFaceList(ArrayList<ImgFace> faceList, ArrayList<Mask> arrMask) {
        this.faceList = faceList;
        this.arrMask = arrMask;

    }

    public void setTouched(boolean touched) {
        isTouched = touched;

    }

    public void setRectMask(Mask rectMask) {
        this.rectMask = rectMask;
    }

    public void setScaleFactor(float sf) {
        // After the first touch the overlay scale is frozen, so the boxes and the touched bitmap
        // keep the scale they had, while sf still follows each new value.
        if(!GalleryImageFDActivity.firstTimeTouched){
            scaleFactor = sf;
        }
        this.sf = sf;
    }

}
