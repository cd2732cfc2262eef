/*
 * The theme store screen: a ListView whose header is an auto-scrolling JazzyViewPager, with both
 * adapters reading the same serverList. onCreate snapshots the installed theme packages, builds
 * the adapters, and starts LoadThemeAsync when a network is connected. Otherwise it shows a
 * no-internet panel whose reload button retries. Categories whose package is not installed are
 * appended as they arrive. Installed ones wait in downLoadedList and are appended when loading
 * finishes, so they end up after all the others.
 */
package com.belnenex.face.swap.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belnenex.face.swap.R;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ThemeStoreActivity extends Activity implements LoadThemeCallback {

    ArrayList<ThemeCategory> serverList=new ArrayList<ThemeCategory>();
    ArrayList<ThemeCategory> downLoadedList=new ArrayList<ThemeCategory>();
    /**
     * Read once in onCreate, so themes installed or removed later are not reflected while this
     * activity lives.
     */
    ArrayList<String> installed_list;
    ListView listView;

    JazzyViewPager jazzyViewPager;
    JazzyPagerAdapter pagerAdapter;
    ThemeAdapter themeAdapter;
    RelativeLayout no_internet_rel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_store_activity);

        listView=(ListView)findViewById(R.id.listView);

        findViewById(R.id.back).setOnClickListener(clickListener);

        View view=getLayoutInflater().inflate(R.layout.jazzy_pager,null);
        jazzyViewPager=(JazzyViewPager)view.findViewById(R.id.jazzy_view_pager);

        listView.addHeaderView(view);
        // Must be filled before the adapter is built and before loading starts, since ThemeAdapter
        // and onThemeLoaded both read it.
        installed_list=getInstalledThemeList(this);

        pagerAdapter=new JazzyPagerAdapter(jazzyViewPager,this,serverList);
        themeAdapter=new ThemeAdapter(this,serverList,installed_list);
        no_internet_rel = (RelativeLayout) findViewById(R.id.no_internet_rel);
        findViewById(R.id.reload_net).setOnClickListener(clickListener);
        // Progress callbacks are posted to the main thread, so none can run before onCreate
        // returns and the adapter is set.
        loadThemes();
        listView.setAdapter(themeAdapter);

        jazzyViewPager.setClipToPadding(false);
        setupJazziness(JazzyViewPager.TransitionEffect.Tablet);

    }

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.reload_net:
                    loadThemes();
                    break;
                case R.id.back:
                    onBackPressed();
                    break;
            }
        }
    };

    private void loadThemes() {
        if(checkInternetConnection(this)) {
            no_internet_rel.setVisibility(View.GONE);
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
            // on the serial default executor.
            new LoadThemeAsync(this,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else
            no_internet_rel.setVisibility(View.VISIBLE);
    }


    public static boolean checkInternetConnection(Context ctx) {
        try {
            ConnectivityManager connec = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // True only when an active network exists and is both available and connected. Any
            // exception, such as a missing network-state permission, yields false.
            if (connec.getActiveNetworkInfo() != null
                    && connec.getActiveNetworkInfo().isAvailable()
                    && connec.getActiveNetworkInfo().isConnected()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
        jazzyViewPager.setTransitionEffect(effect);
        jazzyViewPager.startAutoScroll();
        // With clipToPadding off (set in onCreate), the 100-pixel side padding leaves neighbouring
        // pages visible at the edges.
        jazzyViewPager.setPadding(100, 0, 100, 0);
        jazzyViewPager.setAdapter(pagerAdapter);
        jazzyViewPager.setPageMargin(30);
        jazzyViewPager.setBorderAnimation(true);
        jazzyViewPager.setCycle(true);
    }

    /**
     * A theme is any package with a launcher activity for action com.belnenex.faceswap.THEME. A
     * package appears once per matching activity.
     */
    public static ArrayList<String> getInstalledThemeList(Context context){
        ArrayList<String> themeList = new ArrayList<>();
            Intent intent=new Intent("com.belnenex.faceswap.THEME");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list=context.getPackageManager().queryIntentActivities(intent,0);
            for(int i=0;i< list.size();i++){
                String packName=list.get(i).activityInfo.packageName;
                themeList.add(packName);
            }
        return themeList;
    }

    @Override
    public void onThemeLoaded(ThemeCategory category) {
        // Installed themes are held back so that uninstalled ones fill the list first.
        if(!installed_list.contains(category.getPackageName())) {
            Log.d("ThemeStoreActivity","onThemeLoaded if");
            serverList.add(category);
            themeAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();
        }else
            downLoadedList.add(category);
    }

    @Override
    public void onThemeLoadFinish() {
        // Appended after every uninstalled category; both views are refreshed because they share
        // serverList.
        serverList.addAll(downLoadedList);
        themeAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
    }

}
