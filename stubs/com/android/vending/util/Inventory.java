// Stand-in for the Play billing inventory: the purchases the store reports as owned. No store is
// reached, so it holds none.
package com.android.vending.util;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
