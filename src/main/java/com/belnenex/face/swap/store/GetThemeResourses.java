/*
 * Looks up resources by name in a selected theme package and falls back to the app's own
 * resources. The selected package name is kept in the BELNENEX_FS_THEME shared preferences under
 * PACKAGE_NAME. setPackageName stores a name only for an installed package, and getPackageName
 * resets the stored name to the app's own package once the theme package is gone. getResourses
 * returns the theme package's Resources when it is installed, and each getter searches there
 * first, then the context's own Resources when the identifier comes back 0. Each getter calls both
 * getResourses and getPackageName, so every lookup checks installation more than once.
 */
package com.belnenex.face.swap.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class GetThemeResourses {

	public static String PACKAGE_NAME = "com.belnenex.face.swap.PACKAGE_NAME";

	static final String BELNENEX_FS_THEME = "BELNENEX_FS_THEME";
	String TAG = "GetThemeResourses";

	/**
	 * Searches identifiers of type id, not layouts, and returns 0 when neither package has the
	 * name.
	 */
	public static int getLayoutResId(String xmlString, Context context) {

		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);

		int viewId = mResources.getIdentifier(xmlString, "id", packagename);
		if (viewId == 0) // try use user view instead reskin view
		{
			mResources = context.getResources();
			packagename = context.getPackageName();
			viewId = mResources.getIdentifier(xmlString, "id", packagename);
		}
		return viewId;
	}

	/**
	 * An uninstalled package name is ignored and the earlier choice is kept; commit writes
	 * synchronously.
	 */
	public static void setPackageName(String packagename, Context context) {
		if (isPackageInstalled(packagename, context)) {
			SharedPreferences preferences = context.getSharedPreferences(
					BELNENEX_FS_THEME, 0);
			preferences.edit().putString(PACKAGE_NAME, packagename).commit();
		}

	}

	public static Drawable getResourseDrawable(String resourseString,
			Context context) {
		// Returns null when neither package has the name. If loading from the chosen Resources
		// throws, the same numeric id is tried on the app's own Resources.
		Drawable drawable = null;
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);
		int resource_id = mResources.getIdentifier(resourseString, "drawable",
				packagename);
		if (resource_id == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			resource_id = mResources.getIdentifier(resourseString, "drawable",
					packagename);
		}
		if (resource_id != 0) {
			try {
				drawable = mResources.getDrawable(resource_id);
			} catch (Resources.NotFoundException e) {
				drawable = context.getResources().getDrawable(resource_id);
			}
		}
		return drawable;
	}

	public static int[] getResourseList(Context context, String arrayName) {
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);
		int[] backgroundarray = null;
		int resourseId = mResources.getIdentifier(arrayName, "array",
				packagename);
		if (resourseId == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			resourseId = mResources.getIdentifier(arrayName, "array",
					packagename);
		}
		// If neither package has the array, resourseId is 0 and getStringArray throws
		// Resources.NotFoundException.
		String[] stringarray = mResources.getStringArray(resourseId);
		backgroundarray = new int[stringarray.length];
		// Each entry is a drawable name, looked up in the package the array came from and then in
		// the app's own package; a name found in neither leaves 0 in that slot.
		for (int i = 0; i < stringarray.length; i++) {
			int id = mResources.getIdentifier(stringarray[i], "drawable",
					packagename);
			if (id == 0)
				id = context.getResources().getIdentifier(stringarray[i],
						"drawable", context.getPackageName());
			backgroundarray[i] = id;
		}
		return backgroundarray;
	}

	public static String[] getStringList(Context context, String arrayName) {
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);

		String[] stringarray = null;
		int resourseId = mResources.getIdentifier(arrayName, "array",
				packagename);
		if (resourseId == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			resourseId = mResources.getIdentifier(arrayName, "array",
					packagename);
		}
		stringarray = mResources.getStringArray(resourseId);
		return stringarray;
	}

	public static Resources getResourses(Context mContext) {
		Resources mResources = mContext.getResources();
		String packagename = GetThemeResourses.getPackageName(mContext);
		if (isPackageInstalled(packagename, mContext)) {
			try {
				mResources = mContext.getPackageManager()
						.getResourcesForApplication(packagename);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mResources;
	}

	public static String getPackageName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				BELNENEX_FS_THEME, 0);

		String packagename = preferences.getString(PACKAGE_NAME,
				context.getPackageName());

		// An uninstalled saved package is replaced in the preferences by the app's own name, so
		// later reads start from a package that is present.
		if (isPackageInstalled(packagename, context) == false) {
			preferences.edit()
					.putString(PACKAGE_NAME, context.getPackageName()).commit();
			packagename = context.getPackageName();
		}
		return packagename;
	}
	
	/**
	 * Returns the stored name without the install check or reset that getPackageName does, so it
	 * may name a package that has since been removed.
	 */
	public static String getPrevPackageName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				BELNENEX_FS_THEME, 0);

		String packagename = preferences.getString(PACKAGE_NAME,
				context.getPackageName());
		
		return packagename;
	}

	public static int getResourseColor(Context context, String colorName) {
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);

		int color_id = mResources.getIdentifier(colorName, "color", packagename);
		if (color_id == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			color_id = mResources.getIdentifier(colorName, "color", packagename);
		}
		// A color missing from both packages leaves color_id at 0, and getColor then throws
		// Resources.NotFoundException; the string and integer getters below behave the same way.
		int color = mResources.getColor(color_id);
		return color;
	}

	public static int getResourseId(String resourseString, Context context) {
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);

		int resource_id = mResources.getIdentifier(resourseString, "drawable",
				packagename);
		if (resource_id == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			resource_id = mResources.getIdentifier(resourseString, "drawable",
					packagename);
		}
		return resource_id;
	}

	public static float getFloatValue(String resourseString, Context context) {
		TypedValue outValue = new TypedValue();
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);

		int resource_id = mResources.getIdentifier(resourseString, "dimen",
				packagename);
		if (resource_id == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			resource_id = mResources.getIdentifier(resourseString, "dimen",
					packagename);
		}
		// resolveRefs true follows references to the final value, which getFloat then reads.
		mResources.getValue(resource_id, outValue, true);
		float value = outValue.getFloat();
		return value;
	}

	public static String getStringValue(String resourseString, Context context) {
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);

		int resource_id = mResources.getIdentifier(resourseString, "string",
				packagename);
		if (resource_id == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			resource_id = mResources.getIdentifier(resourseString, "string",
					packagename);
		}
		return mResources.getString(resource_id);
	}

	public static int getIntegerValue(String resourseString, Context context) {
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);

		int resource_id = mResources.getIdentifier(resourseString, "integer",
				packagename);
		if (resource_id == 0) {
			mResources = context.getResources();
			packagename = context.getPackageName();
			resource_id = mResources.getIdentifier(resourseString, "integer",
					packagename);
		}
		return mResources.getInteger(resource_id);
	}

	/**
	 * GET_ACTIVITIES only widens the returned info; whether the package is present is decided
	 * solely by whether NameNotFoundException is thrown.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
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

	/**
	 * Returns the AssetManager of the package chosen by getPackageName, which is the app's own
	 * package when no theme is set. When the install check or the Resources lookup fails, it
	 * returns null rather than the context's assets.
	 */
	public static AssetManager getAssets(Context mContext) {
		AssetManager assetManager = mContext.getAssets();
		String packagename = GetThemeResourses.getPackageName(mContext);
		if (isPackageInstalled(packagename, mContext)) {
			try {
				Resources mResources = null;
				mResources = mContext.getPackageManager()
						.getResourcesForApplication(packagename);
				assetManager = mResources.getAssets();
				return assetManager;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads a string resource from the chosen package only, with no second lookup in the context's
	 * own Resources, and treats it as a font path inside that package's assets. A missing or empty
	 * string, or a failed package lookup, yields Typeface.DEFAULT.
	 */
	public static Typeface getTypeface(String string, Context context)
	{
		Resources mResources = getResourses(context);
		String packagename = getPackageName(context);
		
		int resource_id = mResources.getIdentifier(string, "string",
				packagename);
		
		if(resource_id==0||!isPackageInstalled(packagename, context))
			return Typeface.DEFAULT;
		
		String assetString=mResources.getString(resource_id);
		
		if(assetString==null || assetString.length()<=0)
			return Typeface.DEFAULT;
		
		Typeface type=Typeface.DEFAULT;
		try {
			type = Typeface.createFromAsset(
			        context.getPackageManager()
			                .getResourcesForApplication(packagename)
			                .getAssets(),assetString);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return type;
		
		
	}

}
