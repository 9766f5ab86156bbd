/*
 * Customer-service page with two switchable panes shown in one body container: a contact page and
 * a Q&A web page. Each pane is started through the LocalActivityManager, keyed by its class name,
 * and its decor view replaces whatever the container held. onCreate shows the contact pane first,
 * and taps on the two header layouts swap panes.
 */
package com.elsarex.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.elsarex.R;

public class CustomServiceActivity extends ActivityGroup implements
		View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_customservice);
		contact_us = (RelativeLayout) findViewById(R.id.contact_us);
		contact_us.setOnClickListener(this);
		question = (RelativeLayout) findViewById(R.id.question);
		question.setOnClickListener(this);
		viewGroup = (ViewGroup) findViewById(R.id.body);
		Intent _intent = new Intent(this, ContactUsActivity.class);
		Window pWindow = getLocalActivityManager().startActivity(
				ContactUsActivity.class.getName(), _intent);
		View pView = pWindow.getDecorView();
		// Clearing the container first keeps exactly one pane's view in the body.
		viewGroup.removeAllViews();
		viewGroup.addView(pView);
	}

	private RelativeLayout contact_us;
	private RelativeLayout question;
	private ViewGroup viewGroup;

	@Override
	public void onClick(View view) {
		// Views are matched by reference, so only the two layouts found in onCreate switch panes.
		if (view == contact_us) {
			Intent _intent = new Intent(this, ContactUsActivity.class);
			Window pWindow = getLocalActivityManager().startActivity(
					ContactUsActivity.class.getName(), _intent);
			View pView = pWindow.getDecorView();
			viewGroup.removeAllViews();
			viewGroup.addView(pView);
		} else if (view == question) {
			Intent _intent = new Intent(this, SantelWebActivity.class);
			// The Q&A pane gets its URL from the qa_url string resource and a flag to hide its
			// header.
			_intent.putExtra("hide_header", true);
			_intent.putExtra("web_content", getResources().getString(
					R.string.qa_url));
			Window pWindow = getLocalActivityManager().startActivity(
					SantelWebActivity.class.getName(), _intent);
			View pView = pWindow.getDecorView();
			viewGroup.removeAllViews();
			viewGroup.addView(pView);
		}
	}

}
