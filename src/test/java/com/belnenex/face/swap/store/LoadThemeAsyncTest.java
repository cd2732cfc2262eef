/*
 * Runs LoadThemeAsync twice against the server that ContentServerRule provides. The first run has
 * the server stopped and must still report completion with no categories; the second comes after a
 * restart, and both server themes must arrive in order. The callback adds each category to themes
 * and sets finished, which ContentServerRule.waitFor polls.
 */
package com.belnenex.face.swap.store;

import android.app.Application;
import android.os.AsyncTask;

import com.belnenex.face.swap.ContentServerRule;
import com.belnenex.face.swap.RequestToServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadThemeAsyncTest {
    @Rule
    public ContentServerRule rule = new ContentServerRule();

    final ArrayList<ThemeCategory> themes = new ArrayList<>();
    boolean finished;

    final LoadThemeCallback callback = new LoadThemeCallback() {
        public void onThemeLoaded(ThemeCategory category) { themes.add(category); }
        public void onThemeLoadFinish() { finished = true; }
    };

    @Test
    public void loadsServerThemesAndRetriesAfterFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The field is static, so it is cleared to start this test without a value kept from an
        // earlier run.
        LoadThemeAsync.jsonval_types = null;
        rule.server.stop();
        new LoadThemeAsync(app, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // onThemeLoadFinish must still fire while the server is down, and themes stays empty.
        ContentServerRule.waitFor(() -> finished);
        assertTrue(themes.isEmpty());

        rule.start();
        // Resetting the flag means the second wait only ends on this load's finish callback.
        finished = false;
        new LoadThemeAsync(app, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ContentServerRule.waitFor(() -> finished);
        assertEquals(2, themes.size());
        ThemeCategory christmas = themes.get(0);
        assertEquals("com.example.faceswap.theme.christmas", christmas.getPackageName());
        assertEquals(320, christmas.getWidth());
        assertEquals(180, christmas.getHeight());
        // The category's source_url must resolve to a response from the restarted server.
        assertNotNull(RequestToServer.requestServer(app, christmas.getSource_url()));
    }
}
