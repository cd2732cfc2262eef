/*
 * Binds RowItem entries to cells a fifth of the screen wide and turns a tap on a thumbnail into
 * one of four actions: open the dialog, pick a distort preset, download, or load. Which action
 * runs depends on the item's path, the current tab in currentType, and whether the item still
 * needs downloading. The tap path casts the context to LoadModelCallback and, in most branches, to
 * LiveCameraActivity, so it must be both. Results go back through that callback and through
 * LiveCameraActivity's static clickedIndex and assetType.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belnenex.face.swap.png2gif.DownloadGifAnimAsyncTask;
import com.belnenex.face.swap.png2gif.LoadGifAsync;
import com.belnenex.face.swap.store.GetThemeResourses;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The live camera's strip of masks, animations and distort presets for the current tab. Server
 * items that are not installed show a download badge; a tap downloads them. A tap on an installed
 * item loads it (an animation with a ripple while it loads), on the distort tab it picks the
 * preset, and the gallery tab's placeholder item opens the mask-from-photo dialog.
 */
public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {

    ArrayList<RowItem> horizontalList;
    Context context;
    /**
     * Only ever compared case-insensitively with "distort", so any other tab name gets the
     * download or load behaviour.
     */
    String currentType = "Local";
    int screenWidth;

    public HorizontalAdapter(ArrayList<RowItem> horizontalList, Context context, int screenWidth) {
        this.horizontalList = horizontalList;
        this.context = context;
        this.screenWidth = screenWidth;
    }

    public void setCurrentCategory(String currentType) {
        this.currentType = currentType;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        ImageView download;
        ProgressBar progressSmall;
        ProgressBar progress;
        RippleBackground ripple;

        public MyViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            download = (ImageView) view.findViewById(R.id.download);
            progressSmall = (ProgressBar) view.findViewById(R.id.progress_small);
            progress = (ProgressBar) view.findViewById(R.id.download_progress);
            ripple = (RippleBackground) view.findViewById(R.id.ripple);
            // The download tasks find the small bar and the badge through these tags.
            progress.setTag(progressSmall);
            progressSmall.setTag(download);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mask_row, parent, false);
        // Splits the screen width across five cells; for example, 1080 px gives cells 216 px wide.
        itemView.getLayoutParams().width = screenWidth / 5;
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final RowItem item = horizontalList.get(position);
        // This same test makes onItemClick download the item instead of loading it, so the badge
        // and the tap behaviour stay in step.
        boolean notInstalled = Boolean.TRUE.equals(item.fromServer) && !item.isDownloaded;
        holder.download.setVisibility(notInstalled ? View.VISIBLE : View.GONE);

        // A null path marks the gallery placeholder; tapping it opens the dialog.
        if (item.path == null) {
            holder.thumb.setImageResource(R.drawable.add_mask);
        } else if (notInstalled) {
            // The path is handed to Picasso as a string, with the preview image shown until it
            // arrives.
            Picasso.with(context).load(item.path).placeholder(R.drawable.imagepreview).into(holder.thumb);
        } else {
            // An animation's thumbnail is <folder>/<name>.png; a mask item's path is its thumbnail.
            String thumbPath = isAnimation(item) ? item.path + "/" + item.name_no_ext + ".png" : item.path;
            // A leading slash means a file on the device; any other path is opened from the
            // theme's assets.
            if (thumbPath.startsWith("/")) {
                Picasso.with(context).load(new File(thumbPath)).placeholder(R.drawable.imagepreview).into(holder.thumb);
            } else {
                try {
                    // The stream is decoded on the calling thread; any IOException falls back to
                    // the preview image.
                    InputStream in = GetThemeResourses.getAssets(context).open(thumbPath);
                    holder.thumb.setImageBitmap(BitmapFactory.decodeStream(in));
                    in.close();
                } catch (IOException e) {
                    holder.thumb.setImageResource(R.drawable.imagepreview);
                }
            }
        }

        // The position is read when the click happens rather than when the view is bound, so it
        // still matches after items move.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(holder, holder.getAdapterPosition());
            }
        });
    }

    void onItemClick(MyViewHolder holder, int position) {
        // getAdapterPosition returns -1 while the item is being removed or rebound, and that value
        // stops here.
        if (position < 0 || position >= horizontalList.size()) {
            return;
        }
        RowItem item = horizontalList.get(position);
        LoadModelCallback callback = (LoadModelCallback) context;
        if (item.path == null) {
            ((LiveCameraActivity) context).showAlertDialog();
        } else if (currentType.equalsIgnoreCase("distort")) {
            // The distort check comes before the download check, so on this tab an item is
            // selected whether or not it is installed.
            LiveCameraActivity.clickedIndex = position;
        } else if (Boolean.TRUE.equals(item.fromServer) && !item.isDownloaded) {
            if (isAnimation(item)) {
                // The task receives the large bar; the tags set in MyViewHolder lead it on to the
                // small bar and the badge.
                new DownloadGifAnimAsyncTask(context, item.category, callback, holder.progress)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
            } else {
                new DownloadResourcesAsyncTask(context, item.category, callback, holder.progress)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
            }
        } else {
            // Set before the load starts, so the activity knows the category once the load
            // completes.
            LiveCameraActivity.assetType = item.category;
            if (isAnimation(item)) {
                holder.ripple.startRippleAnimation();
                new LoadGifAsync(context, callback, holder.ripple).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
            } else {
                // A plain mask replaces the animation shown before it.
                ((LiveCameraActivity) context).mGPUImage.mRenderer.gifDrawer = null;
                new LoadMeshAsync(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
            }
        }
    }

    private static boolean isAnimation(RowItem item) {
        // A null category counts as a mask, never as an animation.
        return item.category != null && item.category.equalsIgnoreCase("Animation");
    }

    @Override
    public int getItemCount() {
        return horizontalList.size();
    }
}
