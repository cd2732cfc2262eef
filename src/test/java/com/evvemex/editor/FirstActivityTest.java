/*
 * Tests the FirstActivity face editor end to end on a 400x300 photo that is red on the left half
 * and blue on the right. The helper answers the gallery pick the activity starts on launch. The
 * photo then sits, scaled, in the static fetchedImage, with FaceSwapScreen.orgBitmap holding the
 * unswapped image. Markers are moved by touch drags given in image coordinates. The swap button
 * exchanges the marked regions in fetchedImage only, save keeps that bitmap, and back clears it.
 */
package com.evvemex.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.codelib.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstActivityTest {

    /** Starts the editor and answers its picker with a 400x300 photo, red left, blue right. */
    private FirstActivity startWithPickedPhoto() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Blue covers columns 200 to 399, so every pixel right of the middle is blue.
        new Canvas(bmp).drawRect(200, 0, 400, 300, blue);
        File photo = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        FirstActivity editor = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(editor);
        // The editor asks for a photo on start, and the test answers that request directly instead
        // of running GalleryActivity.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), pick.getComponent().getClassName());
        // Both extras are arrays, here holding one path and its matching flag.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("data", new String[]{photo.getPath()})
                .putExtra("idValue", new boolean[]{false}));
        return editor;
    }

    private void drag(FirstActivity editor, float fromX, float fromY, float toX, float toY) {
        // The view draws the image scaled to fit, so image coordinates are multiplied by the
        // smaller of the two view-to-image ratios: an 800x600 image in a 400x400 view gives
        // min(0.5, 0.667) = 0.5.
        float s = Math.min(editor.editorView.getWidth() / (float) FirstActivity.fetchedImage.getWidth(),
                editor.editorView.getHeight() / (float) FirstActivity.fetchedImage.getHeight());
        long t = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP share one timestamp, since only the positions matter for moving a
        // marker.
        editor.editorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX * s, fromY * s, 0));
        editor.editorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX * s, toY * s, 0));
        editor.editorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX * s, toY * s, 0));
    }

    @Test
    public void swapsTheTwoPlacedFacesAndSavesTheResult() throws Exception {
        FirstActivity editor = startWithPickedPhoto();
        // The photo is scaled to the screen width and keeps its 4:3 shape, so h is w * 3 / 4 (240
        // for a width of 320); the height check allows 1 for rounding.
        int w = editor.getResources().getDisplayMetrics().widthPixels, h = w * 3 / 4;
        assertEquals(w, FirstActivity.fetchedImage.getWidth());
        assertEquals(h, FirstActivity.fetchedImage.getHeight(), 1);
        assertEquals(FirstActivity.fetchedImage.getWidth(), FaceSwapScreen.orgBitmap.getWidth());
        assertEquals(Color.BLUE, FaceSwapScreen.orgBitmap.getPixel(w - 5, 5));

        // One marker on the red face, the other on the blue one.
        drag(editor, w / 3f, h / 2f, w / 6f, h / 4f);
        // The drags begin where the test expects each marker to sit, a third and two thirds across
        // at mid-height, and end inside the red and blue halves.
        drag(editor, w * 2 / 3f, h / 2f, w * 5 / 6f, h * 3 / 4f);
        editor.findViewById(R.id.editor_swap).performClick();

        Bitmap result = FirstActivity.fetchedImage;
        // Each marked spot now holds the other half's colour, while (w/3, h/2), outside both moved
        // markers, stays red.
        assertEquals(Color.BLUE, result.getPixel(w / 6, h / 4));
        assertEquals(Color.RED, result.getPixel(w * 5 / 6, h * 3 / 4));
        assertEquals(Color.RED, result.getPixel(w / 3, h / 2));
        // The swap leaves orgBitmap unswapped.
        assertEquals(Color.RED, FaceSwapScreen.orgBitmap.getPixel(w / 6, h / 4));

        editor.findViewById(R.id.editor_save).performClick();
        assertTrue(editor.isFinishing());
        // Save finishes the activity and keeps the swapped bitmap as the result.
        assertSame(result, FirstActivity.fetchedImage);
    }

    @Test
    public void swapWithAMarkerShrunkToNothingKeepsBothFaces() throws Exception {
        FirstActivity editor = startWithPickedPhoto();
        int w = FirstActivity.fetchedImage.getWidth(), h = FirstActivity.fetchedImage.getHeight();
        // Only the right marker is moved, to (5w/6, h/2) in the blue half, while the left one
        // stays where it starts.
        drag(editor, w * 2 / 3f, h / 2f, w * 5 / 6f, h / 2f);
        // As after a pinch that closes the fingers on the left marker.
        editor.faces.get(0).scaleFactorX = editor.faces.get(0).scaleFactorY = 0.001f;
        editor.findViewById(R.id.editor_swap).performClick();

        // With one marker scaled almost to nothing, the swap must still leave each side its own
        // colour.
        Bitmap result = FirstActivity.fetchedImage;
        assertEquals(Color.RED, result.getPixel(w / 3, h / 2));
        assertEquals(Color.BLUE, result.getPixel(w * 5 / 6, h / 2));
    }

    @Test
    public void backLeavesNoResult() throws Exception {
        FirstActivity editor = startWithPickedPhoto();
        editor.findViewById(R.id.editor_back).performClick();
        assertTrue(editor.isFinishing());
        // Back finishes the editor and drops the image, so a caller sees no result.
        assertNull(FirstActivity.fetchedImage);
    }
}
