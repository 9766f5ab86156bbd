/*
 * Tab-stack container that, once created, starts ContactsActivity as its first child under the tag
 * "ContactsActivity"; key events go straight to TabGroupActivity.
 */
package com.elsarex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class ContactsStackActivity extends TabGroupActivity {
	  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("ContactsActivity", new Intent(getParent(),
				ContactsActivity.class));
	}
@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	 return super.dispatchKeyEvent(event);
	}
	
}
