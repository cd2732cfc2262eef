/*
 * Drives ThemeStoreActivity against the test content server. The first test installs one theme
 * package in the shadow package manager. It then checks that the store lists installed themes
 * last, marks rows with a tick or download icon, and that a click opens either the app's theme
 * screen with the package name or the store listing. The second test starts offline and expects
 * the no-internet panel. It then restores the network and checks that the reload button hides the
 * panel and loads the list.
 */
package com.belnenex.face.swap.store;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.belnenex.face.swap.ContentServerRule;
import com.belnenex.face.swap.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeStoreActivityTest {
    // The server lists christmas first; installed themes go last.
    static final String INSTALLED = "com.example.faceswap.theme.christmas";
    static final String NOT_INSTALLED = "com.example.faceswap.theme.halloween";

    @Rule
    public ContentServerRule rule = new ContentServerRule();
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The field is static and is cleared so each test fetches the list from the server.
        LoadThemeAsync.jsonval_types = null;
    }

    @Test
    public void listsServerThemesInstalledLastAndOpensThem() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = INSTALLED;
        pm.installPackage(info);
        // Besides the package, a launcher activity answering the theme action with the launcher
        // category is registered under it; the ordering asserted below shows the store then counts
        // this theme as installed.
        ComponentName launcher = new ComponentName(INSTALLED, INSTALLED + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter("com.belnenex.faceswap.THEME");
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        final ThemeStoreActivity activity = Robolectric.buildActivity(ThemeStoreActivity.class).setup().get();
        // Loading runs off the main thread, so the test polls until both server themes are listed.
        ContentServerRule.waitFor(() -> activity.serverList.size() == 2);
        assertEquals(NOT_INSTALLED, activity.serverList.get(0).getPackageName());
        assertEquals(INSTALLED, activity.serverList.get(1).getPackageName());
        assertEquals(2, activity.pagerAdapter.getCount());

        // Row 1 is the installed christmas theme; passing null makes the adapter build a new row
        // view.
        View installedRow = activity.themeAdapter.getView(1, null, activity.listView);
        assertEquals(R.drawable.tick_theme, shadowOf(installedRow.findViewById(R.id.icon).getBackground()).getCreatedFromResId());
        installedRow.performClick();
        // An installed theme is applied by starting the app's own activity with the package name
        // in the extra, not by going to the store.
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemeAdapter.FACESWAP_BELNENEX_ACTIVITY, apply.getComponent().getClassName());
        assertEquals(INSTALLED, apply.getStringExtra(ThemeAdapter.BELNENEX_FS_PACKAGE_NAME));

        View row = activity.themeAdapter.getView(0, null, activity.listView);
        assertEquals(R.drawable.download_theme, shadowOf(row.findViewById(R.id.icon).getBackground()).getCreatedFromResId());
        row.performClick();
        assertEquals("market://details?id=" + NOT_INSTALLED, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineShowsPanelAndReloadRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the activity shows the offline panel on start instead of
        // loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        final ThemeStoreActivity activity = Robolectric.buildActivity(ThemeStoreActivity.class).setup().get();
        View panel = activity.findViewById(R.id.no_internet_rel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Restoring the original network info lets the reload find a connection.
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.reload_net).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        ContentServerRule.waitFor(() -> activity.serverList.size() == 2);
    }
}
