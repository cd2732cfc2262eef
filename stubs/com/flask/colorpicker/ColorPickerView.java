// Stand-in for the QuadFlask colour picker (com.flask.colorpicker), served only by JitPack.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel of dots: rings from white at the centre to full saturation at the rim, the hue
 * going round. A touch picks the dot under it, which is outlined, and tells the listener.
 */
public class ColorPickerView extends View {

    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int density;
    private int selectedColor;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context, int initialColor, int density) {
        super(context);
        selectedColor = initialColor;
        this.density = Math.max(2, density);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /** The dot colour at ring r (0 = centre) and angle a in degrees. */
    private int colorAt(int ring, float angle) {
        return Color.HSVToColor(new float[]{(angle + 360) % 360, ring / (float) (density - 1), 1});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, step = Math.min(cx, cy) / density;
        for (int ring = 0; ring < density; ring++) {
            int dots = Math.max(1, ring * 6);
            for (int i = 0; i < dots; i++) {
                float angle = 360f * i / dots;
                double rad = Math.toRadians(angle);
                float x = cx + (float) (ring * step * Math.cos(rad)), y = cy + (float) (ring * step * Math.sin(rad));
                int color = colorAt(ring, angle);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawCircle(x, y, step * 0.45f, paint);
                if (color == selectedColor) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(x, y, step * 0.45f, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float step = Math.min(getWidth(), getHeight()) / 2f / density;
        int ring = Math.min(density - 1, Math.round((float) Math.hypot(dx, dy) / step));
        int dots = Math.max(1, ring * 6);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        selectedColor = colorAt(ring, Math.round(angle * dots / 360f) * 360f / dots);
        if (listener != null) listener.onColorSelected(selectedColor);
        invalidate();
        return true;
    }
}
