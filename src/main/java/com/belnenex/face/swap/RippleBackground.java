/*
 * Draws three fading circles around its centre while a repeating 1.5 s animation runs. Each frame
 * sets phase, from 0 to 1, and redraws. onDraw spaces the circles a third of a cycle apart, so
 * each circle grows as it fades. A non-null animator means the animation is running.
 */
package com.belnenex.face.swap;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * Layout that draws rings spreading out from its centre behind its children while something
 * loads.
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLES = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout's onDraw is skipped unless this is cleared, so without it no rings appear.
        setWillNotDraw(false);
        paint.setColor(Color.parseColor("#ffeed0"));
    }

    public void startRippleAnimation() {
        // A second start is ignored, so only one animator drives phase.
        if (isRippleAnimationRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            // Setting the field to null makes onDraw draw nothing, so the following invalidate
            // wipes the last rings.
            animator = null;
        }
        invalidate();
    }

    public boolean isRippleAnimationRunning() {
        return animator != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RIPPLES; i++) {
            // With phase 0.5, the three circles get f = 0.5, 0.833 and 0.167, with alphas 127, 42
            // and 212.
            float f = (phase + i / (float) RIPPLES) % 1f;
            paint.setAlpha((int) (255 * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * f, paint);
        }
    }
}
