package com.belnenex.face.swap.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.belnenex.face.swap.CGFaceTracker;
import com.belnenex.face.swap.FaceSwapApplication;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Finds the faces of one photo on the application's shared tracker, fed the way
 * LiveCameraActivity.detectFace feeds it. The listener is called exactly once, on the UI thread,
 * with a copy of the faces found; an empty list means none.
 */
public class DetectFacesAsyncTask extends AsyncTask<Bitmap, Void, ArrayList<ImgFace>> implements MImageDetectListener {

    Context context;
    MImageDetectListener listener;
    ArrayList<ImgFace> faces = new ArrayList<>();

    public DetectFacesAsyncTask(Context context, MImageDetectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected ArrayList<ImgFace> doInBackground(Bitmap... bitmaps) {
        FaceSwapApplication app = (FaceSwapApplication) context.getApplicationContext();
        CGFaceTracker tracker = app.getCgFaceTracker();
        if (tracker == null) {
            tracker = app.initializeFaceTracker();
        }
        // The tracker reads ARGB_8888 pixels, 4 bytes each.
        Bitmap bmp = bitmaps[0].copy(Bitmap.Config.ARGB_8888, true);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
        bmp.copyPixelsToBuffer(byteBuffer);
        byte[] arr = byteBuffer.array();
        for (int i = 0; i < 4; i++) {
            tracker.processFaceFrame(this, bmp, arr, 1);
        }
        // Portrait 2 makes the tracker call onLandMarkDetected below.
        tracker.processFaceFrame(this, bmp, arr, 2);
        bmp.recycle();
        return faces;
    }

    /**
     * Called by the tracker with its own list, which it clears on the next frame, so a copy is kept.
     */
    @Override
    public void onLandMarkDetected(ArrayList<ImgFace> detected) {
        faces = new ArrayList<>(detected);
    }

    /**
     * On the UI thread, after the caller's onActivityResult has finished preparing the screen.
     */
    @Override
    protected void onPostExecute(ArrayList<ImgFace> result) {
        listener.onLandMarkDetected(result);
    }
}
