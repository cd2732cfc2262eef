package com.evvemex.editor;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A pager of stacked pages whose height wraps the tallest page, so it can sit in a wrap_content
 * container (a plain ViewPager cannot).
 */
public class WrapFlippableStackView extends ViewPager {

    public WrapFlippableStackView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
