/*
 * Covers the add-face screen from two photo picks through to the auto swap screen taking the
 * chosen face. With AsyncTasks run on the calling thread and the tracker started, each pick adds
 * one face to itemlist. The cross on the first row must delete its thumbnail and both library
 * files. The add button must then finish the screen with the kept path plus the delimiter as
 * result data. That same result, fed to GalleryImageFDActivity, must add one item whose source and
 * mesh files exist.
 */
package com.belnenex.face.swap.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddMaskToGalleryTest {

    @Test
    public void facesFromTwoPicksAreAddedAndTheCrossDeletesOne() throws Exception {
        // Runs each AsyncTask's background work at once on the calling thread, so picks finish
        // inside pick's looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without the tracker started, no face would be found and nothing would be added.
        GalleryTestPhotos.startTracker();
        AddMaskToGallery activity = Robolectric.buildActivity(AddMaskToGallery.class).setup().get();
        GalleryTestPhotos.pick(activity, AddMaskToGallery.FETCH_FROM_GALLERY, GalleryTestPhotos.photo("a.png"));
        Thread.sleep(2);
        activity.findViewById(R.id.gallery).performClick();
        GalleryTestPhotos.pick(activity, AddMaskToGallery.FETCH_FROM_GALLERY, GalleryTestPhotos.photo("b.png"));
        // One face from each of the two picks.
        assertEquals(2, activity.itemlist.size());

        // The cross deletes the face's thumbnail, cut-out and mesh.
        RowItem gone = activity.itemlist.get(0);
        RecyclerView strip = activity.findViewById(R.id.my_recycler_view);
        // findViewHolderForAdapterPosition returns null until the list has been measured and laid
        // out, so this is done by hand.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 200);
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cross).performClick();
        // Runs the main-thread work that the cross posted.
        shadowOf(Looper.getMainLooper()).idle();
        String name = new File(gone.path).getName();
        assertFalse(new File(gone.path).exists());
        // The cut-out in the library shares the thumbnail's name, and the mesh file has the same
        // name with .txt.
        assertFalse(new File(GalleryTestPhotos.library(), name).exists());
        assertFalse(new File(GalleryTestPhotos.library(), name.replace(".png", ".txt")).exists());

        String kept = activity.itemlist.get(0).path;
        activity.findViewById(R.id.add).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The returned data is the remaining face's path followed by DELIMETER.
        assertEquals(kept + AddMaskToGallery.DELIMETER, result.getData().toString());

        // The auto swap screen adds the returned face to its strip.
        GalleryImageFDActivity gallery = Robolectric.buildActivity(GalleryImageFDActivity.class).setup().get();
        // The screen opens the picker as soon as it starts; that intent is taken off the queue so
        // the next one is the add button's.
        shadowOf(gallery).getNextStartedActivityForResult();
        gallery.findViewById(R.id.add).performClick();
        Intent add = shadowOf(gallery).getNextStartedActivityForResult().intent;
        int before = gallery.itemlist.size();
        // Handing back the add screen's result must append exactly one item, at the old end of the
        // list.
        shadowOf(gallery).receiveResult(add, Activity.RESULT_OK, result);
        assertEquals(before + 1, gallery.itemlist.size());
        RowItem added = gallery.itemlist.get(before);
        assertEquals(kept, added.path);
        assertTrue(new File(added.getSource_path()).exists() && new File(added.getCoordinates_file()).exists());
    }
}
