/*
 * Drives the option screen. onCreate sets the layout before the ad wrapper's onCreate runs, starts
 * album loading and an asynchronous theme load, fills the side drawer, records the display size,
 * and routes the four feature buttons and the menu button through one click listener. Theme
 * callbacks add tiles for the first three themes and then place the wrapper's second native ad
 * container after them. Images coming back from the editor (in onResume) or from a gallery pick
 * (in onActivityResult) reach VideoPlayerActivity through its static savedBmp field rather than
 * through the intent. A remove-ads purchase empties the ad containers.
 */
package com.belnenex.face.swap;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.MPurchase;
import com.android.vending.PurchaseCallback;
import com.belnenex.face.swap.gallery.GalleryBitmapUtils;
import com.belnenex.face.swap.gallery.GalleryImageFDActivity;
import com.belnenex.face.swap.store.FGImageView;
import com.belnenex.face.swap.store.GetThemeResourses;
import com.belnenex.face.swap.store.LoadThemeAsync;
import com.belnenex.face.swap.store.LoadThemeCallback;
import com.belnenex.face.swap.store.MLinearLayout;
import com.belnenex.face.swap.store.ThemeAdapter;
import com.belnenex.face.swap.store.ThemeCategory;
import com.belnenex.face.swap.store.ThemeStoreActivity;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.codelib.AlbumLoader;
import com.evvemex.editor.FirstActivity;
import com.squareup.picasso.Picasso;
import com.wrapper.PromoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class OptScreenActivity extends OptionScreenWrapper implements
        PurchaseCallback, LoadThemeCallback {
    public static final String IS_ACTION_GALLERY = "is_action_gallery";
    String path;
    public ListView listview;
    FGImageView removeAds;
    public DrawerLayout drawerLayout;
    private DrawerListAdapter drawerListAdapter;
    static final int REQUEST_GALLERY = 1001;
    FGImageView live;
    private FGImageView famous;
    FGImageView auto;
    FGImageView manual;
    int height;
    int width;
    int screenHeight;
    int screenWidth;
    Random delay;
    static String[] drawerListNames = new String[]{
            "My Work",
            "More Apps",
            "Share",
            "Rate",
            "Remove Ads ",
            "Restore Purchase",
            "Privacy Policy"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because OptionScreenWrapper.onCreate looks up
        // R.id.adContainer with findViewById, which finds nothing until a layout is set.
        setContentView(R.layout.option_screen_layout);
        AlbumLoader.getInstance(this).load();
        super.onCreate(savedInstanceState);

        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                getResources().getString(R.string.app_folder) + "/mask.png";
        // Read before LoadThemeAsync is started, since onThemeLoaded checks each theme's package
        // name against this list to choose its icon.
        installed_themes = ThemeStoreActivity.getInstalledThemeList(this);

        new LoadThemeAsync(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        listview = (ListView) findViewById(R.id.drawer);
        FGImageView imgView = new FGImageView(this);
        imgView.setBackgroundResource(R.drawable.image);
        linear_parent = (LinearLayout) findViewById(R.id.themelist);
        // Added before setAdapter, which older ListView versions require. The header takes list
        // position 0, so drawer entries begin at position 1 in click callbacks.
        listview.addHeaderView(imgView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        findViewById(R.id.menu).setOnClickListener(clickListener);

        drawerListAdapter = new DrawerListAdapter(this, drawerListNames);
        // The activity is passed as the PurchaseCallback, so purchase results come back through
        // updateUI.
        MPurchase mPurchase = new MPurchase(this, this);
        drawerListAdapter.setmPurchase(mPurchase);
        listview.setAdapter(drawerListAdapter);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Size in pixels of the app's display area; screenWidth is later passed to
        // GalleryBitmapUtils.getPhoto when a gallery photo is loaded.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        delay = new Random();
        live = (FGImageView) findViewById(R.id.cam);
        famous = (FGImageView) findViewById(R.id.famous);
        live.setOnClickListener(clickListener);
        famous.setOnClickListener(clickListener);

        manual = (FGImageView) findViewById(R.id.manual_face_swap);
        manual.setOnClickListener(clickListener);

        auto = (FGImageView) findViewById(R.id.auto_swap);
        auto.setOnClickListener(clickListener);

        String app_path = Environment.getExternalStorageDirectory() + "/" +
                getResources().getString(R.string.app_folder);
        // mkdirs also creates missing parent directories and does nothing if the directory already
        // exists; its result is not checked.
        File f_gallery = new File(app_path + "/.gallery/thumb");
        f_gallery.mkdirs();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both famous and cam open LiveCameraActivity when a camera exists. famous goes
            // through startLiveCamera, which adds IS_ACTION_GALLERY=true, while cam sends no
            // extra.
            switch (v.getId()) {

                case R.id.famous:
                    if (checkDeviceSupported()) startLiveCamera();
                    else
                        Toast.makeText(OptScreenActivity.this, "Your device is not compatible with this app.", Toast.LENGTH_LONG).show();
                    break;

                case R.id.cam:
                    if (checkDeviceSupported())
                        startActivity(new Intent(OptScreenActivity.this,
                                LiveCameraActivity.class));
                    else
                        Toast.makeText(OptScreenActivity.this, "Your device is not compatible with this app.", Toast.LENGTH_LONG).show();
                    break;
                case R.id.manual_face_swap:
                    Intent faceEditorIntent = new Intent(OptScreenActivity.this, FirstActivity.class);
                    startActivity(faceEditorIntent);
                    break;

                case R.id.auto_swap:
                    startActivity(new Intent(OptScreenActivity.this, GalleryImageFDActivity.class));
                    break;

                case R.id.menu:
                    drawerLayout.openDrawer(listview);
                    break;
            }
            // Runs after every click, even one whose id matched no case. The interstitial is shown
            // only while the static shownOnLoad flag is false; showing it requests the next AdMob
            // interstitial and sets the flag, so later clicks skip this block.
            if (!PromoActivity.shownOnLoad) {
                if (PromoActivity.interstitial != null
                        && PromoActivity.interstitial.isLoaded()) {
                    PromoActivity.interstitial.show();
                    loadAdmobInterstitial();
                    PromoActivity.shownOnLoad = true;
                }


            }
        }
    };

    @Override
    protected void onResume() {
        // The editor leaves its result in the static FirstActivity.fetchedImage. Moving it to
        // VideoPlayerActivity.savedBmp and nulling the source keeps the next onResume from opening
        // the player again. isSaved is false here, but true with a path in onActivityResult.
        if (FirstActivity.fetchedImage != null) {
            VideoPlayerActivity.savedBmp = FirstActivity.fetchedImage;
            FirstActivity.fetchedImage = null;

            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("isImage", true);
            intent.putExtra("isSaved", false);
            startActivity(intent);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri uri;
        // Only successful REQUEST_GALLERY results are handled. The picker returns paths in the
        // "data" extra and flags in "idValue": when idValue[0] is true, imagesPath[0] is parsed as
        // a URI string, otherwise it is treated as a file path. Only the first image is used.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GALLERY:
                    if (data != null) {
                        String[] imagesPath = data.getStringArrayExtra("data");
                        boolean[] idValue = data.getBooleanArrayExtra("idValue");
                        if (idValue[0]) {
                            uri = Uri.parse(imagesPath[0]);
                        } else {
                            uri = Uri.fromFile(new File(imagesPath[0]));
                        }
                        VideoPlayerActivity.savedBmp = GalleryBitmapUtils.getPhoto(this, uri, screenWidth);

                        Intent intent = new Intent(this, VideoPlayerActivity.class);
                        intent.putExtra("isImage", true);
                        intent.putExtra("isSaved", true);
                        intent.putExtra("path", imagesPath[0]);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    private boolean checkDeviceSupported() {
        // A device counts as supported when it reports at least one camera; with zero cameras the
        // callers show the incompatibility toast.
        int numCams = Camera.getNumberOfCameras();
        return numCams > 0;
    }

    private void startLiveCamera() {
        Intent intent = new Intent(this, LiveCameraActivity.class);
        intent.putExtra(IS_ACTION_GALLERY, true);
        startActivity(intent);
    }


    @Override
    public void updateUI(MPurchase.PurchaseItems item) {
        switch (item) {
            case removead:
                if (nativeAdContainer != null)
                    nativeAdContainer.removeAllViews();
                if (nativeAdContainer2 != null)
                    nativeAdContainer2.removeAllViews();
                PromoActivity.removeAd = true;
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private LinearLayout linear_parent;

    ArrayList<String> installed_themes;

    /**
     * The clicked tile's tag is the ThemeCategory set in onThemeLoaded. If that theme's package is
     * installed, an explicit intent with the set-theme action and the theme's package name goes to
     * the main app's activity; otherwise the theme's store page is opened.
     */
    View.OnClickListener themeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ThemeCategory category = (ThemeCategory) v.getTag();

            if (GetThemeResourses.isPackageInstalled(category.getPackageName(), OptScreenActivity.this)) {
                ComponentName componentName = new ComponentName(
                        ThemeAdapter.MAIN_APP_PACKAGE_NAME, ThemeAdapter.FACESWAP_BELNENEX_ACTIVITY);
                Intent launchIntent = new Intent();
                launchIntent.setComponent(componentName);
                launchIntent.setAction(ThemeAdapter.FS_ACTION_SET_THEME);

                // With CLEAR_TOP, if the target activity is already running in the task, the
                // activities above it are closed; NEW_TASK lets it start in a new task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                launchIntent.putExtra(ThemeAdapter.BELNENEX_FS_PACKAGE_NAME, category.getPackageName());
                launchIntent.putExtra("FromMain", true);
                startActivity(launchIntent);

            } else {
                Uri uri = Uri.parse("market://details?id=" + category.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No store app: the store page opens in the browser.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + category.getPackageName())));
                }
            }
        }
    };

    /**
     * Counts onThemeLoaded calls over the activity's life and is never reset, so the tile limit
     * and the ad placement apply once.
     */
    private int count = 0;

    @Override
    public void onThemeLoaded(ThemeCategory category) {
        count++;
        // With five themes, calls 1 to 3 add a tile each, call 3 also adds the ad container after
        // them, and calls 4 and 5 add nothing. With fewer than three themes, the container is
        // never added.
        if (count <= 3) {
            View view = getLayoutInflater().inflate(R.layout.opt_theme_icon, null);
            MLinearLayout imgView = (MLinearLayout) view.findViewById(R.id.imgView);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            // Picasso shows the theme_thumb drawable until the image from the source URL loads.
            Picasso.with(this).load(category.getSource_url()).placeholder(R.drawable.theme_thumb).into(imgView);
            imgView.setTag(category);
            imgView.setOnClickListener(themeClickListener);
            // installed_themes is filled only in onCreate, so a theme installed after that keeps
            // the download_theme icon until the activity is created again.
            if (installed_themes.contains(category.getPackageName())) {
                icon.setImageResource(R.drawable.tick_theme);
            } else {
                icon.setImageResource(R.drawable.download_theme);
            }

            linear_parent.addView(view);
        }

        if (count == 3) {
            // count equals 3 only once, so the second ad container is added once. It takes the
            // layout params of the R.id.adContainer view, so both ads are sized alike.
            linear_parent.addView(nativeAdContainer2, findViewById(R.id.adContainer).getLayoutParams());
            // If ads are already loaded and onAdsLoaded has not filled it, the container is filled
            // here. Otherwise the wrapper's onAdsLoaded fills it, but only while it is still empty.
            if (adsManager != null && adsManager.isLoaded() && nativeAdContainer2.getChildCount() == 0) {
                View v = getFBNativeView(adsManager.nextNativeAd(), R.layout.fb_natvead);
                nativeAdContainer2.addView(v);
            }
        }


    }

    @Override
    public void onThemeLoadFinish() {
        // Hides the theme row only when it ends with exactly one child. Three or more loaded
        // themes give at least four children (three tiles plus the ad container), so the row stays
        // visible.
        if (linear_parent.getChildCount() == 1)
            linear_parent.setVisibility(View.GONE);
    }
}
