/*
 * Runs the InAppBilling inside MPurchase under Robolectric against IabHelper.storeInventory, a
 * static inventory that setUp and tearDown both replace. Ownership set by one test therefore never
 * reaches the next. Each test reads its results from the latest toast, from the stored shared
 * preference and from the updateUI calls collected in updated.
 */
package com.android.vending.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.MPurchase;
import com.android.vending.PurchaseCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** InAppBilling and MPurchase on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    Activity activity;
    MPurchase purchase;
    final List<MPurchase.PurchaseItems> updated = new ArrayList<>();
    /**
     * This is the SKU string of removead. It serves both as the suffix of the preference key and
     * as the argument to getProVersion.
     */
    final String item = MPurchase.PurchaseItems.removead.name();

    @Before
    public void setUp() {
        // The inventory is reset before the activity and MPurchase are built, because it is static
        // and an earlier test may have replaced it.
        IabHelper.storeInventory = new Inventory();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        purchase = new MPurchase(activity, new PurchaseCallback() {
            public void updateUI(MPurchase.PurchaseItems type) {
                updated.add(type);
            }
        });
    }

    @After
    public void tearDown() {
        IabHelper.storeInventory = new Inventory();
    }

    @Test
    public void restoreAndBuyEndUnpaid() {
        // With false as the last argument the call restores purchases. An empty inventory produces
        // the "No item purchased" toast.
        purchase.inAppBilling.onUpgradeAppButtonClicked(null, MPurchase.PurchaseItems.removead, false);
        assertEquals("No item purchased", ShadowToast.getTextOfLatestToast());

        // With true the call tries a purchase, which fails here. The failure must neither mark the
        // item as bought nor call updateUI.
        purchase.inAppBilling.onUpgradeAppButtonClicked(null, MPurchase.PurchaseItems.removead, true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: "));
        assertFalse(purchase.getProVersion(item));
        assertTrue(updated.isEmpty());
    }

    @Test
    public void restoreRecordsAnOwnedItem() {
        // OwnedInTest swaps in an inventory that reports only this SKU as owned.
        OwnedInTest.own(item);
        purchase.inAppBilling.onUpgradeAppButtonClicked(null, MPurchase.PurchaseItems.removead, false);

        assertEquals("You have already purchased", ShadowToast.getTextOfLatestToast());
        // The ownership is stored in SHRD_SETTINGS under the package name followed by the SKU
        // name.
        assertTrue(activity.getSharedPreferences(MPurchase.SHRD_SETTINGS, 0)
                .getBoolean(activity.getPackageName() + item, false));
        assertEquals(MPurchase.PurchaseItems.removead, updated.get(0));
    }
}
