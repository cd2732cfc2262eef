/*
 * Wraps the IabHelper purchase flow. init starts billing setup and reports failures as a toast. A
 * button click then queries the inventory for one item. The inventory listener does one of three
 * things: it restores an owned item through MPurchase.setProVersion, launches a purchase with a
 * fresh random payload, or reports that nothing was bought. The purchase listener grants the item
 * only if the result succeeded and the returned payload equals the stored one. init must run
 * before onUpgradeAppButtonClicked, because mHelper is created there.
 */
package com.android.vending;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;

public class InAppBilling {
    /**
     * Produces the random developer payload attached to each purchase launch.
     */
    SessionIdentifierGenerator sessionGenerator;
    /**
     * Payload of the most recent launch from this instance; verifyDeveloperPayload compares
     * against it, and it stays null until the first launch.
     */
    String request_payload;
    static final int RC_REQUEST = 10001;
    // The helper object
    public IabHelper mHelper;
    String TAG="InAppBilling";
    Context context;
    /**
     * Set by the button click and read by the inventory listener; it is reset to false after a
     * launch so a later query does not launch again.
     */
    boolean doPurchase;
    /**
     * Owner that persists ownership flags and notifies the UI once an item is granted or restored.
     */
    MPurchase mPurchase;

    public InAppBilling(MPurchase mPurchase){
        this.mPurchase=mPurchase;
    }

    /**
     * The context is stored and later cast to Activity for launchPurchaseFlow, so it must be an
     * Activity if purchases are to be launched.
     */
    void init(Context context, String base64EncodedPublicKey, final PurchaseCallback callback){
        this.context=context;
        this.callback=callback;
        sessionGenerator = new SessionIdentifierGenerator();

        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On setup failure only a toast is shown; mHelper stays assigned, so later calls
                // still reach the helper.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }
    PurchaseCallback callback;

    /**
     * Used for errors and for success messages alike, all as long toasts.
     */
    public void complain(String result) {
        Toast.makeText(context,result,Toast.LENGTH_LONG).show();
    }



    /**
     * Passing doPurchase as false turns the click into a restore check: an owned item is granted
     * again, otherwise "No item purchased" is shown and no flow is launched.
     */
    public void onUpgradeAppButtonClicked(View arg0, final MPurchase.PurchaseItems item,boolean doPurchase) {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        setWaitScreen(true);
        this.doPurchase=doPurchase;
        // Query the inventory first; mGotInventoryListener launches the purchase flow if requested.
        mHelper.queryInventoryAsync(mGotInventoryListener, item);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory, MPurchase.PurchaseItems item) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(item.name());
            // Any purchase record under the enum constant's name counts as ownership.
            Boolean mIsPremium = (premiumPurchase != null);
            if (mIsPremium) {
                complain("You have already purchased");
                // Hooray, IAP fully restored!
                mPurchase.setProVersion(item);
            }else if(doPurchase){
                // A new payload is generated for every launch, overwriting the previous one, so
                // only the latest purchase can pass verification.
                request_payload=sessionGenerator.nextSessionId();
                mHelper.launchPurchaseFlow((Activity)context, item.name(), RC_REQUEST, mPurchaseFinishedListener, request_payload,item);
                doPurchase=false;
            }else{
                complain("No item purchased");
            }

            // Reached on every branch of a successful query; the failure branch above returns
            // before it.
            setWaitScreen(false);
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase,MPurchase.PurchaseItems item) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            // Rejects a purchase whose payload differs from request_payload, including when this
            // instance never launched one.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // The grant happens only when the returned SKU equals the requested item's enum name.
            if (purchase.getSku().equals(item.name())) {
                // bought the premium upgrade!
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                complain("Thank you for upgrading to premium!");
                mPurchase.setProVersion(item);
                setWaitScreen(false);
            }
        }
    };

    void setWaitScreen(boolean b) {
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The null check makes verification fail when no purchase was launched, whatever payload
        // the purchase carries.
        return request_payload != null && request_payload.equals(payload);
    }

}
