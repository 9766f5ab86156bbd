/*
 * Holds process-wide state in static fields that activities read and write directly: whether the
 * SIP stack was started, the current account and its id, the app's SharedPreferences and the
 * parsed card configuration. On creation it resets hasStart and opens preferences named after the
 * package. It then turns on SipConfigManager's incoming and outgoing network-type switches and the
 * Wi-Fi lock, and fetches and parses a card configuration XML on a background thread. Helpers
 * resolve the main SIP host with a fixed fallback address and map registration status codes to
 * text.
 */
package com.elsarex.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.elsarex.R;
import com.elsarex.api.SipConfigManager;
import com.elsarex.api.SipProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

public class SantelApplication extends Application {
	
	public static boolean hasStart=false;
	public static boolean hasTest;
	
	public static String sipAddress;
	public static String susServerAddress="sip-main.example";
	public static String sugServerAddress="sip-alt.example";
	public static String susPort="3060";
	public static String sugPort="6060";
	public static String accountType;
	public static String userId;
	public static String password;
	public static long accountId;	
	public static SipProfile account=null;
	public static SharedPreferences Preferences;
	public static String callingNumber="";
	public static List<ConfigBean> cardconfigs;
	
	@Override  
	public void onCreate() {  
		super.onCreate();		
		// Reset on each process start so the first SantelActivity binds the service and calls
		// sipStart.
		hasStart=false;
		Preferences=getSharedPreferences(this.getPackageName(),Context.MODE_PRIVATE);
		// Defaults to "ONECARD" when no account type has been saved.
		accountType=Preferences.getString("ACCOUNT_TYPE","ONECARD");
		SipConfigManager.setPreferenceBooleanValue(this,SipConfigManager.USE_3G_IN,true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_3G_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_GPRS_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_GPRS_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_WIFI_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_WIFI_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_OTHER_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_OTHER_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.LOCK_WIFI, true);
		// Set before the config thread starts, so getContext returns this instance from then on.
		appInstance = this;
		new Thread(){
			public void run(){
				getConfig();
			}
		}.start();
	}  
	/**
	 * Runs on a background thread because it does network I/O; cardconfigs stays null until
	 * readXML returns. If the connection fails, is stays null and is still passed to readXML.
	 */
	private void getConfig() {
		URL configURL = null;
		try {
			configURL = new URL("http://config-host.example/config/android_card_config.xml");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		InputStream is = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) configURL.openConnection();
			// Connect timeout in milliseconds.
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			is = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}	

		CardConfig cardConfig=new CardConfig();
		cardconfigs=cardConfig.readXML(is);	
		
	}
	public static SantelApplication appInstance;
	public static Context getContext() {
		return appInstance;
	}
	/**
	 * -1 and 401 both show register_error, 403 shows connect_error and 200 a fixed success text;
	 * any other code leaves tv unchanged.
	 */
	public static void setStatusTitle(TextView tv, int statusCode) {
		switch (statusCode) {
		case -1:
			tv.setText(getContext().getResources().getText(R.string.register_error));
			break;
		case 401:
			tv.setText(getContext().getResources().getText(R.string.register_error));
			break;
		case 403:
			tv.setText(getContext().getResources().getText(R.string.connect_error));
			break;
		case 200:
			tv.setText("Registion is OK.");
			break;
		}
					
	}	
	/**
	 * Performs a blocking DNS lookup; an unresolvable host makes it return the fixed fallback
	 * below.
	 */
	public static String getOneCardIP() {
		String strIP;

		try {
			InetAddress inetAddress = InetAddress.getByName("sip-main.example");
			strIP = inetAddress.getHostAddress();
			if(strIP!=null)
				return strIP;
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		

		// Fallback address when the host cannot be resolved
		return "203.0.113.25";
	}
	
	public static boolean register(String name){
		
		return false;
	}
	
	
}
