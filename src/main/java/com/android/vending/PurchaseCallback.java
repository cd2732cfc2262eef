/*
 * Told which item was granted or restored, so the UI can refresh.
 */
package com.android.vending;

public interface PurchaseCallback {
    void updateUI(MPurchase.PurchaseItems type);
}
