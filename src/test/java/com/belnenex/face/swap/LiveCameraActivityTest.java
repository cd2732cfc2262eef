/*
 * Exercises LiveCameraActivity under Robolectric with two shadow cameras, a reported GL ES version
 * and a cached thumbnail for every filter, and with the rule's content server behind the server
 * categories. Each test opens the screen through start or a theme intent. It then drives the
 * screen through the fields it exposes: the tabs in viewPager, the item strip in
 * horizontal_recycler_view, the filter gallery, touches on glSurfaceView and the camera buttons.
 * Because most steps run in background tasks, the tests either idle the main looper briefly with
 * settle or poll with ContentServerRule.waitFor. Some steps change the AsyncTask executor to run
 * tasks inline or hold them, then restore it with null.
 */
package com.belnenex.face.swap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.face.swap.utils.CameraHelper;
import com.belnenex.face.swap.utils.GPUImageFilterTools;

import com.belnenex.face.swap.filters.FilterHelper;
import com.belnenex.face.swap.filters.GPUImageBulgeDistortionFilter;
import com.belnenex.face.swap.png2gif.GifDrawer;
import com.belnenex.face.swap.store.ApplyThemeActivity;
import com.belnenex.face.swap.store.ThemeAdapter;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.quamelor.Face;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveCameraActivityTest {
    /**
     * Serves the category listings and files, and its proxy selector sends the app's server URL to
     * it.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Set by start, or by tests that build the activity from their own intent; every helper below
     * works on it.
     */
    private LiveCameraActivity activity;

    @Before
    public void cameras() {
        // Camera 0 faces back and camera 1 faces front, which is what
        // theMirrorFollowsTheCameraOpen relies on.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion stores the major version in the upper 16 bits, so 0x20000 reports OpenGL
        // ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // Filter thumbnails come from the cache (GPUImage renders them through EGL, which is not here).
        CacheLoader cache = ((FaceSwapApplication) app).getCacheLoader();
        // The count is 19 plus one for each entry in the filter list, with one cached thumbnail
        // under each of the keys filter0, filter1 and so on.
        int filters = 19 + GPUImageFilterTools.getFilterList(app, null).filters.size();
        for (int i = 0; i < filters; i++) {
            // The tests never look at the thumbnails, so a blank 4 by 4 bitmap is enough for each
            // key to be found.
            cache.addBitmapToCache("filter" + i, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
    }

    private LiveCameraActivity start() {
        activity = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
        // Runs whatever setup queued, over 50 ms of looper time.
        settle();
        return activity;
    }

    private void settle() {
        // idleFor advances the paused main looper's clock by 50 ms and runs everything that falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void selectTab(String title) throws Exception {
        // The list is emptied first, so a wait on its size counts only the new tab's items and no
        // leftovers.
        activity.itemlist.clear();
        // Tabs are chosen by title, so the order in tabtitles does not matter to callers.
        activity.viewPager.setCurrentItem(activity.tabtitles.indexOf(title));
        settle();
    }

    private ArrayList<String> listed() {
        ArrayList<String> names = new ArrayList<>();
        // The names come out in strip order, and the assertions compare their text, such as [frog,
        // panda, tiger].
        for (RowItem item : activity.itemlist) names.add(item.name_no_ext);
        return names;
    }

    private void tapItem(int position) {
        // Settling first lets the recycler lay out and bind a holder for the position, since
        // findViewHolderForAdapterPosition gives null for one not yet bound.
        settle();
        HorizontalAdapter.MyViewHolder holder = (HorizontalAdapter.MyViewHolder)
                activity.horizontal_recycler_view.findViewHolderForAdapterPosition(position);
        holder.thumb.performClick();
    }

    private void doubleTapPreview() {
        long t = SystemClock.uptimeMillis();
        // Two down-and-up pairs, each 50 ms long and 100 ms apart, at the same point. That fits
        // inside the double-tap timeout.
        int[][] events = {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}};
        for (int[] e : events) {
            // Every event keeps t as its down time, and its event time is t plus its offset.
            MotionEvent ev = MotionEvent.obtain(t, t + e[0], e[1], 100, 100, 0);
            activity.glSurfaceView.dispatchTouchEvent(ev);
        }
    }

    @Test
    public void masksAreListedLoadedAndKeptAsFavourites() throws Exception {
        start();
        // The first tab is custom, and the first server category, Animal, follows it.
        assertEquals("custom", activity.tabtitles.get(0));
        assertEquals("Animal", activity.tabtitles.get(1));
        selectTab("Face");
        // The Face tab lists a single bundled mask.
        ContentServerRule.waitFor(() -> activity.itemlist.size() == 1);
        assertEquals("[plainface]", listed().toString());

        tapItem(0);
        ContentServerRule.waitFor(() -> activity.mask != null);
        // A bundled mask is loaded by its path in the assets.
        assertEquals("face/plainface.png", activity.mask.getMaskPath());
        assertEquals(View.VISIBLE, activity.like.getVisibility());

        doubleTapPreview();
        // The double tap marks the mask as a favourite and swaps the like button for the dislike
        // button.
        assertTrue(activity.sharedUtil.islike("face/plainface.png"));
        assertEquals(View.VISIBLE, activity.dislike.getVisibility());
        selectTab("Favourite");
        ContentServerRule.waitFor(() -> activity.itemlist.size() == 1);
        assertEquals("[plainface]", listed().toString());
        // Dislike and like on the Favourite tab list it anew, each favourite once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.dislike.performClick();
        activity.like.performClick();
        settle();
        // Passing null brings back the normal executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals("[plainface]", listed().toString());

        activity.dislike.performClick();
        assertFalse(activity.sharedUtil.islike("face/plainface.png"));
        selectTab("Face");
        // Switching away and back lists the Favourite tab again; it is now empty, so noElement
        // shows.
        selectTab("Favourite");
        assertEquals(View.VISIBLE, activity.noElement.getVisibility());

        // An animation's mask picked on the Local or Favourite tab (category "animation") leaves
        // like and dislike on the animation.
        LiveCameraActivity.assetType = "animation";
        // With assetType set to animation and a GifDrawer on the renderer, loading the mask's
        // vertices must leave isGIF true.
        activity.mGPUImage.mRenderer.gifDrawer = new GifDrawer(activity);
        activity.onVerticesLoaded(activity.mask);
        assertTrue(activity.isGIF);
    }

    @Test
    public void serverItemsAreListedUntilDownloadedThenComeFromTheDevice() throws Exception {
        start();
        // The Animal tab, which is open after start, lists three items from the server.
        ContentServerRule.waitFor(() -> activity.itemlist.size() == 3);
        assertEquals("[frog, panda, tiger]", listed().toString());
        RowItem frog = activity.itemlist.get(0);
        // Server items start out not downloaded, so the first tap downloads the item instead of
        // loading it.
        assertTrue(frog.fromServer && !frog.isDownloaded);
        tapItem(0);
        // The test watches this toast to learn that the download has finished.
        ContentServerRule.waitFor(() -> "Download Complete :)".equals(ShadowToast.getTextOfLatestToast()));

        selectTab("Face");
        // Listing the tab again reads frog from the device, while panda and tiger stay on the
        // server.
        selectTab("Animal");
        ContentServerRule.waitFor(() -> activity.itemlist.size() == 3);
        assertEquals("[frog, panda, tiger]", listed().toString());
        frog = activity.itemlist.get(0);
        assertTrue(frog.isDownloaded);
        assertTrue(frog.path, new File(frog.path).isFile());
        assertFalse(activity.itemlist.get(1).isDownloaded);
        tapItem(0);
        ContentServerRule.waitFor(() -> activity.mask != null);
        // The second tap loads the mask from the local .animal folder.
        assertTrue(activity.mask.getMaskPath().endsWith("/.animal/frog.png"));
    }

    /**
     * getDeclaredField does not search superclasses, so c must be the class that declares the
     * field.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private GPUImageFilter applied() throws Exception {
        // mFilter is the filter currently applied to the preview.
        return (GPUImageFilter) field(activity, LiveCameraActivity.class, "mFilter");
    }

    /** Tells filters apart: the looks of FilterHelper share one class but not their shader. */
    private static String look(GPUImageFilter filter) throws Exception {
        // The class name followed by the fragment shader source, so two filters count as equal
        // only when both parts match.
        return filter.getClass().getName() + field(filter, GPUImageFilter.class, "fragmentShader");
    }

    private void pickFilter(int position) {
        // Passes the position as both the position and the id, with a null view.
        activity.gallery.performItemClick(null, position, position);
    }

    private void resume() {
        // Pauses and resumes the camera as the activity lifecycle would; the chosen filter has to
        // be applied again afterwards.
        activity.mCamera.onPause();
        activity.mCamera.onResume();
    }

    @Test
    public void filtersApplyShowTheirNameAndSurviveResume() throws Exception {
        start();
        activity.findViewById(R.id.filter).performClick();
        assertEquals(View.VISIBLE, activity.rel_filter.getVisibility());

        // Gallery position 2 shows Amaro and gives the same look as FilterHelper.getFilter with 1.
        pickFilter(2);
        assertEquals("Amaro", activity.font.getText().toString());
        String amaro = look(applied());
        assertEquals(look(FilterHelper.getFilter(activity, 1)), amaro);
        // Amaro has no strength to set, so the seek bar is hidden.
        assertEquals(View.INVISIBLE, activity.filterSeek.getVisibility());
        resume();
        assertEquals(amaro, look(applied()));

        pickFilter(1);
        assertEquals("Beautify", activity.font.getText().toString());
        // Beautify, at position 1, is a group of filters.
        assertTrue(applied() instanceof GPUImageFilterGroup);

        // Position 20 shows the name of entry 1 in fl.filters. That filter has a strength, so the
        // seek bar appears.
        pickFilter(20);
        assertEquals(activity.fl.filters.get(1).toString(), activity.font.getText().toString());
        String tool = look(applied());
        assertEquals(View.VISIBLE, activity.filterSeek.getVisibility());
        resume();
        // Resuming twice shows the tool filter also survives repeated resumes.
        resume();
        assertEquals(tool, look(applied()));

        // A swipe over half the preview's width adds 50 to the strength of 40.
        long t = SystemClock.uptimeMillis();
        // The swipe starts at x 10 and moves right by exactly half the screen width.
        float half = activity.screenWidth / 2f;
        activity.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        activity.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10 + half, 100, 0));
        assertEquals(90, activity.filterSeek.getProgress());
        // The progress label shows the same value followed by a percent sign.
        assertEquals("90%", activity.progressValue.getText().toString());
    }

    private float[] center(GPUImageBulgeDistortionFilter bulge) throws Exception {
        // center and radius are declared on the superclass of the bulge filter, which is why
        // getSuperclass is used.
        PointF p = (PointF) field(bulge, bulge.getClass().getSuperclass(), "center");
        return new float[]{p.x, p.y};
    }

    private float radius(GPUImageBulgeDistortionFilter bulge) throws Exception {
        return (Float) field(bulge, bulge.getClass().getSuperclass(), "radius");
    }

    /** Where setBulgeEffectOnVertex puts landmark i. */
    private float[] onScreen(float[] v, int i) {
        // x is scaled by the preview height and y by its width, and y is flipped. For example,
        // with rx 1 and v[i] at half the height, x is (1 + 1 - 1) / 2 = 0.5, the middle of the
        // screen.
        float rx = activity.mGPUImage.mRenderer.ratioX, ry = activity.mGPUImage.mRenderer.ratioY;
        Camera.Size size = activity.mGPUImage.mRenderer.previewSize;
        return new float[]{(rx + 2 * v[i] / size.height - 1) / (2 * rx), (ry - (2 * v[i + 1] / size.width - 1)) / (2 * ry)};
    }

    @Test
    public void distortPresetsFollowTheTrackedFace() throws Exception {
        start();
        selectTab("distort");
        // The distort tab lists 20 presets.
        ContentServerRule.waitFor(() -> activity.itemlist.size() == 20);
        // bulge3 belongs to the distort filter group.
        assertTrue(activity.distortFilter.getFilters().contains(activity.bulge3));
        tapItem(3);
        // The tapped position is stored in the static clickedIndex.
        assertEquals(3, LiveCameraActivity.clickedIndex);

        // 132 floats make 66 (x, y) pairs, with x = 100 + 3i and y = 200 + 2i for even i, so no
        // two points are equal; index 66, for example, gives (298, 332).
        float[] v = new float[132];
        for (int i = 0; i < v.length; i += 2) {
            v[i] = 100 + 3 * i;
            v[i + 1] = 200 + 2 * i;
        }
        ArrayList<Face> faces = new ArrayList<>();
        faces.add(new Face(new CameraToGLMapping(v, new float[]{150, 300, 360, 300})));
        activity.onFaceDetected(faces);
        // Each bulge follows one point: bulge3 the pair at index 66, bulge1 the pair at 90 and
        // bulge2 the pair at 72.
        assertArrayEquals(onScreen(v, 66), center(activity.bulge3), 1e-5f);
        assertArrayEquals(onScreen(v, 90), center(activity.bulge1), 1e-5f);
        assertArrayEquals(onScreen(v, 72), center(activity.bulge2), 1e-5f);
        // The expected radius is 2 * 210 / 2100 = 0.2.
        assertEquals(2f * 210 / 2100, radius(activity.bulge2), 1e-6);
        assertEquals(0.5f, (Float) field(activity.bulge2, GPUImageBulgeDistortionFilter.class, "aspectRatio"), 0);

        // After preset 13 is chosen with no faces and the face is then lost, all three radii must
        // be zero.
        activity.setDistortSelected(13, new ArrayList<Face>());
        activity.onFaceRemoved();
        assertEquals(0f, radius(activity.bulge1) + radius(activity.bulge2) + radius(activity.bulge3), 0);
    }

    private void pickPhoto() throws Exception {
        // Item 0 of the custom tab opens a dialog, and its positive button starts a picker for a
        // result.
        tapItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(activity.getCacheDir(), "photo.png");
        // The bundled plainface mask serves as the photo.
        java.nio.file.Files.copy(new File("src/main/assets/face/plainface.png").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Intent result = new Intent().putExtra("data", new String[]{photo.getPath()}).putExtra("idValue", new boolean[]{false});
        // Hands the result to the activity as if the picker had returned it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private void surface(boolean on) {
        LiveCameraRenderTest.surface(activity, on);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoWithAFaceBecomesAListedMask() throws Exception {
        start();
        // The renderer draws the gallery mask template off screen once it has a surface.
        surface(true);
        // galleryMask is private, so it is read by reflection until it has been set.
        ContentServerRule.waitFor(() -> field(activity, LiveCameraActivity.class, "galleryMask") != null);
        surface(false);
        selectTab("custom");
        ContentServerRule.waitFor(() -> activity.itemlist.size() == 1);
        pickPhoto();
        // Before the tracker has been activated, no face is found in the photo.
        assertEquals("No face found!!!", ShadowToast.getTextOfLatestToast());

        ((FaceSwapApplication) activity.getApplication()).getCgFaceTracker().getmTracker().initialise();
        // After activation the same photo yields a face, and exactly one thumbnail is saved under
        // f_gallery/thumb.
        pickPhoto();
        File custom = activity.f_gallery;
        String[] thumbs = new File(custom, "thumb").list();
        assertEquals(1, thumbs.length);
        // The thumbnail's name without .png also names the mask file and the coordinates file.
        String name = thumbs[0].replace(".png", "");
        // The strip grows from the single picker entry to two items.
        ContentServerRule.waitFor(() -> activity.itemlist.size() == 2);
        // Then it draws the photo's face on the template, and the new mask is saved and loaded.
        surface(true);
        ContentServerRule.waitFor(() -> activity.mask != null && activity.mask.getMaskPath().endsWith(name + ".png"));
        surface(false);
        // The mask is saved as name.png in f_gallery with name.txt beside it, and the strip's
        // selection is the new item.
        assertEquals(new File(custom, name + ".png").getPath(), activity.mask.getMaskPath());
        assertTrue(new File(custom, name + ".txt").isFile());
        assertEquals(name, activity.itemlist.get(LiveCameraActivity.clickedIndex).name_no_ext);

        // A second photo, made while the strip reloads (its tasks held): its own mask is put on.
        ArrayList<Runnable> held = new ArrayList<>();
        // Tasks started from now on are collected instead of run, so the strip stays halfway
        // through reloading while the second mask is made.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pickPhoto();
        ArrayList<String> names = new ArrayList<>(java.util.Arrays.asList(new File(custom, "thumb").list()));
        // The second mask's thumbnail is the one that was not there before.
        names.remove(thumbs[0]);
        String second = names.get(0).replace(".png", "");
        surface(true);
        ContentServerRule.waitFor(() -> new File(custom, second + ".png").isFile());
        surface(false);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks then run on the normal pool, and the mask on screen must still end up
        // being the second one.
        for (Runnable task : held) android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        ContentServerRule.waitFor(() -> activity.mask.getMaskPath().endsWith(second + ".png"));
    }

    @Test
    public void aThemeOpensTheCameraWithItsAnimations() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A theme intent naming this app's own package, sent as if from the main screen.
        Intent theme = new Intent().putExtra(ThemeAdapter.BELNENEX_FS_PACKAGE_NAME, app.getPackageName()).putExtra("FromMain", true);
        ApplyThemeActivity apply = Robolectric.buildActivity(ApplyThemeActivity.class, theme).create().get();
        // Merely creating ApplyThemeActivity starts the camera screen and passes on the package as
        // THEME_PACKAGE along with the FromMain flag.
        Intent camera = shadowOf(apply).getNextStartedActivity();
        assertEquals(LiveCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(app.getPackageName(), camera.getStringExtra(LiveCameraActivity.THEME_PACKAGE));
        assertTrue(camera.getBooleanExtra("FromMain", false));

        activity = Robolectric.buildActivity(LiveCameraActivity.class, camera).setup().get();
        // Robolectric lists an asset folder with the files of its subfolders, so only where the
        // items come from is checked: the theme's animation folder.
        ContentServerRule.waitFor(() -> !activity.itemlist.isEmpty());
        for (RowItem item : activity.itemlist) {
            // Every item must come from the theme's halo animation folder and belong to the
            // Animation category; a failure shows the path.
            assertTrue(item.path, item.path.startsWith("animation/halo") && "Animation".equals(item.category));
        }
        // When a theme is given, the tabs are hidden.
        assertEquals(View.GONE, activity.tabs.getVisibility());
    }

    /** Lists the "animation" and "face" asset folders with an IOException. */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class UnreadableFolders extends ShadowArscAssetManager14 {
        /**
         * Only applies from API 34 on, as minSdk says, and any other path goes to Robolectric's
         * usual listing.
         */
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            if (path.equals("animation") || path.equals("face"))
                throw new IOException(path + " unreadable");
            return ShadowArscAssetManager10.nativeList(ptr, path);
        }
    }

    @Test
    @Config(shadows = UnreadableFolders.class)
    public void foldersThatCannotBeListedAreToldOnTheScreen() throws Exception {
        // Only THEME_PACKAGE is set, without FromMain.
        Intent theme = new Intent().putExtra(LiveCameraActivity.THEME_PACKAGE, RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(LiveCameraActivity.class, theme).setup().get();
        // The IOException's message reaches the screen as a toast.
        ContentServerRule.waitFor(() -> "animation unreadable".equals(ShadowToast.getTextOfLatestToast()));
        // The failed listing leaves the strip empty.
        assertTrue(activity.itemlist.isEmpty());

        // The Local tab lists the bundled masks and animations alike.
        start();
        // Cleared so the checks below see only the toasts from the Local tab.
        ShadowToast.reset();
        selectTab("Local");
        // The Local tab lists both folders and shows the failure of each.
        ContentServerRule.waitFor(() -> ShadowToast.showedToast("face unreadable") && ShadowToast.showedToast("animation unreadable"));
    }

    @Test
    public void theMirrorFollowsTheCameraOpen() {
        start();
        // Camera 1, the front one, opens first; the switch opens camera 0, the back one.
        assertTrue(activity.mGPUImage.mRenderer.frontCam);
        // The switch moves to the back camera, and the renderer's frontCam follows.
        activity.findViewById(R.id.switch_cam).performClick();
        assertFalse(activity.mGPUImage.mRenderer.frontCam);
    }

    @Test
    public void flashNeedsATorchAndACameraInUseClosesTheScreen() {
        // The controller is kept so that pause and resume can be driven later.
        ActivityController<LiveCameraActivity> controller = Robolectric.buildActivity(LiveCameraActivity.class).setup();
        activity = controller.get();
        // The default camera's flash modes are auto, on and off: no torch to light the preview.
        assertEquals(View.GONE, activity.flash_cam.getVisibility());
        Camera.Parameters parameters = activity.mCamera.mCameraInstance.getParameters();
        // Adds a torch mode to the open camera's parameters, which the next resume reads again.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        resume();
        assertEquals(View.VISIBLE, activity.flash_cam.getVisibility());
        activity.flash_cam.performClick();
        // A tap sets the camera instance to torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.mCamera.mCameraInstance.getParameters().getFlashMode());

        controller.pause();
        // The helper is replaced while the activity is paused, so the next resume opens the camera
        // through it and fails.
        activity.mCameraHelper = new CameraHelper(activity) {
            @Override
            public Camera openCamera(int id) {
                throw new RuntimeException("Fail to connect to camera service");
            }
        };
        controller.resume();
        // The failure shows a toast and finishes the activity.
        assertEquals("Camera already in use.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoAndVideoGoToTheResultScreen() throws Exception {
        start();
        activity.click_cam.performClick();
        // The shutter only flags the renderer to save the next frame.
        assertTrue(activity.mGPUImage.mRenderer.saveImg);

        activity.cam_to_video.performClick();
        // Switching to video mode shows the record button.
        assertEquals(View.VISIBLE, activity.clickVideo.getVisibility());
        activity.clickVideo.performClick();
        assertTrue(activity.recordBtn.isChecked());
        // While recording, GLGPUImage holds a recorder.
        assertNotNull(field(activity.mGPUImage, GLGPUImage.class, "recorder"));
        // The ring shows the percent of the 30 s recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // 15 of the 30 seconds is 50 percent, allowing one either way.
        assertEquals(50, activity.circularProgress.getProgress(), 1);
        activity.clickVideo.performClick();
        assertFalse(activity.recordBtn.isChecked());
        // Stopping the recording releases the recorder.
        assertNull(field(activity.mGPUImage, GLGPUImage.class, "recorder"));
        // The result screen is started after the video has been saved, not during the click, so
        // the test polls for it.
        ContentServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), result.getComponent().getClassName());
        // An isImage value of false marks the result as a video.
        assertFalse(result.getBooleanExtra("isImage", false));
    }
}
