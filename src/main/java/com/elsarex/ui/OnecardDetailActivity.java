/*
 * Detail screen for one card product: a title, a WebView page, and buttons for the fee page, a
 * mail application and going back. Every input arrives as an intent extra. "detail" is the page
 * URL, "header" the title, "fee" the fee-page URL kept for the price button, and "hide" controls
 * whether the mail button is shown.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsarex.R;

public class OnecardDetailActivity extends Activity implements View.OnClickListener {

	private ProgressBar progress;
	private WebView webView;
	private String feeURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_onecard_detail);

		progress = (ProgressBar) findViewById(R.id.progress);
		webView = (WebView) findViewById(R.id.detail);
		// The progress bar is hidden only once a page finishes loading; with no URL given it stays
		// visible.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});

		TextView header = (TextView) findViewById(R.id.lbl_header);
		feeURL = getIntent().getStringExtra("fee");
		String webURL = getIntent().getStringExtra("detail");
		String strHeader = getIntent().getStringExtra("header");
		// Defaults to true, so the mail button is hidden unless the caller passes hide=false.
		boolean bHideMail = getIntent().getBooleanExtra("hide", true);

		// A null or empty header or URL leaves the layout's defaults as they are.
		if (strHeader != null && strHeader.length() >= 1) {
			header.setText(strHeader);
		}

		if (webURL != null && webURL.length() >= 1) {
			webView.loadUrl(webURL);
		}

		RelativeLayout btPrice = (RelativeLayout) findViewById(R.id.item_price_detail);
		btPrice.setOnClickListener(this);

		RelativeLayout btMail = (RelativeLayout) findViewById(R.id.item_mail_apply);
		btMail.setOnClickListener(this);

		RelativeLayout btBack = (RelativeLayout) findViewById(R.id.bt_back);
		btBack.setOnClickListener(this);

		if (bHideMail) {
			btMail.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.item_price_detail: {
			Intent intent = new Intent(OnecardDetailActivity.this,
					SantelWebActivity.class);
			intent.putExtra("title", getResources().getString(
					R.string.price_detail));
			// feeURL is passed on unchanged, and is null if the caller sent no "fee" extra.
			intent.putExtra("web_content", feeURL);
			startActivity(intent);
		}
			break;
		case R.id.item_mail_apply:
			// The mail body is a blank form: one paragraph per field label from resources, wrapped
			// in minimal HTML and turned into styled text by Html.fromHtml.
			String html1 = "<html><body><p>";
			String html2 = "</p><p>";
			String html3 = "</p></body></html>";
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/html");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailhost.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
					R.string.mail_apply_title));
			i.putExtra(
					Intent.EXTRA_TEXT,
					Html.fromHtml(html1
							+ getResources().getString(R.string.apply_count)
							+ html2
							+ getResources().getString(R.string.apply_name)
							+ html2
							+ getResources().getString(R.string.apply_zipcode)
							+ html2
							+ getResources().getString(R.string.apply_address)
							+ html2
							+ getResources().getString(R.string.apply_tel)
							+ html3));
			try {
				// The chooser lets the user pick a mail app. If none can take the intent, the
				// exception is caught and a toast is shown instead.
				startActivity(Intent.createChooser(i, getResources().getString(
						R.string.mail_apply_title)));
			} catch (ActivityNotFoundException te) {
				Toast.makeText(OnecardDetailActivity.this,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
	}
}
