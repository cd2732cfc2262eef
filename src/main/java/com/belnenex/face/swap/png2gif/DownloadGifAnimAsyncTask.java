/*
 * Fetches a zipped animation for a RowItem, unpacks it and hands the item back. doInBackground
 * downloads the zip into a hidden per-type folder on external storage, then extracts it beside the
 * zip and deletes the zip. item.path moves from the zip file to the extracted name, and
 * isDownloaded is set only when both steps succeed. Around the run, on the UI thread, both
 * progress bars are shown and then hidden, and onPostExecute calls callback.refreshLayout whether
 * or not the download worked.
 */
package com.belnenex.face.swap.png2gif;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belnenex.face.swap.LoadModelCallback;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class DownloadGifAnimAsyncTask extends AsyncTask<RowItem, Integer, RowItem> {

    /**
     * Set as the password only when the archive reports encryption.
     */
    public static final String GIF_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
    Context context;
    String currentType;
    LoadModelCallback callback;
    ProgressBar progressview;
    ProgressBar progress_small;

    public DownloadGifAnimAsyncTask(Context context, String type, LoadModelCallback callback, ProgressBar progressBar) {
        this.context = context;
        this.currentType = type;
        this.callback = callback;
        this.progressview = progressBar;
        // The bar's tag must be a ProgressBar whose own tag is an ImageView, because onPreExecute
        // casts both and throws otherwise.
        this.progress_small = (ProgressBar)progressBar.getTag();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressview.setVisibility(View.VISIBLE);
        progressview.setProgress(0);
        progress_small.setVisibility(View.VISIBLE);
        ((ImageView)progress_small.getTag()).setVisibility(View.GONE);
    }

    @Override
    protected RowItem doInBackground(RowItem... params) {
    RowItem item = params[0];
    boolean isDownloaded = downloadResources(item);
    // On a failed download the item goes back unchanged and unzipFile is skipped.
    if (isDownloaded) { // UNZIP the DOWNLOADED FILE.
        boolean isUnzipped = unzipFile(item);
        if (isUnzipped) {
            item.isDownloaded = true;
            Log.d("DownloadResource", "isDownloaded path =>" + item.path);
            }
        }
        return item;
    }


    private boolean unzipFile(RowItem item) {
        boolean unzippedFile = false;
        File zipFile = null;
        try {
            zipFile = new File(item.path);
            ZipFile zFile = new ZipFile(zipFile);
            if (zFile.isEncrypted()) {
                zFile.setPassword(GIF_PASSWORD);
            }

            String path = zipFile.getParent();
            File unzipDir = new File(path);
            List headers = zFile.getFileHeaders();
            if (headers != null) {
                for (Object header : headers) {
                    String entryName = ((FileHeader) header).getFileName();
                    // Every entry is checked before anything is extracted, so a single entry such
                    // as "../x" aborts the whole archive and leaves the zip in place.
                    if (!isInsideFolder(unzipDir, entryName)) {
                        throw new ZipException("Zip entry outside target folder: " + entryName);
                    }
                }
            }
            zFile.extractAll(path);
            // For a zip at .../.hats/cat.zip with name_no_ext "cat", the path becomes
            // .../.hats/cat.
            item.path = path + "/" + item.name_no_ext;
            zipFile.delete();
            unzippedFile = true;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        return unzippedFile;
    }

    private static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(folder, entryName).getCanonicalPath();
        // Canonical paths resolve ".." first, and the added separator keeps out a sibling with a
        // shared prefix: with base /a/b, /a/bc/x fails while /a/b/x passes.
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    @Override
    protected void onPostExecute(RowItem item) {
        super.onPostExecute(item);
        progressview.setProgress(0);
        // Runs for failed items too, which the callback can tell apart by isDownloaded.
        callback.refreshLayout(item);
        progressview.setVisibility(View.GONE);
        progress_small.setVisibility(View.GONE);
    }

    Boolean downloadResources(RowItem rowItem) {
        URL url;
        try {
        url = new URL(rowItem.getSource_path());
        HttpURLConnection urlConnection = (HttpURLConnection) url
                .openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        // The folder is app_folder plus "/." plus the lowercased type, e.g. type "Hats" gives
        // "<app_folder>/.hats" under external storage.
        File SDCardRoot = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(),context.getResources().getString(R.string.app_folder)+"/."+currentType.toLowerCase());
        if (!SDCardRoot.exists()) {
            SDCardRoot.mkdirs();
        }

        String filename = rowItem.name_no_ext+".zip";
        File file = new File(SDCardRoot,filename);

        if(file.createNewFile()) {
            file.createNewFile();
        }
        // Opening the stream truncates any earlier zip of the same name.
        FileOutputStream fileOutput = new FileOutputStream(file);

        InputStream inputStream = urlConnection.getInputStream();

        // This is -1 when the server sends no length; then no progress is shown and the download
        // counts as complete when the stream ends.
        int totalSize = urlConnection.getContentLength();
        int downloadedSize = 0;

        byte[] buffer = new byte[1024];
        int bufferLength = 0;

        while ((bufferLength = inputStream.read(buffer)) > 0) {
            fileOutput.write(buffer, 0, bufferLength);
            downloadedSize += bufferLength;
            // The percentage is computed as, e.g., 512 of 2048 bytes giving 25; the long multiply
            // keeps downloadedSize * 100 from overflowing int past about 21 MB.
            if (totalSize > 0)
                publishProgress((int) (downloadedSize * 100L / totalSize));

        }
        fileOutput.close();
        inputStream.close();
        urlConnection.disconnect();
        // Success only when the byte count matches Content-Length, if one was sent. Otherwise path
        // is unchanged and false is returned.
        if (downloadedSize == totalSize || totalSize == -1) {
            rowItem.path = file.getAbsolutePath();
        return true;
        }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Reached when the byte count differs from a Content-Length that was sent, and the partial
        // zip stays on disk.
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        progressview.setProgress(values[0]);

    }
}
