/*
 * Tests TextActivity, which places text on the editor's image. Before each test the static
 * fetchedImage is a white 300x200 bitmap and FaceSwapScreen.orgBitmap a light gray one, so pixels
 * changed by drawn text can be found by colour. One test applies a text and looks for it in both
 * bitmaps. Another drives the font, colour and shadow controls and reads the result off the
 * selected text's TextPaint. The last sends touches to CustomTextView to check which text stays
 * selected.
 */
package com.evvemex.editor;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextActivityTest {

    private TextActivity text;

    @Before
    public void start() {
        FirstActivity.fetchedImage = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        FirstActivity.fetchedImage.eraseColor(Color.WHITE);
        FaceSwapScreen.orgBitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        FaceSwapScreen.orgBitmap.eraseColor(Color.LTGRAY);
        // The bitmaps are set before the activity is built, so it starts on these known images.
        text = Robolectric.buildActivity(TextActivity.class).setup().get();
    }

    @Test
    public void applyDrawsTheTextIntoBothBitmaps() {
        Bitmap photo = FirstActivity.fetchedImage, org = FaceSwapScreen.orgBitmap;
        text.findViewById(R.id.addText).performClick();
        // The text's properties are kept before saving so its box and offset can locate the drawn
        // text afterwards.
        TextProperties added = text.customTextView.textProperties;
        text.findViewById(R.id.save_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Save first asks; after confirming, idling the main looper runs whatever the confirmation
        // posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(text.isFinishing());
        // Applying replaces both static bitmaps with new objects instead of drawing into the old
        // ones.
        assertNotSame(photo, FirstActivity.fetchedImage);
        assertNotSame(org, FaceSwapScreen.orgBitmap);
        // The text's bounds are shifted by its translation into image coordinates, then clipped to
        // the 300x200 image; intersect returns false if they miss it entirely.
        Rect box = new Rect(added.rect);
        box.offset((int) added.tx, (int) added.ty);
        assertTrue(box.intersect(0, 0, 300, 200));
        int changed = 0;
        for (int x = box.left; x < box.right; x++)
            for (int y = box.top; y < box.bottom; y++)
                if (FirstActivity.fetchedImage.getPixel(x, y) != Color.WHITE) {
                    changed++;
                    // Any pixel the text changed in the white photo must also differ from light
                    // gray in the original, so the text reached both bitmaps.
                    assertNotEquals(Color.LTGRAY, FaceSwapScreen.orgBitmap.getPixel(x, y));
                }
        assertTrue(changed > 0);
    }

    @Test
    public void fontColourAndShadowBarsChangeThePaint() {
        TextPaint paint = text.customTextView.textProperties.textPaint;
        Typeface before = paint.getTypeface();
        text.findViewById(R.id.layoutfont).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView fonts = text.findViewById(R.id.my_recycler_view);
        ((TextActivity.HorizontalAdapter.MyViewHolder) fonts.findViewHolderForAdapterPosition(0)).txtview.performClick();
        // Tapping the first font in the list gives the paint a different typeface.
        assertNotSame(before, paint.getTypeface());

        text.findViewById(R.id.colorlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView colors = text.findViewById(R.id.color_recycler);
        ((TextActivity.ColorAdapter.MyViewHolder) colors.findViewHolderForAdapterPosition(3)).imageView.performClick();
        // The fourth swatch, at position 3, sets the colour #9c26b0.
        assertEquals(Color.parseColor("#9c26b0"), paint.getColor());

        ((SeekBar) text.findViewById(R.id.blurseek)).setProgress(50);
        ((SeekBar) text.findViewById(R.id.xoffsetseek)).setProgress(30);
        // The colour listener is called directly with fromUser set to true, as a drag on the bar
        // would report it.
        SeekBar shadowColor = text.findViewById(R.id.shadowSeek);
        // Progress 256 starts the blue-to-green part of the bar.
        shadowOf(shadowColor).getOnSeekBarChangeListener().onProgressChanged(shadowColor, 256, true);
        // With blur at 50 and x offset at 30, the paint's shadow radius and dx both read 10.
        assertEquals(10, paint.getShadowLayerRadius(), 0.01);
        assertEquals(10, paint.getShadowLayerDx(), 0.01);
        assertEquals(Color.BLUE, paint.getShadowLayerColor());
        // The right end of the bar is white.
        shadowOf(shadowColor).getOnSeekBarChangeListener().onProgressChanged(shadowColor, shadowColor.getMax(), true);
        assertEquals(Color.WHITE, paint.getShadowLayerColor());
    }

    private void touch(CustomTextView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A DOWN then UP at one point, with no movement between, acts as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void touchesKeepTextsThatShowNoCancelIconAndTheSelectionForEdits() {
        CustomTextView view = text.customTextView;
        TextProperties first = view.textProperties;
        // The first text shows no handles yet; a touch on its top-left corner selects it.
        touch(view, first.tx + view.shiftx + 3, first.ty + 3);
        // The list still holds one text, so the tap removed nothing, and that text stays selected.
        assertEquals(1, view.arrayList.size());
        assertSame(first, view.textProperties);

        text.findViewById(R.id.addText).performClick();
        TextProperties second = view.textProperties;
        // A touch below the photo misses both texts; the font size still goes to the second.
        touch(view, view.shiftx + 3, 1000);
        ((SeekBar) text.findViewById(R.id.fontSize)).setProgress(70);
        // The size change follows the selected text, so first keeps its size of 40.
        assertEquals(70, second.textPaint.getTextSize(), 0.01);
        assertEquals(40, first.textPaint.getTextSize(), 0.01);
    }
}
