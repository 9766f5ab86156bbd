package com.elsarex.ui.incall;

import android.app.Activity;
import android.os.Bundle;

/**
 * The in-call audio levels screen; this app has no level controls, so it closes at once.
 */
public class InCallMediaControl extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
