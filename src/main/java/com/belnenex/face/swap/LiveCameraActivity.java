/*
 * Runs a live camera preview through GLGPUImage and overlays a chosen mask, animated theme, colour
 * filter or face-distortion preset, and lets the user take photos, record 30-second clips and
 * build new masks from a face in a picked image. onCreate wires the views, thumbnails and tabs,
 * picks one of three asset-loading modes from the Intent extras, then calls init to build the
 * render objects. onResume opens the camera through CameraLoader and reapplies the current filter.
 * Loader and tracker callbacks fill the strip list, the mask plane and the three bulge filters,
 * with much state shared through static fields and mGPUImage.mRenderer.
 */
package com.belnenex.face.swap;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.face.swap.filters.FilterHelper;
import com.belnenex.face.swap.filters.GPUImageBeautyFilter;
import com.belnenex.face.swap.filters.InstaFilter;
import com.belnenex.face.swap.filters.LoadThumbAsync;
import com.belnenex.face.swap.filters.ThumbCallback;
import com.belnenex.face.swap.filters.ThumbClass;
import com.belnenex.face.swap.gallery.GalleryBitmapUtils;
import com.belnenex.face.swap.gallery.ImgFace;
import com.belnenex.face.swap.gallery.MImageDetectListener;
import com.belnenex.face.swap.gallery.MRect;
import com.belnenex.face.swap.png2gif.FrameAnimation;
import com.belnenex.face.swap.png2gif.GifAnimation;
import com.belnenex.face.swap.png2gif.GifDrawer;
import com.belnenex.face.swap.png2gif.GifProperties;
import com.belnenex.face.swap.store.ApplyThemeActivity;
import com.belnenex.face.swap.store.GetThemeResourses;
import com.belnenex.face.swap.store.LoadThemeAssetsAsync;
import com.belnenex.face.swap.store.ThemeStoreActivity;
import com.belnenex.face.swap.utils.CameraHelper;
import com.belnenex.face.swap.utils.GPUImageFilterTools;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.astuetz.pagerslidingtabstrip.PagerSlidingTabStrip;
import com.badlogic.gdx.math.DelaunayTriangulator;
import com.codelib.CGGallery;
import com.encoder.MediaMuxerWrapper;
import com.encoder.RecordDone;
import com.quamelor.Face;
import com.quamelor.Mesh;
import com.quamelor.SimplePlane;
import com.uls.multifacetrackerlib.UlsTrackerMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import com.belnenex.face.swap.filters.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Implements the callbacks of the asset, thumbnail, mesh, recording, seek bar, screenshot and
 * distortion helpers, and each loader started in this class is given this instance as its
 * listener, so their results come back to the methods below.
 */
public class LiveCameraActivity extends AppCompatActivity implements
        MImageDetectListener, ThumbCallback, LoadTaskFinishedCallback, LoadModelCallback, RecordDone, SeekBar.OnSeekBarChangeListener, ScreenShotListener, DistortListener {
    private static final String TAG = "LiveCameraActivity";
    /**
     * Intent extra key for a theme package name; when it is set and the gallery action flag is
     * not, onCreate loads that theme's assets under the "Animation" type.
     */
    public static final String THEME_PACKAGE = "theme_package";

    /**
     * Display height in pixels from onCreate, used as the screen capture height.
     */
    int screenHeight;
    /**
     * Video size chosen by startVideo; these static fields keep the values before rounding, and
     * only the startVideo call on mGPUImage gets the multiples of 16.
     */
    public static int width;
    public static int height;
    /**
     * Reset to false at each startVideo call.
     */
    public static boolean finalStop = false;
    public static final int INPUT_SIZE = 180;
    /**
     * Display width in pixels: caps the preview width in getBestSize, is passed as the size for
     * gallery photo loading and to the strip adapter, and sets factor.
     */
    int screenWidth;
    int version;
    /**
     * Percent of filter strength per pixel of horizontal swipe, 100 / screenWidth, so a full-width
     * swipe spans the whole 0-100 range; with screenWidth 1000 it is 0.1.
     */
    float factor;
    public static ImageView img;
    private ImageView preview;
    /**
     * The picked gallery photo; detectFace sets it, and generateMask and generateThumb crop from
     * it and clamp face boxes to its size.
     */
    public static Bitmap gal_bitmap;
    /**
     * Name of the tab for masks made from gallery photos, and also of the hidden folder ".custom"
     * under the app folder where their files are written.
     */
    public static String galleryTab = "custom";
    public static int MINIMUM_PREVIEW_SIZE;
    /**
     * Category of the asset last chosen; onItemLoaded sets "Animal", onTaskFinished sets
     * galleryTab, and onVerticesLoaded treats "Animation" as a gif theme.
     */
    public static String assetType = "";
    /**
     * Placeholder thumbnail for filter entries that have no cached bitmap yet.
     */
    public static Bitmap thumbPreviewBitmap;
    MediaProjectionManager mMediaProjectionManager;
    ScreenCapture mScreenCapture;
    GLGPUImage mGPUImage;
    /**
     * Three bulge filters for the distort tab; onPageSelected chains them with pass-through
     * filters into distortFilter, and setDistortSelected sets their radius, scale, aspect ratio
     * and centre on each face update.
     */
    GPUImageBulgeDistortionFilter bulge1;
    GPUImageBulgeDistortionFilter bulge2;
    GPUImageBulgeDistortionFilter bulge3;
    GPUImageFilterGroup distortFilter;
    CacheLoader cacheLoader;
    CheckBox recordBtn;
    private ImageView storeBtn;
    ImageView like;
    ImageView dislike;
    ImageView like_screen;
    TextView noElement;
    SimplePlane plane;
    List<GPUImageFilter> filterList;
    CameraHelper mCameraHelper;
    public CameraLoader mCamera;
    TextView coord;
    TextView font;
    ViewPager viewPager;
    PagerSlidingTabStrip tabs;
    Gallery gallery;
    Bitmap head_mask;
    Mask mask;
    SimplePlane maskPlane;
    /**
     * mFilter is the filter last set through switchFilterTo; mdistortAddonFilter is the last one
     * set outside the distort tab, which becomes the first stage of the distort chain.
     */
    private GPUImageFilter mFilter;
    private GPUImageFilter mdistortAddonFilter;
    /**
     * Rebuilt for each filter in switchFilterTo; the seek bar and the horizontal swipe both drive
     * it with values 0-100.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    RelativeLayout rel_filter;
    RelativeLayout rel_category;
    SeekBar alpha_seek;
    SeekBar filterSeek;
    CheckBox flash_toggle;
    LinearLayout cam_to_video;
    LinearLayout clickVideo;
    LinearLayout click_cam;
    LinearLayout video_to_cam;
    LinearLayout flash_cam;

    public static float alphaX, alphaY, alphaZ;
    ProgressBar circularProgress;
    Timer mTimer;
    TimerTask timerTask;
    AnimationSet shrinkIn;
    AnimationSet scaleOut;
    ViewPagerAdapter viewPagerAdapter;
    ProgressDialog progressDialog;
    private File thumbfile;
    private String packgName;
    Animation animation;
    private Intent captureIntent;
    private int mResultCode;
    /**
     * pupilAnim comes from the theme Intent extra and turns on pupil tracking, the alpha seek bar
     * and screen-capture photos; pupil_alpha is that bar's value as mapped in onProgressChanged.
     */
    public static boolean pupilAnim = false;
    public static float pupil_alpha = 1.0f;
    /**
     * True from screenShotStarted until screenShotDone; while true, onResume leaves the
     * capture-hidden controls hidden.
     */
    public boolean captureScreen;
    Toast toast;
    HorizontalAdapter horizontalAdapter;
    ArrayList<RowItem> itemlist = new ArrayList<RowItem>();
    /**
     * Recording countdown; releaseMuxer treats a non-null value as a recording in progress and
     * clears it.
     */
    CountDownTimer timer;
    /**
     * Index of the chosen distort preset, or -1 for none; onFaceDetected reapplies it on each
     * call.
     */
    public static int clickedIndex = -1;
    /**
     * Screen density in dpi, passed to screen capture.
     */
    int mScreenDensity;


    /**
     * Maps a tracker point in preview pixels to the bulge filter's 0-1 centre. x is divided by
     * previewHeight and y by previewWidth, scaled to -1..1 with y flipped, then shifted by the
     * ratio and halved: with ratioX 1 and previewHeight 480, x 240 gives 2*240/480-1 = 0 and
     * (1+0)/2 = 0.5; with ratioX 1.2, x 0 gives (1.2-1)/2.4, about 0.083.
     */
    void setBulgeEffectOnVertex(float mX, float mY, GPUImageBulgeDistortionFilter filter) {
        float ratioX = mGPUImage.mRenderer.ratioX;
        float ratioY = mGPUImage.mRenderer.ratioY;
        int previewWidth = mGPUImage.mRenderer.previewSize.width;
        int previewHeight = mGPUImage.mRenderer.previewSize.height;
        float newMX = (ratioX + (2 * mX / previewHeight - 1)) * 1 / (2 * ratioX);
        float newMY = (ratioY + (2 * mY / previewWidth - 1) * -1) * 1 / (2 * ratioY);
        filter.setCenter(new PointF(newMX, newMY));
    }

    /**
     * Same mapping as setBulgeEffectOnVertex, applied to the midpoint of two tracker points: for
     * (100, 200) and (300, 200) the centre is computed from (200, 200).
     */
    void setBulgeEffectOnMidPoint(float mX, float mY, float nX, float nY, GPUImageBulgeDistortionFilter filter) {
        float ratioX = mGPUImage.mRenderer.ratioX;
        float ratioY = mGPUImage.mRenderer.ratioY;
        int previewWidth = mGPUImage.mRenderer.previewSize.width;
        int previewHeight = mGPUImage.mRenderer.previewSize.height;
        float midX = (mX + nX) * 0.5f;
        float midY = (mY + nY) * 0.5f;
        midX = (2 * midX / previewHeight - 1);
        midY = (2 * midY / previewWidth - 1) * -1;
        float newMX = (ratioX + midX) * 1 / (2 * ratioX);
        float newMY = (ratioY + midY) * 1 / (2 * ratioY);
        filter.setCenter(new PointF(newMX, newMY));
    }

    /**
     * pupil holds left x, left y, right x, right y. A null or empty array leaves all four at 0,
     * which with ratios of 1 maps to x 0 and y 1. Each eye goes through the same mapping as
     * setBulgeEffectOnVertex; bulge1 gets the left eye, bulge2 the right, and bulge3 is left
     * alone.
     */
    public void setBulgeEffectOnEyes(float pupil[]) {
        float left_eyeX = 0f, left_eyeY = 0f, right_eyeX = 0f, right_eyeY = 0f;
        if (pupil != null && pupil.length > 0) {
            left_eyeX = pupil[0];
            left_eyeY = pupil[1];
            right_eyeX = pupil[2];
            right_eyeY = pupil[3];
        }
        float ratioX = mGPUImage.mRenderer.ratioX;
        float ratioY = mGPUImage.mRenderer.ratioY;
        int previewWidth = mGPUImage.mRenderer.previewSize.width;
        int previewHeight = mGPUImage.mRenderer.previewSize.height;

        left_eyeX = (2 * left_eyeX / previewHeight - 1);
        left_eyeY = (2 * left_eyeY / previewWidth - 1) * -1;
        left_eyeX = (ratioX + left_eyeX) * 1 / (2 * ratioX);
        left_eyeY = (ratioY + left_eyeY) * 1 / (2 * ratioY);

        right_eyeX = (2 * right_eyeX / previewHeight - 1);
        right_eyeY = (2 * right_eyeY / previewWidth - 1) * -1;
        right_eyeX = (ratioX + right_eyeX) * 1 / (2 * ratioX);
        right_eyeY = (ratioY + right_eyeY) * 1 / (2 * ratioY);

        bulge1.setCenter(new PointF(left_eyeX, left_eyeY));
        bulge2.setCenter(new PointF(right_eyeX, right_eyeY));
    }

    /**
     * Built in onCreate before init, which puts this same instance in filterList.
     */
    GPUImageBeautyFilter mBeautyFilter;
    public SurfaceView glSurfaceView;
    /**
     * Swipe strength 0-100, starting at 40; onTouch clamps it to that range and pushes it to the
     * progress bar, seek bar and adjuster.
     */
    int constProgress = 40;
    private boolean isFirstTime1 = true;
    /**
     * Last scroll state of the category strip; the timer tasks read it so the store button returns
     * only if the strip is still idle when they run.
     */
    int currentState = 0;
    ProgressBar progressBar;
    TextView progressValue;
    /**
     * Display names indexed like FilterHelper: index 0 is "Normal" and 17 is "LordKelvin".
     */
    String[] filterName = new String[]{"Normal", "Amaro", "Rise", "Hudson", "XproII", "Serria", "Lomofi", "EarlyBird", "Sutro", "Toaster", "Brannan", "Inkwell", "Walden", "Hefe", "Valencia", "NasheVille", "1977", "LordKelvin"};
    float centerX;
    float centerY;
    private Bitmap customMask;
    private Bitmap galleryMask;
    /**
     * Starts at 1, Beautify; CameraLoader.onResume, switch_cam and leaving the distort tab pass it
     * to setFilterByPosition again.
     */
    int filterPosition = 1;
    GalleryImageAdapter gall_adapter;
    int filterIndex = 0, pos = 0;
    /**
     * Built once by drawCustomMask from the gal_mask drawable and asset; drawGalleryMask copies
     * its vertices, vertex list and size into every gallery mask.
     */
    private Mask templateMask;
    private boolean fromMain;
    File f_gallery;
    private String fName;
    /**
     * True when the current asset is an animated gif theme; like, dislike and double tap then use
     * the gif path instead of the mask path.
     */
    boolean isGIF = false;
    /**
     * calcHeadProportions clears and refills this one list, so each list it returns is this same
     * object.
     */
    ArrayList<Float> headProportionsList = new ArrayList<>();//result of head proportions
    /**
     * Width cap in pixels for the camera preview size and the recorded video.
     */
    final int MAX_WIDTH = 720;
    float aspectRatio = 1.0f;
    boolean test_mode = true;
    ProgressBar galProgressBar;
    SharedUtil sharedUtil;
    SharedPreferences sharedPreferences;
    /**
     * Stages of distortFilter; onPageSelected rebuilds it when the distort tab opens, and
     * CameraLoader.onResume wraps it again in a new group.
     */
    List<GPUImageFilter> filter = new LinkedList<>();
    /**
     * Tab titles: galleryTab at 0, then R.array.tab_titles; like() may insert "Favourite" at 1 and
     * dislike() removes it.
     */
    ArrayList<String> tabtitles = new ArrayList<>();
    GPUImageFilterTools.FilterList fl;
    /**
     * One thumbnail entry per filter gallery position: 19 built-in ones, then one per fl.filters
     * entry.
     */
    ArrayList<ThumbClass> thumbClassArrayList = new ArrayList<>();
    ThumbClass thumbClass;
    RecyclerView horizontal_recycler_view;
    /**
     * Title of the selected tab; static, reset to "Local" in onCreate, compared case-insensitively
     * with "distort" and "Favourite" and exactly with galleryTab and "Animation".
     */
    public static String currentType = "Local";
    /**
     * True only while a filter from fl.filters is shown; the horizontal swipe on the preview
     * changes strength only then.
     */
    boolean haveSeekbar = false;
    /**
     * Set by checkCamera when the device reports exactly one camera, from that camera's facing;
     * CameraLoader.onResume then opens camera 0.
     */
    Boolean onlyFrontCam = false;
    Boolean onlyBackCam = false;

    /**
     * Must run after glSurfaceView and mBeautyFilter exist, since both are used here. The three
     * bulges start with radius and scale 0, so they have no effect until a distort preset sets
     * them.
     */
    void init() {
        // The one mask plane; onVerticesLoaded gives it each loaded mask and loadTexture reloads
        // its bitmap.
        plane = new SimplePlane(1.0f, 1.0f);
        // mGPUImage must exist before drawCustomMask below, which sets its gallery mask and
        // callback.
        mGPUImage = new GLGPUImage(this, plane);
        mGPUImage.setGLSurfaceView(glSurfaceView);
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();
        // Holds only the beauty filter; each Beautify selection wraps it in a new group.
        filterList = new LinkedList<GPUImageFilter>();
        filterList.add(mBeautyFilter);
        // Centre (0,0) and aspect ratio 1.0 until setDistortSelected sets them.
        bulge1 = new GPUImageBulgeDistortionFilter(0f, 0f, new PointF(0f, 0f));
        bulge3 = new GPUImageBulgeDistortionFilter(0f, 0f, new PointF(0f, 0f));
        bulge2 = new GPUImageBulgeDistortionFilter(0f, 0f, new PointF(0f, 0f));
        bulge1.setAspectRatio(1.0f);
        bulge2.setAspectRatio(1.0f);
        bulge3.setAspectRatio(1.0f);
        // Custom long toast with the open_mouth layout, centred vertically; showToast shows it
        // when a loaded gif has an open-mouth animation.
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(View.inflate(this, R.layout.open_mouth, null));
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder) + "/mask.png";
        File maskFile = new File(path);
        // Builds templateMask and sets the renderer to draw a gallery mask.
        drawCustomMask();

        // One Timer thread runs the store-button tasks; onDestroy cancels it.
        mTimer = new Timer();
        /**
         * Shows the store button again once the category list is idle.
         */
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask bodies run on the Timer's own thread, so the view work is posted to
                // the UI thread.
                LiveCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentState == RecyclerView.SCROLL_STATE_IDLE) {
                            storeBtn.clearAnimation();
                            storeBtn.startAnimation(scaleOut);
                        }
                    }
                });
            }
        };
        // loadAnimation builds scaleOut, which the task starts, so it runs before the task is
        // scheduled; the 1 ms delay brings the store button in right after start.
        loadAnimation();
        mTimer.schedule(timerTask, 1);
    }

    /**
     * Owns the open Camera and its id. onResume and onPause follow the activity lifecycle, and the
     * flash button calls onPause then onResume to reopen the camera with the new flash mode.
     * mCameraInstance is null whenever no camera is held.
     */
    public class CameraLoader {
        /**
         * Starts at 1; with a single camera onResume sets it to 0, and switchCamera cycles it
         * modulo the camera count.
         */
        private int mCurrentCameraId = 1;
        public Camera mCameraInstance;

        public void onResume() {
            // Detaches and reattaches the surface view at index 0, keeping it beneath the other
            // children of container.
            container.removeViewAt(0);
            container.addView(glSurfaceView, 0);

            // With only one camera its id is 0; frontCam is set from the facing checkCamera found.
            if (onlyFrontCam) {
                mCurrentCameraId = 0;
                mGPUImage.mRenderer.frontCam = true;
            } else if (onlyBackCam) {
                mCurrentCameraId = 0;
                mGPUImage.mRenderer.frontCam = false;
            }

            // Clears gif texture ids or reloads the mask bitmap before the camera starts.
            loadTexture();
            setUpCamera(mCurrentCameraId);

            // In distort mode a new group is built from the current stage list; other tabs get the
            // gallery filter at filterPosition again.
            if (currentType.equalsIgnoreCase("distort")) {
                distortFilter = new GPUImageFilterGroup(filter);
                switchFilterTo(distortFilter);
            } else {
                // filterPosition is the gallery position of the filter shown.
                setFilterByPosition(filterPosition);
            }
        }

        public void onPause() {
            releaseCamera();
        }

        /**
         * With gif properties loaded, sets every gif animation and frame textureID to -1;
         * otherwise, when both plane and mask exist, loads the mask bitmap into plane again.
         * Called on resume and after a camera switch.
         */
        void loadTexture() {
            if (mGPUImage.mRenderer.gifDrawer != null && mGPUImage.mRenderer.gifDrawer.getGifProperties() != null) {
                ArrayList<GifAnimation> animList = mGPUImage.mRenderer.gifDrawer.getGifProperties().getAnimList();
                for (GifAnimation anim : animList) {
                    anim.textureID = -1;
                }

                ArrayList<FrameAnimation> frameList = mGPUImage.mRenderer.gifDrawer.getGifProperties().getFrameList();
                for (FrameAnimation anim : frameList) {
                    anim.textureID = -1;
                }
            } else if (plane != null && mask != null) {
                plane.loadBitmap(mask.getMaskBmp());
            }
        }

        /**
         * Releases first, then opens the next id: with two cameras 1 becomes 0 and 0 becomes 1.
         * With no cameras reported the old camera stays released.
         */
        public void switchCamera() {
            releaseCamera();
            int noc = mCameraHelper.getNumberOfCameras();
            if (noc > 0) {
                mCurrentCameraId = (mCurrentCameraId + 1) % noc;
                glSurfaceView.requestLayout();
                mGPUImage.deleteImage();
                setUpCamera(mCurrentCameraId);
            }
        }

        /**
         * A null camera from getCameraInstance shows a toast and finishes the activity. Otherwise
         * all parameters go in one setParameters call, then the renderer gets orientation and
         * preview size before the camera is handed to mGPUImage.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);

            if (mCameraInstance == null) {
                Toast.makeText(LiveCameraActivity.this, "Camera already in use.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                Camera.Parameters parameters = mCameraInstance.getParameters();
                // The flash button shows only with torch support, and the torch follows
                // flash_toggle each time the camera opens.
                if (!hasFlash(parameters)) {
                    flash_cam.setVisibility(View.GONE);
                } else {
                    flash_cam.setVisibility(View.VISIBLE);
                    if (flash_toggle.isChecked()) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
                // Continuous-picture focus is set only when the camera lists it.
                if (parameters.getSupportedFocusModes().contains(
                        android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                // The chosen size goes into the parameters before setParameters, and into the
                // renderer as its preview size.
                Camera.Size size = getBestSize(MAX_WIDTH, parameters);
                parameters.setPreviewSize(size.width, size.height);
                mCameraInstance.setParameters(parameters);

                int orientation = mCameraHelper.getCameraDisplayOrientation(
                        LiveCameraActivity.this,
                        mCurrentCameraId);
                CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
                mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
                mGPUImage.mRenderer.setCamOrientation(cameraInfo.orientation);
                mGPUImage.mRenderer.setPreviewSize(size);
                mGPUImage.mRenderer.setCamOrientation(cameraInfo.orientation);
                // Front-facing cameras get a horizontal flip.
                boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
            }
        }

        /**
         * The limit is the smaller of MAX_WIDTH and screenWidth. Descending example, limit 720,
         * widths 1920, 1280, 720, 640: idx stops at 2, giving 720. Ascending example, widths 320,
         * 640, 720, 1280: idx stops at 2 and steps back to 1, giving 640; if every width is below
         * the limit the last is chosen. Order is judged from the first two entries, and an empty
         * list returns null.
         */
        private Camera.Size getBestSize(int maxWidth, Camera.Parameters parameters) {
            int bestW = maxWidth;
            int idx = 0;
            Camera.Size bestSize = null;
            if (screenWidth <= bestW) {
                bestW = screenWidth;
            }
            List<Camera.Size> mList = parameters.getSupportedPreviewSizes();
            if (mList.size() > 0) {
                if ((mList.size() > 1) && (mList.get(0).width > mList.get(1).width || mList.get(0).height > mList.get(1).height)) {
                    // sizes in descending order: skip the ones wider than the limit
                    while (idx < mList.size() && mList.get(idx).width > bestW) {
                        idx++;
                    }
                } else {
                    // sizes in ascending order: take the last one narrower than the limit
                    while (idx < mList.size() && mList.get(idx).width < bestW) {
                        idx++;
                    }
                    if (idx > 0) {
                        idx--;
                    }
                }
                bestSize = mList.get(idx);
            }
            return bestSize;
        }

        /**
         * Any exception from openCamera is printed and turned into null, which setUpCamera reports
         * as camera in use.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * Preview callback, face detection listener and texture are detached before release; the
         * field is nulled so a second call does nothing.
         */
        private void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.setFaceDetectionListener(null);
                try {
                    mCameraInstance.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }
    }

    /**
     * Builds templateMask: vertices read by calculateMask are normalized by the asset's dimen
     * size, then the mask size becomes aspect ratio by 1 and each vertex is turned into centred
     * plane coordinates with y up. A GalleryMask of it goes to mGPUImage with isFromCustomMask
     * false.
     */
    public void drawCustomMask() {
        templateMask = new Mask();
        maskPlane = new SimplePlane(1.0f, 1.0f);
        mGPUImage.mRenderer.isFromCustomMask = false;

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.gal_mask);
        templateMask.setMaskBmp(bm);

        // calculateMask runs before setMaskWidth below, because it divides by the size the asset's
        // dimen line sets.
        ArrayList<Vertices> vertices = calculateMask(templateMask);
        templateMask.setVertList(vertices);
        // Width becomes the bitmap's aspect ratio and height 1: a 300x400 drawable gives 0.75 by
        // 1.
        templateMask.setMaskWidth((bm.getWidth() * 1.0f / bm.getHeight()));
        templateMask.setMaskHeight(1.0f);
        // Constructed only for what it does to the mask; the instance is not kept.
        new DelaunayTriangulator(templateMask);

        // Three floats per vertex. With width 0.75 and height 1, vertex (0, 0) maps to (-0.375,
        // 0.5, 0), (0.5, 0.5) to (0, 0, 0) and (1, 1) to (0.375, -0.5, 0).
        templateMask.vertices = new float[templateMask.getVertList().size() * 3];
        for (int z = 0, k = 0; z < templateMask.getVertList().size(); z++) {
            templateMask.vertices[k] = ((templateMask.getVertList().get(z).getvX() * templateMask.getMaskWidth()) * 1.0f) - (templateMask.getMaskWidth() * 0.5f);
            templateMask.vertices[k + 1] = (((templateMask.getVertList().get(z).getvY() * templateMask.getMaskHeight()) * 1.0f) - (templateMask.getMaskHeight() * 0.5f)) * -1;
            templateMask.vertices[k + 2] = 0.0f;
            k += 3;
        }
        templateMask.setVertices(templateMask.vertices);

        GalleryMask galleryMask = new GalleryMask(templateMask);
        mGPUImage.setGalleryMask(galleryMask);
        // Registers this activity as the load task callback, whose results arrive in
        // onTaskFinished.
        mGPUImage.setLoadTaskCallback(this);
        mGPUImage.mRenderer.isDrawGalleryMask = true;
    }

    @Override
    public void recordingDone() {
        // Opens VideoPlayerActivity as the RecordDone callback.
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Static fields outlive the activity, so the selected index, tab type and pupil flag are
        // reset for each new instance.
        super.onCreate(icicle);
        clickedIndex = -1;
        currentType = "Local";
        pupilAnim = false;
        setContentView(R.layout.camera_activity);

        mBeautyFilter = new GPUImageBeautyFilter();
        final Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;

        // onActivityResult keeps a result under ScreenCapture.REQUEST_MEDIA_PROJECTION, which
        // clickCam later passes to this capture object.
        mMediaProjectionManager = (MediaProjectionManager) getSystemService
                (MEDIA_PROJECTION_SERVICE);
        mScreenCapture = new ScreenCapture(this, mMediaProjectionManager);
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        factor = 100.0f / screenWidth;
        version = android.os.Build.VERSION.SDK_INT;
        MINIMUM_PREVIEW_SIZE = screenWidth;
        // Shared bitmap cache from the application; filter thumbnails are stored in it under
        // "filter" plus position.
        cacheLoader = ((FaceSwapApplication) getApplicationContext()).getCacheLoader();
        // Ensures "<external storage>/<app_folder>/.custom" exists; generateThumb and
        // createGalleryMask write there.
        String app_path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder);
        f_gallery = new File(app_path + "/." + galleryTab);
        if (!f_gallery.exists()) {
            f_gallery.mkdirs();
        }

        preview = (ImageView) findViewById(R.id.preview);
        progressBar = (ProgressBar) findViewById(R.id.seekprogess);
        progressValue = (TextView) findViewById(R.id.progressbarValue);
        // Decoded before setThumbclassListValue, which uses it as the placeholder.
        thumbPreviewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.imagepreview);
        LinearLayout switch_cam = (LinearLayout) findViewById(R.id.switch_cam);
        img = (ImageView) findViewById(R.id.sample_img);
        circularProgress = (ProgressBar) findViewById(R.id.circle_progress_bar);
        galProgressBar = (ProgressBar) findViewById(R.id.galprogess);
        font = (TextView) findViewById(R.id.font);
        animation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        MyBounceInterpolater interpolator = new MyBounceInterpolater(.2, 30);
        animation.setInterpolator(interpolator);
        switch_cam.setOnClickListener(clickListener);
        flash_cam = (LinearLayout) findViewById(R.id.flash_cam);
        flash_cam.setOnClickListener(clickListener);
        head_mask = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask, null);
        // Sets onlyFrontCam or onlyBackCam before any camera is opened.
        checkCamera(switch_cam);

        video_to_cam = (LinearLayout) findViewById(R.id.video_to_cam);
        cam_to_video = (LinearLayout) findViewById(R.id.cam_to_video);
        clickVideo = (LinearLayout) findViewById(R.id.clickVideo);
        storeBtn = (ImageView) findViewById(R.id.store);
        storeBtn.setOnClickListener(clickListener);
        recordBtn = (CheckBox) findViewById(R.id.record_btn);
        flash_toggle = (CheckBox) findViewById(R.id.flash_toggle);
        filterSeek = (SeekBar) findViewById(R.id.seekBar);
        alpha_seek = (SeekBar) findViewById(R.id.alpha_seek);
        SeekBar centerX_, centerY_;
        centerX_ = (SeekBar) findViewById(R.id.centerX);
        centerY_ = (SeekBar) findViewById(R.id.centerY);
        centerX_.setOnSeekBarChangeListener(this);
        centerY_.setOnSeekBarChangeListener(this);
        filterSeek.setOnSeekBarChangeListener(this);
        alpha_seek.setOnSeekBarChangeListener(this);
        video_to_cam.setOnClickListener(clickListener);
        like = (ImageView) findViewById(R.id.like);
        like.setOnClickListener(clickListener);
        dislike = (ImageView) findViewById(R.id.dislike);
        dislike.setOnClickListener(clickListener);
        noElement = (TextView) findViewById(R.id.noelement);
        cam_to_video.setOnClickListener(clickListener);
        clickVideo.setOnClickListener(clickListener);
        like_screen = (ImageView) findViewById(R.id.like_screen);
        container = (RelativeLayout) findViewById(R.id.container);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 1 is full brightness for this window.
        lp.screenBrightness = 1;
        getWindow().setAttributes(lp);
        // Created here and added at index 0 of container; init binds mGPUImage to it.
        glSurfaceView = new SurfaceView(this);
        container.addView(glSurfaceView, 0);

        // The chosen-filter callback does nothing; fl is used for its filter list.
        fl = GPUImageFilterTools.getFilterList(this, new GPUImageFilterTools.OnGpuImageFilterChosenListener() {

            @Override
            public void onGpuImageFilterChosenListener(final GPUImageFilter filter) {
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        horizontal_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);
        // itemlist is shared with this adapter and the pager adapter; onItemLoaded appends to it
        // and onPageSelected clears it.
        horizontalAdapter = new HorizontalAdapter(itemlist, this, screenWidth);
        horizontal_recycler_view.setAdapter(horizontalAdapter);
        horizontal_recycler_view.setOnScrollListener(scrollListener);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager(), horizontalAdapter, currentType, itemlist, tabtitles);
        viewPager.setAdapter(viewPagerAdapter);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        tabs.setTextColor(Color.parseColor("#ffeed0"));

        // Size in pixels from density: 15 * 3.0 gives 45 on a density-3 screen.
        tabs.setTextSize((int) (metrics.density * 15f));
        sharedUtil = new SharedUtil(this);
        // Needs viewPagerAdapter and tabs, which are created above.
        setTabList();

        horizontal_recycler_view.setLayoutManager(layoutManager);
        viewPager.setOnPageChangeListener(viewpagerScrollListener);
        // run() is called directly, so the cache lookup runs on the main thread; only
        // LoadThumbAsync runs on the thread pool, and only when some thumbnail was missing.
        final Runnable runThread = new Runnable() {
            @Override
            public void run() {
                boolean doRunLoadThumb = setThumbclassListValue();
                if (doRunLoadThumb) {
                    Bitmap thumbDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.sample);
                    new LoadThumbAsync(LiveCameraActivity.this, LiveCameraActivity.this, thumbDrawable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
        runThread.run();
        rel_category = (RelativeLayout) findViewById(R.id.rel_category);
        rel_filter = (RelativeLayout) findViewById(R.id.rel_filter);
        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setSpacing(20);
        // thumbClassArrayList is already filled here, so the gallery adapter starts with one entry
        // per position.
        gallery.setSelection(filterIndex);
        gall_adapter = new GalleryImageAdapter(this, thumbClassArrayList, fl);
        gallery.setAdapter(gall_adapter);
        gallery.setOnItemClickListener(filterClickListener);
        findViewById(R.id.filter).setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(clickListener);
        click_cam = (LinearLayout) findViewById(R.id.clickCam);
        ((LinearLayout) findViewById(R.id.clickCam)).setOnClickListener(clickListener);
        click_cam.setOnClickListener(clickListener);
        Intent data = getIntent();

        // Three modes: a gallery action showing only custom masks, a theme package, or the default
        // tabbed view with touch gestures.
        if (data != null) {
            packgName = data.getStringExtra(THEME_PACKAGE);
            // Gallery action: tabs and favourite hidden, resources from this package, and the
            // custom assets loaded with this activity as the fourth argument.
            if (data.getBooleanExtra("is_action_gallery", false)) {
                tabs.setVisibility(View.GONE);
                currentType = galleryTab;
                findViewById(R.id.favourite).setVisibility(View.GONE);
                packgName = this.getPackageName();
                GetThemeResourses.setPackageName(packgName, this);
                currentType = galleryTab;
                horizontalAdapter.setCurrentCategory(currentType);
                new LoadAssetAsync(this, this, currentType, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (packgName != null) {
                tabs.setVisibility(View.GONE);
                pupilAnim = data.getBooleanExtra(ApplyThemeActivity.IS_PUPIL, false);
                if (pupilAnim) {
                    alpha_seek.setVisibility(View.VISIBLE);
                    alpha_seek.setProgress(25);
                }
                currentType = "Animation";
                findViewById(R.id.favourite).setVisibility(View.GONE);
                GetThemeResourses.setPackageName(packgName, this);
                new LoadThemeAssetsAsync(this, this, packgName, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // FromMain decides in onBackPressed whether another screen is opened.
                fromMain = data.getBooleanExtra("FromMain", false);
            } else {
                // Default mode: the pager opens page 1, the first entry of tab_titles, since
                // galleryTab is page 0.
                packgName = this.getPackageName();
                GetThemeResourses.setPackageName(packgName, this);
                viewPager.setCurrentItem(1);
                // Double tap marks the current mask or gif as favourite; a horizontal drag changes
                // filter strength while haveSeekbar is true.
                glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                    float x1 = 0, y1 = 0;
                    float x2 = 0, y2 = 0;
                    // Vertical drift in pixels at or beyond which a move leaves strength
                    // unchanged.
                    final int threshold = 40;
                    private GestureDetector gestureDetector = new GestureDetector(LiveCameraActivity.this,
                            new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onDoubleTap(MotionEvent e) {
                                    // The path is added to SharedUtil only if not already liked;
                                    // the buttons switch to dislike in either case.
                                    if (!isGIF) {
                                        if (mask != null) {
                                            if (!sharedUtil.islike(mask.getMaskPath())) {
                                                sharedUtil.add(mask.getMaskPath());
                                            }
                                        }
                                    } else {
                                        if (mGPUImage.mRenderer.gifDrawer.getGifProperties() != null && !sharedUtil.islike(mGPUImage.mRenderer.gifDrawer.getGifProperties().getPath())) {
                                            sharedUtil.add(mGPUImage.mRenderer.gifDrawer.getGifProperties().getPath());
                                        }
                                    }
                                    like.setVisibility(View.GONE);
                                    dislike.setVisibility(View.VISIBLE);
                                    dislike.setAnimation(animation);
                                    // The listener hides the full-screen like image when the
                                    // bounce ends.
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            like_screen.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    like_screen.setVisibility(View.VISIBLE);
                                    like_screen.startAnimation(animation);
                                    return super.onDoubleTap(e);
                                }
                            });

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The detector sees every event before the switch below, so double tap
                        // works alongside swiping.
                        gestureDetector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                x1 = event.getX();
                                y1 = event.getY();

                                break;
                            case MotionEvent.ACTION_UP:
                                // Lifting the finger hides the strength readout.
                                progressBar.setVisibility(View.GONE);
                                progressValue.setVisibility(View.GONE);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                x2 = event.getX();
                                y2 = event.getY();
                                // Each move adds (x2 - x1) * factor truncated toward zero: with
                                // factor 0.1 a 35 px move adds 3 and a 9 px move adds 0. x1 then
                                // moves to x2, so each stretch of movement counts once, even when
                                // vertical drift skipped it.
                                if (haveSeekbar) {
                                    if (Math.abs(y2 - y1) < threshold) {
                                        constProgress += (int) ((x2 - x1) * factor);
                                        if (constProgress < 0) {
                                            constProgress = 0;
                                        }
                                        if (constProgress > 100) {
                                            constProgress = 100;
                                        }
                                        progressBar.setVisibility(View.VISIBLE);
                                        progressBar.setProgress(constProgress);
                                        filterSeek.setProgress(constProgress);
                                        mFilterAdjuster.adjust(constProgress);
                                        progressValue.setText(constProgress + "%");
                                        progressValue.setVisibility(View.VISIBLE);
                                    }
                                    x1 = x2;
                                }
                                break;
                        }
                        // Returning true keeps the rest of the gesture coming to this listener.
                        return true;
                    }
                });
            }
        }
        // trackPupils below reads the tracker of the renderer that init builds, so init comes
        // first.
        init();
        // Pupil themes sit on the pupils, so the tracker tracks them, as on the distort tab.
        if (pupilAnim) {
            trackPupils();
        }

        ViewTreeObserver vt = tabs.getViewTreeObserver();
        // Scrolls the tab strip back to its start after the first layout pass, then removes itself
        // so it runs once.
        vt.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                tabs.scrollTo(0, 0);
                tabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * scaleOut grows the store button from nothing to full size about its centre while fading in;
     * shrinkIn does the reverse, both over 300 ms with linear scaling. The listeners set
     * visibility, which the animations leave unchanged: scaleOut ends visible at alpha 1 and
     * shrinkIn ends GONE.
     */
    private void loadAnimation() {
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setInterpolator(linearInterpolator);
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation1.setDuration(300);
        scaleOut = new AnimationSet(true);
        scaleOut.addAnimation(scaleAnimation);
        scaleOut.addAnimation(alphaAnimation1);
        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation2.setDuration(300);
        scaleAnimation2.setInterpolator(linearInterpolator);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation2.setDuration(300);
        shrinkIn = new AnimationSet(true);
        shrinkIn.addAnimation(scaleAnimation2);
        shrinkIn.addAnimation(alphaAnimation2);

        scaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                storeBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                storeBtn.setAlpha(1.0f);
                storeBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        shrinkIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                storeBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                storeBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The camera is reopened on each resume; the alpha bar follows pupilAnim, recording controls
     * reset, and hidden controls return unless a screenshot is in progress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCamera.onResume();
        if (pupilAnim) {
            alpha_seek.setVisibility(View.VISIBLE);
        } else {
            alpha_seek.setVisibility(View.GONE);
        }
        recordBtn.setChecked(false);
        circularProgress.setProgress(0);
        if (!captureScreen)
            showViewsAfterCapture();
    }

    /**
     * This reads the open camera's parameters; a camera that failed to open shows no flash button.
     */
    public void showViewsAfterCapture() {
        findViewById(R.id.footer).setVisibility(View.VISIBLE);
        findViewById(R.id.favourite).setVisibility(View.VISIBLE);
        // Shown here, then hidden again below when the camera lacks a torch.
        findViewById(R.id.flash_cam).setVisibility(View.VISIBLE);
        findViewById(R.id.switch_cam).setVisibility(View.VISIBLE);

        if (mCamera.mCameraInstance == null || !hasFlash(mCamera.mCameraInstance.getParameters())) {
            flash_cam.setVisibility(View.GONE);

        } else {
            flash_cam.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides footer, favourite, flash and switch buttons; clickCam calls it just before a screen
     * capture, and showViewsAfterCapture brings them back.
     */
    void hideViewsBeforeCapture() {
        findViewById(R.id.footer).setVisibility(View.GONE);
        findViewById(R.id.favourite).setVisibility(View.GONE);
        findViewById(R.id.flash_cam).setVisibility(View.GONE);
        findViewById(R.id.switch_cam).setVisibility(View.GONE);
    }


    /**
     * Only RESULT_OK results are handled. A projection grant is kept in captureIntent and
     * mResultCode for clickCam; request 10101, started by showAlertDialog, brings image paths.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ScreenCapture.REQUEST_MEDIA_PROJECTION:
                    if (resultCode != RESULT_OK) {
                        Toast.makeText(this, "No Permission Granted", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Toast.makeText(this, "Cick to capture image", Toast.LENGTH_SHORT).show();
                        if (this != null) {
                            mResultCode = resultCode;
                            captureIntent = data;
                        } else {
                            return;
                        }
                    }
                    break;
                case 10101:
                    if (data != null) {
                        // Only the first image is used; idValue[0] true means the entry is a URI
                        // string, otherwise a file path.
                        String[] imagesPath = data.getStringArrayExtra("data");
                        boolean[] idValue = data.getBooleanArrayExtra("idValue");

                        Uri uri;
                        if (idValue[0]) {
                            uri = Uri.parse(imagesPath[0]);
                        } else {
                            uri = Uri.fromFile(new File(imagesPath[0]));
                        }
                        detectFace(uri);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the photo with screenWidth as the size argument, and a null result stops here. The
     * tracker gets this activity, a mutable ARGB_8888 copy and its raw pixel bytes, four times
     * with 1 and once with 2.
     */
    private void detectFace(Uri uri) {
        gal_bitmap = GalleryBitmapUtils.getPhoto(this,
                uri, screenWidth);
        if (gal_bitmap != null) {
            Thread bmpFace_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The application's tracker is created on first use.
                    CGFaceTracker tracker = ((FaceSwapApplication) getApplication()).getCgFaceTracker();
                    if (tracker == null) {
                        tracker = ((FaceSwapApplication) getApplication()).initializeFaceTracker();
                    }

                    Bitmap bmp = gal_bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // Buffer size is row bytes times height: a 1080x1440 ARGB_8888 bitmap needs
                    // 4320 * 1440 = 6,220,800 bytes.
                    int bytes = bmp.getRowBytes() * bmp.getHeight();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(bytes);
                    bmp.copyPixelsToBuffer(byteBuffer);
                    byte[] arr = byteBuffer.array();
                    for (int i = 0; i < 4; i++)
                        tracker.processFaceFrame(LiveCameraActivity.this, bmp, arr, 1);

                    tracker.processFaceFrame(LiveCameraActivity.this, bmp, arr, 2);

                }
            });

            // run() rather than start(), so the frames are processed on the calling thread before
            // detectFace returns.
            bmpFace_thread.run();
        }
    }

    /**
     * Two or more cameras show the switch button. With exactly one, it is hidden and its facing
     * sets onlyFrontCam or onlyBackCam; with none, nothing changes.
     */
    void checkCamera(LinearLayout switch_cam) {
        int numCameras = Camera.getNumberOfCameras();

        if (numCameras > 0) {
            if (numCameras > 1) {
                switch_cam.setVisibility(View.VISIBLE);
            } else {
                switch_cam.setVisibility(View.GONE);
                Camera.CameraInfo cameraInfo1 = new Camera.CameraInfo();
                Camera.getCameraInfo(0, cameraInfo1);
                if (cameraInfo1.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    onlyFrontCam = true;
                    switch_cam.setVisibility(View.GONE);
                } else if (cameraInfo1.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    onlyBackCam = true;
                    switch_cam.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Recording is stopped before the camera is released, and screen capture is stopped after
        // super.onPause.
        releaseMuxer();
        mCamera.onPause();
        super.onPause();
        mScreenCapture.stopScreenCapture();
    }

    private void hideLayoutsToCapture() {
    }

    /**
     * Copies the surface view's drawing cache; the copy stays valid after the cache is destroyed.
     */
    public Bitmap getBitmapFromSurfaceView() {
        // gets the bitmap from our recently drawn surfaceview
        glSurfaceView.setDrawingCacheEnabled(true);
        glSurfaceView.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(glSurfaceView.getDrawingCache());
        glSurfaceView.setDrawingCacheEnabled(false);
        glSurfaceView.destroyDrawingCache();
        return bitmap;
    }

    GPUImageFilterGroup mFiltersGroup;
    InstaFilter instaFilter;
    AdapterView.OnItemClickListener filterClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Distort mode keeps its bulge chain, so gallery filter picks are refused.
            if (currentType.equalsIgnoreCase("distort")) {
                Toast.makeText(LiveCameraActivity.this, "Filters can't be changed for distortion", Toast.LENGTH_LONG).show();
                return;
            }
            filterPosition = position;
            final String filterName = setFilterByPosition(filterPosition);
            font.setText(filterName);
            // The name shows 500 ms after the pick and is hidden again at 1500 ms.
            font.postDelayed(new Runnable() {
                @Override
                public void run() {
                    font.setVisibility(View.INVISIBLE);
                }
            }, 1500);
            font.setText(filterName);
            font.postDelayed(new Runnable() {
                @Override
                public void run() {
                    font.setVisibility(View.VISIBLE);
                }
            }, 500);

        }
    };

    /**
     * Position 1 is Beautify. Other built-in positions use FilterHelper index position - 1 (0
     * stays 0) and the filterName entry at that index; its 18 names cover 0-17. From 19 on,
     * fl.filters is used, and only those filters get the strength seek bar and swipe. filterIndex keeps
     * the adjusted index.
     */
    public String setFilterByPosition(int position) {
        String filterName;
        if (position < 19) {
            if (position == 1) {
                // A new group around filterList each time Beautify is picked.
                mFiltersGroup = new GPUImageFilterGroup(filterList);
                switchFilterTo(mFiltersGroup);
                filterName = "Beautify";
            } else {

                // Position 5 gives index 4, "XproII"; position 0 gives "Normal"; position 18 gives
                // 17, "LordKelvin".
                if (position != 0) {
                    position = position - 1;
                }

                instaFilter = FilterHelper.getFilter(this, position);
                switchFilterTo(instaFilter);
                filterName = this.filterName[position];
            }
            filterSeek.setVisibility(View.INVISIBLE);
            haveSeekbar = false;
        } else {
            // Position 19 is fl.filters entry 0, position 20 entry 1, and so on.
            switchFilterTo(GPUImageFilterTools.createFilterForType(
                    this,
                    fl.filters.get(position - 19)));
            haveSeekbar = true;
            filterSeek.setVisibility(View.VISIBLE);
            filterName = fl.filters.get(position - 19).toString();
        }
        filterIndex = position;
        return filterName;
    }

    /**
     * Surface size, capped at MAX_WIDTH wide with the aspect kept, then rounded down to multiples
     * of 16 for mGPUImage.startVideo: 600x1000 gives 592x992, and 1080x1920 gives 720x1280.
     */
    public void startVideo() {
        finalStop = false;
        aspectRatio = glSurfaceView.getWidth() * 1.0f / glSurfaceView.getHeight();
        width = (glSurfaceView.getWidth());
        height = (glSurfaceView.getHeight());
        if (width > MAX_WIDTH) {
            width = MAX_WIDTH;
            height = (int) (width / aspectRatio);
        }
        mGPUImage.startVideo(width - (width % 16), height - (height % 16));
    }

    public void stopVideo() {
        // Ends recording through releaseMuxer, which does nothing when no countdown is running.
        releaseMuxer();
    }

    /**
     * A null list means no flash modes at all; the check looks for FLASH_MODE_TORCH, the only mode
     * the flash toggle turns on.
     */
    private boolean hasFlash(Camera.Parameters parameters) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null) {
            return false;
        }
        return supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Rotates about the centre; when a new bitmap is made the source is recycled and the new one
     * returned. Angle 0, null input or OutOfMemoryError return the input as it was.
     */
    public Bitmap rotate(Bitmap b, int angle) {
        if (angle != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(angle, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * content URIs read the MediaStore orientation column; file URIs read EXIF through
     * exifOrientationToDegrees; other schemes, empty cursors and EXIF read errors give 0.
     */
    public float rotationForImage(Context context, Uri uri) {
        if (uri.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        } else if (uri.getScheme().equals("file")) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                int rotation = (int) exifOrientationToDegrees(
                        exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL));
                return rotation;
            } catch (IOException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * A non-null countdown means recording: it is cancelled, the video stopped and the field
     * cleared, so a second call does nothing. Called from onPause, stopVideo and the countdown's
     * finish.
     */
    void releaseMuxer() {
        if (timer != null) {
            timer.cancel();
            mGPUImage.stopVideo(this);
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the file at MediaMuxerWrapper.mOutputPath if present, tears down the projection
        // and cancels the store-button timer.
        File recordedVideo = new File(MediaMuxerWrapper.mOutputPath);
        if (recordedVideo.exists()) {
            recordedVideo.delete();
        }
        mScreenCapture.tearDownMediaProjection();
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Only the three plain rotations map to degrees; normal, undefined and mirrored values give 0.
     */
    private float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Outside distort mode the filter is also remembered as mdistortAddonFilter for the next
     * distort chain, so callers set currentType first. Strength resets to 40 on both the seek bar
     * and the new adjuster.
     */
    private void switchFilterTo(final GPUImageFilter mfilter) {
        mFilter = mfilter;
        Log.d(TAG, "current type : " + currentType);
        if (!currentType.equalsIgnoreCase("distort")) {
            mdistortAddonFilter = mFilter;
        }
        mGPUImage.setFilter(mfilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
        filterSeek.setProgress(40);
        mFilterAdjuster.adjust(40);
    }

    boolean firstTime = true;

    /**
     * Items from a category other than currentType are dropped. The first time the list holds
     * exactly one item outside "Animation", that item's mesh is loaded and selected as index 0
     * with assetType "Animal".
     */
    @Override
    public void onItemLoaded(RowItem rowItem) {
        if (currentType.equals(rowItem.tempCategory)) {
            itemlist.add(rowItem);
            horizontalAdapter.notifyDataSetChanged();
        }

        if (firstTime && itemlist.size() == 1 && !currentType.equals("Animation")) {
            new LoadMeshAsync(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rowItem);
            firstTime = false;
            clickedIndex = 0;
            assetType = "Animal";
        }
    }

    @Override
    public void refreshLayout(RowItem rowItem) {
        // Toasts the download result and redraws the strip.
        if (rowItem.isDownloaded) {
            Toast.makeText(this, "Download Complete :)", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Download Failed!!! :(", Toast.LENGTH_LONG).show();
        }
        horizontalAdapter.notifyDataSetChanged();
    }

    @Override
    public void redrawGL() {

    }

    /**
     * The tracker tracks the pupils too: TRACK_FACE becomes TRACK_FACE_AND_PUPILS and
     * TRACK_FACE_AND_POSE becomes TRACK_COMBINED.
     */
    void trackPupils() {
        UlsTrackerMode trackMode = mGPUImage.mRenderer.mTracker.getTrackMode();
        switch (trackMode) {
            case TRACK_FACE_AND_POSE:
                trackMode = UlsTrackerMode.TRACK_COMBINED;
                break;
            case TRACK_FACE:
                trackMode = UlsTrackerMode.TRACK_FACE_AND_PUPILS;
                break;
            default:
                break;
        }
        mGPUImage.mRenderer.mTracker.setTrackMode(trackMode);
    }

    /**
     * On the Favourite tab the favourites are listed anew, so the list is emptied first.
     */
    void clearFavourites() {
        if (currentType.equalsIgnoreCase("Favourite")) {
            itemlist.clear();
            horizontalAdapter.notifyDataSetChanged();
        }
    }

    public void refreshRecyclerView() {
        horizontal_recycler_view.invalidate();
    }

    @Override
    public void onFaceDetected(ArrayList<Face> faceArrayList) {
        // Each call reapplies the selected preset to the new face data, so the bulges follow the
        // face; with -1 nothing is changed.
        if (clickedIndex != -1) {
            setDistortSelected(clickedIndex, faceArrayList);

        }

    }

    @Override
    public void onFaceRemoved() {
        // Zeroes the radius of all three bulges until the next face update sets them again.
        if (bulge1 != null) {
            bulge1.setRadius(0f);
            bulge2.setRadius(0f);
            bulge3.setRadius(0f);
        }
    }

    @Override
    public void setDistortSelected(int position, ArrayList<Face> faceArrayList) {
        // Only the first face is used. radius is eye distance / 2100: pupils 210 px apart give
        // 0.1, so 1.5f * radius is 0.15. Without pupils radius stays 0.
        float radius = 0;
        float vertices[] = null;
        float pupils[] = null;

        if (faceArrayList != null && faceArrayList.size() > 0) {
            // vertices holds x, y pairs, so vertices[2k] and vertices[2k + 1] are landmark k:
            // vertices[60] and vertices[61] are landmark 30.
            vertices = faceArrayList.get(0).getMapping().getVertices();
            pupils = faceArrayList.get(0).getMapping().getPupils();

            if (pupils != null) {
                radius = distanceBtwEyes(pupils) / 2100.0f;
            }
        }
        // Each preset sets the parameters and centres it uses; presets that need vertices or
        // pupils skip those parts without them, and a bulge a preset does not touch keeps its
        // earlier settings. Positions above 19 change nothing.
        switch (position) {
            case 0:
                if (vertices != null) {
                    bulge1.setRadius(1.5f * radius);
                    bulge1.setScale(0.3f);
                    bulge1.setAspectRatio(0.9f);

                    bulge2.setRadius(1.5f * radius);
                    bulge2.setScale(0.3f);
                    bulge2.setAspectRatio(0.9f);
                    // bulge1 centres between landmarks 2 and 30, bulge2 between 14 and 30.
                    setBulgeEffectOnMidPoint(vertices[4],
                            vertices[5],
                            vertices[60],
                            vertices[61], bulge1);
                    setBulgeEffectOnMidPoint(vertices[28],
                            vertices[29],
                            vertices[60],
                            vertices[61], bulge2);
                    bulge3.setScale(0.0f);
                }
                break;
            case 1:
                if (vertices != null) {
                    bulge1.setRadius(2f * radius);
                    bulge1.setScale(-0.2f);
                    bulge1.setAspectRatio(0.5f);

                    bulge2.setRadius(2f * radius);
                    bulge2.setScale(-0.2f);
                    bulge2.setAspectRatio(0.5f);
                    bulge3.setScale(0.0f);

                    // Same pairing one step inward: landmarks 3 and 30 for bulge1, 13 and 30 for
                    // bulge2.
                    setBulgeEffectOnMidPoint(vertices[6],
                            vertices[7],
                            vertices[60],
                            vertices[61], bulge1);

                    setBulgeEffectOnMidPoint(vertices[26],
                            vertices[27],
                            vertices[60],
                            vertices[61], bulge2);
                }
                break;

            case 2:
                // Pupil bulges sit on both eyes; bulge3 centres between landmarks 60 and 63.
                if (pupils != null) {
                    bulge1.setRadius(1f * radius);
                    bulge1.setScale(-0.2f);

                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(-0.2f);

                    setBulgeEffectOnEyes(pupils);
                }
                if (vertices != null) {

                    bulge3.setScale(0.3f);

                    bulge3.setRadius(1.1f * radius);
                    bulge3.setAspectRatio(0.4f);
                    setBulgeEffectOnMidPoint(vertices[120],
                            vertices[121],
                            vertices[126],
                            vertices[127], bulge3);
                }
                break;
            case 3:
                if (vertices != null) {
                    bulge1.setScale(-0.2f);
                    bulge1.setRadius(1.5f * radius);
                    bulge1.setAspectRatio(0.5f);

                    bulge2.setScale(-0.2f);
                    bulge2.setRadius(2f * radius);
                    bulge2.setAspectRatio(0.5f);

                    bulge3.setScale(0.15f);
                    bulge3.setRadius(0.9f * radius);
                    bulge3.setAspectRatio(0.9f);

                    // bulge3 at landmark 33, bulge1 at 45, bulge2 at 36.
                    setBulgeEffectOnVertex(vertices[66],
                            vertices[67], bulge3);
                    setBulgeEffectOnVertex(vertices[90],
                            vertices[91], bulge1);
                    setBulgeEffectOnVertex(vertices[72],
                            vertices[73], bulge2);
                }
                break;

            case 4:
                if (pupils != null) {
                    bulge1.setRadius(1f * radius);
                    bulge1.setScale(0.3f);
                    bulge1.setAspectRatio(0.5f);

                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(0.3f);
                    bulge2.setAspectRatio(0.5f);
                    bulge3.setScale(0.0f);
                    setBulgeEffectOnEyes(pupils);
                }
                break;

            case 5:
                if (vertices != null) {
                    bulge1.setScale(0.2f);
                    bulge1.setRadius(2f * radius);
                    bulge1.setAspectRatio(0.8f);

                    bulge2.setScale(0.2f);
                    bulge2.setRadius(2f * radius);
                    bulge2.setAspectRatio(0.8f);

                    bulge3.setScale(0.2f);

                    bulge3.setRadius(1f * radius);
                    bulge3.setAspectRatio(0.8f);

                    // bulge3 at landmark 30, bulge1 at 39, bulge2 at 42.
                    setBulgeEffectOnVertex(vertices[60],
                            vertices[61], bulge3);
                    setBulgeEffectOnVertex(vertices[78],
                            vertices[79], bulge1);
                    setBulgeEffectOnVertex(vertices[84],
                            vertices[85], bulge2);
                }
                break;

            case 6:
                if (pupils != null) {
                    bulge1.setRadius(1f * radius);
                    bulge1.setScale(0.2f);
                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(0.2f);

                    setBulgeEffectOnEyes(pupils);
                }

                if (vertices != null) {
                    bulge3.setScale(0.3f);
                    // Radius is 0.25 plus the eye-based radius rather than a multiple of it:
                    // radius 0.1 gives 0.35.
                    bulge3.setRadius(0.25f + radius);
                    setBulgeEffectOnVertex(vertices[66],
                            vertices[67], bulge3);
                }
                break;
            case 7:
                if (pupils != null) {
                    bulge1.setRadius(1.5f * radius);
                    bulge1.setScale(0.2f);

                    bulge2.setRadius(1.5f * radius);
                    bulge2.setScale(0.2f);
                    bulge1.setAspectRatio(0.8f);
                    bulge2.setAspectRatio(0.8f);
                    setBulgeEffectOnEyes(pupils);
                }

                if (vertices != null) {
                    bulge3.setScale(-0.2f);
                    bulge3.setRadius(1.5f * radius);
                    bulge3.setAspectRatio(1.0f);
                    setBulgeEffectOnVertex(vertices[66],
                            vertices[67], bulge3);
                }
                break;
            case 8:
                if (pupils != null) {
                    bulge1.setRadius(1f * radius);
                    bulge1.setScale(-0.2f);
                    bulge1.setAspectRatio(0.5f);

                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(-0.2f);
                    bulge2.setAspectRatio(0.5f);
                    bulge3.setScale(0.0f);
                    setBulgeEffectOnEyes(pupils);
                }
                break;

            case 9:
                if (pupils != null) {
                    bulge1.setRadius(1.5f * radius);
                    bulge1.setScale(0.3f);

                    bulge2.setRadius(1.5f * radius);
                    bulge2.setScale(0.3f);
                    bulge1.setAspectRatio(1.0f);
                    bulge2.setAspectRatio(1.0f);
                    setBulgeEffectOnEyes(pupils);
                }
                if (vertices != null) {
                    bulge3.setScale(-0.2f);
                    // Same additive radius as preset 6, at landmark 33.
                    bulge3.setRadius(0.25f + radius);
                    setBulgeEffectOnVertex(vertices[66],
                            vertices[67], bulge3);
                }
                break;

            case 10:
                if (vertices != null) {

                    bulge3.setRadius(1f * radius);
                    bulge3.setScale(-0.2f);
                    bulge3.setAspectRatio(0.5f);
                    bulge2.setRadius(0.7f * radius);
                    bulge2.setScale(0.17f);
                    bulge2.setAspectRatio(0.7f);
                    bulge1.setRadius(0.7f * radius);
                    bulge1.setScale(0.17f);
                    bulge1.setAspectRatio(0.7f);

                    // bulge3 between landmarks 39 and 42, bulge1 at 36, bulge2 at 45.
                    setBulgeEffectOnMidPoint(vertices[78],
                            vertices[79],
                            vertices[84],
                            vertices[85], bulge3);
                    setBulgeEffectOnVertex(vertices[72],
                            vertices[73], bulge1);
                    setBulgeEffectOnVertex(vertices[90],
                            vertices[91], bulge2);
                }
                break;

            case 11:
                if (vertices != null) {
                    bulge1.setRadius(0.5f * radius);
                    bulge1.setScale(0.2f);
                    bulge1.setAspectRatio(2.0f);

                    bulge2.setRadius(0.5f * radius);
                    bulge2.setScale(0.2f);
                    bulge2.setAspectRatio(2.0f);

                    bulge3.setRadius(1.2f * radius);
                    bulge3.setScale(0.4f);
                    bulge3.setAspectRatio(0.8f);
                    // bulge1 between landmarks 28 and 15, bulge2 between 28 and 1, bulge3 at 57.
                    setBulgeEffectOnMidPoint(vertices[56],
                            vertices[57], vertices[30], vertices[31], bulge1);
                    setBulgeEffectOnMidPoint(vertices[56],
                            vertices[57], vertices[2], vertices[3], bulge2);

                    setBulgeEffectOnVertex(vertices[114],
                            vertices[115], bulge3);

                }
                break;
            case 12:
                if (pupils != null) {
                    bulge1.setRadius(1f * radius);
                    bulge1.setScale(0.2f);
                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(0.2f);

                    setBulgeEffectOnEyes(pupils);
                }
                if (vertices != null) {

                    bulge3.setScale(-0.3f);
                    bulge3.setRadius(1.1f * radius);
                    bulge3.setAspectRatio(0.4f);

                    setBulgeEffectOnMidPoint(vertices[120],
                            vertices[121],
                            vertices[126],
                            vertices[127], bulge3);
                }
                break;
            case 13:
                if (vertices != null) {
                    bulge1.setRadius(1f * radius);
                    bulge1.setScale(-0.2f);

                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(-0.2f);
                    bulge1.setAspectRatio(0.9f);
                    bulge2.setAspectRatio(0.9f);
                    // bulge1 at landmark 36, bulge2 at 45, then bulge3 at 27.
                    setBulgeEffectOnVertex(vertices[72],
                            vertices[73], bulge1);
                    setBulgeEffectOnVertex(vertices[90],
                            vertices[91], bulge2);

                    bulge3.setScale(0.2f);
                    bulge3.setRadius(1f * radius);
                    bulge3.setAspectRatio(0.3f);
                    setBulgeEffectOnVertex(vertices[54],
                            vertices[55],
                            bulge3);
                }
                break;
            case 14:

                if (vertices != null) {
                    bulge1.setRadius(1.5f * radius);
                    bulge1.setScale(0.2f);

                    bulge2.setRadius(1.5f * radius);
                    bulge2.setScale(0.2f);
                    bulge1.setAspectRatio(2.5f);
                    bulge2.setAspectRatio(2.5f);
                    // bulge1 at landmark 25, bulge2 at 18, bulge3 at 57.
                    setBulgeEffectOnVertex(vertices[50],
                            vertices[51], bulge1);
                    setBulgeEffectOnVertex(vertices[36],
                            vertices[37], bulge2);
                    bulge3.setScale(0.15f);
                    bulge3.setRadius(0.8f * radius);
                    bulge3.setAspectRatio(0.17f);
                    setBulgeEffectOnVertex(vertices[114],
                            vertices[115], bulge3);
                }
                break;

            case 15:
                if (vertices != null) {
                    bulge1.setRadius(2 * radius);
                    bulge1.setScale(-0.2f);

                    bulge2.setRadius(radius);
                    bulge2.setScale(0.2f);

                    bulge3.setScale(0.0f);
                    bulge1.setAspectRatio(0.2f);
                    bulge2.setAspectRatio(1.0f);

                    // bulge1 at landmark 33, bulge2 at 57.
                    setBulgeEffectOnVertex(vertices[66],
                            vertices[67], bulge1);
                    setBulgeEffectOnVertex(vertices[114],
                            vertices[115], bulge2);
                }
                break;

            case 16:
                if (vertices != null) {
                    bulge1.setRadius(2.5f * radius);
                    bulge1.setScale(0.1f);
                    bulge2.setScale(0.0f);
                    bulge3.setScale(0.0f);
                    bulge1.setAspectRatio(0.1f);
                    // bulge1 between landmarks 21 and 22.
                    setBulgeEffectOnMidPoint(vertices[42],
                            vertices[43], vertices[44], vertices[45], bulge1);
                }
                break;

            case 17:

                if (vertices != null) {
                    bulge1.setRadius(2f * radius);
                    bulge1.setScale(0.19f);
                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(-0.15f);
                    bulge3.setScale(0.0f);
                    bulge1.setAspectRatio(0.3f);
                    bulge2.setAspectRatio(0.4f);
                    // bulge2 between landmarks 60 and 63, bulge1 between 7 and 9.
                    setBulgeEffectOnMidPoint(vertices[120],
                            vertices[121], vertices[126], vertices[127], bulge2);

                    setBulgeEffectOnMidPoint(vertices[14],
                            vertices[15], vertices[18], vertices[19], bulge1);

                }
                break;

            case 18:
                if (vertices != null) {
                    bulge1.setRadius(1f * radius);
                    bulge1.setScale(0.19f);
                    bulge2.setRadius(1f * radius);
                    bulge2.setScale(0.19f);
                    bulge3.setRadius(1.5f * radius);
                    bulge3.setScale(-0.19f);
                    bulge1.setAspectRatio(0.9f);
                    bulge2.setAspectRatio(0.9f);
                    bulge3.setAspectRatio(0.1f);
                    // bulge1 between landmarks 48 and 5, bulge2 between 54 and 11, bulge3 between
                    // 21 and 22.
                    setBulgeEffectOnMidPoint(vertices[96],
                            vertices[97], vertices[10], vertices[11], bulge1);
                    setBulgeEffectOnMidPoint(vertices[108],
                            vertices[109], vertices[22], vertices[23], bulge2);
                    setBulgeEffectOnMidPoint(vertices[42],
                            vertices[43], vertices[44], vertices[45], bulge3);
                }
                break;

            case 19:
                if (vertices != null) {
                    bulge1.setRadius(.8f * radius);
                    bulge1.setScale(-0.1f);
                    bulge2.setRadius(0.8f * radius);
                    bulge2.setScale(-0.1f);

                    bulge3.setScale(0.0f);

                    bulge1.setAspectRatio(0.2f);
                    bulge2.setAspectRatio(0.2f);


                    bulge3.setRadius(1.5f * radius);
                    bulge3.setScale(0.1f);
                    bulge3.setAspectRatio(0.1f);
                    // bulge3 between landmarks 21 and 22, bulge1 between 0 and 36, bulge2 between
                    // 16 and 45.
                    setBulgeEffectOnMidPoint(vertices[42],
                            vertices[43], vertices[44], vertices[45], bulge3);

                    setBulgeEffectOnMidPoint(vertices[0],
                            vertices[1], vertices[72], vertices[73], bulge1);

                    setBulgeEffectOnMidPoint(vertices[32],
                            vertices[33], vertices[90], vertices[91], bulge2);
                }
                break;
        }
    }

    Mask generateMask(ImgFace imgFace) {
        // fName is the current time in ms plus ".png" and names every file made for this mask. The
        // steps: crop the padded face box from gal_bitmap, turn 75 landmark-based points into
        // normalized vertices, cut the face out along a smoothed outline, then save a thumbnail
        // and show the mask through drawGalleryMask.
        fName = System.currentTimeMillis() + ".png";
        Mask mask = new Mask();
        int left;
        int top;
        int right;
        int bottom;


        // Box padded by 10 px per side. If padding would leave the image, the unpadded edge is
        // kept, or the image edge if that is also outside: raw left 6 stays 6, not 0; raw left -3
        // becomes 0; with width 500, raw right 495 stays 495.
        left = imgFace.getBoundingBox().getLeft() - 10;
        top = imgFace.getBoundingBox().getTop() - 10;
        right = imgFace.getBoundingBox().getRight() + 10;
        bottom = imgFace.getBoundingBox().getBottom() + 10;

        if (left < 0) {
            if (imgFace.getBoundingBox().getLeft() < 0)
                left = 0;
            else
                left = imgFace.getBoundingBox().getLeft();
        }
        if (top < 0) {
            if (imgFace.getBoundingBox().getTop() < 0)
                top = 0;
            else
                top = imgFace.getBoundingBox().getTop();
        }

        if (right > gal_bitmap.getWidth()) {
            if (imgFace.getBoundingBox().getRight() > gal_bitmap.getWidth())
                right = gal_bitmap.getWidth();
            else
                right = imgFace.getBoundingBox().getRight();
        }
        if (bottom > gal_bitmap.getHeight()) {
            if (imgFace.getBoundingBox().getBottom() > gal_bitmap.getHeight())
                bottom = gal_bitmap.getHeight();
            else
                bottom = imgFace.getBoundingBox().getBottom();
        }

        // Pixel size for now; it becomes aspect ratio by 1 after the vertices are normalized.
        mask.setMaskWidth(right - left);
        mask.setMaskHeight(bottom - top);
        mask.setBoundingBox(imgFace.getBoundingBox());

        ArrayList<Point> list = imgFace.getLandmarks();
        // Duplicate landmark points are nudged apart in place before use.
        removingDuplicatesQID(list);
        ArrayList<Vertices> vlist = new ArrayList<Vertices>();

        Path path = new Path();
        Path mouthPath = new Path();
        Path newPath = new Path();
        float[] midPoint = null;

        float mX = 0f;
        float mY = 0f;
        float nX = 0f;
        float nY = 0f;
        float dist = 0f;
        // One vertex per i, 75 in all: 0-59 are landmarks 0-59; 60 and 64 are points pulled inside
        // mouth corners 48 and 54; 61-63 are landmarks 60-62; 65-67 are landmarks 63-65; 68-74 are
        // forehead points above brows 26, 25, 24, nose top 27, and brows 19, 18, 17.
        for (int i = 0; i <= 74; i++) {
            Vertices vertices = new Vertices();
            if (i <= 67) {
                if (i < 60) {
                    Point point = list.get(i);
                    vertices.setvX((point.x - left) * 1.0f / mask.getMaskWidth());
                    vertices.setvY((point.y - top) * 1.0f / mask.getMaskHeight());
                    // newPath holds only landmark 48's position.
                    if (i == 48) {
                        newPath.moveTo(point.x - left, point.y - top);
                        newPath.lineTo(point.x - left, point.y - top);
                    }
                } else {
                    switch (i) {
                        case 60:
                            // Midpoint of landmarks 61 and 64, and dist from corner 48 to it.
                            float midX = (list.get(61).x + list.get(64).x) * 0.5f;
                            float midY = (list.get(61).y + list.get(64).y) * 0.5f;
                            dist = (float) Math.sqrt((list.get(48).x - midX) *
                                    (list.get(48).x - midX)
                                    +
                                    (list.get(48).y - midY) *
                                            (list.get(48).y - midY));
                            midPoint = new float[]{midX, midY};
                            // With m = dist - 2 and n = 2 the point sits 2 px from corner 48
                            // toward the midpoint: corner (60,100), midpoint (100,100), dist 40
                            // gives x = (38*60 + 2*100)/40 = 62.
                            float newPoint[] = sectionFormula(dist - 2, 2, midPoint, 48, list);
                            vertices.setvX((newPoint[0] - left) / mask.getMaskWidth());
                            vertices.setvY((newPoint[1] - top) / mask.getMaskHeight());
                            vlist.add(vertices);
                            mouthPath.moveTo(newPoint[0] - left, newPoint[1] - top);
                            mouthPath.lineTo(newPoint[0] - left, newPoint[1] - top);
                            nX = newPoint[0] - left;
                            nY = newPoint[1] - top;
                            // already added to the list above
                            continue;
                        case 64:
                            // The same weights toward corner 54, with dist still measured from 48.
                            float newPoint1[] = sectionFormula(dist - 2, 2, midPoint, 54, list);
                            vertices.setvX((newPoint1[0] - left) / mask.getMaskWidth());
                            vertices.setvY((newPoint1[1] - top) / mask.getMaskHeight());
                            float quadX = (newPoint1[0] - left + nX) / 2f;
                            float quadY = (newPoint1[1] - top + nY) / 2f;
                            // Each mouth point is joined by a quadratic to the midpoint of the
                            // last and current points, with the last point as control, which
                            // smooths the inner lip outline.
                            mouthPath.quadTo(nX, nY, quadX, quadY);
                            nX = newPoint1[0] - left;
                            nY = newPoint1[1] - top;
                            break;
                        default:
                            Point point1;
                            // Steps over the synthetic slots 60 and 64: i 61 reads landmark 60 and
                            // i 65 reads landmark 63.
                            if (i < 64) {
                                point1 = list.get(i - 1);
                            } else {
                                point1 = list.get(i - 2);
                            }
                            vertices.setvX((point1.x - left) * 1.0f / mask.getMaskWidth());
                            vertices.setvY((point1.y - top) * 1.0f / mask.getMaskHeight());
                            float quadX1 = (point1.x - left + nX) / 2f;
                            float quadY1 = (point1.y - top + nY) / 2f;
                            mouthPath.quadTo(nX, nY, quadX1, quadY1);
                            nX = point1.x - left;
                            nY = point1.y - top;
                            break;
                    }
                }
            } else {
                float x2 = 0, y2 = 0;
                switch (i) {
                    case 68:
                        // Forehead points take x from the brow and y halfway between the brow and
                        // the box top, e.g. brow y 200 and top 100 give 150, then are rotated by
                        // rotated1 and clamped at 0.
                        x2 = rotated1(left, top, list.get(26).x,
                                        (list.get(26).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                        true,
                                        list
                        );
                        y2 = rotated1(left, top, list.get(26).x,
                                        (list.get(26).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                        false,
                                        list
                        );
                        x2 = x2 < 0 ? 0 : x2;
                        y2 = y2 < 0 ? 0 : y2;
                        vertices.setvX(x2 / mask.getMaskWidth());
                        vertices.setvY(y2 / mask.getMaskHeight());
                        break;
                    case 69:
                        x2 = rotated1(left,
                                top,
                                list.get(25).x,
                                (list.get(25).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                true,
                                list

                        );
                        y2 = rotated1(left,
                                top,
                                list.get(25).x,
                                (list.get(25).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                false,
                                list
                        );
                        x2 = x2 < 0 ? 0 : x2;
                        y2 = y2 < 0 ? 0 : y2;
                        vertices.setvX(x2 / mask.getMaskWidth());
                        vertices.setvY(y2 / mask.getMaskHeight());
                        break;
                    case 70:
                        x2 = rotated1(left,
                                top,
                                list.get(24).x,
                                (list.get(24).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                true,
                                list
                        );
                        y2 = rotated1(left,
                                top,
                                list.get(24).x,
                                (list.get(24).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                false,
                                list
                        );
                        x2 = x2 < 0 ? 0 : x2;
                        y2 = y2 < 0 ? 0 : y2;
                        vertices.setvX(x2 / mask.getMaskWidth());
                        vertices.setvY(y2 / mask.getMaskHeight());
                        break;
                    case 71:
                        // Above nose top 27 the point uses the box top itself instead of a halfway
                        // value.
                        x2 = rotated1(left,
                                top, list.get(27).x,
                                imgFace.getBoundingBox().getTop(),
                                true,
                                list
                        );
                        y2 = rotated1(left,
                                top,
                                list.get(27).x,
                                imgFace.getBoundingBox().getTop(),
                                false,
                                list
                        );
                        x2 = x2 < 0 ? 0 : x2;
                        y2 = y2 < 0 ? 0 : y2;
                        vertices.setvX(x2 / mask.getMaskWidth());
                        vertices.setvY(y2 / mask.getMaskHeight());

                        break;
                    case 72:
                        x2 = rotated1(left,
                                top,
                                list.get(19).x,
                                (list.get(19).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                true,
                                list
                        );
                        y2 = rotated1(left,
                                top,
                                list.get(19).x,
                                (list.get(19).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                false,
                                list
                        );
                        x2 = x2 < 0 ? 0 : x2;
                        y2 = y2 < 0 ? 0 : y2;
                        vertices.setvX(x2 / mask.getMaskWidth());
                        vertices.setvY(y2 / mask.getMaskHeight());
                        break;
                    case 73:
                        x2 = rotated1(left,
                                top,
                                list.get(18).x,
                                (list.get(18).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                true,
                                list
                        );
                        y2 = rotated1(left,
                                top,
                                list.get(18).x,
                                (list.get(18).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                false,
                                list
                        );
                        x2 = x2 < 0 ? 0 : x2;
                        y2 = y2 < 0 ? 0 : y2;
                        vertices.setvX(x2 / mask.getMaskWidth());
                        vertices.setvY(y2 / mask.getMaskHeight());
                        break;
                    case 74:
                        x2 = rotated1(left,
                                top,
                                list.get(17).x,
                                (list.get(17).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                true,
                                list
                        );
                        y2 = rotated1(left,
                                top,
                                list.get(17).x,
                                (list.get(17).y + imgFace.getBoundingBox().getTop()) * 0.5f,
                                false,
                                list
                        );
                        x2 = x2 < 0 ? 0 : x2;
                        y2 = y2 < 0 ? 0 : y2;
                        vertices.setvX(x2 / mask.getMaskWidth());
                        vertices.setvY(y2 / mask.getMaskHeight());
                        break;
                }
                // Forehead points continue the outline after the jaw points 0-16, smoothed the
                // same way.
                float quadX = (x2 + mX) / 2f;
                float quadY = (y2 + mY) / 2f;
                path.quadTo(mX, mY, quadX, quadY);
                mX = x2;
                mY = y2;
            }
            vlist.add(vertices);
            // The outline starts at jaw landmark 0 and follows jaw points up to 16 with midpoint
            // quadratics; points 17-67 add vertices but no outline.
            if (i == 0) {
                Point point = list.get(i);
                path.moveTo(point.x - left, point.y - top);
                path.lineTo(point.x - left, point.y - top);
                mX = point.x - left;
                mY = point.y - top;
            } else if (i <= 16) {
                Point point = list.get(i);
                float quadX = (point.x - left + mX) / 2f;
                float quadY = (point.y - top + mY) / 2f;
                path.quadTo(mX, mY, quadX, quadY);
                mX = point.x - left;
                mY = point.y - top;
            }
        }
        // Keeps the crop inside gal_bitmap.
        int bitmapWidth = right - left;
        int bitmapHeight = bottom - top;

        if (left + bitmapWidth > gal_bitmap.getWidth()) {
            bitmapWidth = gal_bitmap.getWidth() - left;
        }
        if (top + bitmapHeight > gal_bitmap.getHeight()) {
            bitmapHeight = gal_bitmap.getHeight() - top;
        }

        // Nose length from landmark 30 to 27 sets the edge stroke and blur in cropImage.
        float noseDist = distanceBtwPoints(list, 30, 27);
        Bitmap bitmap = cropImage(Bitmap.
                createBitmap(
                        gal_bitmap,
                        left, top,
                        bitmapWidth,
                        bitmapHeight
                ),
                path, mouthPath, newPath, noseDist);

        mask.setVertList(vlist);
        // 300x400 becomes width 0.75 and height 1; the vertices were normalized by the pixel size,
        // so this comes after the loop.
        mask.setMaskWidth((1.0f * mask.getMaskWidth() / mask.getMaskHeight()));
        mask.setMaskHeight(1.0f);
        new DelaunayTriangulator(mask);
        mask.setMaskBmp(bitmap);
        // Uses brow, nose-top and forehead vertices, so needs all 75.
        mask.setHeadProportionList(calcHeadProportions(vlist));
        if (!f_gallery.exists()) {
            f_gallery.mkdirs();
        }
        generateThumb(mask, imgFace, fName);
        drawGalleryMask(mask);
        return mask;
    }

    public void drawGalleryMask(Mask faceMask) {
        // Keeps the face bitmap but swaps in templateMask's vertices, vertex list and size, then
        // has the renderer draw it with isFromCustomMask true.
        new DelaunayTriangulator(faceMask);
        GalleryMask galleryMask = new GalleryMask(faceMask);
        galleryMask.mask.vertices = this.templateMask.vertices;
        galleryMask.mask.setVertices(this.templateMask.vertices);
        galleryMask.mask.setVertList(this.templateMask.getVertList());
        galleryMask.mask.setMaskWidth(this.templateMask.getMaskWidth());
        galleryMask.mask.setMaskHeight(this.templateMask.getMaskHeight());
        mGPUImage.mRenderer.isFromCustomMask = true;
        mGPUImage.mRenderer.isDrawGalleryMask = true;
        mGPUImage.setGalleryMask(galleryMask);
        mGPUImage.setLoadTaskCallback(LiveCameraActivity.this);
    }

    public ArrayList<Vertices> calculateMask(Mask mask) {
        // Parses the gal_mask.txt asset. "dimen W*H" sets the mask size, "filter NAME" picks a
        // filter type by enum name, "blend" sets the static Mesh.doBlending, and lines starting
        // with a digit, as "i-x*y", add a vertex divided by the current size: "3-120.5*200" after
        // "dimen 400*500" gives (0.30125, 0.4). dimen must precede the vertex lines.
        ArrayList<Vertices> vertList = new ArrayList<Vertices>();
        InputStream instr = null;
        try {
            instr = getAssets().open("gal_mask.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String str = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(instr));
        int lineNum = 0;
        String txtWidth = "";
        String txtHeight = "";
        try {
            while ((str = br.readLine()) != null) {
                lineNum++;
                // trim also drops a leading "\r", as left by "\n\r" line endings.
                str = str.trim();
                if (str.length() > 0) {
                    if (Character.isDigit(str.charAt(0))) {
                        Vertices vertices = new Vertices();
                        str = str.substring(str.indexOf("-"));
                        txtWidth = str.substring(1, str.indexOf("*"));
                        txtHeight = str.substring(str.indexOf("*") + 1, str.length());
                        vertices.setvX(((Float.parseFloat(txtWidth)) * 1.0f / mask.getMaskWidth()));
                        vertices.setvY(((Float.parseFloat(txtHeight)) * 1.0f / mask.getMaskHeight()));
                        vertList.add(vertices);
                    } else {
                        if (str.startsWith("dimen ")) {
                            StringTokenizer st = new StringTokenizer(str, " ");
                            st.nextElement();
                            StringTokenizer st1 = new StringTokenizer(st.nextElement().toString(), "*");
                            txtWidth = txtHeight = null;
                            txtWidth = (String) st1.nextElement();
                            if (txtWidth != null)
                                mask.setMaskWidth(Float.parseFloat(txtWidth));
                            txtHeight = (String) st1.nextElement();
                            if (txtHeight != null)
                                mask.setMaskHeight(Float.parseFloat(txtHeight));
                        } else if (str.startsWith("filter ")) {
                            StringTokenizer st = new StringTokenizer(str, " ");
                            st.nextElement();
                            String filterName = (String) st.nextElement();
                            // valueOf throws IllegalArgumentException for a name not in
                            // FilterType.
                            mask.filterType = GPUImageFilterTools.FilterType.valueOf(filterName);
                        } else if (str.startsWith("blend")) {
                            Mesh.doBlending = true;
                        }
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vertList;
    }

    /**
     * Point dividing the segment from pointA to landmark secondpoint in ratio m:n, measured from
     * pointA: (m * P + n * A) / (m + n). With m 3, n 1, A (0,0) and P (4,0) it gives (3, 0).
     */
    public float[] sectionFormula(float m, int n, float[] pointA, int secondpoint, ArrayList<Point> list) {
        float x = (m * list.get(secondpoint).x + n * pointA[0]) * 1.0f / (m + n);
        float y = (m * list.get(secondpoint).y + n * pointA[1]) * 1.0f / (m + n);
        float[] newPoint = new float[]{x, y};
        return newPoint;
    }

    ArrayList<Float> calcHeadProportions(ArrayList<Vertices> vertList) {
        // Seven ratios, each the distance from a brow or nose-top vertex to the forehead vertex
        // built from it, divided by nose length (vertices 27 to 30): pairs 17-74, 18-73, 19-72,
        // 27-71, 24-70, 25-69, 26-68, in that order.
        headProportionsList.clear();
        float noseDst = LoadMeshAsync.distanceBtwPoints(vertList.get(27), vertList.get(30));
        float distance = LoadMeshAsync.distanceBtwPoints(vertList.get(17), vertList.get(74));
        headProportionsList.add(distance / noseDst);
        distance = LoadMeshAsync.distanceBtwPoints(vertList.get(18), vertList.get(73));
        headProportionsList.add(distance / noseDst);
        distance = LoadMeshAsync.distanceBtwPoints(vertList.get(19), vertList.get(72));
        headProportionsList.add(distance / noseDst);
        distance = LoadMeshAsync.distanceBtwPoints(vertList.get(27), vertList.get(71));
        headProportionsList.add(distance / noseDst);
        distance = LoadMeshAsync.distanceBtwPoints(vertList.get(24), vertList.get(70));
        headProportionsList.add(distance / noseDst);
        distance = LoadMeshAsync.distanceBtwPoints(vertList.get(25), vertList.get(69));
        headProportionsList.add(distance / noseDst);
        distance = LoadMeshAsync.distanceBtwPoints(vertList.get(26), vertList.get(68));
        headProportionsList.add(distance / noseDst);
        return headProportionsList;
    }

    /**
     * Returns the coordinate relative to the crop's left and top. With level inner eye corners the
     * angle is 0 and the point comes back as (x - left, y - top). The angle goes to degrees and
     * back to radians, which leaves it unchanged.
     */
    public float rotated1(int left, int top, float x, float y, boolean isX, ArrayList<Point> listPoint) {
        // rotate the point around landmark 28 by the tilt of the line between the inner eye corners
        double angle = Math.atan2(listPoint.get(42).y - listPoint.get(39).y, listPoint.get(42).x - listPoint.get(39).x);
        angle = Math.toDegrees(angle);

        double cosA = Math.cos((Math.PI * angle) / 180f);
        double sinA = Math.sin((Math.PI * angle) / 180f);

        double rotX = listPoint.get(28).x - left + (x - left - (listPoint.get(28).x - left)) * cosA - (y - top - (listPoint.get(28).y - top)) * sinA;
        double rotY = listPoint.get(28).y - top + (x - left - (listPoint.get(28).x - left)) * sinA + (y - top - (listPoint.get(28).y - top)) * cosA;

        return isX ? (float) rotX : (float) rotY;
    }

    /**
     * Euclidean distance between landmarks start and end: (0,0) to (3,4) is 5.
     */
    public float distanceBtwPoints(ArrayList<Point> array, int start, int end) {
        return (float) Math.sqrt((array.get(end).x - array.get(start).x) * (array.get(end).x - array.get(start).x)
                +
                (array.get(end).y - array.get(start).y) * (array.get(end).y - array.get(start).y));
    }

    /**
     * array is x1, y1, x2, y2; returns the distance between the two points.
     */
    public float distanceBtwEyes(float[] array) {
        return (float) Math.sqrt((array[0] - array[2]) * (array[0] - array[2]) +
                (array[1] - array[3]) * (array[1] - array[3]));
    }

    void showAlertDialog() {
        // "Choose" opens the CGGallery picker on its web search page with the camera option; its
        // result comes back as request 10101.
        new AlertDialog.Builder(this).setView(R.layout.gal_mask_dialog)
                .setPositiveButton("Choose", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CGGallery.init(LiveCameraActivity.this).setTitle("Change Image").enableCameraOption(true)
                                .enableWebSearch(true).setDefaultPage(CGGallery.CGGalleryPage.WEB_SEARCH).startForResult(10101);

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    Bitmap cropImage(Bitmap bitmap, Path path, Path mouthPath, Path newPath, float dist) {

        Bitmap transBitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap transBitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasTransBitmap1 = new Canvas(transBitmap1);
        Canvas canvasTransBitmap2 = new Canvas(transBitmap2);
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(dist * 0.094f * 0.5f, BlurMaskFilter.Blur.NORMAL);
        BlurMaskFilter blurMaskFilter2 = new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.NORMAL);
        canvasTransBitmap1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Closing the paths here makes the outline fill as one shape.
        path.close();
        mouthPath.close();
        newPath.close();
        Paint pantrans = new Paint();
        pantrans.setAntiAlias(true);
        pantrans.setDither(true);
        pantrans.setStrokeWidth(dist * 0.094f);
        pantrans.setColor(0xFFFF0000);
        pantrans.setStyle(Paint.Style.STROKE);
        pantrans.setMaskFilter(blurMaskFilter);
        canvasTransBitmap1.drawPath(path, pantrans);

        Paint newPaint = new Paint();
        newPaint.setColor(0XFFFF0000);
        newPaint.setAntiAlias(true);
        newPaint.setStyle(Paint.Style.FILL);
        newPaint.setStrokeWidth(3);
        newPaint.setMaskFilter(new BlurMaskFilter(dist * 0.194f * 0.5f, BlurMaskFilter.Blur.NORMAL));


        Paint mouthPaint = new Paint();
        mouthPaint.setColor(0XFFFF0000);
        mouthPaint.setStyle(Paint.Style.STROKE);
        mouthPaint.setAntiAlias(true);
        mouthPaint.setStrokeWidth(3);

        canvasTransBitmap2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint pcanvasTransBitmap1 = new Paint();
        pcanvasTransBitmap1.setAntiAlias(true);
        pcanvasTransBitmap1.setDither(true);
        pcanvasTransBitmap1.setColor(0xFF000000);
        canvasTransBitmap2.drawPath(path, pcanvasTransBitmap1);
        Paint pcanvasTransBitmap2 = new Paint();
        pcanvasTransBitmap2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        try {
            // Saves the stroke layer, before compositing, as trans.png in the external storage
            // root.
            FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "trans.png"));
            transBitmap1.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        canvasTransBitmap2.drawBitmap(bitmap, 0, 0, pcanvasTransBitmap2);
        pcanvasTransBitmap2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvasTransBitmap1.drawBitmap(transBitmap2, 0, 0, pcanvasTransBitmap2);
        return transBitmap1;
    }

    /**
     * The unpadded face box, clamped to the photo, is centre-cropped and scaled to 90x90 and saved
     * as PNG at .custom/thumb/<fName>.
     */
    void generateThumb(Mask m, ImgFace imgFace, String fName) {
        int left, top, right, bottom;
        MRect rect = imgFace.getBoundingBox();

        left = rect.getLeft();
        top = rect.getTop();
        right = rect.getRight();
        bottom = rect.getBottom();

        if (left < 0)
            left = 0;
        if (right > gal_bitmap.getWidth())
            right = gal_bitmap.getWidth();
        if (top < 0)
            top = 0;
        if (bottom > gal_bitmap.getHeight())
            bottom = gal_bitmap.getHeight();

        Bitmap bmp = Bitmap.createBitmap(gal_bitmap, left, top, right - left, bottom - top);
        Bitmap resized = ThumbnailUtils.extractThumbnail(bmp, 90, 90);
        // The crop is recycled once the thumbnail exists; the thumbnail is recycled after saving.
        bmp.recycle();
        thumbfile = new File(f_gallery.getAbsolutePath() + "/" + "thumb");
        if (!thumbfile.exists()) {
            thumbfile.mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(new File(thumbfile, fName));
            resized.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (resized != null)
                resized.recycle();
        }
        // onTaskFinished builds the new mask's list item from the thumbnail file.
        thumbfile = new File(thumbfile, fName);
        // Moving to page 1 first makes the move to the gallery tab a page change even if it was
        // showing, so onPageSelected runs and reloads its list.
        viewPager.setCurrentItem(1);
        viewPager.setCurrentItem(tabtitles.indexOf(galleryTab));
    }

    private void writeVerticesToFile(Mask m, String fName) {
        // Writes "dimen W*H", then "i-x*y" per vertex scaled back to the pixel size of the
        // galleryMask bitmap, each line ended with "\n\r", into .custom under the same base name:
        // "12345.png" gives "12345.txt". galleryMask must already be set.
        File file = new File(f_gallery, fName.substring(0, fName.lastIndexOf(".")) + ".txt");
        BufferedWriter writer;
        FileWriter fwriter;
        try {
            if (!file.exists())
                file.createNewFile();
            fwriter = new FileWriter(file);
            writer = new BufferedWriter(fwriter);
            ArrayList<Vertices> arrList = m.getVertList();
            String s = "dimen " + galleryMask.getWidth() + "*" + galleryMask.getHeight();
            writer.write(s);
            writer.append("\n\r");
            writer.flush();
            for (int i = 0; i < arrList.size(); i++) {
                s = i + "-" + arrList.get(i).getvX() * galleryMask.getWidth() + "*" + arrList.get(i).getvY() * galleryMask.getHeight();
                writer.write(s);
                writer.append("\n\r");
                writer.flush();
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A point equal to an earlier one (same x and y) is moved 1 px left in place: a second (50,
     * 60) becomes (49, 60). Size and order stay, and the set is discarded.
     */
    public void removingDuplicatesQID(List<Point> normalPointList) {
        Set<Point> uniqueEntries = new HashSet<>();
        int count = 0;
        Iterator<Point> iter = normalPointList.iterator();
        while (iter.hasNext()) {
            Point element = iter.next();
            if (!uniqueEntries.add(element)) {
                count++;
                element.set(element.x - 1, element.y);
            }
        }
        uniqueEntries.clear();
    }

    /**
     * Sets the loaded GifProperties on the GifDrawer of the renderer.
     *
     * @param gifDrawer
     * @param gif
     * @param has_open_mouth_anim
     */
    @Override
    public void onGifLoaded(GifDrawer gifDrawer, GifProperties gif, boolean has_open_mouth_anim) {
        // A null drawer leaves everything unchanged. The like and dislike buttons show whether the
        // gif's path is already a favourite.
        if (gifDrawer != null) {
            isGIF = true;
            mGPUImage.mRenderer.gifDrawer = gifDrawer;
            mGPUImage.mRenderer.gifDrawer.setGifProperties(gif);
            if (sharedUtil.islike(mGPUImage.mRenderer.gifDrawer.getGifProperties().getPath())) {
                dislike.setVisibility(View.VISIBLE);
                like.setVisibility(View.GONE);
            } else {
                like.setVisibility(View.VISIBLE);
                dislike.setVisibility(View.GONE);
            }
            if (has_open_mouth_anim) {
                showToast();
            }
        }
    }

    private void showToast() {
        toast.show();
    }

    @Override
    public void onVerticesLoaded(Mask mask) {
        // Keeps the mask for like and dislike. isGIF ends true only when a gif drawer exists and
        // assetType is "Animation". plane is reused: it gets the mask, its bitmap and the camera
        // facing, then is added to mGPUImage.
        this.mask = mask;
        if (mGPUImage.mRenderer.gifDrawer != null) {
            if (!assetType.equalsIgnoreCase("Animation")) {
                isGIF = false;
            } else {
                isGIF = true;
            }
        } else {
            isGIF = false;
        }
        if (!isGIF) {
            if (sharedUtil.islike(mask.getMaskPath())) {
                dislike.setVisibility(View.VISIBLE);
                like.setVisibility(View.GONE);
            } else {
                like.setVisibility(View.VISIBLE);
                dislike.setVisibility(View.GONE);
            }
        }

        plane.setMask(mask, mGPUImage.mRenderer.frontCam);
        plane.loadBitmap(mask.getMaskBmp());
        mGPUImage.addMesh(plane);
        if (galProgressBar.getVisibility() == View.VISIBLE)
            galProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // alpha_seek maps progress p to (p + 20) / 100: 0 gives 0.2 and 80 gives 1.0. centerX and
        // centerY map 0-100 to -0.5..0.5 and set bulge2's centre directly.
        switch (seekBar.getId()) {
            case R.id.seekBar:
                if (mFilterAdjuster != null) {
                    mFilterAdjuster.adjust(progress);
                }
                break;

            case R.id.alpha_seek:
                pupil_alpha = (progress + 20) * 1.0f / 100f;
                break;

            case R.id.centerX:
                centerX = (progress - 50) * 1.0f / 100f;
                bulge2.setCenter(new PointF(centerX, centerY));
                break;
            case R.id.centerY:
                centerY = (progress - 50) * 1.0f / 100f;
                bulge2.setCenter(new PointF(centerX, centerY));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onLandMarkDetected(ArrayList<ImgFace> imgFaceList) {
        // With no face a toast says so; otherwise only the first face gets a mask, and run() keeps
        // generateMask on the calling thread.
        if (imgFaceList.size() == 0) {
            galProgressBar.setVisibility(View.GONE);
            Toast toast = Toast.makeText(this, "No face found!!!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            for (final ImgFace face : imgFaceList) {
                Thread genThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        generateMask(face);
                    }
                });
                genThread.run();
                break;
            }
        }
    }

    @Override
    public void onThumbLoaded(Bitmap bmp, int position) {
        // The key "filter" + position is the one setThumbclassListValue reads, so later launches
        // find the thumbnail cached.
        thumbClassArrayList.get(position).setThumb(bmp);
        cacheLoader.addBitmapToCache("filter" + position, bmp);
        gall_adapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskFinished(Bitmap thumb, Bitmap resize, boolean isDeviceGallery, boolean isFromCustomMask) {
        // Device gallery results refresh the strip, and a strip holding exactly one item opens the
        // picker dialog. Other results come in pairs: a call with isFromCustomMask false stores
        // galleryMask, and a true call combines it with the new bitmap via createGalleryMask, then
        // builds a RowItem for the new mask and loads its mesh.
        if (isDeviceGallery) {
            horizontalAdapter.notifyDataSetChanged();
            if (horizontalAdapter.getItemCount() == 1) {
                showAlertDialog();
            }
        } else {
            if (!isFromCustomMask) {
                galleryMask = thumb;
            } else {
                customMask = thumb;
                Bitmap bmp = createGalleryMask(customMask, galleryMask);
                if (thumbfile.exists()) {
                    // For thumb ".custom/thumb/12345.png", source is ".custom/12345.png" and
                    // coordinates ".custom/12345.txt", the two files createGalleryMask writes.
                    RowItem rowItem = new RowItem(thumbfile.getAbsolutePath(), thumbfile.getName(), fName.substring(0, fName.lastIndexOf(".")), true);
                    rowItem.setSource_path(thumbfile.getParentFile().getParent() + "/" + fName);
                    rowItem.setCoordinates_file(thumbfile.getParentFile().getParent() + "/" + rowItem.name_no_ext + ".txt");
                    rowItem.setFilter("normal");
                    rowItem.fromServer = true;
                    rowItem.isDownloaded = true;
                    rowItem.isShowTick = true;
                    // category takes assetType before it becomes galleryTab below.
                    rowItem.category = assetType;
                    clickedIndex = 1;
                    assetType = galleryTab;
                    if (clickedIndex != -1) {
                        if (clickedIndex < itemlist.size()) {
                            itemlist.get(clickedIndex).isShowTick = true;
                            horizontalAdapter.notifyDataSetChanged();
                        }
                        // The strip may be reloading now; the mask just made is loaded itself.
                        new LoadMeshAsync(this, this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rowItem);
                    }
                }
            }
        }
    }

    void recycleBitmap(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }

    public Bitmap createGalleryMask(Bitmap src, Bitmap dest) {
        // Result is sized like dest. dest is drawn first, then src with SRC_IN, so src shows only
        // where dest is opaque, scaled by dest's alpha. The result is saved as .custom/<fName>
        // next to templateMask's vertex file and replaces the current mask's bitmap.
        Bitmap transBitmap1 = Bitmap.createBitmap(dest.getWidth(), dest.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas transCanvas = new Canvas(transBitmap1);
        Paint pcanvasTransBitmap2 = new Paint();
        pcanvasTransBitmap2.setColor(0xFFFFFFFF);
        pcanvasTransBitmap2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        transCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        transCanvas.drawBitmap(dest, 0, 0, null);
        transCanvas.drawBitmap(src, 0, 0, pcanvasTransBitmap2);
        writeVerticesToFile(templateMask, fName);
        if (!f_gallery.exists()) {
            f_gallery.mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(new File(f_gallery, fName));
            transBitmap1.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mask != null) {
            mask.setMaskBmp(transBitmap1);
        }
        return transBitmap1;
    }

    @Override
    public void screenShotStarted() {
        captureScreen = true;
    }

    @Override
    public void screenShotDone() {
        captureScreen = false;
    }

    public void like() {

        // A preferences file named by the mask's lowercase category stores maskName as true;
        // "Favourite" goes in at tab 1 when missing. commit writes synchronously.
        sharedPreferences = getSharedPreferences(mask.getCategory()
                .toLowerCase(), 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(mask.maskName, true);
        if (!tabtitles.contains("Favourite")) {
            tabtitles.add(1, "Favourite");
            viewPagerAdapter.setTabList(tabtitles);
            viewPagerAdapter.notifyDataSetChanged();
            tabs.notifyDataSetChanged();
        }
        mask.setIslike(true);
        edit.commit();
    }


    public void dislike() throws IOException {
        // Stores false, and removes the Favourite tab when checkfavourite finds no favourite left.
        sharedPreferences = getSharedPreferences(mask.getCategory()
                .toLowerCase(), 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(mask.maskName, false);
        mask.setIslike(false);
        boolean chk = this.checkfavourite();
        if (!chk) {
            tabtitles.remove("Favourite");
            viewPagerAdapter.setTabList(tabtitles);
            viewPagerAdapter.notifyDataSetChanged();
            tabs.setViewPager(viewPager);
        }
        edit.commit();
    }

    public boolean isFavourite(String category, String maskName, String mAsset) {
        // A missing key counts as not favourite.
        sharedPreferences = getSharedPreferences(category, 0);
        return sharedPreferences.getBoolean(maskName, false);
    }


    public boolean checkfavourite() {
        String path;
        File file = null;
        boolean exist = false;
        String[] files = null;
        // For each tab but Favourite and Local, checks the asset folder named by the lowercase
        // title; for every tab it also checks a folder on external storage. File names are cut at
        // the first dot before lookup. break leaves only the inner loop, so scanning goes on after
        // a hit.
        for (String tabTitle : tabtitles) {
            if (!tabTitle.equals("Favourite") && !tabTitle.equals("Local")) {//check favourite file
                try {
                    files = getAssets().list(tabTitle.toLowerCase());
                    for (int j = 0; j < files.length; j++) {
                        if (isFavourite(tabTitle.toLowerCase(), files[j].substring(0,
                                files[j].indexOf(".")), null)) {
                            exist = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder) + "./" + tabTitle.toLowerCase() + "/" + "joker";
            file = new File(path);
            if (file.exists()) {
                File[] joker = file.listFiles();
                for (int f = 0; f < joker.length; f++) {
                    if (isFavourite(tabTitle.toLowerCase(), joker[f].getName().substring(0,
                            joker[f].getName().indexOf(".")), null)) {
                        exist = true;
                        break;
                    }
                }
            }
        }
        return exist;
    }


    public void setTabList() {
        // galleryTab goes first, so pager page 0 is the custom tab and page 1 the first resource
        // title.
        tabtitles.add(galleryTab);
        String[] string_array = getResources().getStringArray(R.array.tab_titles);
        for (int i = 0; i < string_array.length; i++) {
            tabtitles.add(string_array[i]);
        }
        viewPagerAdapter.setTabList(tabtitles);
        viewPagerAdapter.notifyDataSetChanged();
        tabs.setViewPager(viewPager);
        tabs.notifyDataSetChanged();
    }

    ViewPager.OnPageChangeListener viewpagerScrollListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Events are passed on to tabs.pageListener so the tab strip keeps tracking the pager
            // alongside this listener.
            tabs.pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Clears the strip; the loader started below refills it for the new tab.
            itemlist.clear();
            // Distort: pupil tracking on, renderer face state cleared, no preset selected, and a
            // seven-stage chain built: the remembered filter first (an InstaFilter is replaced by
            // a plain GPUImageFilter), then each bulge followed by a plain filter. currentType is
            // set before switchFilterTo, so the chain is not remembered as mdistortAddonFilter.
            if (viewPagerAdapter.tabtitles.get(position).equalsIgnoreCase("distort")) {
                gall_adapter.setIsDistort(true);
                clickedIndex = -1;
                trackPupils();
                mGPUImage.mRenderer.faceArrayList.clear();
                mGPUImage.mRenderer.faceDetected = false;
                filter.clear();
                if (mdistortAddonFilter instanceof InstaFilter) {
                    filter.add(new GPUImageFilter());
                } else {
                    filter.add(mdistortAddonFilter);
                }
                filter.add(bulge1);
                filter.add(new GPUImageFilter());
                filter.add(bulge2);
                filter.add(new GPUImageFilter());
                filter.add(bulge3);
                filter.add(new GPUImageFilter());
                distortFilter = new GPUImageFilterGroup(filter);
                currentType = viewPagerAdapter.tabtitles.get(position);
                switchFilterTo(distortFilter);
            } else {
                // Other tabs: face and pose tracking, and the gallery filter reapplied once one
                // has been remembered.
                currentType = viewPagerAdapter.tabtitles.get(position);
                if (mGPUImage != null && mGPUImage.mRenderer != null) {
                    mGPUImage.mRenderer.mTracker.setTrackMode(UlsTrackerMode.TRACK_FACE_AND_POSE);
                }
                gall_adapter.setIsDistort(false);
                if (mdistortAddonFilter != null) {
                    setFilterByPosition(filterPosition);
                }
            }
            horizontalAdapter.setCurrentCategory(currentType);
            horizontalAdapter.notifyDataSetChanged();
            // The Favourite tab shows the empty label when SharedUtil reports no favourites.
            if (currentType.equalsIgnoreCase("Favourite")) {
                if (sharedUtil.checkShared()) {
                    noElement.setVisibility(View.GONE);
                } else {
                    noElement.setVisibility(View.VISIBLE);
                }
            } else {
                noElement.setVisibility(View.GONE);
            }
            // Only the gallery tab passes this activity as the fourth loader argument.
            if (currentType.equals(galleryTab)) {
                new LoadAssetAsync(LiveCameraActivity.this, LiveCameraActivity.this,
                        currentType, LiveCameraActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadAssetAsync(LiveCameraActivity.this, LiveCameraActivity.this,
                        currentType, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


            tabs.pageListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            tabs.pageListener.onPageScrollStateChanged(state);
        }
    };

    public void scaleView(View v, float startScaleY, float endScaleY) {
        // X scale stays 0.5 while Y animates between the two values over 1 s, pivoting 0.5 px from
        // the left and top edges; the view returns to normal afterwards.
        Animation anim = new ScaleAnimation(
                0.5f, 0.5f, // Start and end scale for the x axis.
                startScaleY, endScaleY, // Start and end scale for the y axis.
                Animation.ABSOLUTE, 0.5f, // Pivot point of X scaling
                Animation.ABSOLUTE, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(false);
        anim.setDuration(1000);
        v.startAnimation(anim);
    }

    public void rotation(View v) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        v.startAnimation(anim);
    }

    /**
     * Holds glSurfaceView at index 0; CameraLoader.onResume and switch_cam re-add it there.
     */
    RelativeLayout container;

    public boolean setThumbclassListValue() {
        // Builds fl.filters.size() + 19 entries, one per gallery position (with 10 fl filters,
        // 29). Cached thumbnails are used where found; returns true when any placeholder was
        // needed, which starts LoadThumbAsync.
        boolean doRunLoadThumb = false;
        for (int i = 0; i < fl.filters.size() + 18 + 1; i++) {
            thumbClass = new ThumbClass();
            Bitmap thumb = cacheLoader.getBitmapFromCache("filter" + i);
            if (thumb != null) {
                thumbClass.setThumb(thumb);
            } else {
                thumbClass.setThumb(thumbPreviewBitmap);
                doRunLoadThumb = true;
            }
            thumbClassArrayList.add(thumbClass);
        }
        return doRunLoadThumb;
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            currentState = newState;
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (timerTask.scheduledExecutionTime() == 0) {
                        timerTask.cancel();
                    }
                    // A fresh TimerTask is needed because one instance cannot be scheduled twice.
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            LiveCameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentState == RecyclerView.SCROLL_STATE_IDLE) {
                                        storeBtn.clearAnimation();
                                        storeBtn.startAnimation(scaleOut);
                                    }
                                }
                            });
                        }
                    };
                    mTimer.schedule(timerTask, 1100);
                    break;

                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (storeBtn.getVisibility() == View.VISIBLE) {
                        storeBtn.clearAnimation();
                        storeBtn.startAnimation(shrinkIn);
                    }

                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handles clicks for the buttons registered in onCreate, by view id.
            switch (v.getId()) {
                case R.id.filter:
                    // Toggles between the filter gallery and the category strip; opening filters
                    // is refused in distort mode.
                    if (rel_filter.getVisibility() == View.VISIBLE) {
                        rel_filter.setVisibility(View.GONE);
                        rel_category.setVisibility(View.VISIBLE);

                    } else {
                        if (currentType.equalsIgnoreCase("distort")) {
                            Toast.makeText(LiveCameraActivity.this, "Filters can't be changed for distortion", Toast.LENGTH_LONG).show();
                        } else {
                            rel_filter.setVisibility(View.VISIBLE);
                            rel_category.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;

                // After a camera switch, the filter shown is reapplied as in CameraLoader.onResume,
                // frontCam is flipped and the surface is re-added.
                case R.id.switch_cam:
                    mCamera.switchCamera();
                    setFilterByPosition(filterPosition);
                    mGPUImage.mRenderer.frontCam = !mGPUImage.mRenderer.frontCam;
                    container.removeViewAt(0);
                    container.addView(glSurfaceView, 0);
                    mCamera.loadTexture();
                    break;

                case R.id.close:
                    rel_filter.setVisibility(View.GONE);
                    rel_category.setVisibility(View.VISIBLE);
                    break;

                case R.id.clickCam:
                    click_cam.startAnimation(animation);
                    // With pupilAnim on Lollipop or later, photos use screen capture, and controls
                    // are hidden only when a projection grant is stored. Otherwise saveImg is set
                    // for the renderer.
                    if (pupilAnim && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (captureIntent != null && mResultCode != 0) {
                            hideViewsBeforeCapture();
                            screenShotStarted();
                        }
                        mScreenCapture.startScreenCapture(screenWidth, screenHeight, mScreenDensity, captureIntent, mResultCode);
                    } else {
                        mGPUImage.mRenderer.saveImg = true;
                    }
                    break;

                case R.id.clickVideo:
                    recordBtn.setChecked(!recordBtn.isChecked());
                    if (recordBtn.isChecked()) {
                        Toast.makeText(LiveCameraActivity.this, "Recording Started", Toast.LENGTH_LONG).show();
                        // 30 s countdown ticking every 100 ms; progress is elapsed / 300, so 15000
                        // ms elapsed shows 50, and the end shows 100 before recording stops. timer
                        // is set before startVideo, so releaseMuxer can stop it.
                        timer = new CountDownTimer(30000, 100) {

                            public void onTick(long millisUntilFinished) {
                                int i = (int) ((30000 - millisUntilFinished) / 300f);
                                circularProgress.setProgress(i);
                            }

                            public void onFinish() {
                                circularProgress.setProgress(100);
                                stopVideo();
                            }
                        };
                        timer.start();

                        startVideo();
                    } else {
                        Toast.makeText(LiveCameraActivity.this, "Recording Stop", Toast.LENGTH_LONG).show();
                        stopVideo();
                    }
                    break;

                case R.id.cam_to_video:

                    // Video mode needs API level 18 or higher.
                    if (version >= 18) {
                        cam_to_video.setVisibility(View.GONE);
                        video_to_cam.setVisibility(View.VISIBLE);
                        clickVideo.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(LiveCameraActivity.this, "Your device is not compatible.", Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.video_to_cam:
                    cam_to_video.setVisibility(View.VISIBLE);
                    video_to_cam.setVisibility(View.GONE);
                    clickVideo.setVisibility(View.GONE);
                    break;

                case R.id.store:
                    Intent intent = new Intent(LiveCameraActivity.this, ThemeStoreActivity.class);
                    startActivity(intent);
                    break;

                case R.id.like:
                    // Adds the current mask or gif path to favourites, swaps the buttons, then
                    // reloads the Favourite list, clearing it first if that tab is showing.
                    if (!isGIF) {
                        sharedUtil.add(mask.getMaskPath());
                    } else {
                        if (mGPUImage.mRenderer.gifDrawer.getGifProperties() != null) {
                            sharedUtil.add(mGPUImage.mRenderer.gifDrawer.getGifProperties().getPath());
                        }
                    }
                    like.setVisibility(View.GONE);
                    dislike.setVisibility(View.VISIBLE);
                    dislike.startAnimation(animation);
                    clearFavourites();
                    new LoadAssetAsync(LiveCameraActivity.this, LiveCameraActivity.this,
                            "Favourite", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                case R.id.dislike:
                    // Mirrors like: removes the path and reloads favourites.
                    if (!isGIF) {
                        sharedUtil.delete(mask.getMaskPath());
                    } else {
                        if (mGPUImage.mRenderer.gifDrawer.getGifProperties() != null) {
                            sharedUtil.delete(mGPUImage.mRenderer.gifDrawer.getGifProperties().getPath());
                        }
                    }
                    like.setVisibility(View.VISIBLE);
                    dislike.setVisibility(View.GONE);
                    like.startAnimation(animation);

                    clearFavourites();
                    new LoadAssetAsync(LiveCameraActivity.this, LiveCameraActivity.this,
                            "Favourite", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                case R.id.flash_cam:
                    // Reopening the camera applies the toggled torch setting in setUpCamera.
                    flash_toggle.setChecked(!flash_toggle.isChecked());
                    mCamera.onPause();
                    mCamera.onResume();
                    if (flash_toggle.isChecked()) {
                        Toast.makeText(LiveCameraActivity.this, "Flash On", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LiveCameraActivity.this, "Flash Off", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // After the normal back handling, when the resource package is not this app's and FromMain
        // was false, OptScreenActivity is opened.
        super.onBackPressed();
        if (!GetThemeResourses.getPackageName(this).equals(this.getPackageName())) {
            if (!fromMain) {
                Intent intent = new Intent(this, OptScreenActivity.class);
                startActivity(intent);
            }
        }
    }
}
