/*
 * Feeds a horizontal RecyclerView with one thumbnail cell per RowItem and edits the list it was
 * given in place when an item is deleted. Binding shows a placeholder and, for downloaded server
 * items whose file still exists, loads that file with Picasso. The cross button starts a
 * background file delete and drops the item. When the adapter is built with applyClick, tapping
 * the picture of a downloaded server item starts a LoadMeshAsync for it.
 */
package com.belnenex.face.swap.gallery;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnenex.face.swap.LoadMeshAsync;
import com.belnenex.face.swap.LoadModelCallback;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AddMaskHorizontalAdapter extends RecyclerView.Adapter<AddMaskHorizontalAdapter.MyViewHolder> {

    ArrayList<RowItem> horizontalList;
    Context context;
    String currentType = "animal";
    int screenWidth;
    boolean applyClick;

    public void setCurrentCategory(String currentType){
        this.currentType = currentType;
    }

    public AddMaskHorizontalAdapter(ArrayList<RowItem> horizontalList, Context context, int screenWidth, boolean applyClick) {
        this.horizontalList = horizontalList;
        this.context = context;
        this.screenWidth = screenWidth;
        this.applyClick = applyClick;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView;
        ImageView cross;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            cross = (ImageView) view.findViewById(R.id.cross);
            // Without tap-to-apply, the cross icon shows a minus sign instead.
            if (!applyClick){
                cross.setImageResource(R.drawable.minus);
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.gal_thumb_icon, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final RowItem item = horizontalList.get(position);

        // A recycled holder drops the previous item's picture and any load of it still under way;
        // other items, or a downloaded item whose file is gone, show the placeholder.
        Picasso.with(context).cancelRequest(holder.imageView);
        holder.imageView.setImageResource(R.drawable.imgpreview);
        if (item.fromServer && item.isDownloaded) {
            File f = new File(item.path); // your downloaded file path
            if (f.exists()) {
                Picasso.with(context)
                       .load(f)
                       .placeholder(R.drawable.imgpreview)
                       .into(holder.imageView);
            }
        }

        // position is captured at bind time; notifyDataSetChanged below rebinds every visible
        // cell, which refreshes these captured positions after the list shrinks.
        holder.cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RowItem item = horizontalList.get(position);
                // The file delete runs on the thread pool, while the list removal and refresh
                // happen at once on the UI thread.
                new DeleteThumbFileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                horizontalList.remove(item);
                notifyDataSetChanged();
            }
        });

        if (applyClick){

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final RowItem item = horizontalList.get(position);

                    // The context passed to the adapter must implement LoadModelCallback, or the
                    // cast below throws ClassCastException on tap.
                    if (item.fromServer && item.isDownloaded){
                        // call async
                        new LoadMeshAsync(context,(LoadModelCallback)context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,item);
                    }
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return horizontalList.size();
    }
}
