/*
 * Exercises VideoPlayerActivity, which shows a finished photo or recording with its saved path and
 * share, delete and remove-ads actions. The tests save a new image from the static savedBmp and
 * reopen a stored JPEG through the path extra. They also cover a recording whose temporary file is
 * gone, sharing to a missing app and to the system chooser, and buying ad removal. setUp mounts
 * shadow external storage and resets VideoActivityParent.count. tearDown clears the static
 * purchase flag, the owned items and savedBmp, so no test sees another's state.
 */
package com.belnenex.face.swap.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.util.OwnedInTest;
import com.belnenex.face.swap.R;
import com.encoder.MediaMuxerWrapper;
import com.wrapper.PromoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    File images;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All saves and lookups in these tests go through this folder under the shadow external
        // storage root.
        images = new File(Environment.getExternalStorageDirectory(), "FaceSwapBelnenex/Images");
        // The field is static and shared across activity instances, so it is reset before each
        // test.
        VideoActivityParent.count = 0;
    }

    @After
    public void tearDown() {
        PromoActivity.removeAd = false;
        OwnedInTest.reset();
        VideoPlayerActivity.savedBmp = null;
    }

    private ActivityController<VideoPlayerActivity> start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs any work those steps posted.
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** A saved photo, opened from "My Work" the way OptScreenActivity sends it. */
    private VideoPlayerActivity openSaved(File file) throws Exception {
        images.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // A small 20x10 JPEG gives the screen a real file to decode and show.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return start(new Intent().putExtra("isImage", true).putExtra("isSaved", true)
                .putExtra("path", file.getAbsolutePath())).get();
    }

    /** Reports a finished scan on a thread without a Looper, as the scanner's binder thread did before Android 10. */
    @Implements(MediaScannerConnection.class)
    public static class BinderThreadScanner {
        static Thread thread;
        @RealObject
        MediaScannerConnection real;

        @Implementation
        protected void scanFile(final String path, String mimeType) {
            // ReflectionHelpers reads the client field held by the connection the activity
            // created, so the shadow can report back to it.
            final MediaScannerConnection.MediaScannerConnectionClient client = ReflectionHelpers.getField(real, "mClient");
            // The callback runs on a bare thread with no Looper, so the shadow keeps the thread in
            // a static field; the test joins it before idling the main looper.
            thread = new Thread(() -> client.onScanCompleted(path, null));
            thread.start();
        }
    }

    @Test
    @Config(shadows = BinderThreadScanner.class)
    public void newImageIsSavedOnceAsJpeg() throws Exception {
        // The new image is passed only through the static field, and the intent lacks isSaved, so
        // the activity writes a fresh file.
        VideoPlayerActivity.savedBmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ActivityController<VideoPlayerActivity> c = start(new Intent().putExtra("isImage", true));
        // The scan callback has to finish, and the looper has to run what it posted, before the
        // toast can be read.
        BinderThreadScanner.thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Image saved to Gallery", ShadowToast.getTextOfLatestToast());

        File[] files = images.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpeg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding only the header reads the stored size, 40x30, without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[0].getPath(), o);
        assertEquals(40, o.outWidth);
        assertEquals(30, o.outHeight);
        TextView path = c.get().findViewById(R.id.pathtext);
        assertTrue(path.getText().toString().startsWith("Saved Path:"));
        assertTrue(path.getText().toString().endsWith("FaceSwapBelnenex/Images/" + files[0].getName()));

        assertTrue(files[0].delete());
        // Pausing and resuming must not save again: with the file deleted the folder stays empty
        // and the label keeps the path from the storage root on, "Saved
        // Path:/FaceSwapBelnenex/Images/<name>".
        c.pause().resume();
        assertEquals(0, images.listFiles().length);
        assertEquals("Saved Path:/FaceSwapBelnenex/Images/" + files[0].getName(), path.getText().toString());
    }

    @Test
    public void aVideoThatCouldNotBeSavedIsNeitherShownAsSavedNorShared() {
        // The recording's temporary file is missing, so copying it fails.
        new File(MediaMuxerWrapper.mOutputPath).delete();
        // Without the isImage extra the activity treats this as a video and tries to copy the
        // recording.
        VideoPlayerActivity a = start(new Intent()).get();
        assertEquals("Video not saved", ((TextView) a.findViewById(R.id.pathtext)).getText().toString());

        a.findViewById(R.id.moreptions).performClick();
        // Sharing a file that was never written starts nothing and repeats the message as a toast.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Video not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedImageIsShownAndDeletedAfterAsking() throws Exception {
        File file = new File(images, "old.jpeg");
        VideoPlayerActivity a = openSaved(file);
        // The timestamp is taken before any check, so a rewrite of the file on open would show up
        // as a change.
        long written = file.lastModified();

        // One file and an unchanged timestamp mean that reopening a saved image neither copies nor
        // rewrites it.
        assertEquals(1, images.listFiles().length);
        assertEquals(written, file.lastModified());
        assertNotNull(((ImageView) a.findViewById(R.id.finalimagev)).getDrawable());
        assertEquals("Saved Path:/FaceSwapBelnenex/Images/old.jpeg",
                ((TextView) a.findViewById(R.id.pathtext)).getText().toString());

        a.findViewById(R.id.delete).performClick();
        // The first click only asks; the file is removed only after the positive button, and the
        // screen then closes.
        assertTrue(file.exists());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareToMissingAppToastsAndMoreSendsTheFile() throws Exception {
        File file = new File(images, "shared.jpeg");
        VideoPlayerActivity a = openSaved(file);

        a.findViewById(R.id.whatsapp).performClick();
        // The shadow package manager has no WhatsApp installed, so the direct share falls back to
        // a toast and the screen stays open.
        assertEquals("WhatsApp has not been Installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.moreptions).performClick();
        // More options wraps an ACTION_SEND carrying the file's URI in a chooser and sets no
        // target package, leaving the choice of app to the user.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(send.getPackage());
        assertFalse(a.isFinishing());
    }

    @Test
    public void removeAdsStaysUnpaidUntilTheStoreHoldsAPurchase() throws Exception {
        VideoPlayerActivity a = openSaved(new File(images, "ads.jpeg"));
        View removeAds = a.findViewById(R.id.remove_ads);
        // Without a recorded purchase, the click leaves the button, the ad container and
        // PromoActivity.removeAd as they were.
        removeAds.performClick();
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adContainer).getVisibility());
        assertFalse(PromoActivity.removeAd);

        // Once "removead" is owned, the same click hides the button and the ads and sets the
        // static flag, which tearDown clears.
        OwnedInTest.own("removead");
        removeAds.performClick();
        assertEquals(View.GONE, removeAds.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.adContainer).getVisibility());
        assertTrue(PromoActivity.removeAd);
    }
}
