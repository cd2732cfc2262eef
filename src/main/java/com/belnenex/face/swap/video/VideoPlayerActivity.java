/*
 * Shows the result of a face swap, either a still image or a recorded video, then offers to save,
 * share, zoom, delete or buy ad removal. onCreate picks the mode from the intent and sets the
 * target folder and file name. onResume saves a copy, and the share buttons refuse to act until
 * the shared `saved` flag is true. The folder (`localPath`) plus the file name (`filename`) give
 * the single file that is saved, shared and deleted. The recording at
 * `MediaMuxerWrapper.mOutputPath` is played here and removed in onDestroy, so only the saved copy
 * outlasts the screen.
 */
package com.belnenex.face.swap.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.advert.moreapp.AdvertView;
import com.advert.util.RateApp;
import com.android.vending.MPurchase;
import com.android.vending.PurchaseCallback;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.gallery.GalleryBitmapUtils;
import com.encoder.MediaMuxerWrapper;
import com.evvemex.editor.FirstActivity;
import com.flurry.android.FlurryAgent;
import com.wrapper.PromoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class VideoPlayerActivity extends VideoActivityParent implements PurchaseCallback {

    /**
     * Static bitmap of the image shown in image mode. When the image was not saved before, the
     * caller must fill it before launch, because onCreate only loads it in the already-saved case.
     */
    public static Bitmap savedBmp;
    boolean isImage = false;
    /**
     * `path` starts as the folder shown to the user and, after a first successful save, also holds
     * the file name. `filePath` holds the recording's location in video mode.
     */
    String path, filePath;
    LinearLayout whatsapp, facebook, instagram, deletefinal, more, home;
    /**
     * These codes go into `action_selected`. They also choose the package in isAppAvailable,
     * isAppEnabled and setPackage; the more-options code has no package and opens a chooser.
     */
    public final int ACTION_WHATSAPP = 1, ACTION_INSTAGRAM = 2, ACTION_FACEBOOK = 3, ACTION_SAVE = 4,
            ACTION_MORE = 5;
    private LinearLayout remove_ads;
    /**
     * Stays -1 until a share button calls setsel, and shareimage branches on it.
     */
    int action_selected = -1, action_activity = -1;
    String item;
    AlertDialog alertDialog;
    Intent shareIntent;
    LinearLayout shareContainer, finalimage;
    ImageView imageView;
    Uri fileUri;
    SurfaceView videoSurface;
    VideoControllerView controller;
    FrameLayout frameLayout;
    MediaPlayer player;
    VideoView videoView;
    ImageView back, zoom_in, zoom_out;

    String appLink;

    ShareShot shareshot;
    Bitmap bitmap;
    MediaController mediaController;
    private boolean aBoolean;
    /**
     * The zoom animation now running, or null. zoomImageFromThumb and its collapse handler cancel
     * it before starting another, and the end and cancel listeners clear it.
     */
    private Animator mCurrentAnimator;
    String filename;
    /**
     * Absolute folder on external storage. Joined with `filename`, it names the file written by
     * saveimage, shared by shareimage and removed by the delete button.
     */
    String localPath;
    File cfile;
    ImageView finalimagev;
    MPurchase mPurchase;

    /**
     * Chooses image or video mode from the "isImage" and "isSaved" extras, sets up the views and
     * the purchase helper, and starts playback in video mode. Saving is left to onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // no title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Android refuses a window feature requested after content has been added, so
        // requestFeature has to come before setContentView.
        setContentView(R.layout.activity_video_player);
        super.onCreate(savedInstanceState);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        Log.d("VideoPlayerActivity", "onCreate");
        appLink = "http://link.example/app";

        videoView = findViewById(R.id.videoView);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        shareIntent = new Intent();
        Intent intent = getIntent();
        shareContainer = findViewById(R.id.shareContainer);
        isImage = intent.getBooleanExtra("isImage", false);
        saved = intent.getBooleanExtra("isSaved", false);
        Log.d("Tag", "isImage " + isImage);
        imageView = findViewById(R.id.finalimagev);
        remove_ads = findViewById(R.id.remove_ads);
        remove_ads.setOnClickListener(clicklistener);
        imageView.setOnClickListener(clicklistener);
        frameLayout = findViewById(R.id.videocontianer);
        zoom_in = findViewById(R.id.zoom_button_in);
        zoom_out = findViewById(R.id.zoom_button_out);
        mPurchase = new MPurchase(this, this);
        // Image mode hides the video container and shows the image view with the zoom-in hint.
        if (isImage) {
            imageView.setVisibility(View.VISIBLE);
            zoom_in.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
            if (saved) {
                // An image saved before arrives as a full file path. Putting it all in `localPath`
                // and making `filename` empty keeps `localPath + filename` pointing at that file
                // for sharing and deleting.
                path = getIntent().getStringExtra("path");
                Uri uri = Uri.fromFile(new File(path));
                savedBmp =
                        GalleryBitmapUtils.getPhoto(this, uri, screenWidth);
                localPath = path;
                filename = "";

            } else {
                // For a new image, `path` is the short folder shown on screen and `localPath` is
                // the real folder under external storage. The name is the current time in
                // milliseconds plus ".jpeg".
                path = "/" + getResources().getString(R.string.app_folder) + "/Images/";
                localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        getResources().getString(R.string.app_folder) + "/Images/";
                filename = System.currentTimeMillis() + ".jpeg";


            }
            // `bitmap` is what saveimage compresses, so it has to be set here before onResume
            // runs.
            imageView.setImageBitmap(savedBmp);
            bitmap = savedBmp;
            item = "Image";


        } else {
            // Video mode always writes a new file named the current time in milliseconds plus
            // ".mp4" under the Videos folder. The "isSaved" extra is still read into `saved` in
            // this mode.
            frameLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                    getResources().getString(R.string.app_folder) + "/Videos/";
            filename = System.currentTimeMillis() + ".mp4";
            path = "/" + getResources().getString(R.string.app_folder) + "/Videos/";
            item = "Video";


        }

        whatsapp = findViewById(R.id.whatsapp);
        whatsapp.setOnClickListener(clicklistener);
        facebook = findViewById(R.id.facebook);
        facebook.setOnClickListener(clicklistener);
        instagram = findViewById(R.id.instagram);
        instagram.setOnClickListener(clicklistener);
        deletefinal = findViewById(R.id.delete);
        deletefinal.setOnClickListener(clicklistener);
        more = findViewById(R.id.moreptions);
        more.setOnClickListener(clicklistener);

        // A sharing button is dimmed when its app is missing or disabled. It stays clickable, and
        // tapping it then shows a "not installed" toast.
        if (!(isAppAvailable(ACTION_FACEBOOK) && isAppEnabled(ACTION_FACEBOOK))) {
            facebook.setAlpha(0.4f);

        }
        if (!(isAppAvailable(ACTION_INSTAGRAM) && isAppEnabled(ACTION_INSTAGRAM))) {
            instagram.setAlpha(0.4f);

        }
        if (!(isAppAvailable(ACTION_WHATSAPP) && isAppEnabled(ACTION_WHATSAPP))) {
            whatsapp.setAlpha(0.4f);

        }
        // The rating prompt appears only when preferences show no rating and it has not been shown
        // in this process. The inherited `count` must also equal 2.
        if (!isRated() && rateDialogShown == false && count == 2) {
            showRateDialog();
        }


        shareshot = new ShareShot(VideoPlayerActivity.this);
        findViewById(R.id.back).setOnClickListener(clicklistener);

        // Play the recorded video
        if (!isImage) {
            // Plays the fresh recording straight from the muxer's output file, not from the copy
            // that saveimage makes later.
            filePath = MediaMuxerWrapper.mOutputPath;
            File file = new File(filePath);
            fileUri = Uri.fromFile(file);
            Log.d("Tag", "Uri " + fileUri);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(fileUri);
            videoView.requestFocus();
            videoView.start();
        }
    }

    /**
     * Deletes the file if it exists, then asks the media scanner to update the gallery. The
     * success toast and the return to the previous screen happen even when no file was there.
     */
    public void deleteFileFromPath(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            callBroadCast(file);
        }
        Toast.makeText(this, "File successfully deleted.", Toast.LENGTH_SHORT).show();
        onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The scroll is posted to the view's queue so it runs after the pending layout. A scroll
        // made before layout would find no content height to move through.
        final ScrollView scrollView = findViewById(R.id.scroller);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }


    /**
     * Static, so it lasts as long as the process. The prompt is offered at most once per process,
     * even if "not now" is chosen.
     */
    public static boolean rateDialogShown = false;

    /**
     * Builds the rating dialog from a custom layout. "Rate" opens the store page, and both "rate"
     * and "dislike" store the rated flag so the prompt stops. "Not now" stores nothing, so a later
     * process may ask again.
     */
    public void showRateDialog() {
        rateDialogShown = true;
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(VideoPlayerActivity.this, R.style.CustomDialog);
        View dialogLVview = getLayoutInflater().inflate(R.layout.ratelayout, null);
        alertDialogBuilder.setView(dialogLVview);
        final Dialog alertDialog = alertDialogBuilder.create();

        dialogLVview.findViewById(R.id.rate_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateApp.showRatePage(VideoPlayerActivity.this);
                FlurryAgent.logEvent("rate_now");
                rate(true);
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        dialogLVview.findViewById(R.id.rate_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("rate_notnow");
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        dialogLVview.findViewById(R.id.rate_dislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("rate_dislike");
                rate(true);
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });

        ((AdvertView) dialogLVview.findViewById(R.id.ratetitlebg)).setmAspectRatioWidth(640);
        ((AdvertView) dialogLVview.findViewById(R.id.ratetitlebg)).setmAspectRatioHeight(250);

        // Showing a dialog while the activity is finishing would use a window that is being torn
        // down, so the show is skipped in that case.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Writes the flag to this activity's own preferences file and uses commit, which writes
     * synchronously before returning.
     */
    void rate(boolean rate) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("rated", rate);
        editor.commit();
    }

    /**
     * Reads the same activity-scoped preference that rate writes, and gives false when it was
     * never set.
     */
    boolean isRated() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        boolean rated = sharedPref.getBoolean("rated", false);
        return rated;
    }


    /**
     * One listener serves every button. Each share case records its target with setsel first,
     * because isAppAvailable, isAppEnabled and shareimage all read `action_selected`.
     */
    View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean installed;
            switch (v.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;

                case R.id.remove_ads:
                    // The billing helper can be null, for example before it is ready. The tap is
                    // then ignored, and a completed purchase reaches updateUI.
                    if(mPurchase.inAppBilling != null) {
                        mPurchase.inAppBilling.onUpgradeAppButtonClicked(v, MPurchase.PurchaseItems.removead, true);
                    }
                    break;
                case R.id.delete: {
                    new AlertDialog.Builder(VideoPlayerActivity.this, R.style.MyAlertDialogStyle)
                            .setTitle("Alert")
                            .setMessage("Do you to delete this " + item + " ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Deletes the same file that saveimage wrote: the timestamped
                                    // file in new sessions, or the passed-in path when the image
                                    // was already saved.
                                    deleteFileFromPath(localPath + filename);
                                }

                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
                // A tap on the image swaps the zoom hints and runs the expand animation. Tapping
                // the expanded copy reverses it.
                case R.id.finalimagev:
                    zoom_in.setVisibility(View.GONE);
                    zoom_out.setVisibility(View.VISIBLE);
                    zoomImageFromThumb(imageView, savedBmp);

                    break;

                case R.id.whatsapp:
                    setsel(ACTION_WHATSAPP);
                    // Checks both that the package exists and that it is enabled. A disabled app
                    // counts the same as a missing one.
                    installed = isAppAvailable(action_selected);
                    if (installed && isAppEnabled(action_selected)) {
                        shareimage();
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, "WhatsApp has not been Installed", Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.instagram:
                    setsel(ACTION_INSTAGRAM);
                    installed = isAppAvailable(action_selected);
                    if (installed && isAppEnabled(action_selected)) {
                        shareimage();

                    } else {
                        Toast.makeText(VideoPlayerActivity.this, "INSTAGRAM has not been Installed", Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.facebook:
                    setsel(ACTION_FACEBOOK);
                    installed = isAppAvailable(action_selected);
                    if (installed && isAppEnabled(action_selected)) {
                        shareimage();
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, "Facebook has not been Installed", Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                // "More" skips the install check because it targets no package and lets the system
                // chooser list the apps.
                case R.id.moreptions:
                    setsel(ACTION_MORE);
                    shareimage();
                    break;


            }

        }
    };

    /**
     * The button listeners dismiss the `alertDialog` field, which create() assigns before show().
     * A dialog can therefore only be dismissed once this assignment has happened.
     */
    public void showDefaultDialogBox(final String path) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VideoPlayerActivity.this);
        alertDialogBuilder
                .setMessage("All selected video's will b permanetly removed from the phone.\n" +
                        "Do you really want to delete_swap ?");

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteFile(path);
                alertDialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Copies with one channel transfer covering the source's whole size. FileOutputStream
     * truncates or creates `dst`, and try-with-resources closes both streams even when the
     * transfer throws.
     */
    public void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }


    /**
     * Returning false tells the framework that touches reaching the activity itself are not used.
     * Views still get their own touches.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    /**
     * Saves on each resume until one save works, then only shows the path. A failed save, such as
     * unmounted storage, is retried on the next resume.
     */
    protected void onResume() {
        super.onResume();
        TextView tv = findViewById(R.id.pathtext);
        if (!saved) {
            saveimage(true);
            // On success the text joins the display folder and the file name. The folder already
            // starts with "/", so the shown text has two slashes after the colon.
            tv.setText(saved ? "Saved Path:/" + path + filename : item + " not saved");
            // Adding the file name here means later resumes, which take the else branch, show the
            // full file and not just the folder.
            if (saved) path = path + filename;
        } else {
            // Cuts the text shown to start at the first "Face". For example
            // "/storage/x/FaceApp/Images/a.jpeg" becomes "FaceApp/Images/a.jpeg". With no match
            // indexOf gives -1, substring throws, and the catch shows the whole path.
            int pos = path.indexOf("Face");
            String shownPath = null;
            try {
                shownPath = path.substring(pos);
            } catch (Exception e) {
                shownPath = path;
            }
            tv.setText("Saved Path:/" + shownPath);
        }

    }

    /**
     * Tells the system media store about a changed file so galleries reflect it. On API 14 and
     * above only that path is scanned; older versions get a media-mounted broadcast for all
     * external storage.
     */
    public void callBroadCast(File pictureFile) {
        if (Build.VERSION.SDK_INT >= 14) {
            Log.e("-->", " >= 14");
            MediaScannerConnection.scanFile(this, new String[]{pictureFile.getAbsolutePath()
                    .toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.e("ExternalStorage", "Scanned " + path + ":");
                    Log.e("ExternalStorage", "-> uri=" + uri);
                }
            });
        } else {
            Log.e("-->", " < 14");
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +
                    Environment.getExternalStorageDirectory())));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }


    private void setsel(int sel) {
        action_selected = sel;
    }


    /**
     * Builds a send intent with the app's subject, a message plus link, and the saved file as its
     * stream, typed image or video by mode. Direct shares are pinned to one package and close this
     * screen. "More" opens a chooser and keeps the screen open.
     */
    private void shareimage() {

        // Sharing needs a file on disk, and `saved` is only true after saveimage wrote one or the
        // caller said it was saved already.
        if (!saved) {
            Toast.makeText(this, item + " not saved", Toast.LENGTH_SHORT).show();
            return;
        }
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title));
        String textShare = getString(R.string.message) + " " + getString(R.string.app_name) + "\n" + appLink;


        shareIntent.putExtra(Intent.EXTRA_TEXT, textShare);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localPath + filename)));
        shareIntent.setType(isImage ? "image/*" : "video/*");
        // `shareIntent` is one field reused across taps. Only direct shares set a package, so for
        // the chooser the package is not set here.
        if (action_selected != ACTION_MORE)
            setPackage();
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (action_selected == ACTION_MORE) {
            startActivity(Intent.createChooser(shareIntent, "send"));
        } else {
            startActivity(shareIntent);
            finish();
        }
    }

    /**
     * Looks up the package for the share code and reads its enabled flag. A missing package throws
     * NameNotFoundException, which leaves the result false.
     */
    boolean isAppEnabled(int app) {
        String packagename = "";
        boolean enabled = false;
        switch (app) {
            case ACTION_WHATSAPP:
                packagename = "com.whatsapp";
                break;
            case ACTION_INSTAGRAM:
                packagename = "com.instagram.android";
                break;
            case ACTION_FACEBOOK:
                packagename = "com.facebook.katana";
                break;
        }
        try {
            enabled = getPackageManager().getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Reports whether the package manager knows the package for the code. Not installed gives
     * NameNotFoundException and therefore false.
     */
    public boolean isAppAvailable(int app) {
        String packagename = null;
        try {
            switch (app) {
                case ACTION_WHATSAPP:
                    packagename = "com.whatsapp";
                    break;
                case ACTION_INSTAGRAM:
                    packagename = "com.instagram.android";
                    break;
                case ACTION_FACEBOOK:
                    packagename = "com.facebook.katana";
                    break;
            }
            ApplicationInfo info =
                    getPackageManager()
                            .getApplicationInfo(packagename, 0);
            boolean available = false;
            if (info != null) {
                available = true;
            }
            return available;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True once a copy is on disk, either from saveimage or from the "isSaved" extra. shareimage
     * and onResume both depend on it.
     */
    boolean saved = false;

    /**
     * Writes the current result into `localPath + filename` only when external storage is mounted;
     * otherwise `saved` stays false. Images are JPEG-compressed from `bitmap`, and videos are
     * copied from the muxer's output file. Any failure is caught and logged, leaving `saved` false
     * for the next resume to retry.
     */
    public void saveimage(Boolean b) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            // The folder may not exist on first use, and FileOutputStream will not create missing
            // parent folders.
            File file = new File(localPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (isImage) {
                try {
                    File imgFile = new File(localPath + filename);
                    Log.d("VideoPlayerActivity", "image path: " + imgFile.getAbsolutePath());
                    FileOutputStream outStream = new FileOutputStream(localPath + filename);
                    try {
                        // Quality 100 is the maximum JPEG quality setting. compress reports a
                        // failed write (e.g. a full disk) by returning false.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream))
                            throw new IOException("Could not write " + imgFile);
                        outStream.flush();
                    } finally {
                        // Closing in finally releases the file handle even when compress fails and
                        // the IOException is thrown.
                        outStream.close();
                    }
                    // `saved` is set only after the write and close succeeded. If compress throws,
                    // the catch blocks run and the flag stays false.
                    scanNewImageAdded();
                    saved = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Copies and does not move, so the recording file stays in place for playback
                // until onDestroy deletes it.
                File recVideo = new File(localPath + filename);
                try {
                    copy(new File(MediaMuxerWrapper.mOutputPath), recVideo);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Starts a one-off scanner client for the new JPEG and shows a toast when the scan ends. The
     * client is not stored anywhere. Its steps run in order: connect, scan on connect, disconnect
     * on completion.
     */
    private void scanNewImageAdded() {
        new MediaScannerConnection.MediaScannerConnectionClient() {
                    // The connection is created in a field initializer with the client itself as
                    // callback, so it exists before the initializer block below calls connect.
                    private MediaScannerConnection con = new MediaScannerConnection(
                            getApplicationContext(), this);

                    {
                        con.connect();
                    }

                    @Override
                    public void onMediaScannerConnected() {
                        // The scan can only be asked for once the service is connected, which is
                        // why it is done in this callback and not right after connect.
                        con.scanFile(localPath + filename, "image/jpeg");
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        con.disconnect();
                        // The toast is posted to the main looper so it is shown from the UI
                        // thread, whatever thread delivers the scan callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(VideoPlayerActivity.this, "Image saved to Gallery", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                };

    }


    /**
     * Frees the shared source bitmap held statically by FirstActivity and deletes the muxer's
     * recording. Any saved copy under `localPath` remains.
     */
    @Override
    protected void onDestroy() {
        if (FirstActivity.fetchedImage != null) {
            FirstActivity.fetchedImage.recycle();
            FirstActivity.fetchedImage = null;
        }
        File file = new File(MediaMuxerWrapper.mOutputPath);
        if (file.exists()) {
            file.delete();
        }
        super.onDestroy();
        Log.d("Tag", "Video,onDestory");
    }

    /**
     * Pins the send intent to WhatsApp, Instagram or Facebook according to `action_selected`. For
     * any other value the intent keeps whatever package it already had.
     */
    private void setPackage() {
        switch (action_selected) {
            case ACTION_WHATSAPP:
                shareIntent.setPackage("com.whatsapp");

                break;
            case ACTION_INSTAGRAM:
                shareIntent.setPackage("com.instagram.android");
                break;

            case ACTION_FACEBOOK:
                shareIntent.setPackage("com.facebook.katana");
                break;
        }

    }

    /**
     * Recycles FirstActivity's static bitmap and clears the reference before leaving, so later
     * code finds null and not a recycled bitmap.
     */
    @Override
    public void onBackPressed() {
        if (FirstActivity.fetchedImage != null) {
            FirstActivity.fetchedImage.recycle();
            FirstActivity.fetchedImage = null;
        }
        super.onBackPressed();
        Log.d("Tag", "Video,onBackPressed");
    }

    /**
     * Grows a copy of the thumbnail from its on-screen spot to fill `container_show`, and shrinks
     * it back when tapped. Both bounds are taken relative to the container, and the start box is
     * widened or heightened to the final aspect ratio so one uniform scale fits.
     */
    private void zoomImageFromThumb(final View thumbView, Bitmap bitmap) {

        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        final ImageView expandedImageView = findViewById(R.id.expanded_image);
        expandedImageView.setImageBitmap(bitmap);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        thumbView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.container_show)
                .getGlobalVisibleRect(finalBounds, globalOffset);
        // Global rects are moved into the container's frame, because the animated X and Y values
        // are relative to the expanded view's parent.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // Example: a 100x200 thumbnail going to 400x400. The final ratio 1.0 is larger than 0.5,
        // so startScale is 200/400 = 0.5 and startWidth is 200. deltaWidth is (200-100)/2 = 50, so
        // the start box grows 50 px on each side to 200x200.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            // Compound assignment to the int fields narrows the float delta, so fractional pixels
            // are dropped.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is made invisible while the expanded copy takes its place. The collapse
        // handlers restore its alpha.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);

        // With the pivot at the top-left corner, scaling keeps that corner at the animated X/Y.
        // Start and end bounds then match exactly.
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedImageView, View.X,
                startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored so a second tap, or the collapse, can cancel this animation before it finishes.
        mCurrentAnimator = set;

        // The lambda-free inner class needs a final copy of the computed scale to reuse in the
        // reverse animation.
        final float startScaleFinal = startScale;

        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }
                zoom_in.setVisibility(View.VISIBLE);
                zoom_out.setVisibility(View.GONE);
                AnimatorSet set = new AnimatorSet();
                // Single-value ofFloat animates from the view's current values back to the start
                // box. A collapse that interrupts an expand therefore goes back smoothly from
                // where it stopped.
                set.play(ObjectAnimator
                        .ofFloat(expandedImageView, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView,
                                        View.Y, startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView,
                                        View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView,
                                        View.SCALE_Y, startScaleFinal));
                set.setDuration(500);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The same cleanup runs on end and on cancel, so the thumbnail reappears
                        // even when a new animation interrupts this one.
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }

    /**
     * Purchase callback. For ad removal it hides the remove-ads button and both ad areas on this
     * screen.
     */
    @Override
    public void updateUI(MPurchase.PurchaseItems item) {
        switch (item) {
            case removead:
                if (remove_ads != null)
                    remove_ads.setVisibility(View.GONE);
                Log.d("OptScreenActivity", "Remove all ads");
                findViewById(R.id.adContainer).setVisibility(View.GONE);
                findViewById(R.id.advert_icongroup).setVisibility(View.GONE);
                // Also sets the static flag on PromoActivity, which that class can read outside
                // this screen.
                PromoActivity.removeAd = true;

                break;
            default:
                break;
        }
    }
}
