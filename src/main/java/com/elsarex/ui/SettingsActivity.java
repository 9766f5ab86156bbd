/*
 * Shows the settings rows and sends each tap to one destination: account selection, about, a web
 * page named by string resources, an HTML share chooser, or a test call. The test call takes its
 * account from the ACCOUNT_TYPE preference and from SantelApplication's static account fields.
 * When needed it rebuilds the test profile in the accounts provider, then dials through
 * SantelActivity's static service.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elsarex.R;
import com.elsarex.api.SipProfile;

public class SettingsActivity extends Activity implements View.OnClickListener{
	/**
	 * Rows that onClick tells apart by reference; onCreate assigns all six and registers this
	 * activity as their click listener.
	 */
	private RelativeLayout accountSettings, about, santel_introduction, latest_notification, recommend, voice_test;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_settings);
		
		accountSettings = (RelativeLayout) findViewById(R.id.item_account_settings);
		accountSettings.setOnClickListener(this);
		
		about = (RelativeLayout) findViewById(R.id.item_version_info);
		about.setOnClickListener(this);
		
		santel_introduction = (RelativeLayout) findViewById(R.id.item_santel_introduction);
		santel_introduction.setOnClickListener(this);
		
		latest_notification = (RelativeLayout) findViewById(R.id.item_latest_notification);
		latest_notification.setOnClickListener(this);
		
		recommend = (RelativeLayout) findViewById(R.id.item_recommend);
		recommend.setOnClickListener(this);
		
		voice_test = (RelativeLayout) findViewById(R.id.item_voice_test);
		voice_test.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each branch compares the clicked view by identity with a stored row; a view that matches
		// none is ignored.
		if(v==accountSettings){
			Intent intent = new Intent(SettingsActivity.this, AccountSelectActivity.class);
			startActivity(intent);
		}else if(v == about){
			Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
			startActivity(intent);
		}else if (v == santel_introduction){
			Intent intent = new Intent(SettingsActivity.this, SantelWebActivity.class);
			// Both web rows open SantelWebActivity with the same two extra keys, title and
			// web_content, and differ only in which string resources fill them.
			intent.putExtra("title", this.getResources().getString(R.string.santel_introduction));
			intent.putExtra("web_content", this.getResources().getString(R.string.about_url));
			startActivity(intent);
		}else if (v == latest_notification){
			Intent intent = new Intent(SettingsActivity.this, SantelWebActivity.class);
			intent.putExtra("title", this.getResources().getString(R.string.latest_notification));
			intent.putExtra("web_content", this.getResources().getString(R.string.latest_info_url));
			startActivity(intent);			
		}else if (v == recommend){
			// The fragments wrap three resource paragraphs: html1 opens the body and first
			// paragraph, html2 closes one paragraph and opens the next, and html4 appends the link
			// and closes the document.
			String html1 = "<html><body link=#0000ff alink='blue' vlink='black'> <p>";
			String html2 = "</p><p>";
			String html4 = "<a href='http://download.example'>http://download.example</a></p></body></html>";
			
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/html");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			i.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.recommend_title));
			// Html.fromHtml turns the markup into a Spanned, so the extra carries paragraph breaks
			// and a link span rather than the raw tag string.
			i.putExtra(Intent.EXTRA_TEXT,   Html.fromHtml(html1
					+ this.getResources().getString(R.string.recommend_content1) + html2
					+ this.getResources().getString(R.string.recommend_content2) + html2
					+ this.getResources().getString(R.string.recommend_content3) + html4));
			// If no activity can take the chooser, ActivityNotFoundException is caught and a short
			// toast is shown instead of the click crashing the activity.
			try {
				startActivity(Intent.createChooser(i, this.getResources().getString(R.string.recommend)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(SettingsActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}else if (v == voice_test){
			voiceTest();
		}
	}
	
	/**
	 * A missing ACCOUNT_TYPE reads as SANTEL_GENERAL, and that type or SANTEL_ZFZ always rebuilds
	 * the test profile. Any other type reuses SantelApplication.account unless it is null or has
	 * the display name xxxxx. For example, a first call with no stored type rebuilds and stores
	 * NONE. A second call then takes the else branch and, with the account set, reuses its id.
	 */
	private void voiceTest(){		
		Long accountId;
		String account_type = SantelApplication.Preferences.getString("ACCOUNT_TYPE", "SANTEL_GENERAL"); 
		if(account_type.equals("SANTEL_GENERAL") || account_type.equals("SANTEL_ZFZ")){
			SipProfile account_profile = setTestAccount();
			accountId = account_profile.id;
			SantelApplication.accountId = accountId;
		}else{
			if(SantelApplication.account == null || SantelApplication.account.display_name.equals("xxxxx")){
				SipProfile account_profile = setTestAccount();
				accountId = account_profile.id;
				SantelApplication.accountId = accountId;
			}else
				accountId = SantelApplication.account.id;
		}
		
		// accountId is narrowed to int for the service call; a RemoteException is only printed, so
		// the tap then shows nothing.
		try {
			SantelActivity.service.makeCallWithOptions("096008888", accountId.intValue(), null);
		} catch (RemoteException e) {			
			e.printStackTrace();
		}
    }
	
	/**
	 * Builds an unsaved profile for the fixed test credentials; displayName sets only display_name.
	 * With username "09600000000" and server "host", acc_id is
	 * "09600000000<sip:09600000000@host>".
	 */
	private SipProfile formatAccount(String displayName){
		SipProfile account = new SipProfile();
    	String username = "09600000000";
    	String passwd = "000000";
		account.reg_uri = SantelApplication.susServerAddress + ":" + SantelApplication.susPort;
		account.display_name = displayName;
		account.acc_id = username + "<sip:" + username + "@" + SantelApplication.susServerAddress + ">";
		String regUri = "sip:" + SantelApplication.susServerAddress + ":" + SantelApplication.susPort;
		// regUri is sip: followed by host and port, so host h and port p give sip:h:p; it is also
		// the only proxy entry.
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		account.realm = "*";
		account.username = username;
		account.data = passwd;
		account.scheme = "Digest";
		account.datatype = 0;	
		account.transport = SipProfile.TRANSPORT_UDP;
		account.wizard = "BASIC";
    	return account;
    }
	
	private SipProfile setTestAccount(){
		//delete this account first
		getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, SantelApplication.accountId), null, null);
		
		SipProfile acc = formatAccount("09600000000");
		
		// Only a profile still at INVALID_ID is inserted. The new row's id is parsed from the
		// returned URI and stored in SantelApplication before the restart request is broadcast.
		if(acc.id == SipProfile.INVALID_ID){
			Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues()); 
			acc.id = ContentUris.parseId(uri);
			
			SantelApplication.accountId = acc.id;
			SantelApplication.account = acc;
			
			Intent intent = new  Intent("com.elsarex.service.ACTION_SIP_REQUEST_RESTART");
			sendBroadcast(intent);
			
		}
		
		//set this account as default
		SharedPreferences.Editor accountPreference = SantelApplication.Preferences.edit();
		// Setting "NONE" makes voiceTest reuse this account next time. commit() writes
		// synchronously.
		accountPreference.putString("ACCOUNT_TYPE", "NONE"); 
		accountPreference.commit();
    	
		return acc;
	}
	
}
