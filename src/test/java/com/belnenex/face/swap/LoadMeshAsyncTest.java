/*
 * Runs LoadMeshAsync through its three AsyncTask steps on the test thread and checks the Mask it
 * builds from a bundled face image. The helper load calls onPreExecute, doInBackground and
 * onPostExecute in that order. The inner Callback appends each mask it is handed to the shared
 * loaded list, which the tests read to see whether the loader reported a result. The first test
 * checks the normalised vertices, aspect, filter, blending, head proportions, and that the indices
 * form a triangulation with no repeated, flat or overlapping triangles that uses every vertex. The
 * second test checks that a missing file or a null path gives null and no callback.
 */
package com.belnenex.face.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnenex.face.swap.png2gif.GifDrawer;
import com.belnenex.face.swap.png2gif.GifProperties;
import com.belnenex.face.swap.utils.GPUImageFilterTools;
import com.quamelor.Face;
import com.quamelor.Mesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoadMeshAsyncTest {

    /**
     * The Robolectric application context; JUnit makes a new instance for each test, so loaded
     * starts empty every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Mask> loaded = new ArrayList<>();

    private Mask load(RowItem item) {
        // A fresh task per call, so no state carries over between loads.
        LoadMeshAsync task = new LoadMeshAsync(context, new Callback());
        task.onPreExecute();
        // Whatever doInBackground returns, null included, is passed on to onPostExecute unchanged,
        // as the real AsyncTask would do.
        Mask mask = task.doInBackground(item);
        task.onPostExecute(mask);
        return mask;
    }

    private static RowItem bundled(String path, String name) {
        RowItem item = new RowItem(path, name + ".png", name, false);
        item.category = "Face";
        return item;
    }

    @Test
    public void bundledMaskIsNormalisedFilteredBlendedAndTriangulated() {
        // Cleared first, so the later assertTrue proves that this load turns blending on, not some
        // earlier one.
        Mesh.doBlending = false;
        Mask mask = load(bundled("face/plainface.png", "plainface"));

        // Exactly one callback, and by identity the same object the task returned.
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0) == mask);
        ArrayList<Vertices> v = mask.getVertList();
        assertEquals(75, v.size());
        // "dimen 256*320" and "0-28*140"
        assertEquals(28f / 256, v.get(0).getvX(), 1e-6);
        // Vertex 0 at pixel (28, 140) of a 256 by 320 image gives x = 0.109375 and y = 0.4375; the
        // width 0.8 checked next is 256 / 320, with the height fixed at 1.
        assertEquals(140f / 320, v.get(0).getvY(), 1e-6);
        assertEquals(0.8f, mask.getMaskWidth(), 1e-6);
        assertEquals(1f, mask.getMaskHeight(), 0);
        assertEquals(GPUImageFilterTools.FilterType.VIBRANCE, mask.filterType);
        assertTrue(Mesh.doBlending);
        assertNotNull(mask.getMaskBmp());
        // The bitmap keeps the full 256 pixel width of the source.
        assertEquals(256, mask.getMaskBmp().getWidth());

        // Landmark pairs whose distances, each divided by the 27 to 30 nose length, must give the
        // seven head proportions in this same order.
        int[][] pairs = {{17, 74}, {18, 73}, {19, 72}, {27, 71}, {24, 70}, {25, 69}, {26, 68}};
        float nose = dist(v.get(27), v.get(30));
        assertEquals(7, mask.getHeadProportionList().size());
        for (int i = 0; i < pairs.length; i++) {
            assertEquals(dist(v.get(pairs[i][0]), v.get(pairs[i][1])) / nose,
                    mask.getHeadProportionList().get(i), 1e-5);
        }

        ArrayList<Short> idx = mask.getIndices();
        // Whole triangles only, and the stored count must match the list.
        assertEquals(0, idx.size() % 3);
        assertEquals(idx.size(), mask.mNumOfIndices);
        Set<Integer> used = new HashSet<>();
        Set<String> triangles = new HashSet<>();
        List<double[]> tris = new ArrayList<>();
        for (int t = 0; t < idx.size(); t += 3) {
            int[] c = {idx.get(t), idx.get(t + 1), idx.get(t + 2)};
            for (int k : c) used.add(k);
            // Sorting the three indices makes the key independent of winding, so the same triangle
            // listed in another vertex order still counts as repeated.
            int[] s = c.clone();
            java.util.Arrays.sort(s);
            assertTrue("repeated triangle", triangles.add(s[0] + "," + s[1] + "," + s[2]));
            double[] p = new double[6];
            for (int k = 0; k < 3; k++) {
                // x is multiplied by the mask width so that both axes use the height as their unit
                // before area and overlap are measured.
                p[2 * k] = v.get(c[k]).getvX() * mask.getMaskWidth();
                p[2 * k + 1] = v.get(c[k]).getvY();
            }
            assertTrue("degenerate triangle", Math.abs(area(p)) > 1e-9);
            tris.add(p);
        }
        // Every one of the 75 vertices must belong to at least one triangle.
        assertEquals(75, used.size());
        // Checks each unordered pair once, for quadratic cost in the triangle count.
        for (int a = 0; a < tris.size(); a++) {
            for (int b = a + 1; b < tris.size(); b++) {
                assertFalse("triangles " + a + " and " + b + " overlap", overlap(tris.get(a), tris.get(b)));
            }
        }
    }

    @Test
    public void missingFileOrPathGivesNoMaskAndNoCallback() {
        assertNull(load(bundled("face/nosuchmask.png", "nosuchmask")));
        assertNull(load(bundled(null, "plainface")));
        assertTrue(loaded.isEmpty());
    }

    private static float dist(Vertices a, Vertices b) {
        return (float) Math.hypot(b.getvX() - a.getvX(), b.getvY() - a.getvY());
    }

    /**
     * Half the cross product of the edges p0 to p1 and p0 to p2; it is positive for
     * counter-clockwise order, and for (0,0), (1,0), (0,1) it is 0.5.
     */
    private static double area(double[] p) {
        return ((p[2] - p[0]) * (p[5] - p[1]) - (p[3] - p[1]) * (p[4] - p[0])) / 2;
    }

    /** Separating axis test: true when the interiors of the two triangles intersect. */
    private static boolean overlap(double[] a, double[] b) {
        // Tries every edge normal of both triangles as an axis, which is enough to decide overlap
        // for two convex polygons in 2D.
        for (double[] t : new double[][]{a, b}) {
            for (int e = 0; e < 3; e++) {
                // (nx, ny) is the edge from vertex e to vertex e+1 turned by a right angle: for
                // edge (0,0) to (1,0), the normal is (0, -1).
                double nx = t[2 * ((e + 1) % 3) + 1] - t[2 * e + 1];
                double ny = t[2 * e] - t[2 * ((e + 1) % 3)];
                double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE, minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
                for (int k = 0; k < 3; k++) {
                    double pa = a[2 * k] * nx + a[2 * k + 1] * ny, pb = b[2 * k] * nx + b[2 * k + 1] * ny;
                    minA = Math.min(minA, pa); maxA = Math.max(maxA, pa);
                    minB = Math.min(minB, pb); maxB = Math.max(maxB, pb);
                }
                // The tolerance grows with the normal's length, so that shared edges and touching
                // corners, which are normal in a triangulation, count as separated whatever the
                // edge length.
                double eps = 1e-9 * (Math.abs(nx) + Math.abs(ny));
                if (maxA <= minB + eps || maxB <= minA + eps) {
                    return false;
                }
            }
        }
        // No axis separated the projections, so the interiors intersect.
        return true;
    }

    /**
     * Only onVerticesLoaded records anything; the other callbacks are ignored here.
     */
    private class Callback implements LoadModelCallback {
        public void onVerticesLoaded(Mask mask) { loaded.add(mask); }
        public void onFaceRemoved() { }
        public void onFaceDetected(ArrayList<Face> faces) { }
        public void onGifLoaded(GifDrawer gifDrawer, GifProperties gifProperties, boolean installed) { }
        public void onItemLoaded(RowItem item) { }
        public void refreshLayout(RowItem item) { }
        public void redrawGL() { }
    }
}
