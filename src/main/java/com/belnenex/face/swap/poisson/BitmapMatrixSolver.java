package com.belnenex.face.swap.poisson;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Solves the Poisson equation over the inside cells of a Poisson mask (-2 outside, -1 border, an
 * index inside), per colour channel. Each inside cell p with value f_p satisfies
 * 4 f_p - (f of its inside neighbours) = (base image pixels of its border neighbours) + guidance,
 * the guidance being the selected bitmap's Laplacian at p, or zero when flattening the selection.
 * Grid cell (x, y) is pixel (x - xMin, y - yMin) of the selected bitmap.
 */
public class BitmapMatrixSolver {

    private static final double OVER_RELAXATION = 1.9;
    private static final int[] DX = {1, -1, 0, 0}, DY = {0, 0, 1, -1};

    private final int xMin, yMin;
    private final int[] xs, ys;        // grid cell of each unknown
    private final int[][] neighbours;  // unknown ids of the 4 neighbours, -1 for a border cell
    private final double[][] rhs, f;   // per unknown and channel: constant side, current solution

    public BitmapMatrixSolver(int[][] mask, Bitmap image, Bitmap selected, int xMin, int yMin,
                              int W, int H, boolean flatten) {
        this.xMin = xMin;
        this.yMin = yMin;
        int n = 0, maxIndex = -1;
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                if (mask[x][y] >= 0) {
                    n++;
                    maxIndex = Math.max(maxIndex, mask[x][y]);
                }
        int[] id = new int[maxIndex + 1];
        xs = new int[n];
        ys = new int[n];
        n = 0;
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                if (mask[x][y] >= 0) {
                    id[mask[x][y]] = n;
                    xs[n] = x;
                    ys[n++] = y;
                }

        neighbours = new int[n][4];
        rhs = new double[n][3];
        f = new double[n][3];
        for (int k = 0; k < n; k++) {
            int g = selectedPixel(selected, xs[k], ys[k]);
            for (int c = 0; c < 3; c++) f[k][c] = channel(g, c);
            for (int d = 0; d < 4; d++) {
                int qx = xs[k] + DX[d], qy = ys[k] + DY[d];
                neighbours[k][d] = mask[qx][qy] >= 0 ? id[mask[qx][qy]] : -1;
                int base = neighbours[k][d] < 0 ? image.getPixel(qx, qy) : 0;
                int q = selectedPixel(selected, qx, qy);
                for (int c = 0; c < 3; c++) {
                    if (neighbours[k][d] < 0) rhs[k][c] += channel(base, c);
                    if (!flatten) rhs[k][c] += channel(g, c) - channel(q, c);
                }
            }
        }
    }

    /** The selected bitmap's pixel at a grid cell, clamped to the bitmap's edges. */
    private int selectedPixel(Bitmap selected, int x, int y) {
        x = Math.max(0, Math.min(selected.getWidth() - 1, x - xMin));
        y = Math.max(0, Math.min(selected.getHeight() - 1, y - yMin));
        return selected.getPixel(x, y);
    }

    private static int channel(int color, int c) {
        return (color >> (16 - 8 * c)) & 0xff;
    }

    /** One Gauss-Seidel over-relaxation sweep over every inside cell and channel. */
    public void nextIteration() {
        for (int k = 0; k < xs.length; k++)
            for (int c = 0; c < 3; c++) {
                double s = rhs[k][c];
                for (int d = 0; d < 4; d++)
                    if (neighbours[k][d] >= 0) s += f[neighbours[k][d]][c];
                f[k][c] += OVER_RELAXATION * (s / 4 - f[k][c]);
            }
    }

    /** The summed absolute residual of all cells and channels. */
    public double getError() {
        double error = 0;
        for (int k = 0; k < xs.length; k++)
            for (int c = 0; c < 3; c++) {
                double s = rhs[k][c] - 4 * f[k][c];
                for (int d = 0; d < 4; d++)
                    if (neighbours[k][d] >= 0) s += f[neighbours[k][d]][c];
                error += Math.abs(s);
            }
        return error;
    }

    /** Writes the current solution, opaque and clamped to 0..255, into the bitmap. */
    public void updateImage(Bitmap bitmap) {
        for (int k = 0; k < xs.length; k++) {
            int[] rgb = new int[3];
            for (int c = 0; c < 3; c++) rgb[c] = (int) Math.max(0, Math.min(255, Math.round(f[k][c])));
            bitmap.setPixel(xs[k] - xMin, ys[k] - yMin, Color.rgb(rgb[0], rgb[1], rgb[2]));
        }
    }
}
