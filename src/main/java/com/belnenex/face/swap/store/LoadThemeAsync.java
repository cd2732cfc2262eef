/*
 * Fetches the theme category list from the store_url endpoint on a background thread, parses it
 * and publishes one ThemeCategory per entry. LoadThemeCallback receives onThemeLoaded for each
 * entry on the UI thread and then onThemeLoadFinish once. The raw response string is kept in a
 * static field shared by all instances.
 */
package com.belnenex.face.swap.store;

import android.content.Context;
import android.os.AsyncTask;

import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RequestToServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadThemeAsync extends AsyncTask<Void,ThemeCategory,Void>{

    Context context;
    /**
     * Static cache: the response is fetched once per process, and later tasks reuse it. A null
     * or unreadable response is retried on the next run.
     */
    static  String jsonval_types;
    LoadThemeCallback callback;
    /**
     * Sent as the category_type query parameter of the request.
     */
    public static final int theme_types=121212;

    public LoadThemeAsync(Context context,LoadThemeCallback callback){
        this.context=context;
        this.callback=callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        loadFromServer();
        return null;
    }

    private void loadFromServer() {
        if(jsonval_types ==null)
            jsonval_types= RequestToServer.requestServer(context.getApplicationContext(), context.getResources().getString(R.string.store_url) + "?category_type=" + theme_types);
        if(jsonval_types!=null){
            try {
                // Expects a top-level object with a "category" array whose elements carry id,
                // name, source, width, height and package_name. A missing or mistyped key throws
                // and ends the loop, but categories published before it stay delivered.
                JSONObject jObject=new JSONObject(jsonval_types);
                JSONArray jsonarr = jObject.getJSONArray("category");
                for (int i = 0; i < jsonarr.length(); i++) {
                    JSONObject jo = (JSONObject) jsonarr.get(i);
                    int id = jo.getInt("id");
                    String name = jo.getString("name");
                    String source = jo.getString("source");
                    int width=jo.getInt("width");
                    int height=jo.getInt("height");
                    String packgName = jo.getString("package_name");
                    ThemeCategory category=new ThemeCategory();
                    category.setId(id);
                    category.setName(name);
                    category.setPackageName(packgName);
                    category.setSource_url(source);
                    category.setWidth(width);
                    category.setHeight(height);
                    publishProgress(category);

                }
            }catch (Exception e){
                jsonval_types = null;
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs whether the fetch succeeded, failed or returned nothing.
        callback.onThemeLoadFinish();
    }

    @Override
    protected void onProgressUpdate(ThemeCategory... values) {
        super.onProgressUpdate(values);
        callback.onThemeLoaded(values[0]);
    }


}
