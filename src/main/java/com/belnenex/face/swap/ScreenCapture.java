/*
 * Takes a single screenshot through the MediaProjection API and hands it to VideoPlayerActivity.
 * startScreenCapture takes one of three paths: it reuses an existing projection, builds one from a
 * consent result (the code and Intent its last two parameters take), or asks the user for consent.
 * Once a projection exists, setUpVirtualDisplay mirrors the screen into an ImageReader.
 * onImageAvailable turns a frame into a bitmap, crops off the system bars, stores it in
 * VideoPlayerActivity.savedBmp, starts that activity and releases the virtual display. The
 * projection survives until tearDownMediaProjection, so later captures skip the consent step.
 */
package com.belnenex.face.swap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.belnenex.face.swap.video.VideoPlayerActivity;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ScreenCapture implements ImageReader.OnImageAvailableListener {

    private static final String STATE_RESULT_CODE = "result_code";
    private static final String STATE_RESULT_DATA = "result_data";

    /**
     * Request code passed to startActivityForResult for the consent screen, so the host can match
     * the result to this request.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 1234;
    private static final String TAG = "ScreenCapture";

    /**
     * Set by setUpVirtualDisplay and released and nulled by stopScreenCapture after each frame is
     * handled.
     */
    public VirtualDisplay mVirtualDisplay;
    Activity activity;
    ScreenShotListener callback;
    MediaProjection mMediaProjection;
    ImageReader mImageReader;

    MediaProjectionManager mMediaProjectionManager;

    /**
     * Size of the last virtual display, which onImageAvailable needs to read the pixel buffer.
     */
    int DISPLAY_WIDTH;
    int DISPLAY_HEIGHT;

    public ScreenCapture(Activity mainActivity, MediaProjectionManager projectionManager) {
        activity = mainActivity;
        // Throws ClassCastException unless the activity also implements ScreenShotListener.
        callback = (ScreenShotListener) mainActivity;
        mMediaProjectionManager = projectionManager;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScreenCapture(int width, int height, int mScreenDensity,
                                    Intent mResultData, int mResultCode) {

        if (activity == null) return;

        if (mMediaProjection != null) {
            setUpVirtualDisplay(width, height, mScreenDensity);
        } else if (mResultCode != 0 && mResultData != null) {
            setUpMediaProjection(mResultData, mResultCode);
            setUpVirtualDisplay(width, height, mScreenDensity);
        } else {
            // With no projection and no usable result, the system consent screen is shown and
            // nothing is captured on this call.
            Log.i(TAG, "Requesting confirmation");
            activity.startActivityForResult(
                    mMediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setUpVirtualDisplay(int width, int height, int mScreenDensity) {

        DISPLAY_WIDTH = width;
        DISPLAY_HEIGHT = height;

        // RGBA_8888 has the byte order that the ARGB_8888 bitmap copy in onImageAvailable expects;
        // the reader can hold up to 5 images. With a null handler, the callback runs on the
        // calling thread's Looper.
        ImageReader mImageReader = ImageReader.newInstance(DISPLAY_WIDTH, DISPLAY_HEIGHT, PixelFormat.RGBA_8888, 5);
        mImageReader.setOnImageAvailableListener(this, null);

        // Auto-mirror shows the default display's content in the reader's surface;
        // mMediaProjection must already be set.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG,
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void stopScreenCapture() {
        // The null check and reset make a second call do nothing.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setUpMediaProjection(Intent mResultData, int mResultCode) {
        // getMediaProjection returns null unless the result code is RESULT_OK.
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void tearDownMediaProjection() {
        // Nulling the field means the next startScreenCapture needs a fresh consent result.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {

        Image image = reader.acquireNextImage();

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Padding is in bytes, e.g. width 1080, pixelStride 4 and rowStride 4352 give 4352 - 4320
        // = 32 bytes, or 8 extra pixels, so the bitmap is 1088 wide.
        int rowPadding = rowStride - pixelStride * DISPLAY_WIDTH;

        // Bitmap width includes the row padding so the buffer copies without distortion
        Bitmap bmp = Bitmap.createBitmap(DISPLAY_WIDTH + rowPadding / pixelStride, DISPLAY_HEIGHT,
                Bitmap.Config.ARGB_8888);
        // The bitmap's byte size equals rowStride times height, so the whole plane copies in one
        // call.
        bmp.copyPixelsFromBuffer(buffer);

        // Crop away the system bars: the status bar at the top, the soft buttons at the bottom
        VideoPlayerActivity.savedBmp = Bitmap.createBitmap(bmp, 0, getStatusBarHeight(),
                bmp.getWidth(), bmp.getHeight() - getStatusBarHeight() - getSoftButtonsBarHeight());


        if (VideoPlayerActivity.savedBmp != null) {

            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("isImage", true);
            activity.startActivity(intent);

        } else
            Toast.makeText(activity, "Failed Camera Click", Toast.LENGTH_LONG).show();

        // Releasing the display afterwards stops further frames, so each start yields one
        // screenshot; the projection is kept.
        reader.close();
        image.close();
        stopScreenCapture();
        // Tells the host activity through ScreenShotListener that the capture is finished.
        callback.screenShotDone();
    }

    /**
     * Height of the navigation bar as the gap between the full and the usable display height, e.g.
     * a real 1920 and a usable 1794 give 126.
     */
    private int getSoftButtonsBarHeight() {

        int realHeight = 0;

        int usableHeight = 0;

        // getRealMetrics needs API 17; older devices get 0.
        if (Build.VERSION.SDK_INT >= 17) {

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            usableHeight = metrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }

        return 0;
    }

    int getStatusBarHeight() {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, so the crop then keeps
        // the top rows.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

}
