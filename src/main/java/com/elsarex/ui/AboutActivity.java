/*
 * Shows the app's version name from the package manager after the localized version label, and
 * closes when the back button is tapped.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elsarex.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_about);
		// Stays empty if the lookup fails, so the label then ends in a bare space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always there
		}
		((TextView) findViewById(R.id.lbl_version_info)).setText(getString(R.string.version) + " " + version);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
