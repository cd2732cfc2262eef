/*
 * Keeps a list of strings in one SharedPreferences entry under "path", each followed by "||", so
 * adding "a" then "b" stores "a||b||". add appends without a duplicate check. delete, checkShared
 * and islike each clear the shared list field, then split the stored string back into it.
 * StringTokenizer treats each delimiter character as a separator and drops empty tokens, so a
 * value containing "|" comes back in pieces.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SharedUtil {

    Context context;

    ArrayList<String> list = new ArrayList<String>();

    String updateValue = null;
    String delimeter = "||";

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public SharedUtil(Context contex) {

        this.context = contex;
        // The preferences file name comes from a string resource; MODE_PRIVATE keeps the file to
        // this app.
        sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.sharedPreference_name), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void add(String value) {

        String path = sharedPreferences.getString("path", "");
        Log.d("Add", "Path Add " + value + " Path " + path);

        // commit writes to disk synchronously before returning.
        editor.putString("path", path + value + delimeter);
        editor.commit();

    }

    public void delete(String value) {

        list.clear();
        // Starts empty rather than null, so an emptied list is stored as "".
        updateValue = "";

        String path = sharedPreferences.getString("path", null);
        if (path != null) {
            StringTokenizer tokens = new StringTokenizer(path, delimeter);

            while (tokens.hasMoreElements()) {
                String mapped = (String) tokens.nextElement();
                list.add(mapped);
            }

        }

        Log.d("Delete", "Path Delete " + value + " Path " + path + " list " + list.size());


        // remove drops only the first equal entry, e.g. deleting "a" from "a||b||a||" stores
        // "b||a||".
        if (list.contains(value)) {

            list.remove(value);
        }

        for (String s : list) {

            updateValue = updateValue + s + delimeter;
        }

        editor.putString("path", updateValue);
        Log.d("Delete", "Path Value " + updateValue + " list " + list.size());
        editor.commit();

    }

    public boolean checkShared() {

        list.clear();
        updateValue = null;

        boolean isShow = false;
        String path = sharedPreferences.getString("path", null);
        if (path != null) {
            StringTokenizer tokens = new StringTokenizer(path, delimeter);

            while (tokens.hasMoreElements()) {
                String mapped = (String) tokens.nextElement();
                list.add(mapped);
            }
        }


        // Only true if at least one non-empty token exists; "" or "||" give false.
        if (list.size() > 0) {
            isShow = true;
        }

        return isShow;

    }


    public boolean islike(String value) {

        list.clear();
        updateValue = null;

        boolean islike = false;

        String path = sharedPreferences.getString("path", null);


        Log.d("Favourite", "Path islike " + value);
        if (path != null) {
            StringTokenizer tokens = new StringTokenizer(path, delimeter);

            while (tokens.hasMoreElements()) {
                String mapped = (String) tokens.nextElement();
                list.add(mapped);
            }
        }

        if (list.contains(value)) {

            islike = true;
        }

        Log.d("Favourite", "Path " + value + " islike " + islike);

        return islike;

    }

}
