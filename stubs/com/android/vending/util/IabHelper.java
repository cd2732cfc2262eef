// Stand-in for the Play in-app billing helper. No store is reached: setup succeeds, the inventory
// holds no purchase and every purchase flow ends unpaid (cancelled). Only test code, through the
// package-private storeInventory (see the tests' OwnedInTest), can make it report an owned item.
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.vending.MPurchase;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static Inventory storeInventory = new Inventory();
    boolean mDebugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv, MPurchase.PurchaseItems item);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info, MPurchase.PurchaseItems item);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener, MPurchase.PurchaseItems item) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                storeInventory, item);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData, MPurchase.PurchaseItems item) {
        if (mDebugLog) Log.d("IabHelper", "No store: purchase of " + sku + " not made.");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null, item);
    }
}
