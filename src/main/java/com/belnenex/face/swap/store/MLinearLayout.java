/*
 * A LinearLayout that measures itself to the aspect ratio of its background drawable. It also
 * serves as a Picasso Target, so a loaded bitmap becomes that background and triggers a new layout
 * pass. Without a background it measures like a plain LinearLayout.
 */
package com.belnenex.face.swap.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MLinearLayout extends LinearLayout implements Target {

    Context context;

    /**
     * Overwritten from the background on every measure pass that has one.
     */
    float ar;
    ImageButton rateButton;
    ImageButton moreButton;
    Bitmap image;
    int imgwidth;
    int imgheight;
    int width;
    int kb_height;

    public MLinearLayout(Context context , AttributeSet attrs , int defStyle) {
        super(context , attrs , defStyle);
        this.context = context;

    }

    public MLinearLayout(Context context , AttributeSet attrs) {
        super(context , attrs);
        this.context = context;

    }

    public MLinearLayout(Context context) {
        super(context);
        this.context = context;

    }


    public void setAspectRatio(float sf){
        ar = sf;
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec , int heightMeasureSpec) {
        Drawable d = getBackground();
        int xd, yd;

        if (d != null) {
            // size to the background's aspect ratio, capped by the available height
            xd = d.getIntrinsicWidth();
            yd = d.getIntrinsicHeight();
            // Example: a 400x200 background gives ar 2.0, and an available width of 300 gives
            // height 150. With a height limit of 100, the height becomes 100 and the width
            // ceil(100*2.0)=200. Spec modes are ignored, and a height size of 0 means no cap.
            ar = (float) xd / (float) yd;

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math.ceil((float) width / ar);

            int maxheight = MeasureSpec.getSize(heightMeasureSpec);
            if (maxheight != 0 && height > maxheight){
                height = maxheight;
                width = (int) Math.ceil((float) height * ar);
            }
            setMeasuredDimension(width , height);

        } else {
            super.onMeasure(widthMeasureSpec , heightMeasureSpec);
        }
    }


    public void setViews(ImageButton rateButton, ImageButton moreButton){
        this.rateButton = rateButton;
        this.moreButton = moreButton;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            setBackground(new BitmapDrawable(getResources(),bitmap));
            // The relayout makes onMeasure rerun with the new bitmap's ratio; the failure and
            // prepare callbacks leave the current background as it is.
            requestLayout();


    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
