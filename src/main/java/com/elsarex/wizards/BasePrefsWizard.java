package com.elsarex.wizards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elsarex.ui.AccountSelectActivity;

/**
 * Accounts are set up on the account kinds screen, which this opens.
 */
public class BasePrefsWizard extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, AccountSelectActivity.class));
		finish();
	}
}
