/*
 * Sets up process-wide state at startup: it builds the face tracker and the cache loader that
 * other code reads through the getters. It also copies the stored remove-ads purchase state into
 * PromoActivity.removeAd.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.android.vending.MPurchase;
import com.wrapper.PromoActivity;
import com.wrapper.UtilApplication;

public class FaceSwapApplication extends UtilApplication {

    public Context context;
    CacheLoader cacheLoader;
    CGFaceTracker cgFaceTracker;

    /**
     * Returns null until setContext is called; onCreate does not set it.
     */
    Context getContext() {
        return context;
    }

    void setContext(Context context) {
        this.context = context;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }



    @Override
    public void onCreate() {
        super.onCreate();

        initializeFaceTracker();
        cacheLoader = new CacheLoader(getApplicationContext(),"Name");
        MPurchase mPurchase = new MPurchase(this, null);
        PromoActivity.removeAd = mPurchase.getProVersion(MPurchase.PurchaseItems.removead.name());
    }

    /**
     * Each call builds and initialises a new tracker and replaces the one held.
     */
    public CGFaceTracker initializeFaceTracker() {
        cgFaceTracker = new CGFaceTracker();
        cgFaceTracker.initialiseTracker(this);
        return cgFaceTracker;
    }

    public CacheLoader getCacheLoader() {
        return cacheLoader;
    }

    public void setCacheLoader(CacheLoader cacheLoader) {
        this.cacheLoader = cacheLoader;
    }

    public CGFaceTracker getCgFaceTracker() {
        return cgFaceTracker;
    }

    public void setCgFaceTracker(CGFaceTracker cgFaceTracker) {
        this.cgFaceTracker = cgFaceTracker;
    }
}
