package com.elsarex.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Picks a SIP address for a new call or a transfer; this app offers none, so it returns
 * RESULT_CANCELED.
 */
public class PickupSipUri extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
