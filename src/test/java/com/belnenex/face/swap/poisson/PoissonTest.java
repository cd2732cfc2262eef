/*
 * Checks the Poisson blend on a case with a known answer: a 40x30 base whose colour grows linearly
 * (red 5 per column, blue 8 per row) and a flat red 12x10 selection. Constructing Poisson starts
 * blendingThread. Once that thread ends, the test checks the selection bitmap, which the blend
 * overwrites in place, then the mask of selection indices, then a separately built
 * BitmapMatrixSolver.
 */
package com.belnenex.face.swap.poisson;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoissonTest {

    @Test
    public void flatSelectionTakesTheBaseGradient() throws Exception {
        Bitmap base = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++)
                base.setPixel(x, y, Color.rgb(5 * x, 100, 8 * y));
        Bitmap selected = Bitmap.createBitmap(12, 10, Bitmap.Config.ARGB_8888);
        selected.eraseColor(Color.RED);

        Poisson poisson = new Poisson(base, selected);
        // The wait is bounded, so a stuck solver fails the test instead of hanging it; the next
        // line fails if the thread is still running.
        poisson.blendingThread.join(20000);
        assertFalse(poisson.blendingThread.isAlive());

        // Selected pixel (i, j) lies on grid cell (i + 2, j + 2), where the gradient goes on.
        for (int i = 0; i < 12; i++)
            for (int j = 0; j < 10; j++) {
                // A flat patch adds no gradient, so the blend follows the base around it, and for
                // a linear ramp that fill is the ramp itself: pixel (0, 0) should match base (2,
                // 2), rgb(10, 100, 16), within 2 per channel.
                int p = selected.getPixel(i, j), b = base.getPixel(i + 2, j + 2);
                assertEquals(Color.red(b), Color.red(p), 2);
                assertEquals(Color.green(b), Color.green(p), 2);
                assertEquals(Color.blue(b), Color.blue(p), 2);
            }
        // Each selected pixel holds its own index in the selection, 0 to 119.
        boolean[] seen = new boolean[120];
        // Negative entries mark cells outside the selection; 120 is 12 x 10, and seen catches both
        // duplicate and out-of-range indices.
        for (int[] column : poisson.mask)
            for (int index : column)
                if (index >= 0) {
                    assertTrue(index < 120 && !seen[index]);
                    seen[index] = true;
                }

        // A fresh red bitmap is needed because selected now holds the blended result.
        Bitmap red = Bitmap.createBitmap(12, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        BitmapMatrixSolver solver = new BitmapMatrixSolver(poisson.mask, base, red,
                poisson.xMin + 1, poisson.yMin + 1, Poisson.Width, Poisson.Height, false);
        double before = solver.getError();
        // After 100 steps on the same mask and base, the solver's error must be below its starting
        // value.
        for (int i = 0; i < 100; i++) solver.nextIteration();
        assertTrue(solver.getError() < before);
    }
}
