package com.badlogic.gdx.math;

import com.belnenex.face.swap.Mask;
import com.belnenex.face.swap.Vertices;

import java.util.ArrayList;

/**
 * Delaunay triangulation (Bowyer-Watson) of the points in mask.getVertList(), run for its effect:
 * the triangles are stored in the mask as index triples, both as the list (setIndices) and as the
 * short array and buffer (mindices, setMIndices). Points are taken in mask units (vX times the
 * mask width, vY times its height), so the triangles keep their shape on the drawn mask. A point
 * that repeats an earlier one is left out of the triangles.
 */
public class DelaunayTriangulator {

    public DelaunayTriangulator(Mask mask) {
        ArrayList<Vertices> list = mask.getVertList();
        ArrayList<Short> indices = new ArrayList<>();
        if (list != null && list.size() >= 3) {
            float w = mask.getMaskWidth() > 0 ? mask.getMaskWidth() : 1f;
            float h = mask.getMaskHeight() > 0 ? mask.getMaskHeight() : 1f;
            int n = list.size();
            double[] x = new double[n + 3], y = new double[n + 3];
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                x[i] = list.get(i).getvX() * w;
                y[i] = list.get(i).getvY() * h;
                minX = Math.min(minX, x[i]);
                maxX = Math.max(maxX, x[i]);
                minY = Math.min(minY, y[i]);
                maxY = Math.max(maxY, y[i]);
            }
            // A triangle far around every point starts the triangulation; its corners are n..n+2.
            double span = Math.max(Math.max(maxX - minX, maxY - minY), 1e-6) * 100000;
            double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
            x[n] = cx - span; y[n] = cy - span;
            x[n + 1] = cx + span; y[n + 1] = cy - span;
            x[n + 2] = cx; y[n + 2] = cy + span;

            ArrayList<int[]> triangles = new ArrayList<>();
            triangles.add(ccw(x, y, n, n + 1, n + 2));
            for (int p = 0; p < n; p++) {
                if (repeatsEarlier(x, y, p)) {
                    continue;
                }
                // Triangles whose circumcircle holds p are removed; the edges that only one of
                // them has bound the hole, and each is joined to p.
                ArrayList<int[]> edges = new ArrayList<>();
                for (int t = triangles.size() - 1; t >= 0; t--) {
                    int[] tri = triangles.get(t);
                    if (inCircumcircle(x, y, tri, x[p], y[p])) {
                        triangles.remove(t);
                        for (int e = 0; e < 3; e++) {
                            int a = tri[e], b = tri[(e + 1) % 3];
                            if (!removeEdge(edges, a, b)) {
                                edges.add(new int[]{a, b});
                            }
                        }
                    }
                }
                for (int[] edge : edges) {
                    triangles.add(ccw(x, y, edge[0], edge[1], p));
                }
            }
            for (int[] tri : triangles) {
                if (tri[0] < n && tri[1] < n && tri[2] < n) {
                    indices.add((short) tri[0]);
                    indices.add((short) tri[1]);
                    indices.add((short) tri[2]);
                }
            }
        }
        short[] array = new short[indices.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indices.get(i);
        }
        mask.setIndices(indices);
        mask.mindices = array;
        mask.setMIndices(array);
    }

    private static boolean repeatsEarlier(double[] x, double[] y, int p) {
        for (int q = 0; q < p; q++) {
            if (x[q] == x[p] && y[q] == y[p]) {
                return true;
            }
        }
        return false;
    }

    /** Removes the edge a-b (either direction) and says whether it was there. */
    private static boolean removeEdge(ArrayList<int[]> edges, int a, int b) {
        for (int i = 0; i < edges.size(); i++) {
            int[] e = edges.get(i);
            if ((e[0] == a && e[1] == b) || (e[0] == b && e[1] == a)) {
                edges.remove(i);
                return true;
            }
        }
        return false;
    }

    /** The triangle with its corners in counter-clockwise order (x right, y up). */
    private static int[] ccw(double[] x, double[] y, int a, int b, int c) {
        double cross = (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
        return cross >= 0 ? new int[]{a, b, c} : new int[]{a, c, b};
    }

    private static boolean inCircumcircle(double[] x, double[] y, int[] tri, double px, double py) {
        double ax = x[tri[0]] - px, ay = y[tri[0]] - py;
        double bx = x[tri[1]] - px, by = y[tri[1]] - py;
        double cx = x[tri[2]] - px, cy = y[tri[2]] - py;
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        return det > 0;
    }
}
