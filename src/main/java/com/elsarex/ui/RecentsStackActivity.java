package com.elsarex.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * First child of this tab stack is RecentsActivity, under the id "RecentsActivity".
 */
public class RecentsStackActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("RecentsActivity", new Intent(getParent(), RecentsActivity.class));
	}
}
