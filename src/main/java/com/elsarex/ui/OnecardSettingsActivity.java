/*
 * Settings screen for a one-card SIP account. The user types a card string and, on Done, every
 * stored SIP account is replaced by one built from it and the SIP service is restarted. onCreate
 * loads the first active account into SantelApplication.account and shows its display name when
 * the stored account type is ONE_CARD. oldAccountId keeps that text so saveAccount acts only on a
 * change. The four card images each open OnecardDetailActivity with their own page, title and fee
 * URL.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elsarex.R;
import com.elsarex.api.SipProfile;
import com.elsarex.db.DBProvider;
import com.elsarex.utils.Log;

public class OnecardSettingsActivity extends Activity implements
		View.OnClickListener {
	private EditText accountSettings;
	private String oldAccountId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_onecard_settings);

		accountSettings = (EditText) findViewById(R.id.id_input);
		RelativeLayout btDone = (RelativeLayout) findViewById(R.id.bt_done);
		btDone.setOnClickListener(this);

		RelativeLayout btBack = (RelativeLayout) findViewById(R.id.bt_back);
		btBack.setOnClickListener(this);

		ImageView muti_card = (ImageView) findViewById(R.id.muti_card);
		muti_card.setOnClickListener(this);

		ImageView plus_card = (ImageView) findViewById(R.id.plus_card);
		plus_card.setOnClickListener(this);

		ImageView net_card = (ImageView) findViewById(R.id.net_card);
		net_card.setOnClickListener(this);

		ImageView prof_card = (ImageView) findViewById(R.id.prof_card);
		prof_card.setOnClickListener(this);
		getAccount();
		// A missing key counts as ONE_CARD; any other type, or no active account, leaves the field
		// empty.
		String accountType = SantelApplication.Preferences.getString("ACCOUNT_TYPE", "ONE_CARD");
		if(accountType.equals("ONE_CARD")){
			if(SantelApplication.account!=null){
           Log.d("-------------",SantelApplication.account.display_name);
           accountSettings.setText(SantelApplication.account.display_name);
		}else{
			accountSettings.setText("");
		}
		}else{
			accountSettings.setText("");
		}
		// Read after the text is filled in above, so saveAccount compares against the shown account.
		oldAccountId = accountSettings.getText().toString();
	}
	public void getAccount(){

		// Only rows whose active field is "1" are read. If none exist or reading throws,
		// SantelApplication.account keeps its previous value, and the cursor is closed in every
		// case.
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
				DBProvider.ACCOUNT_FULL_PROJECTION,
				SipProfile.FIELD_ACTIVE + "=?", new String[] { "1" }, null);
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					int cpt = 0;
					do {
						// The first row read is stored and ends the loop, so later active rows are
						// not used.
						SipProfile  account = new SipProfile(c);
						SantelApplication.account=account;
						if(SantelApplication.account!=null){
							break;
						}
						cpt++;
					} while (c.moveToNext() && cpt < 10);
				}
			} catch (Exception e) {
				
			} finally {
				c.close();
			}
		} 
	
	}
	 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_done:
			// The account is saved before the screen closes; Done with unchanged or too-short text
			// just closes it.
			saveAccount();
			finish();
			break;
		case R.id.muti_card: {
			Intent intent = new Intent(OnecardSettingsActivity.this,
					OnecardDetailActivity.class);
			intent.putExtra("detail", getResources().getString(
					R.string.charge_image01));
			// Only this card shows the mail button; the other three rely on the detail screen's
			// default of hiding it.
			intent.putExtra("hide", false);
			intent.putExtra("header", getString(R.string.multiCard));
			intent.putExtra("fee", getResources().getString(R.string.fee_url_01));
			startActivity(intent);
		}
			break;
		case R.id.plus_card: {
			Intent intent2 = new Intent(OnecardSettingsActivity.this,
					OnecardDetailActivity.class);
			intent2.putExtra("detail", getResources().getString(
					R.string.charge_image02));
			intent2.putExtra("header", getString(R.string.oneCard));
			intent2.putExtra("fee", getResources().getString(R.string.fee_url_02));
			startActivity(intent2);
		}
			break;
		case R.id.net_card: {
			Intent intent3 = new Intent(OnecardSettingsActivity.this,
					OnecardDetailActivity.class);
			intent3.putExtra("detail", getResources().getString(
					R.string.charge_image03));
			intent3.putExtra("header", getString(R.string.netRecharge));
			intent3.putExtra("fee", getResources().getString(R.string.fee_url_03));
			startActivity(intent3);
		}
			break;
		case R.id.prof_card: {
			Intent intent4 = new Intent(OnecardSettingsActivity.this,
					OnecardDetailActivity.class);
			intent4.putExtra("detail", getResources().getString(
					R.string.charge_image04));
			intent4.putExtra("header", getString(R.string.netCard));
			intent4.putExtra("fee", getResources().getString(R.string.fee_url_04));
			startActivity(intent4);
		}
			break;
		}
	}

	/**
	 * For "ABC123xyz", the username is "ABC123" and the password "xyz". Input shorter than six
	 * characters makes substring throw, which saveAccount's length check prevents.
	 */
	private SipProfile formatOneCardAccount(String account_id) {
		SipProfile account = new SipProfile();
		// the first six characters are the user name, the rest the password
		String _accountId = account_id.substring(0, 6);
		String _passwd = account_id.substring(6);
		account.reg_uri = SantelApplication.susServerAddress + ":"
				+ SantelApplication.susPort;
		account.display_name = account_id;
		account.acc_id = _accountId + "<sip:09600000039:000039@"
				+ SantelApplication.susServerAddress + ">";
		// The registrar and the single proxy share sip:<server>:<port>, replacing the reg_uri set
		// above.
		String registrarAddress = "sip:" + SantelApplication.susServerAddress
				+ ":" + SantelApplication.susPort;
		account.reg_uri = registrarAddress;
		account.proxies = new String[] { registrarAddress };
		// Realm "*" with the Digest scheme lets these credentials answer any realm's challenge.
		account.realm = "*";
		account.username = _accountId;
		account.data = _passwd;
		account.scheme = "Digest";
		// plain-text password
		account.datatype = 0;
		account.transport = SipProfile.TRANSPORT_UDP;
		account.wizard = "BASIC";
		return account;
	}

	/**
	 * Does nothing unless the text changed to at least six characters. Otherwise it stops SIP,
	 * clears every stored account and registers one new account.
	 */
	private void saveAccount() {
		// With old text "" and input "12345" (five characters), nothing happens. Input "1234567"
		// differs and has seven characters, so the account is replaced.
		if (!oldAccountId.equals(accountSettings.getText().toString())
				&& accountSettings.getText().length() >= 6) {
			final Intent intent = new Intent(
					"com.elsarex.service.REG_STATUS");
			intent.putExtra("REG_STATUS",
					SantelApplication.appInstance
							.getString(R.string.santel_registing));
			// Only receivers holding USE_SIP get the registering status text.
			sendBroadcast(intent, android.Manifest.permission.USE_SIP);
			// should delete account first
			stopService(SantelActivity.serviceIntent);
			final Intent intent2 = new Intent(
					"com.elsarex.service.ACTION_SIP_CAN_BE_STOPPED");
			sendBroadcast(intent2);
			//删除之前的所有账户
			Log.e("delete account id:", String.valueOf(SantelApplication.accountId));
			// The current id's row is removed by id, then every remaining account row through the
			// unfiltered delete.
			getContentResolver().delete(
					ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
							SantelApplication.accountId), null, null);
			getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
			SipProfile account = formatOneCardAccount(accountSettings.getText()
					.toString());
			if (account.id == SipProfile.INVALID_ID) {
				Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI,
						account.getDbContentValues());
				// get the id form the insert result url content
				account.id = ContentUris.parseId(uri);
				SantelApplication.accountId = account.id;
				SantelApplication.account = account;
				// The service is started again, then the restart broadcast is sent.
				startService(SantelActivity.serviceIntent);
				final Intent intent3 = new Intent(
						"com.elsarex.service.ACTION_SIP_REQUEST_RESTART");
				sendBroadcast(intent3);
			}
			// Stored whenever the text changed, so the next onCreate shows this account's name
			// again.
			SharedPreferences.Editor accountPreference = SantelApplication.Preferences.edit();
			accountPreference.putString("ACCOUNT_TYPE", "ONE_CARD");
			accountPreference.commit();
		}

	}
}
