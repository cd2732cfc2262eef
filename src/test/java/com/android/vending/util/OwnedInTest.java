package com.android.vending.util;

/**
 * Test-only: makes the billing stand-in report the given SKU as owned (until the next reset).
 */
public class OwnedInTest {
    public static void own(final String sku) {
        IabHelper.storeInventory = new Inventory() {
            @Override
            public Purchase getPurchase(String s) {
                return s.equals(sku) ? new Purchase(sku, "earlier") : null;
            }
        };
    }

    public static void reset() {
        IabHelper.storeInventory = new Inventory();
    }
}
