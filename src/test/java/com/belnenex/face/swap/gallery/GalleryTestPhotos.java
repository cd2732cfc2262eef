package com.belnenex.face.swap.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.belnenex.face.swap.FaceSwapApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test photos and the picker's answer, as the picker gives it.
 */
class GalleryTestPhotos {

    /**
     * The tracker passes its licence check only here: the test starts it by hand.
     */
    static void startTracker() {
        ((FaceSwapApplication) RuntimeEnvironment.getApplication()).getCgFaceTracker().mTracker.initialise();
    }

    static File photo(String name) throws Exception {
        // As wide as the screen, so the picked photo is shown unscaled.
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        Bitmap bmp = Bitmap.createBitmap(width, width * 4 / 3, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 150, 120));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Answers the picker that the activity has just opened with request code requestCode.
     */
    static void pick(Activity activity, int requestCode, File photo) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        Intent data = new Intent();
        data.putExtra("data", new String[]{photo.getAbsolutePath()});
        data.putExtra("idValue", new boolean[]{false});
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static File library() {
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(com.belnenex.face.swap.R.string.app_folder) + "/.gallery");
    }
}
