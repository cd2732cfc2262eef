/*
 * Keeps a per-item ownership flag in private shared preferences and drives InAppBilling. The
 * constructor creates and initialises billing, opens the preferences, then calls updateUI for each
 * item already marked owned. setProVersion commits a flag and notifies the callback. getDetails
 * asks IInAppBillingService for details of the removead SKU and notifies the callback when the
 * response code is 0.
 */
package com.android.vending;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class MPurchase {

    public static final String SHRD_SETTINGS="INAPP_SETTING";
    static String IS_PRO_VERSION="is_pro_version";
    String base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
    Context context;
    SharedPreferences shrd;
    SharedPreferences.Editor edit;
    String pckgName;
    public InAppBilling inAppBilling;
    PurchaseCallback callback;
    public MPurchase(Context context,PurchaseCallback callback){
        this.callback=callback;
        this.context=context;
        pckgName=context.getPackageName();
        inAppBilling=new InAppBilling(this);
        // Initialisation exceptions are printed and swallowed, so construction continues and
        // stored flags still load.
        try {
            inAppBilling.init(context,base64EncodedPublicKey,callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        shrd=context.getSharedPreferences(SHRD_SETTINGS, Context.MODE_PRIVATE);
        edit=shrd.edit();
        PurchaseItems[] items = PurchaseItems.values();
        for (PurchaseItems name : items) {
            // A null callback is tolerated here; only items whose flag is true trigger updateUI.
            if(getProVersion(name.name()) && callback!=null)
            callback.updateUI(name);
        }
    }

    public boolean getProVersion(String name){
        // The key is the package name with the enum name appended and no separator, e.g. package
        // name followed directly by "removead"; it defaults to false when absent.
        return shrd.getBoolean(pckgName+name,false);
    }

    public void setProVersion(PurchaseItems item){
        // commit writes synchronously, so the flag is stored before the UI is told.
        edit.putBoolean(pckgName+item.name(),true).commit();
        callback.updateUI(item);
    }
    public void getDetails(final IInAppBillingService mService){
        ArrayList<String> skuList = new ArrayList<String> ();
        final String item=PurchaseItems.removead.name();
        skuList.add(item);
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Billing API version 3 and item type "inapp"; the SKU list travels under
                    // ITEM_ID_LIST in querySkus.
                    Bundle ownedItems = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    Log.d("MPurchase", "Response " + response);
                    // 0 is the billing API's success code; any other code produces only the log
                    // line.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken =
                                ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        Log.d("MPurchase", "ownedskus " + ownedItems + "   p " + purchaseDataList + "   s " + signatureList);
                        callback.updateUI(PurchaseItems.valueOf(item));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.run();
    }

    /**
     * Constant names double as SKU ids and as preference key suffixes.
     */
    public enum PurchaseItems{
        removead
    }
}
