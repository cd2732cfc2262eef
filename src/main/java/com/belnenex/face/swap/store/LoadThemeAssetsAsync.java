/*
 * Lists the entries of the "animation" folder in the theme asset manager on a background thread
 * and hands each one, wrapped as a RowItem, to the LoadModelCallback on the UI thread. The
 * constructor also creates the app folder on external storage, with its hidden category
 * subfolders, when that folder is missing. doInBackground drives loadGifModels, and each
 * publishProgress call reaches onProgressUpdate. onPostExecute then signals the
 * LoadTaskFinishedCallback. rowItems keeps every published item, and tempCategory is set during
 * loading and read by loadGifFromDevice.
 */
package com.belnenex.face.swap.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belnenex.face.swap.LoadModelCallback;
import com.belnenex.face.swap.LoadTaskFinishedCallback;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.SharedUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class LoadThemeAssetsAsync extends AsyncTask<Void, RowItem, Void> {

    SharedUtil sharedUtil;
    LoadModelCallback callback;
    Context context;
    JSONArray jsonarr;
    LoadTaskFinishedCallback taskLoadCallback;
    String tempCategory;
    String app_path;
    SharedPreferences sharedPreferences;
    boolean favourite = false;
    String ext = ".png";
    ArrayList<RowItem> rowItems = new ArrayList<>();
    String packgName;

    public LoadThemeAssetsAsync(Context context, LoadModelCallback callback, String packgName, LoadTaskFinishedCallback taskLoadCallback) {
        this.callback = callback;
        this.context = context;
        this.packgName = packgName;
        this.taskLoadCallback = taskLoadCallback;
        sharedUtil = new SharedUtil(context);
        // The root is the external storage root plus the app_folder string resource, and every
        // path in this class is built from it.
        app_path = Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_folder);
        File file = new File(app_path);
        // Subfolders are made only together with a missing root: if the root already exists, none
        // of them is created here, and the mkdir results are not checked.
        if (!file.exists()) {
            file.mkdir();
            String sub_path = app_path + "/.animal";
            File f_animal = new File(sub_path);
            f_animal.mkdir();

            File f_baby = new File(app_path + "/.baby");
            f_baby.mkdir();
            /** Model Category */
            File f_faces = new File(app_path + "/.face");
            f_faces.mkdir();
            File f_flag = new File(app_path + "/.flag");
            f_flag.mkdir();
            File f_ghost = new File(app_path + "/.ghost");
            f_ghost.mkdir();
            File f_oldster = new File(app_path + "/.old");
            f_oldster.mkdir();
            File f_mask = new File(app_path + "/.zombie");
            f_mask.mkdir();
            File f_joker = new File(app_path + "/.joker");
            f_joker.mkdir();

            File f_gif = new File(app_path + "/.animation");
            f_gif.mkdir();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        loadGifModels(packgName);
        return null;
    }


    private void loadGifModels(String packgName) {

        String assetType = "Animation";

        // Shared field: set here and also copied onto each item by loadGifFromDevice.
        tempCategory = assetType;

        AssetManager assets = GetThemeResourses.getAssets(context);


        String[] models;

        try {
            // The asset folder is the lowercased type, "animation", and list returns the names of
            // its direct entries.
            models = assets.list(assetType.toLowerCase());
        } catch (IOException ex) {
            // doInBackground runs off the UI thread, so the toast is posted to the main looper.
            // After the early return, onPostExecute still runs and reports completion with nothing
            // published.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        rowItems.clear();

        for (String model : models) {
            // An entry "x" gives the asset path "animation/x", which is also the key for the like
            // check below; name and label are both "x".
            RowItem item = new RowItem(assetType.toLowerCase() + "/" + model, model, model, false);
            item.category = assetType;
            item.tempCategory = tempCategory;
            item.isShowTick = true;
            // favourite starts false, so by default every entry is published. When it is true,
            // only entries that islike reports for their asset path pass.
            if (favourite) {
                if (sharedUtil.islike(assetType.toLowerCase() + "/" + model)) {
                    rowItems.add(item);
                    publishProgress(item);
                }
            } else {
                rowItems.add(item);
                publishProgress(item);
            }
        }
    }

    private void loadGifFromDevice(String assetType) {
        // For "Animation" this scans app_path + "/.animation", one of the folders made by the
        // constructor; likes here are keyed by the full file path, not the asset path.
        File file = new File(app_path + "/." + assetType.toLowerCase());
        if (file.exists()) {
            File[] files = file.listFiles();
            for (File gif : files) {
                RowItem item = new RowItem(gif.getAbsolutePath(), gif.getName(), gif.getName(), true);
                item.setFilter("normal");
                item.fromServer = true;
                item.isDownloaded = true;
                item.isShowTick = true;
                item.category = assetType;
                item.tempCategory = tempCategory;
                if (favourite) {
                    if (sharedUtil.islike(app_path + "/." + assetType.toLowerCase() + "/" + gif.getName())) {
                        rowItems.add(item);
                        publishProgress(item);
                    }
                } else {
                    rowItems.add(item);
                    publishProgress(item);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Completion is reported whether the listing succeeded or failed, and a null callback is
        // skipped.
        if (taskLoadCallback != null)
            taskLoadCallback.onTaskFinished(null, null, true, false);

    }

    @Override
    protected void onProgressUpdate(RowItem... values) {
        super.onProgressUpdate(values);
        // Each publishProgress call passes a single item, so only the first value is read.
        callback.onItemLoaded(values[0]);
    }

    /**
     * Creates the type folder with mkdirs if it is absent, then requires both files. Example: type
     * "Animation" with name "cat" needs .animation/cat/cat.json and .animation/cat/cat.png, while
     * type "Face" with name "x" needs .face/x.txt and .face/x.png.
     */
    boolean isResourceInstalled(String type, String fileName, Context mContext) {
        File file = new File(app_path + "/." + type.toLowerCase());
        if (!file.exists()) {
            file.mkdirs();
        }

        String path1;
        String path2;

        if (type.equalsIgnoreCase("Animation")) {
            path1 = file.getPath() + "/" + fileName + "/" + fileName + ".json";
            path2 = file.getPath() + "/" + fileName + "/" + fileName + ".png";
        } else {
            path1 = file.getPath() + "/" + fileName + ".txt";
            path2 = file.getPath() + "/" + fileName + ".png";
        }
        File file1 = new File(path1);
        File file2 = new File(path2);
        return file1.exists() && file2.exists();
    }


}
