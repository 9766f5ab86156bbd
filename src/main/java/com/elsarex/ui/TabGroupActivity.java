package com.elsarex.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.Window;

/**
 * A tab that shows one child activity of its own, started in its LocalActivityManager.
 */
public class TabGroupActivity extends ActivityGroup {
	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			setContentView(window.getDecorView());
		}
	}
}
