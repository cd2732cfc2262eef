/*
 * Pager adapter that shows one page per ThemeCategory in serverList and reacts to taps on those
 * pages. instantiateItem inflates theme_icon, loads the category's image into its FGImageView with
 * Picasso, and adds the page to the container. It also registers the page with the JazzyViewPager
 * for its position and tags it with the category. A tap passes the tagged category to
 * onApplyTheme, which either asks the main app to switch to that installed theme or opens the
 * theme's store listing.
 */
package com.belnenex.face.swap.store;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnenex.face.swap.R;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class JazzyPagerAdapter extends PagerAdapter{
	
	Context context;
	public ArrayList<ThemeCategory> serverList;
	JazzyViewPager mJazzy;
	
	public JazzyPagerAdapter(JazzyViewPager mJazzy,Context context, ArrayList<ThemeCategory> arrList) {
		// The list is held by reference, so getCount reads its current size.
		this.context = context;
		this.serverList=arrList;
		this.mJazzy=mJazzy;
		
	}

	@Override
	public int getCount() {
		return serverList.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity comparison is
		// enough.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    LayoutInflater inflater = LayoutInflater.from(container.getContext());
	    View v=inflater.inflate(R.layout.theme_icon, container, false);
		
		final ThemeCategory category=serverList.get(position);
		
		FGImageView imgView = (FGImageView) v.findViewById(R.id.imgView);
		// The theme_thumb placeholder shows until Picasso finishes loading source_url.
		Picasso.with(context).load(category.getSource_url()).placeholder(R.drawable.theme_thumb).into(imgView);
		
	    container.addView(v);
	    mJazzy.setObjectForPosition(v, position);
	    
	    v.setTag(category);
	    v.setOnClickListener(clickListener);
		return v;
		
		}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key is the root view returned by instantiateItem, so this cast requires theme_icon's
		// root to be a RelativeLayout; otherwise it throws ClassCastException.
		container.removeView((RelativeLayout)object);
	}
	
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The listener is attached to the page root, so v is that root, and a tap applies a
			// theme only when the root carries the id theme_top.
			switch (v.getId()) {
			case R.id.theme_top:
				ThemeCategory category=(ThemeCategory) v.getTag();
				onApplyTheme(category);
				break;
			default:
				break;
			}
		}
	};
	
	
	public void onApplyTheme(ThemeCategory category) {
		if(ThemeAdapter.isPackageInstalled(category.getPackageName(), context))
		{
			ComponentName cn = new ComponentName(ThemeAdapter.MAIN_APP_PACKAGE_NAME,ThemeAdapter.FACESWAP_BELNENEX_ACTIVITY);
			Intent intent = new Intent();
			intent.setComponent(cn);
			intent.setAction(ThemeAdapter.FS_ACTION_SET_THEME);
			// NEW_TASK allows the start from a Context that is not an Activity. CLEAR_TOP removes
			// any activities above an existing instance of the target in its task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(ThemeAdapter.BELNENEX_FS_PACKAGE_NAME, category.getPackageName());
			intent.putExtra("FromMain", true);
			context.startActivity(intent);
		}
		else
		{
			// Otherwise this opens the theme's store page, in the browser when nothing handles the
			// market scheme.
			Uri uri = Uri.parse("market://details?id=" + category.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + category.getPackageName())));
			}
		}
	}

}
