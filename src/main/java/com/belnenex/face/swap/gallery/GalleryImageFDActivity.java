/*
 * Lets the user pick a photo, finds the faces in it, and lays a chosen face mask over a selected
 * face through a GL surface with an image overlay on top. onCreate wires the views, animations and
 * GL image wrapper, starts asset loading and opens the picker at once. onActivityResult decodes
 * and scales the photo, builds the background and selection meshes in init() and starts face
 * detection. onLandMarkDetected turns each face into a cut-out PNG, a vertex file, a thumbnail and
 * a full-image mask in arrMask. onVerticesLoaded puts a loaded mask on the face at touchedFace.
 * The static gal_bitmap, sf, touchedFace and firstTimeTouched carry that state between steps.
 */
package com.belnenex.face.swap.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.face.swap.LoadAssetAsync;
import com.belnenex.face.swap.LoadModelCallback;
import com.belnenex.face.swap.Mask;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.Vertices;
import com.belnenex.face.swap.png2gif.GifDrawer;
import com.belnenex.face.swap.png2gif.GifProperties;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.badlogic.gdx.math.DelaunayTriangulator;
import com.codelib.CGGallery;
import com.quamelor.Face;
import com.quamelor.SimplePlane;
import com.uls.multifacetrackerlib.UlsMultiTracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Implements both listener interfaces, so detection results come in through onLandMarkDetected and
 * loaded list items and masks through onItemLoaded and onVerticesLoaded.
 */
public class GalleryImageFDActivity extends AppCompatActivity implements MImageDetectListener, LoadModelCallback {

    /**
     * Request code for the image picker; onActivityResult uses it to tell a picked photo from an
     * ADD_MASK result.
     */
    public static final int FETCH_FROM_GALLERY=101;
    public static final int ADD_MASK=102;
    /**
     * Delay in milliseconds, passed to Timer.schedule, between the mask list going idle and the
     * add button animating back in.
     */
    public static final int TIME_INTERVAL=1100;

    SharedPreferences.Editor editor;
    /**
     * One mask per detected face, in detection order; touchedFace indexes into it, and
     * onVerticesLoaded replaces entries in place.
     */
    ArrayList<Mask> arrMask = new ArrayList<>();


    AddMaskHorizontalAdapter horizontalAdapter;
    SharedPreferences sharedPreferences;
    /**
     * Static, so it outlives a single call; always a mutable ARGB_8888 copy of the picked photo,
     * and recycled and nulled in onDestroy.
     */
    public static Bitmap gal_bitmap;
    GLSurfaceView glSurfaceView;
    ScaleGestureDetector detector;
    float scaleFactor = 1.0f;
    /**
     * Ratio of screen width to photo width, mapping photo pixels to view pixels; set per picked
     * photo and shared with the overlay and renderer.
     */
    public static float sf = 1.0f;
    /**
     * Pixel margin that generateCutoutMask adds on every side of a face box before clamping to the
     * photo.
     */
    public static final int offset=10;
    public static int position = 2;
    /**
     * Index into arrMask of the face that masks are applied to; reset to 0 by each new detection
     * and set by a touch inside a face box.
     */
    public static int touchedFace = 0;
    Mask bgmask;
    /**
     * True once the user has touched the image or a selection has been made; while false,
     * onVerticesLoaded first puts the selection square on face 0.
     */
    static boolean firstTimeTouched = false;
    ProgressBar circular_progress;
    private GPUImageFilter mFilter;
    TextView font;
    private AddMaskImageView imgView;
    File f_gallery;
    int screenWidth, screenHeight;
    /**
     * calculateRectBoundries only moves the selection square while this is 0.
     */
    int facePos = 0;
    SimplePlane plane;
    GalleryGLGPUImage mGPUImage;
    /**
     * Backs the horizontal adapter; rows are appended by asset loading, by face detection and by
     * ADD_MASK results, and the list is scrolled to the newest row each time.
     */
    ArrayList<RowItem> itemlist = new ArrayList<RowItem>();

    boolean flip = false;
    Button next, gallery;
    RecyclerView horizontal_recycler_view;
    /**
     * Texture of the selection square drawn around the selected face.
     */
    Bitmap rectBmp;
    /**
     * Four-corner mesh whose vertices calculateRectBoundries rewrites to frame the selected face.
     */
    Mask selectedRectMask;
    private ImageButton addMaskBtn;
    Timer mTimer;
    TimerTask timerTask;
    /**
     * scaleOut grows and fades the add button in from its centre; shrinkIn does the reverse and
     * leaves the button GONE.
     */
    AnimationSet scaleOut, shrinkIn;
    /**
     * Number of tracker slots; every per-face array below has this length, so processFaceFrame
     * reports at most five faces.
     */
    final int mMaxTrackers = 5;
    UlsMultiTracker mTracker;
    /**
     * Per slot, mShape holds the landmark coordinates as a flat x,y,x,y array that
     * processFaceFrame turns into Points.
     */
    public float[][] mShape, mConfidence;
    private float[][] mPose, mGaze, mPupils;
    private float[] mPoseQuality;
    /**
     * Set only for the duration of the synchronous findFacesAndAdd call in processFaceFrame, so a
     * second call cannot start a detection during it.
     */
    boolean mbFaceDetectionThreadRunning;
    boolean  isHelpShow=false;
    /**
     * Last list handed to onLandMarkDetected, kept alongside arrMask in the same order.
     */
    ArrayList<ImgFace> faceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_fd_activity);

        // Set before any async work starts; the detection callback and onDestroy use it to skip
        // view updates once the screen is gone.
        activityLoaded=true;
        sharedPreferences=getSharedPreferences(getResources().getString(R.string.sharedPreference_name),0);
        editor=sharedPreferences.edit();

        isHelpShow=sharedPreferences.getBoolean("isHelpShowAuto",true);
        // Cut-out PNGs, vertex text files and the thumb subfolder all go under the hidden .gallery
        // folder of the app's external-storage directory.
        String app_path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder);
        f_gallery = new File(app_path + "/.gallery");

        ImageView help=findViewById(R.id.help);
        help.setOnClickListener(clickListener);


        if (!f_gallery.exists()) {
            f_gallery.mkdirs();
        }

        // The display width in pixels sets the scale of the picked photo and is passed to the list
        // adapter.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        // Decoded once here and reused as the selection-square texture for every photo.
        rectBmp = BitmapFactory.decodeResource(getResources(), R.drawable.edit);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface);

        imgView = findViewById(R.id.imgView);

        circular_progress = (ProgressBar) findViewById(R.id.progress);

        findViewById(R.id.gallery).setOnClickListener(clickListener);
        findViewById(R.id.next).setOnClickListener(clickListener);

        addMaskBtn = (ImageButton) findViewById(R.id.add);
        addMaskBtn.setOnClickListener(clickListener);

        findViewById(R.id.back).setOnClickListener(clickListener);

        font = (TextView) findViewById(R.id.font);

        // Runs once, shortly after creation; currentState starts at 0, which is SCROLL_STATE_IDLE,
        // so the add button animates in unless a scroll has begun.
        mTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentState == RecyclerView.SCROLL_STATE_IDLE) {
                            addMaskBtn.clearAnimation();
                            addMaskBtn.startAnimation(scaleOut);
                        }
                    }
                });
            }
        };


        // A 1 by 1 plane handed to the GL wrapper, which also gets this activity as its listener
        // for callbacks such as redrawGL.
        plane = new SimplePlane(1.0f, 1.0f);
        mGPUImage = new GalleryGLGPUImage(this, plane, this);

        // Scale gestures only change scaleFactor; taps on the overlay are handled by
        // onTouchListener, which feeds this detector first.
        detector = new ScaleGestureDetector(this, scaleListener);
        imgView.setOnTouchListener(onTouchListener);
        mGPUImage.setGLSurfaceView(glSurfaceView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // With reverse layout the horizontal list starts from the far end, and
        // scrollToPosition(itemlist.size() - 1) brings the newest row into view.
        layoutManager.setReverseLayout(true);
        horizontal_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);
        horizontal_recycler_view.setLayoutManager(layoutManager);

        horizontalAdapter = new AddMaskHorizontalAdapter(itemlist, this, screenWidth, true);

        horizontal_recycler_view.setAdapter(horizontalAdapter);
        // Scroll state decides when the add button shrinks away and when it comes back.
        horizontal_recycler_view.setOnScrollListener(scrollListener);

        // Running on the thread-pool executor lets asset loading proceed in parallel with
        // detection instead of queuing behind it on the default serial executor.
        new LoadAssetAsync(this, this, "Gallery", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The picker opens as soon as the screen is created; cancelling it leaves gal_bitmap null,
        // and onActivityResult then finishes the activity.
        CGGallery.init(GalleryImageFDActivity.this)
                .setTitle("Select Image")
                .enableCameraOption(true)
                .setDefaultPage(CGGallery.CGGalleryPage.WEB_SEARCH)
                .enableWebSearch(true)
                .startForResult(FETCH_FROM_GALLERY);

        LinearInterpolator linearInterpolator = new LinearInterpolator();

        // Grows from 0 to full size about the button's centre (0.5 of its own width and height)
        // over 300 ms.
        Animation scaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(300);
        scaleAnim.setInterpolator(linearInterpolator);

        Animation alphaAppear = new AlphaAnimation(0.0f, 1.0f);
        alphaAppear.setDuration(300);

        // Scale and fade run together as one set, so scaleOut both grows and fades the button in.
        scaleOut = new AnimationSet(true);
        scaleOut.addAnimation(scaleAnim);
        scaleOut.addAnimation(alphaAppear);


        Animation shrinkAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnim.setDuration(300);
        shrinkAnim.setInterpolator(linearInterpolator);

        Animation alphaDisappear = new AlphaAnimation(1.0f, 0.0f);
        alphaDisappear.setDuration(300);

        shrinkIn = new AnimationSet(true);
        shrinkIn.addAnimation(shrinkAnim);
        shrinkIn.addAnimation(alphaDisappear);

        // The button must be visible when the animation starts or nothing would show; at the end
        // alpha is forced to 1 so it stays fully opaque.
        scaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                addMaskBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                addMaskBtn.setAlpha(1f);
                addMaskBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // At the end the button goes GONE, so it takes no space and stops receiving clicks until
        // scaleOut shows it again.
        shrinkIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                addMaskBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                addMaskBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // A 1 ms delay runs the first show check almost at once, on the timer thread, which posts
        // it to the UI thread.
        mTimer.schedule(timerTask, 1);
    }

    /**
     * Creates a tracker that follows up to mMaxTrackers faces; if activation fails a toast is
     * shown and initialise is skipped, but the per-slot arrays and the confidence thresholds are
     * still set up.
     */
    private void initialiseTracker(Context context) {
        mTracker = new UlsMultiTracker(context, mMaxTrackers);
        boolean activation = mTracker.activate("YOUR_ULS_ACTIVATION_KEY");
        if (!activation) {
            Toast.makeText(this, "Activation key failed.", Toast.LENGTH_LONG).show();
        } else {
            mTracker.initialise();
        }
        // Each array has one entry per tracker slot, refilled or cleared by processFaceFrame.
        mShape = new float[mMaxTrackers][];
        mConfidence = new float[mMaxTrackers][];
        mPose = new float[mMaxTrackers][];
        mPupils = new float[mMaxTrackers][];
        mGaze = new float[mMaxTrackers][];
        mPoseQuality = new float[mMaxTrackers];
        mTracker.setTrackerConfidenceThreshold(0.35f, 0.2f);
    }

    /**
     * Shown when detection returns no faces; Try Again reopens the picker, whose result comes back
     * through onActivityResult as FETCH_FROM_GALLERY.
     */
    void showAlertDialog() {
        new AlertDialog.Builder(this).setTitle("No Face Found !!!").setMessage("Do you want to try with other image ?")
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CGGallery.init(GalleryImageFDActivity.this)
                                .setTitle("Change Image")
                                .enableCameraOption(true)
                                .setDefaultPage(CGGallery.CGGalleryPage.WEB_SEARCH)
                                .enableWebSearch(true)
                                .startForResult(FETCH_FROM_GALLERY);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Hidden first for every result, so a cancelled or failed pick never leaves the spinner
        // running.
        circular_progress.setVisibility(View.GONE);
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case FETCH_FROM_GALLERY:
                    if (data != null) {
                        // Only the first picked image is used; idValue[0] says how to read its
                        // entry, with true parsing it as a URI string and false treating it as a
                        // file path.
                        String[] imagesPath = data.getStringArrayExtra("data");
                        Uri uri;
                        boolean[] idValue = data.getBooleanArrayExtra("idValue");
                        if (idValue[0]){
                            uri= Uri.parse(imagesPath[0]);
                        }else {
                            File file=new File(imagesPath[0]);
                            uri = Uri.fromFile(file);
                        }

                        // A null bitmap skips the whole setup, and the check at the end of this
                        // method then finishes the activity if no photo was ever loaded.
                        gal_bitmap = GalleryBitmapUtils.getPhoto(this, uri, screenWidth);
                        if (gal_bitmap != null) {
                            // Replaced by a mutable ARGB_8888 copy, the form the later cropping,
                            // thumbnail and pixel work uses.
                            gal_bitmap = gal_bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            // Clears the previous photo's masks, rendered result and selection so
                            // nothing from the old image carries over.
                            arrMask.clear();
                            mGPUImage.mRenderer.resultBitmap=null;
                            firstTimeTouched = false;
                            // Example: a 1080-pixel-wide screen and a 720-pixel-wide photo give sf
                            // = 1.5, so a 960-pixel-tall photo gets views 1440 pixels tall.
                            sf = (1.0f * screenWidth) / gal_bitmap.getWidth();
                            imgView.setScaleFactor(sf);
                            mGPUImage.mRenderer.setScaleFactor(sf);
                            // Both the GL surface and the overlay get the scaled photo height, so
                            // their pixels line up with each other and with touch coordinates.
                            glSurfaceView.getLayoutParams().height = (int) (gal_bitmap.getHeight() * sf);
                            imgView.getLayoutParams().height = (int) (gal_bitmap.getHeight() * sf);


                            // Detection runs off the UI thread on the photo just set; its result
                            // comes back through onLandMarkDetected.
                            new DetectFacesAsyncTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gal_bitmap);

                            // init reads gal_bitmap, so it must run after the assignment above; it
                            // builds the background mesh without waiting for detection.
                            init();
                            imgView.setImageBitmap(gal_bitmap);

                            glSurfaceView.requestLayout();
                            // The spinner stays up until onLandMarkDetected or onVerticesLoaded
                            // hides it.
                            circular_progress.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                case ADD_MASK:
                    if (resultCode == RESULT_OK) {
                        String returnedResult = data.getData().toString();
                        // The returned URI string holds one or more file paths joined by
                        // AddMaskToGallery.DELIMETER, and each path becomes one list row.
                        String[] arr = returnedResult.split(AddMaskToGallery.DELIMETER);
                        String fName;
                        for (int i = 0; i < arr.length; i++) {

                            File thumb = new File(arr[i]);
                            fName = thumb.getName();
                            // A dot after the first character strips the extension, so "12.png"
                            // gives "12"; a name with no dot (pos -1) or a leading dot (pos 0) is
                            // kept whole.
                            int pos = fName.lastIndexOf(".");
                            RowItem item;
                            try {
                                if (pos > 0) {
                                    fName = fName.substring(0, pos);
                                }
                                item = new RowItem(thumb.getAbsolutePath(), thumb.getName(), fName, true);

                            } catch (IndexOutOfBoundsException ex) {
                                item = new RowItem(thumb.getAbsolutePath(), thumb.getName(), fName, true);
                            }
                            // The file sits in a thumb subfolder, so its grandparent folder holds
                            // the full-size PNG and the name_no_ext.txt vertex file, the same
                            // layout generateCutoutMask writes.
                            item.setSource_path(thumb.getParentFile().getParent() + "/" + thumb.getName());
                            item.setCoordinates_file(thumb.getParentFile().getParent() + "/" + item.name_no_ext + ".txt");
                            item.setFilter("normal");
                            item.fromServer = true;
                            item.isDownloaded = true;
                            itemlist.add(item);
                            // The adapter is notified and scrolled per added path, so the last
                            // path ends up in view.
                            horizontalAdapter.notifyDataSetChanged();
                            horizontal_recycler_view.scrollToPosition(itemlist.size() - 1);
                        }
                    }
                    break;
            }
        }

        // Runs for every request code, so the screen closes whenever no photo has been loaded yet,
        // including when the first pick is cancelled.
        if (gal_bitmap == null) {
            finish();
        }
    }


    /**
     * Face boxes are in photo pixels and touches in view pixels, so the box is scaled by the
     * photo-to-screen ratio first; for example a left edge of 100 with a ratio of 1.5 becomes 150.
     * Edges count as inside.
     */
    private boolean checkTouchBounds(float x, float y, MRect boundingBox) {
        float sf = (1.0f * screenWidth) / gal_bitmap.getWidth();
        float left = boundingBox.getLeft() * sf;
        float top = boundingBox.getTop() * sf;
        float right = boundingBox.getRight() * sf;
        float bottom = boundingBox.getBottom() * sf;

        if (x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }
        return false;
    }

    public static boolean OPENCV_LOADED = false;
    /**
     * SUCCESS only sets OPENCV_LOADED; every other status is passed to the base callback, which
     * does its own handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    OPENCV_LOADED = true;
                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // initDebug tries the OpenCV library bundled with the app; only when that fails is the
        // async manager load started with the given version, which reports back through
        // mLoaderCallback.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.2.0", this, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
            OPENCV_LOADED = true;
        }
    }


    /**
     * Builds the background mesh from the photo's four corners and the selection-square mesh from
     * the edit drawable's corners, then registers both with the renderer; this must run before
     * detection results use selectedRectMask.
     */
    void init() {
        ArrayList<Point> arrayList = new ArrayList<>();
        addVertices(arrayList, gal_bitmap);
        bgmask = new Mask();
        bgmask.setMaskName("BG");
        bgmask.setMaskBmp(gal_bitmap);

        ArrayList<Vertices> vertList = new ArrayList<>();

        // Corners are normalised to 0..1, so a 720 by 960 photo gives (0,0), (0,1), (1,1) and
        // (1,0).
        for (Point p : arrayList) {
            Vertices vertices = new Vertices();
            vertices.setvX(1.0f * p.x / gal_bitmap.getWidth());
            vertices.setvY(1.0f * p.y / gal_bitmap.getHeight());
            vertList.add(vertices);
        }

        // Width becomes the aspect ratio with height 1; 720 by 960 gives 0.75 by 1.
        bgmask.setMaskWidth(1.0f * gal_bitmap.getWidth() / gal_bitmap.getHeight());
        bgmask.setMaskHeight(1.0f);
        bgmask.setVertList(vertList);
        // Only the construction matters here, since the reference is dropped.
        DelaunayTriangulator triangulator = new DelaunayTriangulator(bgmask);
        // The true flag is passed only for the background mesh; face masks and the selection
        // square are initialised with false.
        mGPUImage.mRenderer.init(bgmask,true);
        mGPUImage.mRenderer.setBGMask(bgmask);

        //Initialise selected face Rect
        selectedRectMask = new Mask();
        selectedRectMask.setMaskName("RECT");
        selectedRectMask.setMaskBmp(rectBmp);

        // The point list is cleared and refilled with the drawable's corners, then normalised in
        // the same way as the photo's.
        addVertices(arrayList, rectBmp);
        vertList.clear();
        for (Point p : arrayList) {
            Vertices vertices = new Vertices();
            vertices.setvX(1.0f * p.x / rectBmp.getWidth());
            vertices.setvY(1.0f * p.y / rectBmp.getHeight());
            vertList.add(vertices);
        }
        selectedRectMask.setMaskWidth(1.0f * rectBmp.getWidth() / rectBmp.getHeight());
        selectedRectMask.setMaskHeight(1.0f);
        selectedRectMask.setVertList(vertList);
        triangulator = new DelaunayTriangulator(selectedRectMask);
        mGPUImage.mRenderer.init(selectedRectMask,false);

    }

    /**
     * Clears the list and adds the four corners in the order top-left, bottom-left, bottom-right,
     * top-right; calculateRectBoundries writes the square's vertices in this same order.
     */
    private void addVertices(ArrayList arrayList, Bitmap bitmap) {
        arrayList.clear();
        arrayList.add(new Point(0, 0));
        arrayList.add(new Point(0, bitmap.getHeight()));
        arrayList.add(new Point(bitmap.getWidth(), bitmap.getHeight()));
        arrayList.add(new Point(bitmap.getWidth(), 0));
    }

    /**
     * Latest RecyclerView scroll state; it starts at 0, the value of SCROLL_STATE_IDLE, and the
     * delayed show tasks check it again before animating.
     */
    int currentState;

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            currentState = newState;

            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE: {
                    Log.d("GalleryImageActivity", "SCROLL_STATE_IDLE");
                    // Cancels the task of an earlier idle period if it is still pending.
                    timerTask.cancel();

                    // A cancelled TimerTask cannot be scheduled again, so a new one is built for
                    // every idle period; it re-checks the state so a drag that starts within the
                    // delay keeps the button hidden.
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentState == RecyclerView.SCROLL_STATE_IDLE) {
                                        addMaskBtn.clearAnimation();
                                        addMaskBtn.startAnimation(scaleOut);
                                    }
                                }
                            });
                        }
                    };

                    mTimer.schedule(timerTask, TIME_INTERVAL);

                    break;
                }
                case RecyclerView.SCROLL_STATE_DRAGGING: {
                    Log.d("GalleryImageActivity", "SCROLL_STATE_DRAGGING");
                    // The shrink runs only on a visible button, so repeated drags do not replay it
                    // on a button that is already gone.
                    if (addMaskBtn.getVisibility() == View.VISIBLE) {
                        addMaskBtn.clearAnimation();
                        addMaskBtn.startAnimation(shrinkIn);
                    }

                    break;
                }
                case RecyclerView.SCROLL_STATE_SETTLING: {
                    Log.d("GalleryImageActivity", "SCROLL_STATE_SETTLING");

                    break;
                }
            }
        }


        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

        }
    };


    /**
     * Called on the UI thread by DetectFacesAsyncTask. Replaces all face masks and resets the
     * selection to face 0; faces found after the screen is gone are dropped.
     */
    @Override
    public void onLandMarkDetected(ArrayList<ImgFace> faceList) {
        // Cleared before the size check, so an empty result leaves no masks from the previous
        // photo.
        arrMask.clear();
        this.faceList=faceList;
        touchedFace=0;

        // With no faces the spinner is hidden and the retry dialog shown, but only while the
        // activity is still alive.
        if (faceList.size()==0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityLoaded){
                        circular_progress.setVisibility(View.GONE);
                        showAlertDialog();
                    }
                }
            });

        }else if (activityLoaded) {

            for (ImgFace face : faceList) {
                // The same timestamp name is used for the cut-out PNG, its vertex text file and
                // the thumbnail, which ties the three together.
                String fName = System.currentTimeMillis() + ".png";

                generateCutoutMask(face, fName);
                // generateMask keeps vertices in full-image coordinates, which is what arrMask
                // holds. generateCutoutMask produces the cut-out face and its files.
                Mask m = generateMask(face, fName);
                // Writes the plain bounding-box crop to the thumb folder under the same name,
                // which the list row below points at.
                generateThumb(m,face,fName);
                arrMask.add(m);

                File thumbfile = new File(f_gallery.getAbsolutePath() + "/thumb");
                if (!thumbfile.exists()) {
                    thumbfile.mkdirs();
                }
                File thumb = new File(thumbfile, fName);
                // The third argument is the name without its extension, used again for the
                // coordinates file path.
                RowItem item = new RowItem(thumb.getAbsolutePath(), thumb.getName(), fName.substring(0, fName.lastIndexOf(".")), true);
                // The grandparent of thumb/name is f_gallery, so source and coordinates resolve to
                // the files written by generateCutoutMask.
                item.setSource_path(thumb.getParentFile().getParent() + "/" + thumb.getName());
                item.setCoordinates_file(thumb.getParentFile().getParent() + "/" + item.name_no_ext + ".txt");
                item.setFilter("normal");
                item.fromServer = true;
                item.isDownloaded = true;

                itemlist.add(item);
            }
            // faceList is non-empty here, so arrMask holds at least one mask and index 0 is valid.
            calculateRectBoundries(arrMask.get(touchedFace).getBoundingBox());
            // Adapter and spinner changes are posted to the UI thread so they run there whichever
            // thread delivered the result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    horizontalAdapter.notifyDataSetChanged();
                    horizontal_recycler_view.scrollToPosition(itemlist.size() - 1);
                    circular_progress.setVisibility(View.GONE);
                }
            });


            if (arrMask.size() > 0) {
                // The renderer and the overlay get the same face and mask lists, so drawing and
                // touch hit-testing use the same boxes.
                mGPUImage.mRenderer.setFaceList(faceList, arrMask);
                imgView.setFaceList(faceList, arrMask);

                // Each face mask is registered with the renderer before a frame is requested.
                for (Mask mask : arrMask) {
                    mGPUImage.mRenderer.init(mask,false);
                }

                glSurfaceView.requestRender();
            }

        }

    }

    /**
     * Exchanges the vertex arrays of the first two masks through the temporary t and pushes each
     * array back through setVertices; needs at least two masks.
     */
    private void swapVertices() {
        float t[] = arrMask.get(0).vertices;

        Mask m = arrMask.get(0);
        m.vertices = arrMask.get(1).vertices;
        m.setVertices(m.vertices);

        Mask m1 = arrMask.get(1);
        m1.vertices = t;
        m1.setVertices(m1.vertices);
    }

    /**
     * Cuts one face out of gal_bitmap as a transparent-edged PNG and writes its vertex file, both
     * named from fName in f_gallery. Vertices are emitted in a fixed order: the landmarks with two
     * synthesised mouth-corner points, then ten forehead points.
     */
    public Mask generateCutoutMask(ImgFace face, String fName) {

        Mask mask = new Mask();

        // The face box grows by offset on each side, then is clamped to the photo.
        int left = face.getBoundingBox().getLeft() - offset;
        int top = face.getBoundingBox().getTop() - offset;
        int right = face.getBoundingBox().getRight() + offset;
        int bottom = face.getBoundingBox().getBottom() + offset;

        // A clamped side falls back to the unexpanded edge, not the photo border, when only the
        // margin overflows: a box left of 4 expands to -6 and ends at 4, while a box left of -3
        // ends at 0. Right and bottom work the same way against the photo size.
        if (left < 0) {
            if (face.getBoundingBox().getLeft() < 0) {
                left = 0;
            } else {
                left = face.getBoundingBox().getLeft();
            }
        }

        if (top < 0) {
            if (face.getBoundingBox().getTop() < 0) {
                top = 0;
            } else {
                top = face.getBoundingBox().getTop();
            }
        }

        if (right > gal_bitmap.getWidth()) {
            if (face.getBoundingBox().getRight() > gal_bitmap.getWidth()) {
                right = gal_bitmap.getWidth();
            } else {
                right = face.getBoundingBox().getRight();
            }
        }

        if (bottom > gal_bitmap.getHeight()) {
            if (face.getBoundingBox().getBottom() > gal_bitmap.getHeight()) {
                bottom = gal_bitmap.getHeight();
            } else {
                bottom = face.getBoundingBox().getBottom();
            }
        }

        // For now the mask size is the crop size in pixels; it is turned into an aspect ratio
        // after the vertex file is written.
        mask.setMaskWidth(right - left);
        mask.setMaskHeight(bottom - top);

        mask.setBoundingBox(face.getBoundingBox());

        ArrayList<Point> landmarks = face.getLandmarks();
        // Moves points in place, so the caller's landmark list is changed too; generateMask later
        // runs the same pass on the same list.
        removingDuplicatesQID(landmarks);

        ArrayList<Vertices> list = new ArrayList<>();

        Path path = new Path();
        Path mouthPath = new Path();

        float mX = 0f;
        float mY = 0f;

        float nX = 0f;
        float nY = 0f;

        int val;
        float midPointX;
        float midPointY;

        int count = -1;

        float dist = 0f;
        float[] midPoint = null;

        Point p = new Point();
        // Emits landmarks.size() + 2 vertices and needs at least 65 landmarks. Indices below 60
        // copy landmarks directly, 60 and 64 are synthesised points, and the rest shift back by
        // one or two. With 68 landmarks: x = 61 gives landmark 60, x = 63 gives 62, x = 65 gives
        // 63 and x = 69 gives 67.
        for (int x = 0; x < landmarks.size() + 2; x++) {

            count++;
            if (x < 60) {
                p.x = landmarks.get(x).x;
                p.y = landmarks.get(x).y;

            } else {
                switch (x) {
                    case 60:
                        // Midpoint of landmarks 61 and 64, and its distance from landmark 48,
                        // which sectionFormula uses with the weights dist - 2 and 2.
                        midPointX = 0.5f * (landmarks.get(61).x + landmarks.get(64).x);
                        midPointY = 0.5f * (landmarks.get(61).y + landmarks.get(64).y);


                        dist = (float) Math.sqrt(((landmarks.get(48).x - midPointX) * (landmarks.get(48).x - midPointX))
                                + ((landmarks.get(48).y - midPointY) * (landmarks.get(48).y - midPointY)));

                        midPoint = new float[]{midPointX, midPointY};

                        p = AddMaskToGallery.sectionFormula(dist - 2, 2, midPoint, 48, landmarks);
                        break;
                    case 64:
                        // Uses dist and midPoint from the x == 60 case, so that case must come
                        // first, which the ascending loop ensures.
                        p = AddMaskToGallery.sectionFormula(dist - 2, 2, midPoint, 54, landmarks);
                        break;
                    default:
                        if (x < 64) {
                            val = x - 1;
                        } else {
                            val = x - 2;
                        }

                        p.x = landmarks.get(val).x;
                        p.y = landmarks.get(val).y;

                }
            }


            Vertices vertices = new Vertices();
            // Normalised to the crop box; a point at x = 260 with left 200 and a crop 150 pixels
            // wide gives 0.4.
            vertices.setvX((1.0f * (p.x - left) / mask.getMaskWidth()));
            vertices.setvY((1.0f * (p.y - top) / mask.getMaskHeight()));
            list.add(vertices);

            // The first point starts the outline. Each of the next 16 adds a quadratic curve
            // controlled by the previous point and ending halfway to the current one, which
            // smooths the jaw line.
            if (count == 0) {
                path.moveTo(p.x - left, p.y - top);
                path.lineTo(p.x - left, p.y - top);

                mX = p.x - left;
                mY = p.y - top;
            } else {
                if (count <= 16) {
                    path.quadTo(mX, mY, 0.5f * (p.x - left + mX), 0.5f * (p.y - top + mY));

                    mX = p.x - left;
                    mY = p.y - top;
                }
                // The points emitted at counts 60 to 67, including both synthesised corners, form
                // a separate smoothed mouth outline that cropImage cuts out.
                if (count == 60) {
                    mouthPath.moveTo(p.x - left, p.y - top);
                    mouthPath.lineTo(p.x - left, p.y - top);

                    nX = p.x - left;
                    nY = p.y - top;

                } else if (count > 60 && count <= 67) {
                    mouthPath.quadTo(nX, nY, 0.5f * (p.x - left + nX), 0.5f * (p.y - top + nY));

                    nX = p.x - left;
                    nY = p.y - top;
                }

            }
        }

        // Forhead Vertices
        float x;
        float y;

        // Forehead points run from brow landmark 26 back to 17. Each sits halfway between its brow
        // point and the box top, is turned about landmark 28 by the eye-line angle, is clamped at
        // 0, and continues the jaw outline; 68 landmarks give 70 + 10 = 80 vertices.
        for (int i = 26; i >= 17; i--) {
            Point p1 = landmarks.get(i);
            x = rotated1(left, top, p1.x, (p1.y + face.getBoundingBox().getTop()) * 0.5f, true, landmarks);
            y = rotated1(left, top, p1.x, (p1.y + face.getBoundingBox().getTop()) * 0.5f, false, landmarks);

            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            path.quadTo(mX, mY, (x + mX) * 0.5f, (y + mY) * 0.5f);

            mX = x;
            mY = y;

            Vertices vertices = new Vertices();
            vertices.setvX((1f * x / mask.getMaskWidth()));
            vertices.setvY((1f * y / mask.getMaskHeight()));
            list.add(vertices);
        }

        int width;
        int height;

        width = right - left;
        height = bottom - top;

        // Keeps the crop inside gal_bitmap, as Bitmap.createBitmap requires.
        if (left + width > gal_bitmap.getWidth()) {
            width = gal_bitmap.getWidth() - left;
        }

        if (top + height > gal_bitmap.getHeight()) {
            height = gal_bitmap.getHeight() - top;
        }

        Bitmap bmp = Bitmap.createBitmap(gal_bitmap, left, top, width, height);

        // Passes the vertical distance from landmark 27 to landmark 30 as cropImage's dist, which
        // sets the width of the transparent edge band.
        bmp = cropImage(bmp, path, mouthPath, (landmarks.get(30).y - landmarks.get(27).y));

        mask.setVertList(list);
        // Must run while the mask size is still the crop size in pixels, because the file
        // multiplies normalised coordinates by it; after the next two lines the width would be an
        // aspect ratio.
        writeVerticesToFile(mask, fName);

        // A 150 by 200 crop becomes width 0.75 and height 1, the same convention as init.
        mask.setMaskWidth(1.0f * mask.getMaskWidth() / mask.getMaskHeight());
        mask.setMaskHeight(1);
        mask.setMaskBmp(bmp);

        DelaunayTriangulator triangulator = new DelaunayTriangulator(mask);
        FileOutputStream out = null;

        if (!f_gallery.exists()) {
            f_gallery.mkdirs();
        }

        // A failed write is only printed; the mask is still returned, but the list row then points
        // at a missing file.
        try {
            out = new FileOutputStream(new File(f_gallery, fName));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mask;
    }

    /**
     * Builds the same vertex sequence as generateCutoutMask, but normalised to the whole photo so
     * the mask sits on the face's place in the background, with forehead points from rotated in
     * photo coordinates.
     */
    public Mask generateMask(ImgFace face, String fName) {

        Mask mask = new Mask();
        mask.setMaskWidth(gal_bitmap.getWidth());
        mask.setMaskHeight(gal_bitmap.getHeight());

        mask.setBoundingBox(face.boundingBox);

        ArrayList<Point> landmarks = face.getLandmarks();
        removingDuplicatesQID(landmarks);

        ArrayList<Vertices> list = new ArrayList<>();

        float dist = 0, midPointX, midPointY;
        float[] midPoint = null;
        int val;

        Point p = new Point();

        int left = face.getBoundingBox().getLeft();
        int top = face.getBoundingBox().getTop();

        int count = -1;

        for (int x = 0; x < landmarks.size() + 2; x++) {

            count++;
            if (x < 60) {
                p.x = landmarks.get(x).x;
                p.y = landmarks.get(x).y;

            } else {
                switch (x) {
                    case 60:
                        midPointX = 0.5f * (landmarks.get(61).x + landmarks.get(64).x);
                        midPointY = 0.5f * (landmarks.get(61).y + landmarks.get(64).y);


                        dist = (float) Math.sqrt(((landmarks.get(48).x - midPointX) * (landmarks.get(48).x - midPointX))
                                + ((landmarks.get(48).y - midPointY) * (landmarks.get(48).y - midPointY)));

                        midPoint = new float[]{midPointX, midPointY};

                        p = AddMaskToGallery.sectionFormula(dist - 2, 2, midPoint, 48, landmarks);
                        break;
                    case 64:
                        p = AddMaskToGallery.sectionFormula(dist - 2, 2, midPoint, 54, landmarks);
                        break;
                    default:

                        if (x < 64) {
                            val = x - 1;
                        } else {
                            val = x - 2;
                        }

                        p.x = landmarks.get(val).x;
                        p.y = landmarks.get(val).y;

                }
            }


            Vertices vertices = new Vertices();
            // Divided by the photo size; a landmark at x = 360 in a 720-pixel-wide photo gives
            // 0.5.
            vertices.setvX((1f * p.x / mask.getMaskWidth()));
            vertices.setvY((1f * p.y / mask.getMaskHeight()));
            list.add(vertices);
        }

        // Forhead Vertices
        for (int i = 26; i >= 17; i--) {
            Point p1 = landmarks.get(i);
            // Each forehead point lies halfway between its brow landmark and the box top, turned
            // about landmark 28.
            float x = rotated(p1.x, (p1.y + top) * 0.5f, true, landmarks);
            float y = rotated(p1.x, (p1.y + top) * 0.5f, false, landmarks);

            Vertices vertices = new Vertices();
            vertices.setvX((1f * x / mask.getMaskWidth()));
            vertices.setvY((1f * y / mask.getMaskHeight()));
            list.add(vertices);
        }

        // Converts to the aspect-ratio convention with height 1, as the other masks use.
        mask.setMaskWidth(1.0f * mask.getMaskWidth() / mask.getMaskHeight());
        mask.setMaskHeight(1);

        mask.setVertList(list);

        DelaunayTriangulator triangulator = new DelaunayTriangulator(mask);
        return mask;
    }

    /**
     * Walks the list in order and moves any point equal to one seen earlier one pixel left, in
     * place; two points at (100,50) leave the second at (99,50). Moved points are not added to the
     * set.
     */
    public void removingDuplicatesQID(List<Point> list1) {
        Set<Point> uniqueEntries = new HashSet<Point>();

        int count = 0;
        for (Iterator<Point> iter = list1.iterator(); iter.hasNext(); ) {
            Point element = iter.next();

            if (!uniqueEntries.add(element)) {
                count++;
                element.set(element.x - 1, element.y);
            }
        }
        uniqueEntries.clear();

    }


    /**
     * Writes a "dimen W*H" line, then one "i-x*y" line per vertex in crop pixels, each ending in
     * "\n\r"; vertex 3 at (0.4, 0.4) on a 150 by 200 crop gives "3-60.0*80.0". The file name
     * matches the coordinates_file set for the list row.
     */
    private void writeVerticesToFile(Mask mask, String fName) {
        File file = new File(f_gallery, fName.substring(0, fName.lastIndexOf(".")) + ".txt");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fwriter = new FileWriter(file);
            BufferedWriter writer = new BufferedWriter(fwriter);

            ArrayList<Vertices> arrList = mask.getVertList();
            String s = "dimen " + mask.getMaskWidth() + "*" + mask.getMaskHeight();
            writer.write(s);
            writer.append("\n\r");
            writer.flush();

            for (int i = 0; i < arrList.size(); i++) {
                s = i + "-" + (arrList.get(i).getvX() * mask.getMaskWidth()) + "*" + (arrList.get(i).getvY() * mask.getMaskHeight());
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
     * Crops the raw face box, clamped to the photo with no margin, and saves it as thumb/fName for
     * the list row; the bitmap is recycled in finally whether or not the save works.
     */
    void generateThumb(Mask m, ImgFace face, String fName) {
        Bitmap thumb = null;
        MRect rect = face.getBoundingBox();


        int left = rect.getLeft();
        int top = rect.getTop();
        int right = rect.getRight();
        int bottom = rect.getBottom();


        if (left < 0) {
            left = 0;
        }
        if (right > gal_bitmap.getWidth()) {
            right = gal_bitmap.getWidth();
        }

        if (top < 0) {
            top = 0;
        }
        if (bottom > gal_bitmap.getHeight()) {
            bottom = gal_bitmap.getHeight();
        }
        try {
            // A box with no area after clamping makes createBitmap throw; the finally block still
            // runs and the exception goes to the caller.
            thumb = Bitmap.createBitmap(gal_bitmap, left, top, right - left, bottom - top);
            File file = new File(f_gallery.getAbsolutePath() + "/thumb");
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                FileOutputStream out = new FileOutputStream(new File(file, fName));
                thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (thumb != null) {
                thumb.recycle();
            }
        }
    }

    /**
     * Frames the face with a square whose side is the box height, anchored at the box's top-left,
     * in photo pixels. A box with left 100, top 50 and bottom 250 gives corners (100,50),
     * (100,250), (300,250) and (300,50).
     */
    void calculateRectBoundries(MRect rect) {
        float x = 0f, y = 0f;
        float width = (rect.getBottom() - rect.getTop());

        int c = 0;

        if (facePos == 0) {
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        x = rect.getLeft();
                        y = rect.getTop();
                        break;
                    case 1:
                        x = rect.getLeft();
                        y = rect.getTop() + width;
                        break;
                    case 2:
                        x = rect.getLeft() + width;
                        y = rect.getTop() + width;
                        break;
                    case 3:
                        x = rect.getLeft() + width;
                        y = rect.getTop();
                        break;
                }

                // Vertices are stored as x, y, z triples with z = 0, so corner c starts at index
                // 3c, in the order addVertices uses.
                selectedRectMask.vertices[c] = x;
                selectedRectMask.vertices[c + 1] = y;
                selectedRectMask.vertices[c + 2] = 0.0f;
                c += 3;
            }
            selectedRectMask.setVertices(selectedRectMask.vertices);
            mGPUImage.mRenderer.setRectMask(selectedRectMask);
            imgView.setRectMask(selectedRectMask);

            // The overlay redraw is posted so it runs on the UI thread whatever thread calls this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgView.invalidate();
                }
            });

        }
    }

    /**
     * Turns (x, y) about landmark 28 by the angle of the line from landmark 39 to 42. The degree
     * conversion is undone inside cos and sin, so the radians are used as they are; a level eye
     * line gives c = 1 and s = 0, leaving the point unchanged.
     */
    public float rotated(float x, float y, boolean isX, ArrayList<Point> vertices) {
        double angle = Math.atan2(vertices.get(42).y - vertices.get(39).y, vertices.get(42).x - vertices.get(39).x);
        angle = Math.toDegrees(angle);

        double c = Math.cos(Math.PI * angle / 180.0);
        double s = Math.sin(Math.PI * angle / 180.0);

        double rotated;

        if (isX) {
            rotated = vertices.get(28).x + (x - vertices.get(28).x) * c - (y - vertices.get(28).y) * s;
        } else {
            rotated = vertices.get(28).y + (x - vertices.get(28).x) * s + (y - vertices.get(28).y) * c;
        }
        return (float) rotated;
    }

    /**
     * Same turn as rotated, but in crop coordinates: the left and top terms cancel inside the
     * brackets, so the result is rotated's result shifted by -left or -top.
     */
    public float rotated1(int left, int top, float x, float y, boolean isX, ArrayList<Point> vertices) {
        double angle = Math.atan2(vertices.get(42).y - vertices.get(39).y, vertices.get(42).x - vertices.get(39).x);
        angle = Math.toDegrees(angle);

        double c = Math.cos(Math.PI * angle / 180.0);
        double s = Math.sin(Math.PI * angle / 180.0);

        double rotated;

        if (isX) {
            rotated = vertices.get(28).x - left + (x - left - (vertices.get(28).x - left)) * c - (y - top - (vertices.get(28).y - top)) * s;

        } else {
            rotated = vertices.get(28).y - top + (x - left - (vertices.get(28).x - left)) * s + (y - top - (vertices.get(28).y - top)) * c;
        }
        return (float) rotated;
    }

    /**
     * Makes the face cut-out. transBitmap1 gets the outline stroked at 0.044 × dist (4.4 pixels
     * for dist 100) and the mouth filled with an inner blur. transBitmap2 gets the filled outline,
     * then the crop through SRC_IN, which keeps face pixels inside it.
     */
    Bitmap cropImage(Bitmap bitmap, Path path, Path mouthPath, int dist) {
        Bitmap transBitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap transBitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvasTransBitmap1 = new Canvas(transBitmap1);
        Canvas canvasTransBitmap2 = new Canvas(transBitmap2);

        BlurMaskFilter innerblurMaskFilter = new BlurMaskFilter(8f, BlurMaskFilter.Blur.INNER);

        canvasTransBitmap1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Closing both paths joins the last forehead point back to the jaw start and ends the
        // mouth loop, so the fills cover closed areas.
        path.close();
        mouthPath.close();

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setDither(true);
        paint1.setStrokeWidth(0.044f* dist);
        paint1.setColor(Color.BLACK);
        paint1.setStyle(Paint.Style.STROKE);

        canvasTransBitmap1.drawPath(path, paint1);

        paint1.setStyle(Paint.Style.FILL);
        paint1.setMaskFilter(innerblurMaskFilter);

        canvasTransBitmap1.drawPath(mouthPath, paint1);

        canvasTransBitmap2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(true);

        paint2.setColor(Color.BLACK);

        canvasTransBitmap2.drawPath(path, paint2);


        Paint paintn = new Paint();

        paintn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvasTransBitmap2.drawBitmap(bitmap, 0.0f, 0.0f, paintn);


        // SRC_OUT keeps the face pixels only where transBitmap1 is still transparent, so the
        // stroked edge band and the mouth become holes in the returned bitmap.
        paintn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvasTransBitmap1.drawBitmap(transBitmap2, 0.0f, 0.0f, paintn);

        return transBitmap1;
    }


    @Override
    public void onItemLoaded(RowItem item) {
        // Appends one loaded row and scrolls so the newest row is in view.
        itemlist.add(item);
        horizontalAdapter.notifyDataSetChanged();
        horizontal_recycler_view.scrollToPosition(itemlist.size() - 1);
    }

    /**
     * Mirrors horizontally with a -1 x scale; the matrix form of createBitmap puts the result back
     * at the origin, so the size is unchanged.
     */
    Bitmap flip(Bitmap src) {
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);

        return dst;
    }

    @Override
    public void refreshLayout(RowItem item) {

    }


    /**
     * Applies a loaded mask to the face at touchedFace. The mask is registered with its own
     * geometry, then takes the target face's vertices, size and box, and replaces that face in
     * arrMask before a saving render is requested.
     */
    @Override
    public void onVerticesLoaded(Mask mask) {
        circular_progress.setVisibility(View.VISIBLE);

        if (arrMask.size() == 0) {

            circular_progress.setVisibility(View.GONE);
            Toast.makeText(this, "Choose some different image having faces", Toast.LENGTH_LONG).show();
        } else {

            // With no earlier touch or selection, the selection square is first put on face 0.
            if (!firstTimeTouched) {
                firstTimeTouched = true;
                touchedFace = 0;
                calculateRectBoundries(arrMask.get(touchedFace).getBoundingBox());
            }

            Mask m = arrMask.get(touchedFace);

            // Only masks whose path lies under the app folder get their bitmap decoded here and
            // possibly mirrored.
            if (mask.getMaskPath().contains(getResources().getString(R.string.app_folder))) {
                Bitmap bitmap = BitmapFactory.decodeFile(mask.getMaskPath(), null);
                // The bitmap is mirrored when doFlipping finds the mask and face turned opposite
                // ways, or when the flip field is set.
                if (!doFlipping(mask, m) && !flip) {
                    mask.setMaskBmp(bitmap);
                } else {
                    Bitmap flipBmp = flip(bitmap);
                    mask.setMaskBmp(flipBmp);

                    // Translate then scale maps x to -(x - 1) = 1 - x with y unchanged, which
                    // mirrors normalised vertices; 0.3 becomes 0.7.
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(-1f, 0f);
                    matrix.postScale(-1f, 1f);


                    ArrayList<Vertices> vertList = mask.getVertList();
                    float[] arr = new float[mask.getVertList().size() * 2];

                    int i = 0;
                    for (Vertices vert : vertList) {
                        arr[i] = vert.getvX();
                        arr[i + 1] = vert.getvY();
                        i += 2;
                    }
                    matrix.mapPoints(arr);
                    vertList.clear();
                    i = 0;
                    for (int j = 0; j < arr.length; j = j + 2) {
                        Vertices vert = new Vertices(arr[j], arr[j + 1]);
                        vertList.add(vert);
                        i++;
                    }
                    mask.setVertList(vertList);
                    mask.setMaskBmp(flipBmp);
                }
            }

            // The renderer is initialised while the mask still has its own vertices, before they
            // are replaced below with the target face's.
            DelaunayTriangulator triangulator = new DelaunayTriangulator(mask);
            mGPUImage.mRenderer.init(mask,false);

            // From here the mask takes on the selected face's geometry, so its bitmap is drawn in
            // that face's shape and position.
            mask.vertices = m.vertices;
            mask.setVertices(m.vertices);

            mask.setVertList(m.getVertList());
            mask.setMaskWidth(m.getMaskWidth());
            mask.setMaskHeight(m.getMaskHeight());
            mask.setBoundingBox(m.getBoundingBox());

            arrMask.set(touchedFace, mask);
            mGPUImage.mRenderer.saveImg = true;

            glSurfaceView.requestRender();
        }
    }


    /**
     * Runs one tracker update on raw ARGB bytes and turns each slot's landmarks into an ImgFace.
     * When no tracker is alive, findFacesAndAdd runs synchronously; its faces are only read on a
     * later call, since alive was taken before it.
     */
    public ArrayList<ImgFace> processFaceFrame(Bitmap bmp, byte[] bytes, int count) {
        ArrayList<ImgFace> faceArrayList = new ArrayList<>();
        long t0 = System.currentTimeMillis();
        int alive = mTracker.update(bytes, bmp.getWidth(), bmp.getHeight(),
                UlsMultiTracker.ImageDataType.ARGB);
        if (alive < mMaxTrackers) {
            if (alive == 0 && !mbFaceDetectionThreadRunning) {
                mbFaceDetectionThreadRunning = true;
                mTracker.findFacesAndAdd(bytes, bmp.getWidth(), bmp.getHeight(),
                        0, UlsMultiTracker.ImageDataType.ARGB);
                mbFaceDetectionThreadRunning = false;
            }
        }
        // With any tracker alive all mMaxTrackers slots are read; otherwise every slot from alive
        // (here 0) onward is cleared.
        if (alive > 0) {
            for (int k = 0; k < mMaxTrackers; k++) {
                mShape[k] = mTracker.getShape(k);
                mConfidence[k] = mTracker.getConfidence(k);
                float[] xy = mTracker.getTranslationInImage(k);
                if (xy != null) {
                    mPose[k] = new float[6];
                    float[] angles = mTracker.getRotationAngles(k);
                    mPose[k][0] = angles[0];
                    mPose[k][1] = angles[1];
                    mPose[k][2] = angles[2];
                    mPose[k][3] = xy[0];
                    mPose[k][4] = xy[1];
                    mPose[k][5] = mTracker.getScaleInImage(k);
                } else {
                    mPose[k] = null;
                }
                mPoseQuality[k] = mTracker.getPoseQuality(k);
                mGaze[k] = mTracker.getGaze(k);
                mPupils[k] = mTracker.getPupils(k);
            }
        } else {
            for (int k = alive; k < mMaxTrackers; k++) {
                mShape[k] = null;
                mConfidence[k] = null;
                mPose[k] = null;
                mPoseQuality[k] = 0.0f;
                mGaze[k] = null;
                mPupils[k] = null;
            }
        }

        for (int k = 0; k < mShape.length; ++k) {

            if (mShape[k] != null) {


                if (mShape[k].length > 0) {

                    // Coordinates come in x,y pairs, so a shape of 136 floats gives 68 Points,
                    // truncated to int.
                    ArrayList<Point> landmarks = new ArrayList<>(((int) (0.5f * mShape[k].length)));
                    for (int i = 0; i < mShape[k].length; i = i + 2) {
                        landmarks.add(new Point((int) mShape[k][i], (int) mShape[k][i + 1]));
                    }

                    if (landmarks != null) {
                        if (landmarks.size() > 0) {
                            ImgFace face = new ImgFace();
                            // The box comes from landmarks 0, 16 and 8, with its top 100 pixels
                            // above landmark 0.
                            face.setBoundingBox(new MRect(landmarks.get(0).x, landmarks.get(0).y - 100, landmarks.get(16).x, landmarks.get(8).y));
                            face.setLandmarks(landmarks);
                            faceArrayList.add(face);
                        }
                    }
                }
            }
        }

        // The list is returned only when count is 2; any other count gives null.
        if (count != 2)
            faceArrayList = null;

        return faceArrayList;

    }

    /**
     * eraseColor fills every pixel of the mask's bitmap in place, which needs a mutable bitmap.
     */
    private void changeBitmapColor(Mask mask, int color) {
        Bitmap resultBitmap = mask.getMaskBmp();
        resultBitmap.eraseColor(color);
        mask.setMaskBmp(resultBitmap);
    }

    /**
     * Compares each mask's jaw-to-inner-eye-corner spans: left is vertex 39 minus vertex 0, right
     * is vertex 16 minus vertex 42. True when the source differs by at least 0.1 and its wider
     * side is the opposite one to the target's. A source of 0.35 and 0.2 against a target of 0.2
     * and 0.3 gives true.
     */
    boolean doFlipping(Mask src, Mask dst) {

        ArrayList<Vertices> srclist = src.getVertList();
        ArrayList<Vertices> dstlist = dst.getVertList();
        float srcXl = srclist.get(39).getvX() - srclist.get(0).getvX();
        float srcXr = srclist.get(16).getvX() - srclist.get(42).getvX();
        float dstXl = dstlist.get(39).getvX() - dstlist.get(0).getvX();
        float dstXr = dstlist.get(16).getvX() - dstlist.get(42).getvX();

        return (Math.abs(srcXl - srcXr) >= 0.1 && ((srcXl < srcXr && dstXl > dstXr) || (srcXl > srcXr && dstXl < dstXr)));
    }

    @Override
    public void onFaceDetected(ArrayList<Face> pnt) {

    }

    @Override
    public void onFaceRemoved() {

    }


    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                // Opens the mask picker; its chosen files come back to onActivityResult as
                // ADD_MASK.
                case R.id.add:
                    Intent intent = new Intent(GalleryImageFDActivity.this, AddMaskToGallery.class);
                    startActivityForResult(intent, ADD_MASK);
                    break;

                case R.id.back:
                    onBackPressed();
                    break;

                case R.id.gallery:
                    CGGallery.init(GalleryImageFDActivity.this)
                            .setTitle("Change Image")
                            .enableCameraOption(true)
                            .setDefaultPage(CGGallery.CGGalleryPage.WEB_SEARCH)
                            .enableWebSearch(true)
                            .startForResult(FETCH_FROM_GALLERY);
                    break;

                case R.id.next:
                    // The player opens only if VideoPlayerActivity.savedBmp is already set from an
                    // earlier save; the save render is requested afterwards in both cases.
                    if (arrMask != null && arrMask.size() > 0) {
                        if (VideoPlayerActivity.savedBmp != null) {
                            Intent finalScreenIntent = new Intent(GalleryImageFDActivity.this, VideoPlayerActivity.class);
                            finalScreenIntent.putExtra("isImage", true);
                            startActivity(finalScreenIntent);
                        } else {
                            Toast.makeText(GalleryImageFDActivity.this, "Failed Image Processing", Toast.LENGTH_LONG).show();
                        }

                        mGPUImage.mRenderer.saveImg=true;
                        glSurfaceView.requestRender();
                    } else {
                        Toast.makeText(GalleryImageFDActivity.this, "No  faces found.Try Again!!!", Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.help:
                    startActivity(new Intent(GalleryImageFDActivity.this, HelpAutoActivity.class));
                    break;

            }
        }
    };


    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The scale detector sees every event first, so pinches change scaleFactor while taps
            // still select faces.
            detector.onTouchEvent(event);

            // Marks a user touch, so onVerticesLoaded no longer moves the selection back to face
            // 0.
            firstTimeTouched = true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX(0);
                    float y = event.getY(0);
                    boolean isTouched = false;
                    // The first mask whose scaled box contains the touch becomes the selected face
                    // and gets the selection square.
                    for (int i = 0; i < arrMask.size(); i++) {

                        isTouched = checkTouchBounds(x, y, arrMask.get(i).getBoundingBox());
                        if (isTouched) {
                            calculateRectBoundries(arrMask.get(i).getBoundingBox());
                            touchedFace = i;
                            break;

                        }
                    }

                    // A touch outside every face sets the touched flag on the renderer and
                    // overlay, and ACTION_UP clears it.
                    if (!isTouched) {
                        mGPUImage.mRenderer.setTouched(true);
                        imgView.setTouched(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mGPUImage.mRenderer.setTouched(false);
                    imgView.setTouched(false);
                    break;
            }

            glSurfaceView.requestRender();
            imgView.invalidate();

            // Returning true takes the whole gesture, so ACTION_UP for the same touch reaches this
            // listener.
            return true;
        }
    };


    ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Scale factors multiply up over a pinch; two steps of 1.1 give about 1.21.
                    scaleFactor *= detector.getScaleFactor();
                    glSurfaceView.requestLayout();
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {

                }
            };

    @Override
    public void onGifLoaded(GifDrawer gifDrawer, GifProperties gif, boolean has_open_mouth_anim) {

    }

    /**
     * Shows the saved bitmap in the overlay at scale 1, since it already has the view's size, and
     * ends the spinner.
     */
    @Override
    public void redrawGL(){

        if (glSurfaceView != null) {
            glSurfaceView.requestRender();
        }
        imgView.setScaleFactor(1.0f);
        imgView.setImageBitmap(VideoPlayerActivity.savedBmp);
        circular_progress.setVisibility(View.GONE);
    }

    /**
     * True from onCreate until onDestroy; detection callbacks check it before touching views.
     */
    boolean activityLoaded=false;

    @Override
    protected void onDestroy() {
            // The static photo is recycled and cleared so it does not outlive the screen.
            if(gal_bitmap!=null){
                gal_bitmap.recycle();
                gal_bitmap=null;
            }
        // Cleared before super.onDestroy, so any detection result that arrives later skips its
        // view updates.
        activityLoaded=false;
        super.onDestroy();
    }
}
