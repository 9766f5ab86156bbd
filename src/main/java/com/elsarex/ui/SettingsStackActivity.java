/*
 * Hosts SettingsActivity as the first child of a TabGroupActivity stack under the id
 * "SettingsActivity"; key events go straight to the parent class.
 */
package com.elsarex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class SettingsStackActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("SettingsActivity", new Intent(getParent(), SettingsActivity.class));
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent key) {
		return super.dispatchKeyEvent(key);
	}
}
