/*
 * Reads and writes booleans in the "<package>_preferences" file, the name Android's default shared
 * preferences use; a missing key reads as false unless a default is given.
 */
package com.elsarex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's boolean preferences.
 */
public class PreferencesProviderWrapper {
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return getPreferenceBooleanValue(key, false);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit writes synchronously before returning.
		prefs.edit().putBoolean(key, value).commit();
	}

	public void resetAllDefaultValues() {
		// Removes every key, so all later reads return their defaults.
		prefs.edit().clear().commit();
	}
}
