/*
 * Wraps the KeyguardManager system service; getKeyguardManager looks the service up on each call
 * and returns a new wrapper.
 */
package com.elsarex.utils.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Holds the system keyguard manager.
 */
public class KeyguardWrapper {
	public final KeyguardManager keyguardManager;

	private KeyguardWrapper(KeyguardManager km) {
		keyguardManager = km;
	}

	public static KeyguardWrapper getKeyguardManager(Context context) {
		return new KeyguardWrapper((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
	}
}
