/*
 * Loads one gif theme off the main thread. doInBackground reads the theme's JSON from the app
 * folder or the theme assets. parseJSON turns it into GifProperties and then decodes every PNG
 * frame through a new GifDrawer, still on the background thread. onPostExecute starts mesh loading
 * when there is a mask, hands the drawer, properties and open-mouth flag to the callback, and
 * stops the ripple. gifDrawer and has_open_mouth_anim are set during parsing and read afterwards,
 * so one instance serves one load.
 */
package com.belnenex.face.swap.png2gif;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.belnenex.face.swap.LiveCameraActivity;
import com.belnenex.face.swap.LoadMeshAsync;
import com.belnenex.face.swap.LoadModelCallback;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RippleBackground;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.store.GetThemeResourses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to asynchronously load gif animation properties from a json file
 */
public class LoadGifAsync extends AsyncTask<RowItem, Void, GifProperties> {


    /**
     * Created in parseJSON after the JSON is parsed. It stays null when reading fails or parsing
     * fails before that point.
     */
    GifDrawer gifDrawer;
    RippleBackground rippleBg;
    /**
     * Set once any face animation has open_mouth_anim true; full screen entries never change it.
     */
    boolean has_open_mouth_anim = false;

    /**
     * Reference to get assets
     */
    private final Context context;

    /**
     * Reference to call when the gif load is complete
     */
    private final LoadModelCallback callback;


    /**
     * Initialize the context, callback and ripple background
     *
     * @param context  to get assets
     * @param callback to call when the gif load is complete
     * @param rippleBg ripple animation to stop when loading is done, may be null
     */
    public LoadGifAsync(Context context, LoadModelCallback callback, RippleBackground rippleBg) {
        this.context = context;
        this.callback = callback;
        this.rippleBg = rippleBg;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected GifProperties doInBackground(RowItem... rowItem) {

        GifProperties gifProperties;

        // Only the first RowItem is used. The JSON file is <path>/<name_no_ext>.json: path
        // animation/cat with name cat gives animation/cat/cat.json.
        RowItem item = rowItem[0];
        String file = item.path + "/" + item.name_no_ext + ".json";

        try {

            InputStream inputStream;

            if (file == null)
                throw new IllegalArgumentException("Model data name_no_ext not specified");
            // Items whose path contains the app_folder string are read from the file system; any
            // other path is opened as a theme asset.
            if (item.path.contains(context.getResources().getString(R.string.app_folder))) {
                inputStream = new FileInputStream(new File(file));

            } else {
                AssetManager assetManager = GetThemeResourses.getAssets(context);
                inputStream = assetManager.open(file);
            }

            // available() is taken as the whole file size, and a single read fills the buffer; the
            // text is then decoded as UTF-8.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");
            gifProperties = parseJSON(json, item);
        } catch (IOException ex) {
            // An IOException on open or read makes the result null; parse errors are handled
            // inside parseJSON.
            gifProperties = null;
        }
        return gifProperties;
    }

    /**
     * Parses the json string into gif properties and loads the animation frames
     *
     * @param modeldata is the json string describing the mask, the face animations and the full screen animations
     * @param item the row item whose path holds the gif resources
     * @return GifProperties object, or null if parsing fails
     */
    private GifProperties parseJSON(String modeldata, RowItem item) {
        try {

            GifProperties gifProperties;
            // Required keys are format, name, metadata.title, metadata.version, metadata.preview,
            // new, animation, and each entry's folder_name and folder_path. A missing one throws
            // JSONException, which the final catch turns into a null result.
            JSONObject json = new JSONObject(modeldata);

            gifProperties = new GifProperties();
            String format = json.getString("format");
            String name = json.getString("name");
            gifProperties.setName(name);

            JSONObject metadata = json.getJSONObject("metadata");
            String title = metadata.getString("title");
            String version = metadata.getString("version");

            gifProperties.setVersion(version);
            String thumb = metadata.getString("preview");
            gifProperties.setThumb(thumb);

            boolean isNew = json.getBoolean("new");
            // When the mask block is present and hasMask is true, open_mouth, mask_name and
            // coordinate_file are all required.
            if (json.has("mask")) {
                JSONObject gif_mask = json.getJSONObject("mask");
                boolean hasMasK = gif_mask.getBoolean("hasMask");
                gifProperties.setHasMask(hasMasK);
                if (hasMasK) {
                    boolean is_open_mouth = gif_mask.getBoolean("open_mouth");
                    String mask_name = gif_mask.getString("mask_name");
                    String coordinates_file = gif_mask.getString("coordinate_file");
                    // coordinate_file is appended to item.path with no separator added: path
                    // /x/cat with coordinate_file /c.txt gives /x/cat/c.txt. The mask item is
                    // always treated as bundled, never as a server item.
                    RowItem maskItem = new RowItem(item.path + coordinates_file, mask_name + ".png", mask_name, false);
                    maskItem.category = item.category;
                    maskItem.setCoordinates_file(coordinates_file);
                    maskItem.fromServer = false;
                    gifProperties.setMaskItem(maskItem);
                } else {
                    gifProperties.setMaskItem(null);
                }

            } else {
                gifProperties.setHasMask(false);
                gifProperties.setMaskItem(null);
            }
            // The lists created by the GifProperties constructor are cleared and refilled in
            // place.
            ArrayList<GifAnimation> arrayList = gifProperties.getAnimList();
            arrayList.clear();
            ArrayList<FrameAnimation> frameAnimations = gifProperties.getFrameList();
            frameAnimations.clear();

            JSONArray jsonArray = json.getJSONArray("animation");

            for (int i = 0; i < jsonArray.length(); i++) {
                GifAnimation gifAnim;
                // With the live camera's static pupilAnim flag on, every entry becomes a
                // PupilAnimation. Entry 0 is the left eye and entry 1 the right; any later entry
                // keeps isLeftEye's default of false.
                if (LiveCameraActivity.pupilAnim) {
                    gifAnim = new PupilAnimation();
                    switch (i) {
                        case 0:
                            ((PupilAnimation) gifAnim).setLeftEye(true);
                            break;
                        case 1:
                            ((PupilAnimation) gifAnim).setLeftEye(false);
                            break;
                    }
                } else {
                    gifAnim = new GifAnimation();
                }
                JSONObject animation = jsonArray.getJSONObject(i);

                // setting default values
                boolean isStatic = false;
                // Defaults for keys the entry omits; only folder_name and folder_path must be
                // present.
                int total_frames = 1;
                long duration = 6;
                boolean mouth_anim = false;
                boolean _3D_rotation = false;
                int frame_width = 0;
                int frame_height = 0;
                int face_width = 347;
                int rotate_about = 27;
                String gravity_str = GifAnimation.Gravity.CENTER.name();

                if (animation.has("isStatic")) {
                    isStatic = animation.getBoolean("isStatic");
                }
                if (animation.has("no_of_frames")) {
                    total_frames = (animation.getInt("no_of_frames"));
                }
                if (animation.has("frame_interval")) {
                    // frame_interval is read as an int and widened into the long duration.
                    duration = animation.getInt("frame_interval");
                }
                if (animation.has("open_mouth_anim")) {
                    mouth_anim = animation.getBoolean("open_mouth_anim");
                }
                if (animation.has("frame_width")) {
                    frame_width = animation.getInt("frame_width");
                }
                if (animation.has("frame_height")) {
                    frame_height = animation.getInt("frame_height");
                }
                if (animation.has("gravity")) {
                    gravity_str = animation.getString("gravity");
                }
                if (animation.has("rotate_about")) {
                    rotate_about = animation.getInt("rotate_about");
                }
                if (animation.has("face_width")) {
                    face_width = animation.getInt("face_width");
                }
                String folder_name = animation.getString("folder_name");
                String folder_path = animation.getString("folder_path");
                if (animation.has("3d_rotation")) {
                    _3D_rotation = animation.getBoolean("3d_rotation"); // 3D_rotation: true or false
                }


                gifAnim.setFaceWidth(face_width);
                gifAnim.setFolderName(folder_name);
                gifAnim.setFolderPath(folder_path);
                gifAnim.setFrameWidth(frame_width);
                gifAnim.setFrameHeight(frame_height);
                gifAnim.setRotateAbout(rotate_about);

                // Gravity names are upper-cased before matching, so center gives CENTER. A name
                // with no matching constant throws IllegalArgumentException, and the whole parse
                // returns null.
                gifAnim.setGravity(GifAnimation.Gravity.valueOf(gravity_str.toUpperCase()));

                gifAnim.setNo_of_frames(total_frames);
                gifAnim.setFrameDuration(duration);
                gifAnim.set_3d_rotation(_3D_rotation);
                if (mouth_anim) {
                    has_open_mouth_anim = true;
                }
                gifAnim.setOpenMouthAnim(mouth_anim);
                gifAnim.setStatic(isStatic);
                arrayList.add(gifAnim);

            }

            // Full screen entries start from FrameAnimation's own defaults, and only the keys
            // present override them.
            if (json.has("full_screen")) {
                gifProperties.setHasFrameAnimation(true);
                JSONArray jsonArrayFullScreen = json.getJSONArray("full_screen");
                for (int i = 0; i < jsonArrayFullScreen.length(); i++) {
                    JSONObject animation = jsonArrayFullScreen.getJSONObject(i);
                    FrameAnimation gifAnim;
                    gifAnim = new FrameAnimation();
                    if (animation.has("isStatic")) {
                        gifAnim.setStatic(animation.getBoolean("isStatic"));
                    }
                    if (animation.has("no_of_frames")) {
                        gifAnim.setNo_of_frames((animation.getInt("no_of_frames")));
                    }
                    if (animation.has("frame_interval")) {
                        gifAnim.setFrameDuration(animation.getInt("frame_interval"));
                    }
                    if (animation.has("open_mouth_anim")) {
                        gifAnim.setOpenMouthAnim(animation.getBoolean("open_mouth_anim"));
                    }
                    if (animation.has("frame_width")) {
                        gifAnim.setFrameWidth(animation.getInt("frame_width"));
                    }
                    if (animation.has("frame_height")) {
                        gifAnim.setFrameHeight(animation.getInt("frame_height"));
                    }
                    if (animation.has("gravity")) {
                        FrameAnimation.Frame_Gravity frame_gravity = FrameAnimation.Frame_Gravity.valueOf(animation.getString("gravity").toUpperCase());
                        gifAnim.setFrame_gravity(frame_gravity);
                        // BOTTOM marks the animation to be drawn beneath the face animations; TOP
                        // and every other gravity mark it to be drawn above them. Without a
                        // gravity key, the top flag keeps FrameAnimation's default.
                        switch (frame_gravity) {
                            case TOP:
                                gifAnim.setTop_screen_animation(true);
                                break;
                            case BOTTOM:
                                gifAnim.setTop_screen_animation(false);
                                break;
                            default:
                                gifAnim.setTop_screen_animation(true);
                                break;
                        }
                    }
                    gifAnim.setFolderName(animation.getString("folder_name"));
                    gifAnim.setFolderPath(animation.getString("folder_path"));
                    frameAnimations.add(gifAnim);

                }
                gifProperties.setFrameList(frameAnimations);
            } else {
                gifProperties.setHasFrameAnimation(false);
            }

            gifProperties.setAnimList(arrayList);
            gifProperties.setPath(item.path);

            // Frame decoding happens here, on the background thread. A folder that fails to load
            // is reported by a Toast and skipped, and the properties are still returned.
            gifDrawer = new GifDrawer(context);
            for (GifAnimation gifAnimation : arrayList) {
                // The asset folder comes from the JSON name, while on-disk items read from
                // item.path.
                gifDrawer.listAnimResources(item, gifAnimation, gifProperties.getName());
            }
            for (FrameAnimation frameAnimation : frameAnimations) {
                gifDrawer.listFrameResources(item, frameAnimation, gifProperties.getName());
            }

            return gifProperties;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(GifProperties gifProperties) {
        super.onPostExecute(gifProperties);
        if (gifProperties != null) {

            if (gifProperties.isHasMask()) {
                LoadMeshAsync loadMeshAsync = new LoadMeshAsync(context, (LoadModelCallback) context);
                loadMeshAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gifProperties.getMaskItem());
            }
        }

        // Also called when loading failed: properties are then null, and the drawer is null too if
        // it was never created.
        callback.onGifLoaded(gifDrawer, gifProperties, has_open_mouth_anim);
        if (rippleBg != null)
            rippleBg.stopRippleAnimation();

    }
}
