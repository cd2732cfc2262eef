package com.belnenex.face.swap.gallery;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.video.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryImageFDActivityTest {

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        VideoPlayerActivity.savedBmp = null;
    }

    @Test
    public void autoSwapFromItsStart() throws Exception {
        GalleryTestPhotos.startTracker();
        GalleryImageFDActivity activity = Robolectric.buildActivity(GalleryImageFDActivity.class).setup().get();
        GalleryTestPhotos.pick(activity, GalleryImageFDActivity.FETCH_FROM_GALLERY, GalleryTestPhotos.photo("one.png"));

        // One face: its cut-out, mesh and thumbnail are in the library and listed in the strip.
        assertEquals(1, activity.arrMask.size());
        RowItem item = activity.itemlist.get(activity.itemlist.size() - 1);
        File thumb = new File(item.path);
        assertEquals(new File(GalleryTestPhotos.library(), "thumb"), thumb.getParentFile());
        assertTrue(thumb.exists() && new File(item.getSource_path()).exists());
        BufferedReader mesh = new BufferedReader(new FileReader(item.getCoordinates_file()));
        assertTrue(mesh.readLine().startsWith("dimen "));
        mesh.close();

        // A tap on the library face loads its mesh (the 68 face and 10 forehead points) onto the
        // selected face and asks for a save.
        RecyclerView strip = activity.findViewById(R.id.my_recycler_view);
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        strip.findViewHolderForAdapterPosition(activity.itemlist.size() - 1).itemView.findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.arrMask.get(0).getMaskBmp());
        assertEquals(78, activity.arrMask.get(0).getVertList().size());
        GalleryGLGPUImage.GalleryRenderer renderer = activity.mGPUImage.mRenderer;
        assertTrue(renderer.saveImg);

        // The GL thread's frame is read back into savedBmp, and the screen shows it.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(renderer.saveImg);
        assertEquals(480, VideoPlayerActivity.savedBmp.getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        activity.findViewById(R.id.next).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("isImage", false));
    }

    @Test
    public void noFaceOffersAnotherPick() throws Exception {
        GalleryImageFDActivity activity = Robolectric.buildActivity(GalleryImageFDActivity.class).setup().get();
        GalleryTestPhotos.pick(activity, GalleryImageFDActivity.FETCH_FROM_GALLERY, GalleryTestPhotos.photo("none.png"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GalleryImageFDActivity.FETCH_FROM_GALLERY, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
