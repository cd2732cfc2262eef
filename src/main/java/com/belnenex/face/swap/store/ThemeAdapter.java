/*
 * A list adapter over the shared ThemeCategory list. Each row shows the category's image, loaded
 * by Picasso with a placeholder, and a tick or download badge depending on whether the package is
 * in installedList. The row carries its category as a tag. A click on a theme_top view passes that
 * category to onApplyTheme, which either asks the installed main app to apply the theme or opens
 * the theme's store page.
 */
package com.belnenex.face.swap.store;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnenex.face.swap.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {

    Context context;
    /**
     * The same list instance the activity appends to, so notifyDataSetChanged shows new categories
     * without rebuilding the adapter.
     */
    ArrayList<ThemeCategory> serverList;
    ArrayList<String> installedList;
    private static final String EYE_PACKAGE_NAME = "com.fs.eye.color.changer";


    public ThemeAdapter(Context context, ArrayList<ThemeCategory> adapterList, ArrayList<String> installedList) {
        this.context = context;
        this.serverList = adapterList;
        this.installedList = installedList;
    }

    @Override
    public int getCount() {
        Log.d("ThemeAdapter", "getCount " + serverList.size());
        return serverList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.theme_icon, parent, false);

        ThemeCategory category = serverList.get(position);

        FGImageView imgView = (FGImageView) itemView.findViewById(R.id.imgView);
        // Server-provided dimensions are handed to the view before the image arrives.
        imgView.setImg_width(category.getWidth());
        imgView.setImg_height(category.getHeight());

        Picasso.with(context).load(category.getSource_url())
                .placeholder(R.drawable.theme_thumb)
                .into(imgView);

        ImageView icon=(ImageView) itemView.findViewById(R.id.icon);
        // installedList is a snapshot taken by the caller, and the installed flag is written back
        // onto the shared category each time its row is bound.
        if(installedList.contains(category.getPackageName())) {
            icon.setBackgroundResource(R.drawable.tick_theme);
            category.setInstalled(true);

        }
        else {
            icon.setBackgroundResource(R.drawable.download_theme);
            category.setInstalled(false);
        }
        // The tag is how the click listener recovers the category.
        itemView.setTag(category);

        itemView.setOnClickListener(clickListener);
        return itemView;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only clicks from a view with id theme_top act; any other id is ignored.
            switch (v.getId()) {
                case R.id.theme_top:
                    ThemeCategory category = (ThemeCategory) v.getTag();
                    onApplyTheme(category);
                    break;

                default:
                    break;
            }

        }
    };

    public static String BELNENEX_FS_PACKAGE_NAME = "com.belnenex.faceswap.PACKAGE_NAME";
    public static String MAIN_APP_PACKAGE_NAME = "com.belnenex.face.swap";
    public static String FACESWAP_BELNENEX_ACTIVITY = "com.belnenex.face.swap.store.ApplyThemeActivity";

    public static String FS_ACTION_SET_THEME = "com.belnenex.face.swap.ACTION_SET_THEME";
    public static String FS_ACTION_OPEN_THEME = "com.belnenex.face.swap.ACTION_OPEN_THEME";
    public static String FS_LAUNCHER_URI = "market://details?id=com.belnenex.face.swap";

    /**
     * A NameNotFoundException from getPackageInfo is the not-installed answer; any other exception
     * propagates.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onApplyTheme(ThemeCategory category) {
        // Checked afresh through PackageManager rather than from installedList, so a theme
        // installed since the list was built still applies.
        if (isPackageInstalled(category.getPackageName(), context)) {
            ComponentName componentName = new ComponentName(MAIN_APP_PACKAGE_NAME, FACESWAP_BELNENEX_ACTIVITY);
            Intent launchIntent = new Intent();
            launchIntent.setComponent(componentName);
            launchIntent.setAction(FS_ACTION_SET_THEME);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required when starting an activity from a non-Activity context, and
            // CLEAR_TOP drops activities above an existing instance of the target.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = category.getPackageName();
            launchIntent.putExtra(BELNENEX_FS_PACKAGE_NAME, packageName);
            if( packageName.equals(EYE_PACKAGE_NAME))
              launchIntent.putExtra(ApplyThemeActivity.IS_PUPIL,true);
            launchIntent.putExtra("FromMain",true);
            context.startActivity(launchIntent);
        } else {
            // Not installed: opens the package's page through the market scheme, with the browser
            // as a fallback below.
            Uri uri = Uri.parse("market://details?id=" + category.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No store app: the store page opens in the browser.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + category.getPackageName())));
            }
        }
    }

}
