/*
 * Builds OptScreenActivity under Robolectric and checks where its buttons, drawer rows and theme
 * row lead, reading each started activity from its shadow. Tests share a content folder that a
 * ContentServer publishes through the contentServer rule. setUp empties the store subfolder,
 * clears LoadThemeAsync's cached theme list by reflection and clears FirstActivity.fetchedImage,
 * so each test opens the screen from the same state. start must run before clickFor, row or
 * clickRow, since they use the opt and shadow fields it sets. Started intents are taken one at a
 * time, so each check reads the intent produced by the click just before it.
 */
package com.belnenex.face.swap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.face.swap.gallery.GalleryImageFDActivity;
import com.belnenex.face.swap.store.LoadThemeAsync;
import com.belnenex.face.swap.store.ThemeAdapter;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.codelib.GalleryActivity;
import com.evvemex.editor.FirstActivity;
import com.facebook.ads.NativeAd;
import com.wrapper.PromoActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The option screen: its buttons, drawer, theme row and the editor's hand-off. */
@RunWith(RobolectricTestRunner.class)
public class OptScreenActivityTest {
    /**
     * The folder published by the content server; theme images go in its store subfolder and pages
     * in its root.
     */
    final File content = new File("target/opt-content");

    /** The stubs/ content server, here serving the themes each test puts in content/store. */
    @Rule
    public ContentServerRule contentServer = new ContentServerRule() {
        @Override
        public void start() throws IOException {
            // The store folder is created before the server starts, so setUp always has a folder
            // to list.
            new File(content, "store").mkdirs();
            server = new ContentServer(content, 0);
        }
    };

    @Before
    public void setUp() throws Exception {
        // listFiles returns null for a missing folder, which would make this loop throw; the
        // rule's start creates the folder first.
        for (File f : new File(content, "store").listFiles()) f.delete();
        clearThemeCache();
        // A non-null image makes the screen hand off to the result screen as soon as it starts, as
        // editorImageOpensTheResultScreen shows, so it is cleared for every other test.
        FirstActivity.fetchedImage = null;
    }

    /** LoadThemeAsync keeps the server's answer for the process; each test asks anew. */
    static void clearThemeCache() throws Exception {
        // The field is private and static, so it is reached by reflection; the first null passed
        // to set is the ignored instance argument.
        Field f = LoadThemeAsync.class.getDeclaredField("jsonval_types");
        f.setAccessible(true);
        f.set(null, null);
    }

    OptScreenActivity opt;
    ShadowActivity shadow;

    void start() {
        // setup takes the activity through create, start and resume, so its views and click
        // listeners are live.
        opt = Robolectric.buildActivity(OptScreenActivity.class).setup().get();
        shadow = shadowOf(opt);
    }

    String clickFor(int id) {
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // click started, or null if it started nothing.
        opt.findViewById(id).performClick();
        Intent next = shadow.getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void buttonsStartTheirScreens() {
        start();
        // Counted from here, so toasts shown during startup do not affect the +2 checks below.
        int toasts = ShadowToast.shownToastCount();
        // No camera is registered yet, so Live Camera and Famous each show a toast and start
        // nothing.
        assertNull(clickFor(R.id.cam));
        assertEquals("Your device is not compatible with this app.", ShadowToast.getTextOfLatestToast());
        assertNull(clickFor(R.id.famous));
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // Registering camera 0 makes a camera available; the same two buttons now open
        // LiveCameraActivity, told apart only by is_action_gallery, and the unchanged toast count
        // shows no further warning.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertEquals(FirstActivity.class.getName(), clickFor(R.id.manual_face_swap));
        assertEquals(GalleryImageFDActivity.class.getName(), clickFor(R.id.auto_swap));
        opt.findViewById(R.id.cam).performClick();
        Intent cam = shadow.getNextStartedActivity();
        assertEquals(LiveCameraActivity.class.getName(), cam.getComponent().getClassName());
        assertFalse(cam.hasExtra("is_action_gallery"));
        opt.findViewById(R.id.famous).performClick();
        Intent famous = shadow.getNextStartedActivity();
        assertEquals(LiveCameraActivity.class.getName(), famous.getComponent().getClassName());
        assertTrue(famous.getBooleanExtra("is_action_gallery", false));
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // The drawer slides open as frames are drawn.
        assertFalse(opt.drawerLayout.isDrawerVisible(opt.listview));
        opt.findViewById(R.id.menu).performClick();
        // Moves the looper clock on a second so the drawer's slide runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        opt.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(opt.drawerLayout.isDrawerVisible(opt.listview));
    }

    View row(int index) {
        ListView list = opt.listview;
        // Adapter positions count the header views, so the header count is added; each call builds
        // a new row view through getView, and that view's own listeners handle the clicks.
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    Intent clickRow(int index) {
        row(index).performClick();
        return shadow.getNextStartedActivity();
    }

    @Test
    public void drawerEntries() throws Exception {
        // A saved image in the app folder's Images directory, for My Work to list.
        File images = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_folder) + "/Images");
        images.mkdirs();
        File saved = new File(images, "1000.jpeg");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        start();

        // My Work: the picker on Images/, then its pick on the result screen.
        row(0).performClick();
        // My Work uses startActivityForResult, so its intent is on the for-result queue.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // The real picker is built from that intent; its grid is the last child of the content
        // root, and item 0 is the only saved image.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(root.getChildCount() - 1);
        grid.performItemClick(null, 0, 0);
        // The picker's result is handed back to the option screen as if the picker had finished.
        shadow.receiveResult(pick, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        Intent player = shadow.getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("isImage", false));
        assertTrue(player.getBooleanExtra("isSaved", false));
        assertEquals(saved.getPath(), player.getStringExtra("path"));
        // The 40 pixel wide image is scaled to the screen width before the result screen gets it.
        assertEquals(opt.screenWidth, VideoPlayerActivity.savedBmp.getWidth());

        // Share opens a chooser around a send intent that carries the Play Store page; Rate views
        // the market page directly.
        Intent share = clickRow(2);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.belnenex.face.swap",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Intent rate = clickRow(3);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.belnenex.face.swap", rate.getDataString());
        View link = row(6);
        // A press and release on the privacy row's link; its text must then show the colour
        // asserted below.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Color.parseColor("#3f51b5"), ((TextView) link.findViewById(R.id.textView)).getCurrentTextColor());
        Intent privacy = clickRow(6);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy_policy string resolves to a page on the content server, so it only loads
        // once the page is copied into the content folder.
        assertEquals(opt.getString(R.string.privacy_policy), privacy.getDataString());
        // The content server serves the page from its content folder.
        Files.copy(new File("stubs/content/privacy.html").toPath(), new File(content, "privacy.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A real HTTP request to the server, which must answer 200 with an HTML content type.
        HttpURLConnection page = (HttpURLConnection) new URL(privacy.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());

        // Remove Ads and Restore Purchase through the billing stand-in: both end unpaid.
        row(4).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: "));
        row(5).performClick();
        assertEquals("No item purchased", ShadowToast.getTextOfLatestToast());
        // Neither failed purchase nor the empty restore may switch the ad removal on.
        assertFalse(PromoActivity.removeAd);
    }

    /**
     * Each theme is the same image, saved in store under the package name; without
     * REPLACE_EXISTING the copy throws if the file already exists, which setUp's emptying of the
     * folder prevents.
     */
    void addTheme(String pkg) throws IOException {
        Files.copy(new File("stubs/content/store/com.example.faceswap.theme.christmas.png").toPath(),
                new File(content, "store/" + pkg + ".png").toPath());
    }

    @Test
    public void themeRowShowsTheFirstThreeThemes() throws Exception {
        start();
        LinearLayout row = opt.findViewById(R.id.themelist);
        // With an empty store, the row is hidden and holds only one child.
        ContentServerRule.waitFor(() -> row.getVisibility() == View.GONE);
        assertEquals(1, row.getChildCount());

        // Four themes are offered, but the row must show only the first three.
        for (String t : new String[]{"a", "b", "c", "d"}) addTheme("com.example.theme." + t);
        // Registers an activity for theme b with the THEME action and the launcher category, so
        // the screen treats b as installed.
        ComponentName installed = new ComponentName("com.example.theme.b", "com.example.theme.b.Main");
        shadowOf(opt.getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter filter = new IntentFilter("com.belnenex.faceswap.THEME");
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(opt.getPackageManager()).addIntentFilterForActivity(installed, filter);
        // The first start cached the empty answer, so the cache is cleared again before the second
        // start.
        clearThemeCache();
        start();
        LinearLayout themes = opt.findViewById(R.id.themelist);
        // The title, three themes and the second ad container.
        ContentServerRule.waitFor(() -> themes.getChildCount() == 5);
        // Themes a and c show the download icon, and the installed b shows the tick.
        int[] icons = {R.drawable.download_theme, R.drawable.tick_theme, R.drawable.download_theme};
        for (int i = 0; i < 3; i++) {
            ImageView icon = themes.getChildAt(i + 1).findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, themes.getVisibility());

        // Tapping theme a, which is not installed, opens its market page.
        themes.getChildAt(1).findViewById(R.id.imgView).performClick();
        assertEquals("market://details?id=com.example.theme.a", shadow.getNextStartedActivity().getDataString());
        // Tapping the installed theme b starts the apply activity with b's package as an extra.
        themes.getChildAt(2).findViewById(R.id.imgView).performClick();
        Intent apply = shadow.getNextStartedActivity();
        assertEquals(ThemeAdapter.FACESWAP_BELNENEX_ACTIVITY, apply.getComponent().getClassName());
        assertEquals("com.example.theme.b", apply.getStringExtra(ThemeAdapter.BELNENEX_FS_PACKAGE_NAME));
    }

    @Test
    public void anAdFragmentComesBackWhenTheScreenIsRecreated() {
        ActivityController<OptScreenActivity> c = Robolectric.buildActivity(OptScreenActivity.class).setup();
        // commitNow attaches the ad fragment at once, so it is in place before the recreate.
        c.get().getSupportFragmentManager().beginTransaction()
                .add(R.id.adContainer, FbNativeFragment.newInstance(new NativeAd()), "ad").commitNow();
        // As on rotation: the system makes the fragment anew, with no ad.
        c.recreate();
        // The fragment rebuilt under the same tag must still produce a view without an ad object.
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("ad").getView());
    }

    @Test
    public void editorImageOpensTheResultScreen() {
        Bitmap edited = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Set before start, so the screen sees the editor's image while it is being created.
        FirstActivity.fetchedImage = edited;
        start();
        Intent player = shadow.getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("isImage", false));
        // The default true means only an explicit false extra passes this check.
        assertFalse(player.getBooleanExtra("isSaved", true));
        assertSame(edited, VideoPlayerActivity.savedBmp);
        // The image is passed on by reference and then cleared, so a later start does not hand it
        // off again.
        assertNull(FirstActivity.fetchedImage);
    }
}
