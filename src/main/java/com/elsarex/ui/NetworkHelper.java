package com.elsarex.ui;

import android.os.Handler;

import com.elsarex.utils.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests to the carrier's web service. The answer goes to handler: what 1 when the service
 * accepted the request (HTTP 200), 0 when it refused it or the request failed.
 */
public class NetworkHelper {
	public static Handler handler;
	public static final String WebServer = "https://fee.portal.example/service/";
	public static final String RechargeMethod = "recharge";
	public static final String TransferMethod = "transfer";

	public static void GetHttps(String url, String params) {
		int what = 0;
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				what = 1;
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.e("NetworkHelper", String.valueOf(e));
		}
		handler.sendEmptyMessage(what);
	}
}
