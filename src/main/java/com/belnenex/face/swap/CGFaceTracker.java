/*
 * Runs the multi-face tracker on ARGB frames and turns each slot's landmark shape into an ImgFace
 * with a padded bounding box. initialiseTracker must be called first: it activates and initialises
 * the tracker and sizes the per-slot arrays for five faces. Each processFaceFrame call updates
 * tracking and adds detected faces while fewer than five are tracked. It then copies shape,
 * confidence, pose, gaze and pupil data per slot and rebuilds faceArrayList. The list goes to the
 * listener only when portrait equals 2. calculateRect also writes the static rect_offset, which
 * all instances share.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.widget.Toast;

import com.belnenex.face.swap.gallery.ImgFace;
import com.belnenex.face.swap.gallery.MImageDetectListener;
import com.belnenex.face.swap.gallery.MRect;
import com.uls.multifacetrackerlib.UlsMultiTracker;

import java.util.ArrayList;

public class CGFaceTracker {

    /**
     * Number of tracker slots; every per-slot array is indexed 0 to 4.
     */
    final int mMaxTrackers = 5;
    public UlsMultiTracker mTracker;
    /**
     * mShape[i] holds interleaved x,y floats, one pair per landmark, or null for an empty slot.
     */
    public float[][] mShape;
    public float[][] mConfidence;
    /**
     * mPose[i] is laid out as three rotation angles, image x and y translation, then scale; it is
     * null when the tracker gives no translation.
     */
    private float[][] mPose;
    private float[] mPoseQuality;
    private float[][] mGaze;
    private float[][] mPupils;
    /**
     * Guards the synchronous detection call at 337 against re-entry.
     */
    boolean mbFaceDetectionThreadRunning;
    private long mTimingCounter = 0;
    private long mlSensorCounter = 0;
    private int mTimingMS = 0;
    private long mTimeStartFrame;
    private long mTimeDoFaceDet = 0;
    private boolean mSupportsFaceDetection;
    private float detectTime = 0;
    private int detectCount = 0;
    private int detectFailCount = 0;
    private float trackTime = 0;
    private int trackCount = 0;
    private int trackFailCount = 0;
    private boolean isCountingEfficiency = false;
    private boolean mFaceDetectionOn = false;
    /**
     * Holds the eye-distance padding from the last calculateRect call, shared across instances.
     */
    public static int rect_offset=4;
    public ArrayList<ImgFace> faceArrayList = new ArrayList<>();
    MImageDetectListener callback;
    Context context;
    public void initialiseTracker(Context context) {
        this.context = context;
        mTracker = new UlsMultiTracker(context, mMaxTrackers);
        // A failed activation only shows a toast; initialise is skipped, but the arrays are still
        // allocated and the thresholds set.
        boolean activation = mTracker.activate("YOUR_ULS_ACTIVATION_KEY");
        if(!activation) {
            Toast.makeText(context,"Activation key failed.", Toast.LENGTH_LONG).show();
        } else {
            mTracker.initialise();
        }
        mShape = new float[mMaxTrackers][];
        mConfidence = new float[mMaxTrackers][];
        mPose = new float[mMaxTrackers][];
        mPupils = new float[mMaxTrackers][];
        mGaze = new float[mMaxTrackers][];
        mPoseQuality = new float[mMaxTrackers];
        mTracker.setTrackerConfidenceThreshold(0.35f, 0.2f);
    }

    public CGFaceTracker() {
    }

    public UlsMultiTracker getmTracker() {
        return mTracker;
    }

    public void setmTracker(UlsMultiTracker mTracker) {
        this.mTracker = mTracker;
    }

    public void processFaceFrame(MImageDetectListener callback, Bitmap bmp, byte[] data, int portrait) {
        this.callback=callback;
        // Cleared on every frame, so the list holds only the current frame's faces, and anyone
        // holding a reference sees it change.
        faceArrayList.clear();
        // Start timing the tracking
        final long lCurrentTime = System.currentTimeMillis();
        if (mTimingCounter == 0)
            mTimeStartFrame = lCurrentTime;

        // Send the frame data off to the tracker for processing
        final int count = mTracker.update(data, bmp.getWidth(), bmp.getHeight(), UlsMultiTracker.ImageDataType.ARGB);
        final long lCurrentTime2 = System.currentTimeMillis();

        // Check that more faces can be tracked for
        if (count < mMaxTrackers) {
            // If this device doesn't support face detection, detect faces in the frame on this thread
            if (!mSupportsFaceDetection) {
                // Detect again only after 500ms, or right away if no face is tracked
                if (lCurrentTime - mTimeDoFaceDet >= 500 || count == 0) {
                    if (!mbFaceDetectionThreadRunning) {
                        mbFaceDetectionThreadRunning = true;

                        mTracker.findFacesAndAdd(data, bmp.getWidth(), bmp.getHeight(), 0, UlsMultiTracker.ImageDataType.ARGB);

                        mbFaceDetectionThreadRunning = false;

                        mTimeDoFaceDet = System.currentTimeMillis();
                    }
                }
            } else {

                // startFaceDet only sets the flag, so this branch just records that detection is
                // on.
                if(!mFaceDetectionOn) {
                    try {
                        startFaceDet();
                        mFaceDetectionOn = true;
                    } catch (Exception e) {
                    }
                }

            }
        } else {
            // If this device supports face detection, stop face detection
            if (mFaceDetectionOn && mSupportsFaceDetection) {
                try {
                    stopFaceDet();
                    mFaceDetectionOn = false;
                } catch (Exception e) {
                }
            }
        }
        // When any face is tracked, all five slots are refreshed from the tracker, empty ones
        // included.
        if (count > 0) {
            for(int i = 0; i < mMaxTrackers; i++) {
                mShape[i] = mTracker.getShape(i);
                mConfidence[i] = mTracker.getConfidence(i);
                // 3D Stuff
                float t[] = mTracker.getTranslationInImage(i);
                if (t != null) {
                    mPose[i] = new float[6];
                    float r[] = mTracker.getRotationAngles(i);
                    mPose[i][0] = r[0];
                    mPose[i][1] = r[1];
                    mPose[i][2] = r[2];
                    mPose[i][3] = t[0];
                    mPose[i][4] = t[1];
                    mPose[i][5] = mTracker.getScaleInImage(i);
                } else {
                    mPose[i] = null;
                }
// Three vector, tracking quality
                mPoseQuality[i] = mTracker.getPoseQuality(i);

                mGaze[i] = mTracker.getGaze(i);
                mPupils[i] = mTracker.getPupils(i);
            }
        } else {
            // count is 0 here, so the loop clears every slot.
            for(int i = count; i < mMaxTrackers; i++) {
                mShape[i] = null;
                mConfidence[i] = null;
                mPose[i] = null;
                mPoseQuality[i] = 0;
                mGaze[i] = null;
                mPupils[i] = null;
            }
        }
        Paint paint = new Paint();
        for (int i=0;i<mShape.length;i++){
            if (mShape[i]!=null&& mShape[i].length>0) {
                // Capacity is half the float count, since each point uses two floats.
                ArrayList<Point> landmarks=new ArrayList<>((int) (mShape[i].length*0.5f));
                for (int j = 0; j < mShape[i].length; j+=2) {
                    // Coordinates are truncated to int; pairs are read from j and j+1, so the
                    // shape length is expected to be even.
                    landmarks.add(new Point((int) (mShape[i][j]), (int) (mShape[i][j + 1])));
                }
                if (landmarks!=null && landmarks.size()>0) {
                    ImgFace face=new ImgFace();
                    face.setBoundingBox(calculateRect(mShape[i]));
                    face.setLandmarks(landmarks);
                    faceArrayList.add(face);
                }
            }
        }
        // Only portrait value 2 delivers the faces; other values leave them in faceArrayList
        // alone.
        if (portrait==2){
           callback.onLandMarkDetected(faceArrayList);
        }
    }

    /**
     * Takes the min and max over even indices (x) and odd indices (y); right and bottom start at
     * 0, left and top at the first point. Example: distance 5 with extent 40..90 by 30..100 gives
     * left 35, top 21, right 95, bottom 109.
     */
    public MRect calculateRect(float ar[]) {
        int left = (int) ar[0];
        int top = (int) ar[1];
        int bottom = 0;
        int right = 0;
        for (int i = 0; i < ar.length; i++) {
            if (i % 2 == 0) {
                if (ar[i] < left) {
                    left = (int) (ar[i]);
                }
                if (ar[i] > right) {
                    right = (int) (ar[i]);
                }
            } else {
                if (ar[i] < top) {
                    top = (int) ar[i];
                }
                if (ar[i] > bottom) {
                    bottom = (int) ar[i];
                }
            }
        }
        // Indices 28 and 30 start the 15th and 16th points, so the shape needs at least 32 floats.
        int distance=getDistance(ar, 28, 30);
        rect_offset=distance;
        int padding=4;
        return new MRect(left - distance, (top - distance)-padding, distance + right, distance + bottom+padding);
    }

    /**
     * Euclidean distance between the points starting at indices i and j, truncated to int; e.g.
     * (100,50) and (103,54) give 5.
     */
    int getDistance(float[] ar, int i, int j) {
        return (int) Math.sqrt(((ar[j] - ar[i]) * (ar[j] - ar[i])) + ((ar[j + 1] - ar[i + 1]) * (ar[j + 1] - ar[i + 1])));
    }

    public void startFaceDet() {
        if(!mFaceDetectionOn) {
            mFaceDetectionOn = true;
        }
    }

    public void stopFaceDet() {
        if(mFaceDetectionOn) {
            mFaceDetectionOn = false;
        }
    }
}
