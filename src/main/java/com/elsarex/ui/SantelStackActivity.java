/*
 * Tab container that, on creation, starts SantelActivity as its child under the key
 * "SantelActivity" through startChildActivity, using the parent activity as the Intent context.
 */
package com.elsarex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class SantelStackActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startChildActivity("SantelActivity", new Intent(getParent(), SantelActivity.class));
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		return super.dispatchKeyEvent(event);	
	}	
}
