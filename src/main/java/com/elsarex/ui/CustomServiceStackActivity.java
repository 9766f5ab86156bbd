/*
 * Tab-stack container that, once created, starts CustomServiceActivity as its first child under
 * the tag "CustomServiceActivity"; key events go straight to TabGroupActivity.
 */
package com.elsarex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class CustomServiceStackActivity extends TabGroupActivity {
	  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("CustomServiceActivity", new Intent(getParent(),
				CustomServiceActivity.class));
	}
@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	 return super.dispatchKeyEvent(event);
	}
	
}
