/*
 * Builds the main screen: five tabs, each backed by its own stack activity, with a radio group
 * acting as the tab bar. onCreate creates the tabs, selects the panel tab, and then wires radio
 * changes to tab switches. It also applies the rotation preference and clears has_been_quit, which
 * onResume clears again. Destruction broadcasts an outgoing-unregister request naming this
 * activity, and a CHANGE_PREFS result broadcasts a SIP restart request.
 */
package com.elsarex.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.elsarex.R;
import com.elsarex.api.SipProfile;
import com.elsarex.ui.account.AccountsEditList;
import com.elsarex.ui.constant.TabTag;
import com.elsarex.utils.CustomDistribution;
import com.elsarex.utils.PreferencesProviderWrapper;
import com.elsarex.wizards.BasePrefsWizard;
import com.elsarex.wizards.WizardUtils;

/**
 * The main tab-bar Activity.
 */
public class TabbarActivity extends TabActivity
	{
	
	/**
	 * Request code that onActivityResult answers with a SIP restart broadcast.
	 */
	private static final int CHANGE_PREFS = 1;
	
	/**
	 * These fields are static, so each onCreate overwrites the views of any earlier instance, and
	 * any code can reach them without an instance reference.
	 */
	public static TabHost tabHost;
	public static RadioGroup group;
	public static Intent serviceIntent;
	
	private Intent intentContacts;
	private Intent intentRecents;
	private Intent intentSantel;
	private Intent intentCustomService;
	private Intent intentSettings;
	private String currentTabTag;
	
	
	/**
	 * Preference access used by onCreate and onResume; it is created before either one reads or
	 * writes through it.
	 */
	private PreferencesProviderWrapper prefProviderWrapper;
	private boolean hasTriedOnceActivateAcc = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		hasTriedOnceActivateAcc = false;
		
		setContentView(R.layout.santel_maintabs);
		group = (RadioGroup) findViewById(R.id.main_radio);
		
		tabHost = getTabHost();
		intentContacts = new Intent(this, ContactsStackActivity.class);
		intentRecents = new Intent(this, RecentsStackActivity.class);
		intentSantel = new Intent(this, SantelStackActivity.class);
		intentCustomService = new Intent(this, CustomServiceStackActivity.class);
		intentSettings = new Intent(this, SettingsStackActivity.class);

		// Tags double as indicators, and the listener below switches by these same tags, so a
		// renamed tag must change in both places.
		tabHost.addTab(tabHost.newTabSpec(TabTag.TAB_CONTACTS).setIndicator(TabTag.TAB_CONTACTS).setContent(intentContacts));
		tabHost.addTab(tabHost.newTabSpec(TabTag.TAB_RECENTS).setIndicator(TabTag.TAB_RECENTS).setContent(intentRecents));
		tabHost.addTab(tabHost.newTabSpec(TabTag.TAB_PANEL).setIndicator(TabTag.TAB_PANEL).setContent(intentSantel));
		tabHost.addTab(tabHost.newTabSpec(TabTag.TAB_CUSTOMSERVICE).setIndicator(TabTag.TAB_CUSTOMSERVICE).setContent(intentCustomService));
		tabHost.addTab(tabHost.newTabSpec(TabTag.TAB_SETTINGS).setIndicator(TabTag.TAB_SETTINGS).setContent(intentSettings));
		
		// The radio is checked before the listener is registered, so this check triggers no
		// switch; the panel tab is therefore selected directly on the host.
		group.check(R.id.tab_panel);
		tabHost.setCurrentTabByTag(TabTag.TAB_PANEL);
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Each radio id maps to one tab tag; an id outside these five leaves the current
				// tab unchanged.
				switch (checkedId) {
					case R.id.tab_contacts:{
						tabHost.setCurrentTabByTag(TabTag.TAB_CONTACTS);
						break;
					}
					case R.id.tab_panel:
						tabHost.setCurrentTabByTag(TabTag.TAB_PANEL);
						break;
					case R.id.tab_recents:
						tabHost.setCurrentTabByTag(TabTag.TAB_RECENTS);
						break;
					case R.id.tab_customservice:
						tabHost.setCurrentTabByTag(TabTag.TAB_CUSTOMSERVICE);
						break;
					case R.id.tab_settings:
						tabHost.setCurrentTabByTag(TabTag.TAB_SETTINGS);
						break;
				}
			}
		});
		
		// Only when prevent_screen_rotation is false does the activity follow the sensor;
		// otherwise it keeps its given orientation.
		if (! prefProviderWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// Marks the app as not quit; onResume repeats this, so returning to the screen also clears
		// the flag.
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", false);

	}

	private void startSipService() {
		Thread t = new Thread("StartSip") {
			public void run() {
				serviceIntent = new Intent("com.elsarex.service.SipService");
				serviceIntent.putExtra("outgoing_activity", new ComponentName(TabbarActivity.this, TabbarActivity.class));
				startService(serviceIntent);
			}
		};
		t.start();
	}
	

	
	private void postStartSipService() { 
		//Auto launch activation wizard if not already setup
		if(CustomDistribution.showFirstSettingScreen()) {
			if (! prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false)) {
				Intent prefs_intent = new Intent("com.elsarex.ui.action.PREFS_FAST");
				prefs_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(prefs_intent);
				return;
			}
		}else {
			
			boolean hasAlreadySetup = prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false);
			prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
			if(! hasAlreadySetup) {
				prefProviderWrapper.resetAllDefaultValues();
			}
		}
		
		//Not yet tried and no account
		if(! hasTriedOnceActivateAcc ) {
		
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {SipProfile.FIELD_ID}, null, null, null);
			int nbrOfAccounts = 0;
			if(c != null) {
				nbrOfAccounts = c.getCount();
				c.close();
			}
			
			if(nbrOfAccounts == 0) {
				WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
				Intent accountIntent = null;
				if (distribWizard != null) {
					accountIntent = new Intent(this, BasePrefsWizard.class);
					accountIntent.putExtra(SipProfile.FIELD_WIZARD, distribWizard.id);
				}else {
					accountIntent = new Intent(this, AccountsEditList.class);
				}
				if(accountIntent != null) {
					// Try to open full list
					accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(accountIntent);
					
					hasTriedOnceActivateAcc = true;
					return;
				}
			}
			hasTriedOnceActivateAcc = true;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", false);
	}

	@Override
	protected void onDestroy() {
		// Passing false sends the unregister broadcast without calling finish, because the
		// activity is already being destroyed.
		disconnect(false);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only CHANGE_PREFS results trigger the restart broadcast, whatever the result code; every
		// request then reaches the parent class.
		if(requestCode == CHANGE_PREFS) {
			sendBroadcast(new Intent("com.elsarex.service.ACTION_SIP_REQUEST_RESTART"));
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Broadcasts an outgoing-unregister request tagged with this activity's component; a withUi
	 * value of true also finishes the activity.
	 */
	private void disconnect(boolean withUi) {

		Intent intent = new Intent("com.elsarex.service.ACTION_OUTGOING_UNREGISTER");
		intent.putExtra("outgoing_activity", new ComponentName(this, TabbarActivity.class));
		sendBroadcast(intent);

		if (withUi) {
			finish();
		}

	}

}
