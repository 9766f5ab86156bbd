/*
 * Shows a web page whose URL comes from the launching Intent's "web_content" extra, under a header
 * holding a title from the "title" extra and a back control that finishes the activity. The
 * "hide_header" extra, false by default, hides the header entirely; the title is read only when
 * the header is shown.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsarex.R;

public class SantelWebActivity extends Activity {
	private WebView webView;
	private RelativeLayout btBack;
	public String title;
	public String web_content;
	public boolean bHideHeader = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.santel_webview);	
		
		
		
		bHideHeader = getIntent().getBooleanExtra("hide_header", false);
		RelativeLayout top = (RelativeLayout) findViewById(R.id.header);
		btBack = (RelativeLayout)findViewById(R.id.bt_back);

		if (bHideHeader) {
			top.setVisibility(View.GONE);
		} else {
			top.setVisibility(View.VISIBLE);
			title = getIntent().getStringExtra("title");
			TextView lbl_header = (TextView) findViewById(R.id.lbl_header);
			lbl_header.setText(title);	
			
		}
		web_content=getIntent().getStringExtra("web_content");
		webView = (WebView) findViewById(R.id.web_content);
		webView.loadUrl(web_content);
		
	
		
		// The back control only closes this screen; it does not step back through the WebView's
		// page history.
		btBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				SantelWebActivity.this.finish();
			}
		});	

	}
	
	

}
