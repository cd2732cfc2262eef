// Stand-in for the maker's cross-promotion icon ads. No promotion server is reached: load()
// reports an error to the listener (on the main thread) and the list of ads stays empty.
package com.advert.icongroup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IconGroup {

    public interface AdListener {
        void onLoaded();

        void onError();
    }

    private static IconGroup instance;
    private static final List<Object> adInfoList = new ArrayList<>();
    private AdListener listener;

    public static IconGroup getInstance(Context context) {
        if (instance == null) instance = new IconGroup();
        return instance;
    }

    public static List<Object> getAdInfoList() {
        return adInfoList;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError();
            }
        });
    }
}
