/*
 * Holds one text item's content, alignment, paint, bounds, offset, rotation and shadow settings.
 */
package com.evvemex.editor;

import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;

public class TextProperties {

    String text;
    Enum<Layout.Alignment> alignment;
    float tx = 0f, ty = 0f,blur=10f,shadowDx=10f,shadowDy=10f;
    TextPaint textPaint;
    Rect rect;
    /**
     * Color int 0 is fully transparent black.
     */
    int shadowColor=0;
    float angle;

    public TextProperties(String text, Enum<Layout.Alignment> alignment, TextPaint textPaint, Rect rect) {
        this.text = text;
        this.alignment = alignment;
        this.textPaint = textPaint;
        this.rect = rect;
    }
}
