/*
 * Checks what starting the Application leaves behind. Activation of the tracker fails with a
 * toast, yet the cache loader exists, and with no purchase stored removeAd stays false. After the
 * removead purchase is stored, a second onCreate must set that static flag.
 */
package com.belnenex.face.swap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.vending.MPurchase;
import com.wrapper.PromoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Application as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class FaceSwapApplicationTest {

    @After
    public void tearDown() {
        // Cleared because the test sets this static flag at its end.
        PromoActivity.removeAd = false;
    }

    @Test
    public void startRefusesTrackerActivationAndReadsStoredPurchase() {
        FaceSwapApplication app = (FaceSwapApplication) RuntimeEnvironment.getApplication();
        assertTrue(ShadowToast.showedToast("Activation key failed."));
        assertNotNull(app.getCacheLoader());
        assertFalse(PromoActivity.removeAd);

        CGFaceTracker tracker = app.getCgFaceTracker();
        Bitmap frame = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // Without activation no face is found, and a null listener causes no failure here.
        tracker.processFaceFrame(null, frame, new byte[120 * 160 * 4], 1);
        assertTrue(tracker.faceArrayList.isEmpty());

        // This is the key BillingTest finds written after a restore. commit writes it before
        // onCreate runs again.
        app.getSharedPreferences(MPurchase.SHRD_SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(app.getPackageName() + MPurchase.PurchaseItems.removead.name(), true).commit();
        // onCreate runs a second time on the same Application so that it reads the stored
        // purchase.
        app.onCreate();
        assertTrue(PromoActivity.removeAd);
    }
}
