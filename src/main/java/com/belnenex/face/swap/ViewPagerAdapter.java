/*
 * Supplies a ViewPager with one page per entry in tabtitles, and PagerSlidingTabStrip with an icon
 * for each tab. Each page is a new TrendingThemeFragment. FragmentPagerAdapter calls getItem only
 * for a position that has no fragment yet. The page count and titles both read tabtitles, which
 * setTabList can replace.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.pagerslidingtabstrip.PagerSlidingTabStrip;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider{

    HorizontalAdapter horizontalAdapter;
    TrendingThemeFragment mFragment;
    ArrayList<RowItem> itemlist;
    String currentType;
    ArrayList<String> tabtitles = new ArrayList<String>();
    Context context;
    int pos;



    public ViewPagerAdapter(Context c,FragmentManager fm, HorizontalAdapter horizontalAdapter,String currentType,ArrayList<RowItem> itemlist, ArrayList<String> tabtitles) {
        super(fm);
        this.horizontalAdapter=horizontalAdapter;
        this.currentType=currentType;
        this.itemlist=itemlist;
        this.context=c;
        mFragment = new TrendingThemeFragment();
        this.tabtitles=tabtitles;

    }

    @Override
    public Fragment getItem(int position) {

        return new TrendingThemeFragment();
    }

    @Override
    public int getCount() {
        return tabtitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabtitles.get(position);
    }

    public void setTabList(ArrayList<String> tabList){
        // getCount and getPageTitle read the new list the next time the pager queries the adapter.
        this.tabtitles = tabList;
    }

    @Override
    public int getPageIconResId(int position) {
        // Looks up the drawable by name in the app's package, so every tab gets the same icon, or
        // 0 if no such drawable exists.
        int resID=context.getResources().getIdentifier("cam_gallery","drawable",context.getPackageName());
        return resID;
    }
}
