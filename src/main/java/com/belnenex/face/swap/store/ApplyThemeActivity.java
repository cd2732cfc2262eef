/*
 * Receives a theme package name in an intent extra, passes it on to LiveCameraActivity, and closes
 * without showing a screen. onCreate finishes at once when the extra is missing. Otherwise
 * onApplyMegaLauncher forwards the package together with the IS_PUPIL and FromMain flags copied
 * from the incoming intent.
 */
package com.belnenex.face.swap.store;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belnenex.face.swap.LiveCameraActivity;

public class ApplyThemeActivity extends Activity {

	Button applyButton;

	ImageButton rateButton, moreButton;
	FGImageView fgView;
	LinearLayout top_layout;
	
	String themePackage;
	
	public static String LAUNCHER_URI;

	private static String BELNENEX_FS_PACKAGE_NAME = "com.belnenex.faceswap.PACKAGE_NAME";
	private static String MAIN_APP_PACKAGE_NAME = "com.belnenex.face.swap";
	private static String FACESWAP_BELNENEX_ACTIVITY = "com.belnenex.face.swap.LiveCameraActivity";
	private static String FS_ACTION_SET_THEME = "com.belnenex.face.swap..ACTION_SET_THEME";
	private static String FS_ACTION_OPEN_THEME = "com.belnenex.face.swap.ACTION_OPEN_THEME";
	private static String FS_LAUNCHER_URI = "market://details?id=com.belnenex.face.swap";
	
	public static String IS_PUPIL = "IS_PUPIL";

	@SuppressLint("Recycle")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mintent = getIntent();
		// When getIntent returns null the check is skipped, and themePackage is forwarded as null.
		if (mintent != null)
		{
			String packageName = mintent.getStringExtra(BELNENEX_FS_PACKAGE_NAME);
			if (packageName == null)
			{
				finish();
				return;
			}
			else
				themePackage = packageName;
		}
		
		onApplyMegaLauncher();		
		
		// finish runs right after the launch, so this activity never stays on screen.
		finish();
	}

	@TargetApi(11)
	public void setUpPostions(int height) {

		float y = top_layout.getHeight() + height - 0.5f * moreButton
				.getHeight();

		moreButton.setY(y);
		rateButton.setY(y);
		applyButton.setY(100+y);
	}

	public void setThemePackage(String themePackage) {
		this.themePackage = themePackage;
	}

	public String getThemePackage() {
		return themePackage;
	}

	public void onApplyMegaLauncher() {
		Intent myintent = new Intent(this, LiveCameraActivity.class);
		myintent.putExtra("theme_package", themePackage);
	    myintent.putExtra(IS_PUPIL, this.getIntent().getBooleanExtra(IS_PUPIL, false));
	    // Hands on FromMain, so Back returns to the screen that opened the theme.
	    myintent.putExtra("FromMain", this.getIntent().getBooleanExtra("FromMain", false));
		startActivity(myintent);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
	 * the only path to false.
	 */
	private static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
}
