/*
 * Process-wide singleton that turns fixed English base names for scenes, lights, groups and all
 * lights into localized strings from the app resources. A Context must be given through setContext
 * first; until then every string passes through unchanged. filterString is the entry point. For
 * names the user cannot change, it localizes a leading Light or Group prefix and keeps the rest.
 * It replaces any string that starts with All lights by the localized label alone. Any other
 * string is tried as a whole-string match.
 */
package com.alderix.multiLanguage;

import android.content.Context;
import android.util.Log;

import com.alderix.scene.BasicSceneModule;
import com.alderix.smartbulb.R;

public class LanguageConversion {
	
	public final static String BASE_STRING_LIGHT = "Light";
	public final static String BASE_STRING_GROUP = "Group";
	public final static String BASE_STRING_ALL = "All lights";
	
	private static Object instanceLock = new Object();
	private static LanguageConversion instance = null;
	private Context mContext = null;
	
	
	private LanguageConversion() {
		
	}
	
	public static LanguageConversion getInstance() {
		
		// The lock makes the null check and the creation one step, so concurrent first calls share
		// a single instance.
		synchronized (instanceLock) {
			if (instance == null)
				instance = new LanguageConversion();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Compares s with each known base string in turn and returns the matching resource text. An
	 * unmatched string, or any string while no Context is set, comes back as given.
	 */
	private String getMultiLanguage(String s) {
		
		if (mContext != null) {
			if (BasicSceneModule.POWEROFF_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_power_off_mode);
			}
			else if (BasicSceneModule.POWERON_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_power_on_mode);
			}
			else if (BasicSceneModule.DYNAMIC_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_dynamic_mode);
			}
			else if (BasicSceneModule.RELAX_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_relax_mode);
			}
			else if (BasicSceneModule.FOCUS_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_focus_mode);
			}
			else if (BasicSceneModule.FANTASY_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_fantasy_mode);
			}
			else if (BasicSceneModule.HAPPY_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_happy_mode);
			}
			else if (BasicSceneModule.OCEAN_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_ocean_mode);
			}
			else if (BasicSceneModule.GARDEN_MODE.equals(s)) {
				s = mContext.getResources().getString(R.string.scene_garden_mode);
			}
			else if (BASE_STRING_LIGHT.equals(s)) {
				s = mContext.getResources().getString(R.string.light);
			}
			else if (BASE_STRING_GROUP.equals(s)) {
				s = mContext.getResources().getString(R.string.group);
			}
			else if (BASE_STRING_ALL.equals(s)) {
				s = mContext.getResources().getString(R.string.all_lights);
			}
		}
		
		return s;
	}
	
	public String filterString(String s, boolean canChangeName) {
		String text = "Source";
		Log.d("Language", text+":"+s);
		
		// Names the user may change are returned as given. Example: "Light 3" becomes the
		// localized word for Light followed by " 3", and "Group" alone becomes just the localized
		// group word.
		if (!canChangeName) {
			if (0 == s.indexOf(BASE_STRING_LIGHT, 0)) {
				s = getMultiLanguage(s.substring(0, BASE_STRING_LIGHT.length()))
						+s.substring(BASE_STRING_LIGHT.length());
			}
			else if (0 == s.indexOf(BASE_STRING_GROUP, 0)) {
				s = getMultiLanguage(s.substring(0, BASE_STRING_GROUP.length()))
						+s.substring(BASE_STRING_GROUP.length());
			}
			else if (0 == s.indexOf(BASE_STRING_ALL, 0)) {
				s = getMultiLanguage(s.substring(0, BASE_STRING_ALL.length()));
			}
			else {
				s = getMultiLanguage(s);
			}
		}
		
		return s;
	}
}
