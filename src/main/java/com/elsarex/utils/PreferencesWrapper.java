package com.elsarex.utils;

import android.content.Context;

/**
 * The same preferences as PreferencesProviderWrapper.
 */
public class PreferencesWrapper extends PreferencesProviderWrapper {
	public PreferencesWrapper(Context context) {
		super(context);
	}
}
