/*
 * Finds other apps' receivers for the call-handler action and maps them to negative account ids by
 * their position among the sorted "package/class" keys of a TreeMap. Installing or removing a
 * handler shifts the ids of those after it. loadFrom asks the chosen handler through an ordered
 * broadcast. Its answer arrives later in the final receiver, which stores the pending intent and
 * the number to exclude and then calls the listener. getIntent and getNextExcludeTelNumber return
 * null until that has happened.
 */
package com.elsarex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.elsarex.api.SipProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A call handler of another app: a receiver of ACTION_CALL_HANDLER that answers with the pending
 * intent placing the call. Handlers have the account ids -2, -3, ... in the order listed.
 */
public class CallHandlerPlugin {
	public static final String ACTION_CALL_HANDLER = "com.elsarex.phone.action.CALL_HANDLER";

	public interface OnLoadListener {
		void onLoad(CallHandlerPlugin ch);
	}

	private final Context context;
	private PendingIntent pendingIntent;
	private String nextExclude;

	public CallHandlerPlugin(Context context) {
		this.context = context;
	}

	/** Handler components ("package/class") and their labels. */
	public static Map<String, String> getAvailableCallHandlers(Context ctxt) {
		PackageManager pm = ctxt.getPackageManager();
		Map<String, String> handlers = new TreeMap<String, String>();
		for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent(ACTION_CALL_HANDLER), 0)) {
			handlers.put(ri.activityInfo.packageName + "/" + ri.activityInfo.name, ri.loadLabel(pm).toString());
		}
		return handlers;
	}

	public static long getAccountIdForCallHandler(Context ctxt, String component) {
		int i = new ArrayList<String>(getAvailableCallHandlers(ctxt).keySet()).indexOf(component);
		// Example: with handlers a/X and b/Y, b/Y has index 1 and so id -3; an unknown component
		// gives INVALID_ID.
		return i < 0 ? SipProfile.INVALID_ID : -2 - i;
	}

	public void loadFrom(Long accountId, String number, final OnLoadListener listener) {
		List<String> components = new ArrayList<String>(getAvailableCallHandlers(context).keySet());
		// Reverses getAccountIdForCallHandler: -2 gives 0 and -3 gives 1, while any id above -2 or
		// past the list returns with no callback.
		int i = (int) (-2 - accountId);
		if (i < 0 || i >= components.size()) {
			return;
		}
		Intent it = new Intent(ACTION_CALL_HANDLER);
		it.setComponent(ComponentName.unflattenFromString(components.get(i)));
		it.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// Our receiver runs last, after the handler has written its results; getResultExtras(true)
		// gives an empty bundle when none were set.
		context.sendOrderedBroadcast(it, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				Bundle result = getResultExtras(true);
				pendingIntent = result.getParcelable(Intent.EXTRA_REMOTE_INTENT_TOKEN);
				nextExclude = result.getString(Intent.EXTRA_PHONE_NUMBER);
				// Without a pending intent the listener is never called.
				if (pendingIntent != null) {
					listener.onLoad(CallHandlerPlugin.this);
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	public PendingIntent getIntent() {
		return pendingIntent;
	}

	public String getNextExcludeTelNumber() {
		return nextExclude;
	}
}
