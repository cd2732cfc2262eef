// Stand-in for the maker's promotion image view: it keeps the aspect ratio it is given, its height
// following its width.
package com.advert.moreapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdvertView extends ImageView {
    int mAspectRatioWidth = 1;
    int mAspectRatioHeight = 1;

    public AdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmAspectRatioWidth(int width) {
        mAspectRatioWidth = width;
        requestLayout();
    }

    public void setmAspectRatioHeight(int height) {
        mAspectRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * mAspectRatioHeight / mAspectRatioWidth);
    }
}
