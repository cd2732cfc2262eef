// Stand-in for JazzyViewPager (jfeinstein) merged with an auto-scrolling pager: only the members
// the app calls. Pages turn on a timer; Tablet turns each page about its vertical axis.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect { Standard, Tablet }

    static final long AUTO_SCROLL_INTERVAL = 3000;

    private final HashMap<Integer, Object> objects = new HashMap<>();
    private boolean cycle;
    private boolean borderAnimation;
    private boolean autoScroll;

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        setPageTransformer(false, effect == TransitionEffect.Tablet ? new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setRotationY(Math.max(-1, Math.min(1, position)) * 30f);
            }
        } : null);
    }

    /**
     * This stub stores the object but never reads it back, whereas JazzyViewPager looks pages up
     * in this map to find the views its transition effects animate.
     */
    public void setObjectForPosition(Object obj, int position) {
        objects.put(position, obj);
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void startAutoScroll() {
        autoScroll = true;
        removeCallbacks(scroller);
        postDelayed(scroller, AUTO_SCROLL_INTERVAL);
    }

    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            int next = getCurrentItem() + 1;
            if (next < count)
                setCurrentItem(next, true);
            else if (cycle && count > 0)
                setCurrentItem(0, borderAnimation);
            postDelayed(this, AUTO_SCROLL_INTERVAL);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll)
            startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scroller);
        super.onDetachedFromWindow();
    }
}
