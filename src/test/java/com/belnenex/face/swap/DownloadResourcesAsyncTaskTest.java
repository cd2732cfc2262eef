/*
 * Runs the download tasks against the stubs/content server that ContentServerRule provides, then
 * compares what they write under the app folder on external storage with the files that were
 * served. Each item is built from the first entry of a category listing. Each test waits until the
 * callback's refreshLayout hands back an item, which happens whether the download worked or not.
 * Two tests change the server: one sends the same files chunked, and the other serves a zip whose
 * entry points outside its folder.
 */
package com.belnenex.face.swap;

import android.app.Application;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belnenex.face.swap.png2gif.DownloadGifAnimAsyncTask;
import com.belnenex.face.swap.png2gif.GifDrawer;
import com.belnenex.face.swap.png2gif.GifProperties;
import com.quamelor.Face;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import contentserver.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadResourcesAsyncTaskTest {
    @Rule
    public ContentServerRule rule = new ContentServerRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only refreshLayout sets this field, and the tests poll it to learn that a task has ended.
     */
    RowItem refreshed;

    /**
     * Only refreshLayout records anything; the other callbacks do nothing.
     */
    final LoadModelCallback callback = new LoadModelCallback() {
        public void onFaceRemoved() {}
        public void onFaceDetected(ArrayList<Face> faces) {}
        public void onGifLoaded(GifDrawer gifDrawer, GifProperties gifProperties, boolean installed) {}
        public void onVerticesLoaded(Mask mask) {}
        public void onItemLoaded(RowItem item) {}
        public void refreshLayout(RowItem item) { refreshed = item; }
        public void redrawGL() {}
    };

    /**
     * Returns a large bar whose tag holds a small bar, whose tag in turn holds an ImageView. The
     * tasks are given this nesting.
     */
    ProgressBar progressBar() {
        ProgressBar bar = new ProgressBar(app), small = new ProgressBar(app);
        small.setTag(new ImageView(app));
        bar.setTag(small);
        return bar;
    }

    /** The first item of a category listing, read as LoadAssetAsync reads it. */
    RowItem serverItem(String category) throws Exception {
        // The request goes to the real category_url, and the rule's proxy selector sends it to the
        // local server.
        String json = RequestToServer.requestServer(app, app.getString(R.string.category_url) + "?category_type=" + category);
        JSONObject jo = new JSONObject(json).getJSONArray("category").getJSONObject(0);
        RowItem item = new RowItem(jo.getString("thumb"), jo.getString("name") + ".png", jo.getString("name"), true);
        item.setSource_path(jo.getString("source"));
        item.setCoordinates_file(jo.getString("coordinates"));
        return item;
    }

    File appDir(String sub) {
        // This is the app_folder named in the resources, on external storage; sub selects a folder
        // inside it such as .animal.
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_folder) + "/" + sub);
    }

    @Test
    public void downloadsServerMask() throws Exception {
        RowItem item = serverItem("Animal");
        // The task runs on a background thread, and waitFor keeps idling the main looper so the
        // task's main-thread steps can run.
        new DownloadResourcesAsyncTask(app, "Animal", callback, progressBar()).execute(item);
        ContentServerRule.waitFor(() -> refreshed != null);

        File dir = appDir(".animal");
        // Once downloaded, the item points at local copies: the mask sits in the category folder
        // and the thumbnail under thumb/.
        assertTrue(item.isDownloaded);
        assertEquals(new File(dir, "frog.png").getPath(), item.getSource_path());
        assertEquals(new File(dir, "thumb/frog.png").getPath(), item.path);
        File content = new File("stubs/content/category/Animal");
        // All three files must match byte for byte: the coordinates file saved as frog.txt, the
        // coordinates png saved as the thumbnail, and the mask itself.
        assertArrayEquals(Files.readAllBytes(new File(content, "coordinates/frog.txt").toPath()), Files.readAllBytes(new File(dir, "frog.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(content, "coordinates/frog.png").toPath()), Files.readAllBytes(new File(dir, "thumb/frog.png").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(content, "frog.png").toPath()), Files.readAllBytes(new File(dir, "frog.png").toPath()));
    }

    @Test
    public void downloadsWithoutContentLength() throws Exception {
        // The content server's files, sent chunked: no Content-Length, so the length reads -1.
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves any requested path from under stubs/content.
        chunked.createContext("/", ex -> {
            byte[] body = Files.readAllBytes(new File("stubs/content" + ex.getRequestURI().getPath()).toPath());
            // In com.sun.net.httpserver a length of 0 selects chunked encoding, while -1 would
            // mean there is no body.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        chunked.start();
        final ArrayList<Integer> progress = new ArrayList<>();
        try {
            RowItem item = serverItem("Animal");
            // This uses the loopback address and not the store host, so the proxy selector lets it
            // through without rerouting.
            String files = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + chunked.getAddress().getPort() + "/category/Animal/";
            item.setSource_path(files + "frog.png");
            item.setCoordinates_file(files + "coordinates/frog.txt");
            // The subclass exists only to record each progress value before the normal handling
            // runs.
            new DownloadResourcesAsyncTask(app, "Animal", callback, progressBar()) {
                @Override
                protected void onProgressUpdate(Integer... values) {
                    progress.add(values[0]);
                    super.onProgressUpdate(values);
                }
            }.execute(item);
            ContentServerRule.waitFor(() -> refreshed != null);

            assertTrue(item.isDownloaded);
            assertEquals(new File(appDir(".animal"), "frog.png").getPath(), item.getSource_path());
            assertArrayEquals(Files.readAllBytes(new File("stubs/content/category/Animal/frog.png").toPath()), Files.readAllBytes(new File(item.getSource_path()).toPath()));
            // The length is unknown here, yet every progress value must still be zero or more; a
            // percentage divided by the -1 length would come out negative.
            for (int p : progress) assertTrue(p >= 0);
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void unpacksAnimationZip() throws Exception {
        RowItem item = serverItem("Animation");
        // An animation arrives as a zip and is unpacked into a folder named after the item.
        new DownloadGifAnimAsyncTask(app, "Animation", callback, progressBar()).execute(item);
        ContentServerRule.waitFor(() -> refreshed != null);

        File dir = appDir(".animation/party");
        assertTrue(item.isDownloaded);
        // For an animation, item.path is the unpacked folder itself.
        assertEquals(dir.getPath(), item.path);
        assertTrue(new File(dir, "party.json").isFile() && new File(dir, "party.png").isFile());
        // The nested anim/hat folder holds two files, so subfolders survive the unpacking.
        assertEquals(2, new File(dir, "anim/hat").list().length);
        // The downloaded zip is deleted once it has been unpacked.
        assertFalse(appDir(".animation/party.zip").exists());
    }

    @Test
    public void refusesZipEscapingItsFolder() throws Exception {
        // TemporaryFolder supplies a new server root with the same category/Animation layout.
        File evil = new File(tmp.newFolder("category", "Animation"), "evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            // The entry's name climbs two levels above wherever it would be unpacked.
            zip.putNextEntry(new ZipEntry("../../escaped.txt"));
            zip.write(1);
        }
        // The proxy selector reads rule.server on each request, so the replacement server's new
        // port takes effect without registering anything again.
        rule.server.stop();
        rule.server = new ContentServer(tmp.getRoot(), 0);
        RowItem item = serverItem("Animation");
        new DownloadGifAnimAsyncTask(app, "Animation", callback, progressBar()).execute(item);
        ContentServerRule.waitFor(() -> refreshed != null);

        // The task still ends and calls refreshLayout, but the item remains not downloaded.
        assertFalse(item.isDownloaded);
        // Nothing may be written at the place the entry's name points to.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.txt").exists());
    }
}
