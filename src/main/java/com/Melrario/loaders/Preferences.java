/*
 * Keeps two flags in the default shared preferences: whether the database was initialized and
 * whether zip data was loaded; both read as false until set.
 */
package com.Melrario.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Contains routine for loading of the module state from Android {@link SharedPreferences}.
 */
public class Preferences {
	/**
	 * Cached from whichever context comes first and reused for all later calls.
	 */
	private static SharedPreferences preferences;
	
	public static boolean isDbInitialized(Context context) {
		return getManager(context).getBoolean("dbinitialized", false);
	}

	public static void setDbInitialized(Context context) {
		// This flag can only be set to true here; commit writes synchronously before returning.
		getManager(context).edit().putBoolean("dbinitialized", true).commit();
	}

	public static boolean isZipDataLoaded(Context context) {
		return getManager(context).getBoolean("zip_loaded", false);
	}
	
	public static void setZipDataLoaded(Context context, boolean loaded) {
		getManager(context).edit().putBoolean("zip_loaded", loaded).commit();
	}
	
	private static SharedPreferences getManager(Context context) {
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences;
	}
}
