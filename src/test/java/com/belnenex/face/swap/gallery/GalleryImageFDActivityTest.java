/*
 * Drives GalleryImageFDActivity from a gallery pick to the result screen, with AsyncTasks run on
 * the calling thread and the shared savedBmp cleared before each test. A picked photo with a face
 * is cut out into the library, and tapping it in the strip loads its 78-point mesh onto the
 * selected face and asks the renderer to save. The tests then run the renderer's GL callbacks by
 * hand to produce savedBmp. Further tests cover the no-face dialog, leaving the screen while a
 * second photo is still being searched, and a strip row that is rebound from a loaded thumbnail to
 * a missing one.
 */
package com.belnenex.face.swap.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.video.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryImageFDActivityTest {

    @Before
    public void setUp() {
        // Background work runs immediately; results posted to the main looper still wait for an
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A static shared with other tests; clearing it lets the width check below come only from
        // this test's frame.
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
        // Thumbnails sit in the library's thumb folder.
        assertEquals(new File(GalleryTestPhotos.library(), "thumb"), thumb.getParentFile());
        assertTrue(thumb.exists() && new File(item.getSource_path()).exists());
        BufferedReader mesh = new BufferedReader(new FileReader(item.getCoordinates_file()));
        // The mesh file opens with the same dimen header that LoadMeshAsync reads.
        assertTrue(mesh.readLine().startsWith("dimen "));
        mesh.close();

        // A tap on the library face loads its mesh (the 68 face and 10 forehead points) onto the
        // selected face and asks for a save.
        RecyclerView strip = activity.findViewById(R.id.my_recycler_view);
        // Lays out the strip by hand so its view holders exist.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        strip.findViewHolderForAdapterPosition(activity.itemlist.size() - 1).itemView.findViewById(R.id.imageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.arrMask.get(0).getMaskBmp());
        assertEquals(78, activity.arrMask.get(0).getVertList().size());
        GalleryGLGPUImage.GalleryRenderer renderer = activity.mGPUImage.mRenderer;
        // The load leaves a save request pending for the next frame.
        assertTrue(renderer.saveImg);

        // The GL thread's frame is read back into savedBmp, and the screen shows it.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        renderer.onDrawFrame(null);
        // Runs the work the frame posted to the main thread; after it the request is cleared,
        // savedBmp is the surface's 480 width, and the progress view is gone.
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
        // The tracker is not started here, and the pick must end in the dialog rather than a face.
        GalleryImageFDActivity activity = Robolectric.buildActivity(GalleryImageFDActivity.class).setup().get();
        GalleryTestPhotos.pick(activity, GalleryImageFDActivity.FETCH_FROM_GALLERY, GalleryTestPhotos.photo("none.png"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button reopens the gallery picker with the same request code.
        assertEquals(GalleryImageFDActivity.FETCH_FROM_GALLERY, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aSecondPhotoIsTouchedAndLeftWhileItsFacesAreFound() throws Exception {
        GalleryTestPhotos.startTracker();
        ActivityController<GalleryImageFDActivity> controller = Robolectric.buildActivity(GalleryImageFDActivity.class).setup();
        GalleryImageFDActivity activity = controller.get();
        GalleryTestPhotos.pick(activity, GalleryImageFDActivity.FETCH_FROM_GALLERY, GalleryTestPhotos.photo("one.png"));
        int items = activity.itemlist.size();

        // Another photo is picked; its faces are still being found when the user touches it.
        activity.findViewById(R.id.gallery).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("data", new String[]{GalleryTestPhotos.photo("two.png").getAbsolutePath()})
                .putExtra("idValue", new boolean[]{false});
        // Unlike pick, this does not idle the main looper, so the work this pick posts there stays
        // queued while the photo is touched and drawn.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        View image = activity.findViewById(R.id.imgView);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        image.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

        // The user leaves before they are found: nothing is added.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(items, activity.itemlist.size());
    }

    @Test
    public void aRecycledStripRowDropsTheOldThumbnail() throws Exception {
        ArrayList<RowItem> list = new ArrayList<>();
        // The first thumbnail exists and the second path does not.
        for (File thumb : new File[]{GalleryTestPhotos.photo("thumb.png"), new File("/missing/thumb.png")}) {
            RowItem item = new RowItem(thumb.getPath(), thumb.getName(), "thumb", true);
            item.isDownloaded = true;
            list.add(item);
        }
        AddMaskHorizontalAdapter adapter = new AddMaskHorizontalAdapter(list, RuntimeEnvironment.getApplication(), 1000, false);
        // A FrameLayout is enough as the parent for inflating the row.
        AddMaskHorizontalAdapter.MyViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        ImageView image = holder.imageView;
        adapter.onBindViewHolder(holder, 0);
        // Picasso delivers its loads in batches, 200 ms apart on the looper clock.
        for (int i = 0; i < 200 && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.imgpreview; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
        assertNotEquals(R.drawable.imgpreview, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Rebound to an item whose thumbnail is missing, the row shows the placeholder.
        adapter.onBindViewHolder(holder, 1);
        // Checked at once after the rebind: the earlier thumbnail must not stay on the reused
        // view.
        assertEquals(R.drawable.imgpreview, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
