/*
 * Renders a preview of one source bitmap under every available filter on a background thread. Each
 * result goes, with its list position, to a callback on the UI thread. One GPUImage instance is
 * reused: each pass sets the image, then the filter, renders, and reads back the filtered bitmap
 * before publishing it. Positions 0 to 18 come from the insta filters and a beauty filter, and the
 * entries of a filter list follow from position 19 on.
 */
package com.belnenex.face.swap.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.belnenex.face.swap.utils.GPUImageFilterTools;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

public class LoadThumbAsync extends AsyncTask<Void,Holder,Void> {
    ThumbCallback callback;
    WeakReference <Bitmap> bitmapWeakReference;
    GPUImage mGPUImage;
    Context context;
    Bitmap thumb;
    GPUImageFilterTools.FilterList filterList;
    int position;
    Bitmap tempthumb;
    boolean isrunning=true;
    public LoadThumbAsync(Context context, ThumbCallback callback, Bitmap thumb) {
        this.callback = callback;
        this.thumb=thumb;
        this.bitmapWeakReference= new WeakReference<Bitmap>(thumb);
        mGPUImage = new GPUImage(context);
        this.context=context;
        // The chooser listener does nothing; the list is fetched only so the second loop can build
        // one filter per listed type.
        filterList=  GPUImageFilterTools.getFilterList(context, new GPUImageFilterTools.OnGpuImageFilterChosenListener() {
            @Override
            public void onGpuImageFilterChosenListener(final GPUImageFilter filter) {

            }
        });
    }

    @Override
    protected void onPreExecute() {
        if(isCancelled()){

        }
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        isrunning=false;
        super.onCancelled();
    }

    @Override
    protected Void doInBackground(Void... params)  {

        loadThumb();

        return null;
    }

    public void loadThumb(){
        // k keeps its value between passes, so at i = 0 it is still 0 and insta filter 0 is used;
        // i = 2 gives 1 and i = 18 gives 17.
        int k=0;
        for(int i=0;i<19;i++){

            Holder holder=new Holder();

            if (bitmapWeakReference.get()!=null){
                holder.thumb=bitmapWeakReference.get();
            }else{
                holder.thumb=thumb;
            }

            // Index 1 is the beauty filter; the other indices map onto the insta filters shifted past it
            if (i==1){
                List<GPUImageFilter> list = new LinkedList<>();
                list.add(new GPUImageBeautyFilter());
                GPUImageFilterGroup filter=new GPUImageFilterGroup(list);

                mGPUImage.setImage(holder.thumb);
                mGPUImage.setFilter(filter);

            } else{
                if (i!=0){
                    k=i-1;
                }
                InstaFilter filter= FilterHelper.getFilter(context,k);
                mGPUImage.setImage(holder.thumb);
                mGPUImage.setFilter(filter);
                Log.d("Tag","Index "+i);

            }

            mGPUImage.requestRender();
            // The holder's source bitmap is replaced by the rendered result before it is
            // published.
            holder.thumb = mGPUImage.getBitmapWithFilterApplied();
            holder.position=i ;

            publishProgress(holder);



        }
        for (int i=0;i<filterList.filters.size();i++){

            Holder holder=new Holder();

            if (bitmapWeakReference.get()!=null){
                holder.thumb=bitmapWeakReference.get();
            }else{
                holder.thumb=thumb;
            }


            mGPUImage.setImage(holder.thumb);
            mGPUImage.setFilter(GPUImageFilterTools.createFilterForType(context,filterList.filters.get(i)));

            mGPUImage.requestRender();

            holder.thumb = mGPUImage.getBitmapWithFilterApplied();
            Log.d("Tag","IndexFilter 18"+i);
            // The offset of 19 places these after the first loop's slots, so the first listed
            // filter lands at position 19.
            position=i+19;

            holder.position=position;
            publishProgress(holder);

        }
    }

    @Override
    protected void onProgressUpdate(Holder... values) {
        super.onProgressUpdate(values);
        // Each publishProgress call passes a single holder, so only the first element is read;
        // this runs on the UI thread.
        callback.onThumbLoaded(values[0].thumb,values[0].position);
    }
}
