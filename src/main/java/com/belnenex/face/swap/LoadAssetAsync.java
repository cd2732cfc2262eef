/*
 * Builds the list of face-swap mask items on a worker thread from three sources: bundled asset
 * folders, a hidden per-category folder under external storage, and a JSON list fetched from a
 * server. Each item is sent through publishProgress, so LoadModelCallback.onItemLoaded receives
 * items one at a time on the UI thread while loading goes on, and LoadTaskFinishedCallback is told
 * once when the task ends. "Local" and "Favourite" walk every tab title and never contact the
 * server; any other category loads that one category and then its server list. In favourite mode
 * only items that SharedUtil reports as liked are published.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input, publishes one RowItem per progress update and returns nothing, so all results
 * reach the caller through the two callbacks.
 */
public class LoadAssetAsync extends AsyncTask<Void, RowItem, Void> {

    /**
     * Static per-category cache of the server response, shared by every instance in the process.
     * Once a field is non-null it is reused and that category is not requested again. "Zombie" is
     * cached in jsonval_zombie.
     */
    static String jsonval_animal,jsonval_faces,jsonval_flags,jsonval_ghost,jsonval_oldster,jsonval_zombie,jsonval_joker,jsonval_baby,jsonval_animation;
    LoadModelCallback callback;

    Context context;
    String assetType;

    /**
     * The category given to the constructor, copied onto every item as tempCategory, while
     * item.category holds the category actually being scanned; in favourite mode an item from the
     * animal folder gets category "animal" and tempCategory "Favourite".
     */
    String tempCategory;
    /**
     * Asset listings in loadModels keep only names ending in this suffix; device thumbnails test
     * ".png" directly.
     */
    String ext = ".png";
    /**
     * loadModels and loadGifModels clear this list, so in Local or Favourite mode it ends up
     * holding only the last tab's items, although every cleared item was already published.
     */
    ArrayList<RowItem> rowItems = new ArrayList<>();
    LoadTaskFinishedCallback taskLoadCallback;
    SharedUtil sharedUtil;
    SharedPreferences sharedPreferences;
    /**
     * Lowercase names walked in this order in Local and Favourite mode; they serve both as asset
     * folder names and, with a leading dot, as device folder names under app_path.
     */
    String[] tabtitles = {"animal", "ghost", "joker", "old", "flag", "face", "baby", "animation", "zombie"};
    boolean favourite = false;
    /**
     * Root of the app's storage folder, made of the external storage directory plus the app_folder
     * string resource; every device path in this class starts here.
     */
    String app_path;
    /**
     * Holds the array parsed by the latest loadFromServer call.
     */
    JSONArray jsonarr;

    public LoadAssetAsync(Context context, LoadModelCallback callback, String assetType, LoadTaskFinishedCallback taskFinishedCallback) {
        this.callback = callback;
        this.context = context;
        this.assetType = assetType;
        this.tempCategory = assetType;
        this.taskLoadCallback = taskFinishedCallback;
        sharedUtil = new SharedUtil(context);
        // Only the exact string "Favourite" turns on like-filtering; "Local" also skips the server
        // but publishes everything it finds.
        if (this.assetType.equals("Favourite")) {
            favourite = true;
        } else {
            favourite = false;
        }

        app_path = Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_folder);

        // Category folders are created only when the root folder is missing; if the root already
        // exists, a missing category folder is not created here, though isResourceInstalled
        // creates one on demand.
        File file = new File(app_path);
        if (!file.exists()) {
            file.mkdir();

            String sub_path = app_path + "/.animal";
            File f_animal = new File(sub_path);
            f_animal.mkdir();

            File f_baby = new File(app_path + "/.baby");
            f_baby.mkdir();

            File f_faces = new File(app_path + "/.face");
            f_faces.mkdir();

            File f_flag = new File(app_path + "/.flag");
            f_flag.mkdir();

            File f_ghost = new File(app_path + "/.ghost");
            f_ghost.mkdir();

            File f_oldster = new File(app_path + "/.old");
            f_oldster.mkdir();

            File f_zombie = new File(app_path + "/.zombie");
            f_zombie.mkdir();

            File f_joker = new File(app_path + "/.joker");
            f_joker.mkdir();

            File f_gif = new File(app_path + "/.animation");
            f_gif.mkdir();
        }
    }

    /**
     * Lists the asset folder named by the lowercased category and keeps only ".png" entries. On
     * IOException it shows the message (on the UI thread) and publishes nothing.
     */
    void loadModels(final String assetType) {

        String[] models = null;
        Context ctx = context.getApplicationContext();
        AssetManager assets = ctx.getAssets();
        try {
            models = assets.list(assetType.toLowerCase());

        } catch (IOException ex) {
            showError(ctx, ex);
            return;
        }

        rowItems.clear();

        for (String model : models) {
            if (model.endsWith(ext)) {

                // The path is the asset path such as "animal/cat.png", and the short name is cut
                // at the first dot, so "cat.small.png" becomes "cat".
                RowItem rowItem = new RowItem(assetType.toLowerCase() + "/" + model, model, model.substring(0, model.indexOf(".")), false);
                rowItem.category = assetType;
                rowItem.tempCategory = tempCategory;
                rowItem.isShowTick = true;
                if (favourite) {
                    // Asset likes are keyed by the same asset path that the item uses as its path.
                    if (sharedUtil.islike(assetType.toLowerCase() + "/" + model)) {
                        rowItems.add(rowItem);
                        publishProgress(rowItem);
                    }
                } else {
                    rowItems.add(rowItem);
                    publishProgress(rowItem);
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // In these two modes all nine categories come from assets and device folders only.
        if (assetType.equals("Local") || assetType.equals("Favourite")) {
            for (int i = 0; i < tabtitles.length; i++) {
                String local = tabtitles[i];
                if (local.equalsIgnoreCase("Animation")) {
                    loadGifModels(local);
                    loadGifFromDevice(local);
                } else {
                    loadModels(local);
                    loadFromDevice(local);
                }
            }
        } else {
            if (assetType.equalsIgnoreCase("Animation")) {
                loadGifModels(assetType);
                loadGifFromDevice(assetType);
            } else {
                loadModels(assetType);
                loadFromDevice(assetType);
            }
            // Server items come last, after assets and device files, so downloaded masks are
            // already in the list when the server list is checked.
            loadFromServer(assetType);
        }
        return null;
    }


    /**
     * Works like loadModels but for animations: every entry of the asset folder is taken with no
     * extension filter, and the entry name serves as both name and short name.
     */
    private void loadGifModels(String type) {
        String[] animations = null;
        Context ctx = context.getApplicationContext();
        AssetManager assets = ctx.getAssets();
        try {
            animations = assets.list(type.toLowerCase());
        } catch (IOException ex) {
            showError(ctx, ex);
            return;
        }

        rowItems.clear();

        for (String animation : animations) {
            RowItem rowItem = new RowItem(type.toLowerCase() + "/" + animation, animation, animation, false);
            rowItem.category = type;
            rowItem.tempCategory = tempCategory;
            rowItem.isShowTick = true;
            if (favourite) {
                if (sharedUtil.islike(type.toLowerCase() + "/" + animation)) {
                    rowItems.add(rowItem);
                    publishProgress(rowItem);
                }
            } else {
                rowItems.add(rowItem);
                publishProgress(rowItem);
            }
        }
    }

    /**
     * Lists the category's hidden device folder, for example app_path/.animation, and publishes
     * every entry, file or folder, as a downloaded item; the like key is that folder path plus the
     * entry name.
     */
    private void loadGifFromDevice(String assetType) {

        File file = new File(app_path + "/." + assetType.toLowerCase());
        if (file.exists()) {
            File[] files = file.listFiles();
            // null when the folder cannot be listed, e.g. without the storage permission.
            if (files == null)
                return;

            for (File thumbFile : files) {
                RowItem item = new RowItem(thumbFile.getAbsolutePath(), thumbFile.getName(), thumbFile.getName(), true);
                item.setFilter("normal");

                item.fromServer = true;
                item.isDownloaded = true;
                item.isShowTick = true;
                item.category = assetType;
                item.tempCategory = tempCategory;
                if (favourite) {
                    if (sharedUtil.islike(app_path + "/." + assetType.toLowerCase() + "/" + thumbFile.getName())) {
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

    /**
     * Publishes the downloaded masks of one category from the thumb subfolder of its hidden device
     * folder. When the task's own category (the field, not the parameter) equals the gallery tab,
     * an empty placeholder item is published first.
     */
    private void loadFromDevice(String assetType) {
        if (this.assetType.equals(LiveCameraActivity.galleryTab)) {
            RowItem item = new RowItem(null, null, null, false);
            item.fromServer = false;
            item.tempCategory = LiveCameraActivity.galleryTab;
            rowItems.add(item);
            publishProgress(item);
        }

        // For category "Animal" this is app_path/.animal/thumb.
        File file = new File(app_path + "/." + assetType.toLowerCase() + "/thumb");
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files == null)
                return;

            if (assetType == LiveCameraActivity.galleryTab) {
                File[] reverseArray = new File[files.length];
                for (int i = 0; i < files.length; i++) {
                    reverseArray[i] = files[files.length - 1 - i];
                }
                files = reverseArray;
            }
            for (File thumbFile : files) {
                String name = thumbFile.getName();
                Log.d("LoadAssetAsync", "type " + assetType + "  name" + name);
                // Only regular .png files are taken; thumb/cat.png maps to source
                // app_path/.animal/cat.png and coordinates app_path/.animal/cat.txt in the parent
                // folder, the same pair isResourceInstalled checks.
                if (thumbFile.isFile() && name.endsWith(".png")) {
                    // Here the short name is cut at the last dot, so "cat.small.png" gives
                    // "cat.small", unlike the asset listing.
                    RowItem item = new RowItem(thumbFile.getAbsolutePath(), thumbFile.getName(), name.substring(0, name.lastIndexOf(".")), true);
                    item.setSource_path(file.getParent() + "/" + thumbFile.getName());
                    item.setCoordinates_file(file.getParent() + "/" + item.name_no_ext + ".txt");
                    item.setFilter("normal");

                    item.fromServer = true;
                    item.isDownloaded = true;
                    item.isShowTick = true;
                    item.category = assetType;
                    item.tempCategory = tempCategory;
                    if (favourite) {
                        if (sharedUtil.islike(app_path + "/." + assetType.toLowerCase() + "/" + thumbFile.getName())) {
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

    }

    /**
     * Publishes the server items of one category that are not yet on the device. The request goes
     * to category_url with "?category_type=" plus the category exactly as passed; a null response
     * leaves the cache null, so the next task asks again. A category missing from this chain
     * leaves jsonval null and nothing is loaded.
     */
    private void loadFromServer(String assetType) {
        String jsonval = null;

        if (assetType.equalsIgnoreCase("Animal")) {
            if (jsonval_animal == null) {
                jsonval_animal = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_animal;
        } else if (assetType.equalsIgnoreCase("Baby")) {
            if (jsonval_baby == null) {
                jsonval_baby = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_baby;
        } else if (assetType.equalsIgnoreCase("Face")) {
            if (jsonval_faces == null) {
                jsonval_faces = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_faces;
        } else if (assetType.equalsIgnoreCase("Flag")) {
            if (jsonval_flags == null) {
                jsonval_flags = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_flags;
        } else if (assetType.equalsIgnoreCase("Old")) {
            if (jsonval_oldster == null) {
                jsonval_oldster = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_oldster;
        } else if (assetType.equalsIgnoreCase("Ghost")) {
            if (jsonval_ghost == null) {
                jsonval_ghost = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_ghost;
        } else if (assetType.equalsIgnoreCase("Zombie")) {
            if (jsonval_zombie == null) {
                jsonval_zombie = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_zombie;
        } else if (assetType.equalsIgnoreCase("Joker")) {
            if (jsonval_joker == null) {
                jsonval_joker = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_joker;
        } else if (assetType.equalsIgnoreCase("Animation")) {
            if (jsonval_animation == null) {
                jsonval_animation = RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.category_url) + "?category_type=" + assetType);
            }
            jsonval = jsonval_animation;
        }

        Log.d("LoadAssetAsync", "assetType: " + assetType + "jsonval: " + jsonval);
        if (jsonval != null) {
            try {
                // The response must be an object with a "category" array whose entries each hold
                // id, name, source, thumb, coordinates and filter strings; a missing key throws
                // JSONException and the rest of the entries are skipped.
                JSONObject object = new JSONObject(jsonval);

                jsonarr = object.getJSONArray("category");

                for (int i = 0; i < jsonarr.length(); i++) {
                    JSONObject jo = (JSONObject) jsonarr.get(i);
                    jo.getString("id");
                    String name = jo.getString("name");
                    String source = jo.getString("source");
                    String thumb = jo.getString("thumb");
                    String coordinates_file = jo.getString("coordinates");
                    String filter = jo.getString("filter");
                    // The thumb value becomes the item path and the display name gets ".png"
                    // appended; server items show no tick until downloaded.
                    RowItem item = new RowItem(thumb, name + ".png", name, true);
                    item.setSource_path(source);
                    item.setCoordinates_file(coordinates_file);
                    item.setFilter(filter);
                    item.category = assetType;
                    item.tempCategory = tempCategory;
                    item.isShowTick = false;
                    // Installed items are only flagged and not published, since loadFromDevice has
                    // already listed them from the thumb folder.
                    Boolean isResourceInstalled = isResourceInstalled(assetType, name, context.getApplicationContext());
                    if (!isResourceInstalled) {
                        item.setDownloaded(false);
                        rowItems.add(item);
                        publishProgress(item);
                    } else {
                        item.setDownloaded(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        // Runs on the UI thread after doInBackground returns, so it always follows every
        // onItemLoaded call of this task.
        if (taskLoadCallback != null) {
            taskLoadCallback.onTaskFinished(null, null, true, false);
        }
    }

    @Override
    protected void onProgressUpdate(RowItem... values) {
        super.onProgressUpdate(values);
        // Each publishProgress call in this class passes exactly one item, so only the first value
        // is read.
        callback.onItemLoaded(values[0]);
    }

    /**
     * Reports whether a server item's files are on the device, creating the category folder first
     * if needed. Both files must exist: category "Animal" and name "cat" need
     * app_path/.animal/cat.txt and app_path/.animal/cat.png, while an animation needs a folder
     * named after it holding name.json and name.png.
     */
    boolean isResourceInstalled(String category, String fileName, Context mContext) {

        String path = null;
        String path2 = null;
        File file = new File(app_path + "/." + category.toLowerCase());
        if (!file.exists()) {
            file.mkdirs();
        }

        if (category.equalsIgnoreCase("Animation")) {
            path = file.getPath() + "/" + fileName + "/" + fileName + ".json";
            path2 = file.getPath() + "/" + fileName + "/" + fileName + ".png";
        } else {
            path = file.getPath() + "/" + fileName + ".txt";
            path2 = file.getPath() + "/" + fileName + ".png";
        }
        File file2 = new File(path);
        File file3 = new File(path2);
        return file2.exists() && file3.exists();
    }

    /** doInBackground runs on a worker thread, so the message is shown from the main thread. */
    void showError(final Context ctx, final IOException ex) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
