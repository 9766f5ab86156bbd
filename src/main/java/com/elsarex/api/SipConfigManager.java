/*
 * Names the preference keys that allow or forbid incoming and outgoing use of each network type,
 * plus the Wi-Fi lock flag, and writes a boolean preference by key.
 */
package com.elsarex.api;

import android.content.Context;

import com.elsarex.utils.PreferencesProviderWrapper;

/**
 * Network preferences of the SIP service, kept in the app's preferences where the service reads
 * them.
 */
public class SipConfigManager {
	public static final String USE_3G_IN = "use_3g_in";
	public static final String USE_3G_OUT = "use_3g_out";
	public static final String USE_GPRS_IN = "use_gprs_in";
	public static final String USE_GPRS_OUT = "use_gprs_out";
	public static final String USE_EDGE_IN = "use_edge_in";
	public static final String USE_EDGE_OUT = "use_edge_out";
	public static final String USE_WIFI_IN = "use_wifi_in";
	public static final String USE_WIFI_OUT = "use_wifi_out";
	public static final String USE_OTHER_IN = "use_other_in";
	public static final String USE_OTHER_OUT = "use_other_out";
	public static final String LOCK_WIFI = "lock_wifi";

	/**
	 * Makes a new PreferencesProviderWrapper on each call; the key is passed through as given and
	 * is not checked against the constants above.
	 */
	public static void setPreferenceBooleanValue(Context ctxt, String key, boolean value) {
		new PreferencesProviderWrapper(ctxt).setPreferenceBooleanValue(key, value);
	}
}
