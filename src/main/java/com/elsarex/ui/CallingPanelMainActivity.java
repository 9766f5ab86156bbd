/*
 * Shows the main calling panel layout and handles no input.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.os.Bundle;

import com.elsarex.R;

public class CallingPanelMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_panel_main);
	}

	

}
