/*
 * Supplies the filter thumbnails of a picker: each position shows the bitmap of the ThumbClass at
 * that index and a label. The label comes from the fixed filterName table for the first positions
 * and from fl.filters after that. The list size sets the count, so the list and the two label
 * sources must line up by position.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.face.swap.filters.ThumbClass;
import com.belnenex.face.swap.utils.GPUImageFilterTools;

import java.util.ArrayList;

public class GalleryImageAdapter extends BaseAdapter {
    private Context mContext;
    private boolean isDistort;
    LayoutInflater inflater;
    ArrayList<ThumbClass> thumbClassArrayList;
    GPUImageFilterTools.FilterList fl;

    public GalleryImageAdapter(Context c, ArrayList<ThumbClass> thumbClassArrayList, GPUImageFilterTools.FilterList fl)
    {
        mContext = c;
        this.thumbClassArrayList = thumbClassArrayList;
        this.inflater = LayoutInflater.from(c);
        this.fl = fl;
    }

    /**
     * Nineteen names, indexed 0 to 18, matching the position > 18 test in getView.
     */
    String[] filterName = new String[]{
            "Normal",
            "Beautify",
            "Amaro",
            "Rise",
            "Hudson",
            "XproII",
            "Serria",
            "Lomofi",
            "EarlyBird",
            "Sutro",
            "Toaster",
            "Brannan",
            "Inkwell",
            "Walden",
            "Hefe",
            "Valencia",
            "NasheVille",
            "1977",
            "LordKelvin",
    };

    public int getCount() {
        return thumbClassArrayList.size();
    }

    /**
     * Returns the position itself, so callers get an Integer, not a ThumbClass.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Binding happens only when a new view is inflated; a convertView passed in is returned as
        // it is.
        if (v == null)
        {
            v = inflater.inflate(R.layout.filter_thumb_layout, null);
            ImageView imageView = (ImageView)v.findViewById(R.id.thumb_image);

            if (thumbClassArrayList.get(position).thumb != null) {
                imageView.setImageBitmap(thumbClassArrayList.get(position).thumb);
                // Image and label are sized to the bitmap's width so each cell matches its
                // thumbnail; with a null thumb both keep their layout width.
                imageView.getLayoutParams().width = thumbClassArrayList.get(position).thumb.getWidth();
            }
            TextView filtername = (TextView)v.findViewById(R.id.filter_name);
            if (thumbClassArrayList.get(position).thumb != null) {
                filtername.getLayoutParams().width = thumbClassArrayList.get(position).thumb.getWidth();
            }

            // The first 19 entries are the built-in filters, the rest come from the filter list.
            if(position > 18){
                // Later labels are offset by 19, e.g. position 21 shows fl.filters.get(2); fl must
                // hold at least count minus 19 entries.
                filtername.setText(fl.filters.get(position - 19).toString());
            } else
                filtername.setText(filterName[position]);
        }
        return v;
    }

    public void setIsDistort(boolean isDistort) { this.isDistort = isDistort; }
}
