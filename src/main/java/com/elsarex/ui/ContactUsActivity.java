/*
 * Offers four ways to reach support. Tapping either phone number text dials the number it shows
 * with ACTION_CALL, which needs the CALL_PHONE permission. The two free-query rows call fixed
 * destinations through SantelActivity.service on the account saved as SantelApplication.accountId.
 * The mail row opens a chooser to send an email to the support address.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsarex.R;

public class ContactUsActivity extends Activity implements View.OnClickListener {

	private TextView chinese_tel;

	private TextView japanese_tel;

	private RelativeLayout cn_free_query;
	
	private RelativeLayout jp_free_query;
	
	private RelativeLayout mail_query_layout;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_cs_contact_us);
		
		chinese_tel= (TextView)findViewById(R.id.chinese_tel);
		chinese_tel.setOnClickListener(this);
		japanese_tel= (TextView)findViewById(R.id.japanese_tel);
		japanese_tel.setOnClickListener(this);
		mail_query_layout = (RelativeLayout)findViewById(R.id.mail_query_layout);
		mail_query_layout.setOnClickListener(this);
		cn_free_query = (RelativeLayout)findViewById(R.id.cn_free_query);
		cn_free_query.setOnClickListener(this);
		jp_free_query = (RelativeLayout)findViewById(R.id.jp_free_query);
		jp_free_query.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v== chinese_tel){
			// The number is taken from the label's displayed text, so changing that text in the
			// layout changes the number dialed.
			String phoneNumber=chinese_tel.getText().toString();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
		}else if(v== japanese_tel){
			String phoneNumber=japanese_tel.getText().toString();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
		}else if(v==cn_free_query){
			try {
				// Relies on SantelActivity.service being set; the long account id is narrowed with
				// intValue, and a RemoteException from the service is printed and otherwise
				// ignored.
				SantelActivity.service.makeCallWithOptions("000000001", Long.valueOf(SantelApplication.accountId).intValue(), null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else if(v==jp_free_query){
			try {
				SantelActivity.service.makeCallWithOptions("000000002", Long.valueOf(SantelApplication.accountId).intValue(), null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else if(v==mail_query_layout){
			// Wraps the send intent in a chooser titled with the recommend string; if it cannot be
			// started, the toast below is shown instead.
			final Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/html");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.santel_support));
			i.putExtra(android.content.Intent.EXTRA_TEXT, "");
			
			try {
				startActivity(Intent.createChooser(i, getResources().getString(R.string.recommend)));
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
