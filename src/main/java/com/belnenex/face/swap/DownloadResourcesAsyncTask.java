/*
 * Downloads one RowItem's coordinates text, thumbnail and main image off the UI thread into a
 * per-type folder on external storage, then hands the updated item to the callback. onPreExecute
 * shows the big and small progress bars, and doInBackground calls downloadResources three times in
 * turn. onProgressUpdate moves the big bar while the main image arrives, and onPostExecute resets
 * and hides the bars after refreshLayout. downloadResources writes each local .png path back into
 * the item, and the task sets isDownloaded from the two image results.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadResourcesAsyncTask extends AsyncTask<RowItem, Integer, RowItem> {

    Context context;
    String currentType;
    LoadModelCallback callback;
    ProgressBar progressview,progress_small;

    public DownloadResourcesAsyncTask(Context context, String current_type, LoadModelCallback callback, ProgressBar progressview) {
        this.context = context;
        this.currentType = current_type;
        this.callback = callback;
        this.progressview = progressview;
        // The small progress bar is carried as the tag of the big one, and its own tag must be an
        // ImageView (read in onPreExecute); the caller must set both tags before constructing the
        // task, or these casts fail.
        this.progress_small = (ProgressBar)progressview.getTag();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressview.setVisibility(View.VISIBLE);
        progressview.setProgress(0);

        // Shows the small spinner and hides the ImageView stored as its tag; onPostExecute hides
        // only the spinner.
        progress_small.setVisibility(View.VISIBLE);
        ((ImageView)progress_small.getTag()).setVisibility(View.GONE);
    }

    @Override
    protected RowItem doInBackground(RowItem... param) {
        RowItem item = param[0];

        downloadResources(item, item.getCoordinates_file(), ".txt", false);
        // The thumbnail URL is the coordinates URL with its last extension swapped, e.g.
        // .../face1.txt becomes .../face1.png; the path must contain a dot, since lastIndexOf
        // returns -1 otherwise and substring throws. Passing is_thumb true sends the file to the
        // thumb subfolder.
        Boolean is_downloadThumb = downloadResources(item, item.getCoordinates_file().substring(0, item.getCoordinates_file().lastIndexOf(".")) + ".png", ".png", true);

        // getSource_path is read here as a remote URL; a successful download replaces source_path
        // with the local file path.
        Boolean is_downloadIMG = downloadResources(item, item.getSource_path(), ".png", false);

        // Only the two image downloads decide isDownloaded; the text file's result is not checked.
        item.isDownloaded = (is_downloadIMG && is_downloadThumb);
        return item;
    }

    @Override
    protected void onPostExecute(RowItem item) {
        super.onPostExecute(item);
        progressview.setProgress(0);
        // refreshLayout runs on the UI thread with the item, whose paths point at local files for
        // each download that succeeded.
        callback.refreshLayout(item);
        progressview.setVisibility(View.GONE);

        progress_small.setVisibility(View.GONE);
    }

    Boolean downloadResources(RowItem item, String source, String ext, Boolean is_thumb) {
        try {


            URL url = new URL(source);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // The folder is <external storage>/<app_folder>/.<type in lower case>, e.g. type
            // "Hair" gives .../.hair.
            File folder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), context.getResources().getString(R.string.app_folder) + "/" + "." + currentType.toLowerCase());

            if(is_thumb)
                folder = new File(folder, "thumb");

            if(!folder.exists())
                folder.mkdirs();

            // The main image and the thumbnail share the name name_no_ext + ".png", so the
            // separate thumb folder is what keeps one from overwriting the other.
            String filename = item.name_no_ext + ext;
            Log.i("Local filename:" , ""+ filename);
            File file = new File(folder, filename);
            if(file.createNewFile()){
                file.createNewFile();
            }

            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();
            int totalSize;
            // getContentLength returns -1 when the server sends no length, which turns off
            // progress and is accepted as success below.
            if(ext.equals(".txt"))
                totalSize = 900;
            else
                totalSize = urlConnection.getContentLength();


            int downloadedSize = 0;

            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // read returns -1 at the end of the stream, which ends the loop; each chunk is written
            // before it is counted.
            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;

                // Only the main image publishes progress, and only with a known length, e.g. 45000
                // of 90000 bytes gives 50.
                if(ext.equals(".png") && !is_thumb && totalSize > 0) {
                    int progress = (downloadedSize*100)/totalSize;
                    publishProgress(progress);
                }
                Log.i("Progress:","downloadedSize:"+downloadedSize+"totalSize:"+ totalSize) ;
            }
            fileOutput.close();
            inputStream.close();
            urlConnection.disconnect();

            // On success (all bytes of the given length, or the whole stream when the length is
            // unknown), the local path of each .png is written back: the main image to
            // source_path, the thumbnail to path.
            if(downloadedSize==totalSize || totalSize == -1)
            {
                if(ext.equals(".png")) {
                    if(!is_thumb)
                        item.source_path = file.getPath();
                    else
                        item.path = file.getPath();
                }
                return true;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Reached when the byte count does not match the reported length, e.g. 80000 of 90000
        // bytes; the written file stays in place and no path is written back.
        return false;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the 0 to 100 percentage from publishProgress, applied on the UI thread.
        progressview.setProgress(values[0]);
    }
}
