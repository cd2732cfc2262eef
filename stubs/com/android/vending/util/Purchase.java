// Stand-in for a Play billing purchase record; only test code creates one.
package com.android.vending.util;

public class Purchase {
    String mSku;
    String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String toString() {
        return "Purchase: " + mSku;
    }
}
