/*
 * Feeds the rows of the navigation drawer: each row shows a label from the array and the icon at
 * the same index in icons, and its position is stored as the view's tag. One shared click listener
 * switches on that tag to open saved work, more apps, sharing, rating, the two purchase actions
 * and the privacy policy. One shared touch listener recolours the label while the row is pressed.
 * The context must be the OptScreenActivity for rows 0 and 1, and setmPurchase must be called
 * before row 4 or 5 is tapped.
 */
package com.belnenex.face.swap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.MPurchase;
import com.android.vending.billing.IInAppBillingService;
import com.belnenex.face.swap.video.ShareShot;
import com.codelib.CGGallery;

import java.io.File;

public class DrawerListAdapter extends BaseAdapter{

    Context context;
    static final int MoreApps = 1;

    String arrList[];
    MPurchase mPurchase;

    IInAppBillingService mService;

    ViewFlipper viewFlipper;
    // Calibrate it according to you
    int SWIPE_MIN_DISTANCE = 5;
    int SWIPE_MAX_OFF_PATH = 5;
    int SWIPE_THRESHOLD_VELOCITY = 5;

    GestureDetector gd;

    /**
     * Indexed by row position, so the label array may hold at most these seven entries; icons[i]
     * throws for any later row.
     */
    public int[] icons ={
            R.drawable.mywork,
            R.drawable.apps,
            R.drawable.share,
            R.drawable.rate,
            R.drawable.removeads,
            R.drawable.restorepurchase,
            R.drawable.privacy
    };

    public DrawerListAdapter(Context actx, String[] arrayList) {
        this.arrList = arrayList;
        context = actx;
    }

    public void setmPurchase(MPurchase mPurchase) {
        this.mPurchase = mPurchase;
    }

    @Override
    public int getCount() {
        return arrList.length;
    }

    /**
     * Rows are identified by the view tag, not by getItem or getItemId.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call and the recycled view is ignored, so the tag and
        // listeners are set on a fresh view each time.
        LayoutInflater inflater= (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View row=inflater.inflate(R.layout.drawer_listitem, viewGroup,false);
        TextView textView = row.findViewById(R.id.textView);
        ImageView imgView = row.findViewById(R.id.imgView);
        ImageView line = row.findViewById(R.id.line);

        row.setTag(i);
        row.setOnClickListener(clickListener);
        row.setOnTouchListener(touchListener);

        imgView.setImageResource(icons[i]);

        // The last row is drawn as an underlined blue link; textUnClick uses the same last-row
        // test to restore its colour, so the two must change together.
        if(i != getCount()-1) {
            textView.setTextColor(Color.parseColor("#545454"));
            textView.setText(arrList[i]);
        }else {
            textView.setTextColor(Color.parseColor("#3f51b5"));
            String htmlString="<u>" + arrList[i] + "</u>";
            textView.setText(Html.fromHtml(htmlString));
        }
        // Row 3 gets a 2-pixel grey divider; every other row gets a 1-pixel white line.
        if(i!=3) {
            line.getLayoutParams().height = 1;
            line.setBackgroundColor(Color.WHITE);
        }else {
            line.getLayoutParams().height = 2;
            line.setBackgroundColor(Color.parseColor("#eaeaea"));
        }
        return row;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the position set in getView, so these cases follow the order of icons: 0
            // saved work, 1 more apps, 2 share, 3 rate, 4 remove ads, 5 restore purchase, 6
            // privacy.
            switch ((int)v.getTag()){
                case 0:
                    // Opens the gallery on <external storage>/<app_folder>/Images; startForResult
                    // delivers the pick back to OptScreenActivity under REQUEST_GALLERY.
                    String path = Environment.getExternalStorageDirectory() +"/" + context.getResources().getString(R.string.app_folder);
                    File photo_dir = new File(path + "/Images");
                    CGGallery
                            .init((OptScreenActivity)context)
                            .setPath(photo_dir.getAbsolutePath())
                            .setTitle("Previous Work")
                            .enableCameraOption(false)
                            .enableWebSearch(false)
                            .startForResult(OptScreenActivity.REQUEST_GALLERY);
                    break;
                case 1:
                    ((OptScreenActivity)context).showMoreapp();
                    break;
                case 2:
                    ShareShot shareshot = new ShareShot(context);
                    // Shares the web store link built from this package's name; row 3 instead
                    // opens the market: link directly.
                    String playStoreLink = "http://play.google.com/store/apps/details?id="+context.getPackageName();
                    shareshot.shareToApp(playStoreLink);
                    break;
                case 3:
                    Uri dlink =Uri.parse("market://details?id="+context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW,dlink);

                    context.startActivity(intent);
                    break;
                case 4:
                    // Rows 4 and 5 make the same purchase call for the removead item and differ
                    // only in the last flag, true here and false for row 5; nothing happens while
                    // inAppBilling is null.
                    if(mPurchase.inAppBilling!=null){
                        mPurchase.inAppBilling.onUpgradeAppButtonClicked(v,MPurchase.PurchaseItems.removead,true);
                    }
                    break;
                case 5:
                    if(mPurchase.inAppBilling!=null){
                        mPurchase.inAppBilling.onUpgradeAppButtonClicked(v,MPurchase.PurchaseItems.removead,false);
                    }
                    break;
                case 6:
                    Uri uriurl = Uri.parse(context.getString(R.string.privacy_policy));
                    Intent intentpp = new Intent(Intent.ACTION_VIEW, uriurl);
                    context.startActivity(intentpp);
                    break;
            }

        }
    };
    //This is touch listener set programatically.
    //this will design the click and present effect
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // DOWN and MOVE show the pressed colour, and any other action such as UP or CANCEL
            // restores the row's own colour.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    textClick(v);
                    break;
                default:
                    textUnClick(v);
            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
        }
        private void textClick(View v){
            ((TextView)v.findViewById(R.id.textView)).setTextColor(context.getResources().getColor(R.color.colorPrimary));
            ((ImageView)v.findViewById(R.id.imgView)).setPressed(true);
        }
        private void textUnClick(View v){
            ((TextView)v.findViewById(R.id.textView)).setTextColor(Color.parseColor((int) v.getTag() == getCount() - 1 ? "#3f51b5" : "#545454"));
            ((ImageView)v.findViewById(R.id.imgView)).setPressed(false);
        }
    };


    public IInAppBillingService getmService() {
        return mService;
    }

    public void setmService(IInAppBillingService mService) {
        this.mService = mService;
    }
}
