/*
 * Edits the SIP login for the "pro" or "zfz" account type chosen on the previous screen. onCreate
 * reloads the active account into SantelApplication.account with getAccount and presets server and
 * port from the suggested values. It fills the id and password only when the saved ACCOUNT_TYPE
 * preference matches the requested type. On Done, saveAccount either accepts an unchanged form or
 * stops the SIP service, replaces the stored account with one built by formatAccount, restarts the
 * service and records the type in preferences.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elsarex.R;
import com.elsarex.api.SipProfile;
import com.elsarex.db.DBProvider;

public class AccountSettingsActivity extends Activity implements View.OnClickListener {
	/**
	 * Server host and port read by formatAccount; set from the suggested values in onCreate and
	 * replaced whenever the server switch changes.
	 */
	private String serverAddress;
	private String port;
	private String account_type;
	/**
	 * Id shown when the screen opened, or "" when none was shown; saveAccount compares against it
	 * to detect an edit and updates it after saving.
	 */
	private String oldAccountId;

	private EditText account_id;
	private EditText account_password;
	private EditText other_server;
	private ToggleButton santelServer_switch;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_settings_account);

		account_id = (EditText) findViewById(R.id.edit_number);

		account_password = (EditText) findViewById(R.id.edit_password);

		other_server = (EditText) findViewById(R.id.edit_other_server);

		RelativeLayout itemRecharge = (RelativeLayout) findViewById(R.id.item_account_recharge);
		itemRecharge.setOnClickListener(this);

		RelativeLayout itemTransfer = (RelativeLayout) findViewById(R.id.item_call_transfer);
		itemTransfer.setOnClickListener(this);

		RelativeLayout btDone = (RelativeLayout) findViewById(R.id.bt_done);
		btDone.setOnClickListener(this);

		RelativeLayout btBack = (RelativeLayout) findViewById(R.id.bt_back);
		btBack.setOnClickListener(this);

		santelServer_switch = (ToggleButton) findViewById(R.id.santel_switch);
		// Checked selects a fixed host with port 6060. Unchecked copies
		// SantelApplication.sipAddress into the other-server field and splits it at ":", so
		// "srv:5060" gives host "srv" and port "5060"; a value without a colon clears both.
		santelServer_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					serverAddress = "sip.voip.example";
					port = "6060";
				} else {
					santelServer_switch.setChecked(false);
					other_server.setText(SantelApplication.sipAddress);
					if (other_server.getText().toString().contains(":")) {
						String[] tmp = other_server.getText().toString().split(":");
						serverAddress = tmp[0];
						port = tmp[1];
					} else {
						serverAddress = "";
						port = "";
					}
				}
			}
		});

		// Runs first so the pre-fill below reads the currently active account.
		getAccount();

		// The listener fires only on later changes, so these suggested values stand until the
		// switch is toggled.
		serverAddress = SantelApplication.sugServerAddress;
		port = SantelApplication.sugPort;

		// The extra must be present, since a null value would throw on equals; any value other
		// than "pro" is handled as zfz.
		account_type = getIntent().getStringExtra("account_type");
		if (account_type.equals("pro")) {
			// The default differs per branch, so with no saved preference both the pro and the zfz
			// screen show the stored account; once a type is saved, the other type opens with
			// empty fields.
			if (SantelApplication.Preferences.getString("ACCOUNT_TYPE", "SANTEL_GENERAL")
					.equals("SANTEL_GENERAL")) {
				if (SantelApplication.account != null) {
					account_id.setText(SantelApplication.account.display_name);
					account_password.setText(SantelApplication.account.getPassword());
					oldAccountId = account_id.getText().toString();
				} else {
					oldAccountId = "";
				}
			} else {
				account_id.setText("");
				account_password.setText("");
				oldAccountId = "";
			}
		} else {
			if (SantelApplication.Preferences.getString("ACCOUNT_TYPE", "SANTEL_ZFZ")
					.equals("SANTEL_ZFZ")) {
				if (SantelApplication.account != null) {
					account_id.setText(SantelApplication.account.display_name);
					account_password.setText(SantelApplication.account.getPassword());
					oldAccountId = account_id.getText().toString();
				} else {
					oldAccountId = "";
				}
			} else {
				account_id.setText("");
				account_password.setText("");
				oldAccountId = "";
			}
		}

	}

	public void getAccount() {
		// Reads only rows whose active field is "1"; with no such row, SantelApplication.account
		// keeps its earlier value.
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
				DBProvider.ACCOUNT_FULL_PROJECTION, SipProfile.FIELD_ACTIVE + "=?",
				new String[] { "1" }, null);
		if (c != null) {
			try {
				int i = 0;
				if (c.getCount() > 0) {
					c.moveToFirst();
					// A constructed object is never null, so the first row always ends the loop;
					// if the constructor throws, the exception is dropped and finally still closes
					// the cursor.
					do {
						SantelApplication.account = new SipProfile(c);
						if (SantelApplication.account != null) {
							break;
						}
						i++;
					} while ((c.moveToNext()) && (i < 10));// cap the number of rows scanned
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
			case R.id.item_account_recharge:
				// Both sub-screens open only when the id field has at least one character; call
				// transfer also passes the type and the password.
				if(account_id.getText().toString() != null && account_id.getText().toString().length() >= 1) {
					Intent intent = new Intent(AccountSettingsActivity.this, AccountRechargeActivity.class);
					intent.putExtra("USER_ID", account_id.getText().toString());
					startActivity(intent);
				}
				break;
			case R.id.item_call_transfer:
				if(account_id.getText().toString() != null && account_id.getText().toString().length() >= 1) {
					Intent intent = new Intent(AccountSettingsActivity.this,
							AccountCallTransferActivity.class);
					intent.putExtra("ACCOUNT_TYPE", account_type);
					intent.putExtra("USER_ID", account_id.getText().toString());
					intent.putExtra("PASSWORD", account_password.getText().toString());
					startActivity(intent);
				}
				break;
			case R.id.bt_back:
				finish();
				break;
			case R.id.bt_done:
				if (saveAccount()) {
					finish();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a profile from the form and the current server. Example: user "1001", server "srv",
	 * port "6060" gives acc_id "1001<sip:1001@srv>" and reg_uri and single proxy "sip:srv:6060",
	 * with the password as Digest data over UDP.
	 */
	private SipProfile formatAccount(String username, String password) {
		SipProfile account = new SipProfile();

		account.reg_uri = serverAddress + ":" + port;

		account.display_name = username;
		account.acc_id = username + "<sip:" + username + "@" + serverAddress + ">";
		account.reg_timeout = 8;
		account.reg_uri = "sip:" + serverAddress + ":" + port;
		account.proxies = new String[] { account.reg_uri };
		account.realm = "*";
		account.username = username;
		account.data = password;
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = SipProfile.TRANSPORT_UDP;
		account.wizard = "BASIC";

		return account;

	}

	/**
	 * Returns true when the screen may close. An empty id shows an error and keeps it open. An
	 * unchanged id and password, with the server switch left alone, succeed without touching the
	 * stored account.
	 */
	private boolean saveAccount() {
		boolean result = false;
		if (account_id.getText().toString().length() < 1) {
			Toast.makeText(this, getResources().getString(R.string.lbl_userid_error), Toast.LENGTH_SHORT).show();
		} else if (oldAccountId.equals(account_id.getText().toString())
				&& account_password.getText().toString().equals(SantelApplication.account.getPassword())
				&& serverAddress.equals(SantelApplication.sugServerAddress)) {
			result = true;
		} else {
			Intent it1 = new Intent("com.elsarex.service.REG_STATUS");
			it1.putExtra("REG_STATUS", SantelApplication.appInstance.getString(R.string.santel_registing));
			this.sendBroadcast(it1, android.Manifest.permission.USE_SIP);

			// The service is stopped before the account rows are deleted and started again only
			// after the new row exists.
			stopService(SantelActivity.serviceIntent);
			Intent intent = new Intent("com.elsarex.service.ACTION_SIP_CAN_BE_STOPPED");
			sendBroadcast(intent);

			oldAccountId = account_id.getText().toString();
			Log.e("delete account id:", String.valueOf(SantelApplication.accountId));
			// Deletes the remembered row and then every account row, so the store ends with only
			// the profile inserted below.
			int m = getContentResolver().delete(
					ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
							SantelApplication.accountId), null, null);
			getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
			Log.e("delete the account index", String.valueOf(m));

			SipProfile account = formatAccount(account_id.getText().toString(), account_password.getText().toString());
			if (account.id == SipProfile.INVALID_ID) {
				Uri uri = getContentResolver()
						.insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
				// The new row id comes from the returned URI and becomes
				// SantelApplication.accountId, which the next save deletes by and
				// ContactUsActivity places calls with.
				account.id = ContentUris.parseId(uri);
				SantelApplication.accountId = account.id;
				SantelApplication.account = account;
				startService(SantelActivity.serviceIntent);
				Intent intent2 = new Intent("com.elsarex.service.ACTION_SIP_REQUEST_RESTART");
				sendBroadcast(intent2);
			}
			// Saving the type makes the next screen of the same type open pre-filled, through the
			// preference check in onCreate.
			SharedPreferences.Editor accountPreference = SantelApplication.Preferences.edit();
			if (account_type.equals("pro")) {
				accountPreference.putString("ACCOUNT_TYPE", "SANTEL_GENERAL");
			} else {
				accountPreference.putString("ACCOUNT_TYPE", "SANTEL_ZFZ");
			}
			accountPreference.commit();
			result = true;
		}
		return result;
	}

}
