/*
 * Dial-pad screen: the twelve keypad buttons build a number in the input field, up to 25
 * characters, with the text shrinking as it grows. The call button places a SIP call through the
 * bound ISipService, and the SMS button opens a web page for the active account. When
 * SantelApplication.hasStart is false, it binds SipService through the application context and
 * starts the SIP stack, recording that in hasStart and keeping the binder in the static service
 * field. Registration status arrives as REG_STATUS broadcasts or as messages on the static handler
 * and is written to the balance line, while CALL_END broadcasts clear the input. Account data is
 * shared through SantelApplication's static fields.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elsarex.R;
import com.elsarex.api.ISipService;
import com.elsarex.api.SipProfile;
import com.elsarex.db.DBProvider;
import com.elsarex.service.SipService;
import com.elsarex.ui.account.AccountsEditList;
import com.elsarex.ui.constant.AccConst;
import com.elsarex.utils.CallHandlerPlugin;
import com.elsarex.utils.CustomDistribution;
import com.elsarex.utils.DialingFeedback;
import com.elsarex.utils.PreferencesProviderWrapper;
import com.elsarex.utils.PreferencesWrapper;
import com.elsarex.wizards.BasePrefsWizard;
import com.elsarex.wizards.WizardUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class SantelActivity extends Activity {
	/**
	 * Request code checked in onActivityResult; a result for it triggers a SIP restart broadcast.
	 */
	private final static int CHANGE_PREFS = 1;
	/**
	 * Largest input text size in sp, used while the number is shorter than 11 characters.
	 */
	private final static int DEFAULT_NUMBER_SIZE = 30;
	private boolean hasTriedOnceActivateAcc = false;
	private Activity contextToBindTo = this;
	private TextView balance;
	private DialingFeedback dialFeedback;

	private PreferencesWrapper prefsWrapper;
	/**
	 * Static so the binder from the first bound instance stays usable after hasStart stops later
	 * instances from binding; set to null when the service disconnects.
	 */
	public static ISipService service;
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Static handler created in onCreate and cleared in onDestroy.
	 */
	public static Handler handler = null;
	public static Intent serviceIntent = null;
	
	/**
	 * One receiver handles both registration status and call end; onCreate registers it under two
	 * separate filters.
	 */
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.elsarex.service.REG_STATUS")) {
				String strBalance = intent.getStringExtra("REG_STATUS");
				// Keep the balance on screen once registration has succeeded
				if (strBalance.contains(getResources().getString(
						R.string.register_success))
						&& balance
								.getText()
								.toString()
								.contains(
										SantelApplication.appInstance
												.getString(R.string.santel_balance))) {
				} else {
					Log.e("=============",strBalance);
					balance.setText(strBalance);	
				}
				
			}
			// Clears the dialled number after a call ends so the pad is ready for the next one.
			if (action.equals("com.elsarex.service.CALL_END")) {
				numberInput.setText("");
			}

		}
	};
	
	private TextView numberInput;
	private String number;
	/**
	 * Cap on the input length; keyPressListener and checkDialTelLength both stop appending once
	 * the text reaches 25 characters.
	 */
	private final static int DEFAULT_NUM_SIZE = 25;
	/**
	 * Middle text size in sp for 11 to 16 characters; five less is used from 17 characters on.
	 */
	private static int CURRENT_NUMBER_SIZE = 20;
	/**
	 * Twelve key ids, digits 0-9 then star and hash; keyPressListener maps each id to its
	 * character, so this order only affects listener registration.
	 */
	private static final int[] NUMBER_KEYID = new int[] { R.id.number_0, R.id.number_1,
		R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5,
		R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9,
		R.id.number_x,R.id.number_y};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.santel_dailerpad);
		
		prefProviderWrapper = new PreferencesProviderWrapper(this);

		numberInput = (TextView) findViewById(R.id.input);
		number = (String) numberInput.getText();
		
		balance = (TextView) findViewById(R.id.balance);
		
		findViewById(R.id.santel_call).setOnClickListener(_onClickListener);
		findViewById(R.id.sms_bt).setOnClickListener(_onClickListener);
		findViewById(R.id.delete).setOnClickListener(_onClickListener);
		findViewById(R.id.delete).setOnLongClickListener(_onLongClickListener);
		// Must run after setContentView, since it looks up each key view by id.
		initViewListener();
		
		if(prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(this);
		}
		if(dialFeedback == null) {
			dialFeedback = new DialingFeedback(this, false);
		}
		dialFeedback.resume();
		
		// Binds only while hasStart is false; once onServiceConnected sets it, later instances
		// skip binding and rely on the static service.
		if(!SantelApplication.hasStart){
			serviceIntent = new Intent(this, SipService.class);
			// Binding through the application context lets the binding outlive this activity.
			getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE );
			}  
		// Placeholder status until a REG_STATUS broadcast or handler message replaces it.
		balance.setText(getString(R.string.santel_registing));
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// msg.obj must be non-null, since its toString runs before what is checked; any
				// what other than 0, 1 or 2 is ignored.
				String strBalance = msg.obj.toString();
				switch (msg.what) {
				case 0:
					balance.setText(strBalance);
					break;
				case 1:
					balance.setText(strBalance);
					break;
				case 2:
					balance.setText(strBalance);
					break;
				}
			}
		};
		
		registerReceiver(callStateReceiver, new IntentFilter("com.elsarex.service.REG_STATUS"));
		registerReceiver(callStateReceiver, new IntentFilter("com.elsarex.service.CALL_END"));
	}
	
	private void startSipService() {		
		Thread t = new Thread("StartSip") {
			public void run() {
				Intent serviceIntent = new Intent("com.elsarex.service.SipService");
				serviceIntent.putExtra("outgoing_activity", new ComponentName(SantelActivity.this, SantelActivity.class));
				startService(serviceIntent);				
			}
		};
		t.start();
	}	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	protected void onDestroy() {		
		// Broadcasts an unregister request naming TabbarActivity without calling finish, since the
		// activity is already being destroyed.
		disconnect(false);
		// One unregisterReceiver call drops both filter registrations made in onCreate.
		unregisterReceiver(callStateReceiver);
		// Clears the static handler so it stops referring to this instance's balance view.
		handler = null;
		super.onDestroy();		
	}	
	/**
	 * Asks the SIP service by broadcast to drop the outgoing registration; with autoQuit true it
	 * also finishes the activity.
	 */
	private void disconnect(boolean autoQuit){
		Intent sipService = new Intent("com.elsarex.service.ACTION_OUTGOING_UNREGISTER");
		sipService.putExtra("outgoing_activity", new ComponentName(this, TabbarActivity.class));
		sendBroadcast(sipService);
		
		if(autoQuit){		
			finish();		
		}
	}
	/**
	 * Long press on delete clears the whole number; returning false leaves the event unconsumed,
	 * so the delete click may also fire, find an empty string and do nothing.
	 */
	private View.OnLongClickListener _onLongClickListener  = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			numberInput.setText("");
			return false;
		
		}
	};
	private View.OnClickListener _onClickListener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.santel_call:
			{
				String number = numberInput.getText().toString().trim();
				Log.d("", "sip button........." + number);
				// placeCall reads the input itself; the trimmed copy above is only logged.
				placeCall();	
			}
			break;
			case R.id.sms_bt:
			{
				Log.d("", "sms button.........");
				sendSMS();
			}
			break;
			case R.id.delete:
			{
				// len is the length before the last character is removed, so the size thresholds
				// below refer to the old length.
				String str = numberInput.getText().toString();
				int len = str.length();
				// For example, deleting from 12 characters leaves 11 and sets 20sp; deleting from
				// 11 leaves 10 and sets 30sp; above 17 the size is left as it is.
				if(len > 0){
					numberInput.setText(str.subSequence(0, str.length()-1));
					// Grow the text back as the number gets shorter
					if(len <= 11){
						numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,DEFAULT_NUMBER_SIZE);
					}else if(len <= 17){
						numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,CURRENT_NUMBER_SIZE);
					}
				}			
			}
			break;
			default:
				break;
			}
		}
	};
	private  void initViewListener() {
		for (int i = 0; i < NUMBER_KEYID.length; i++) {
			findViewById(NUMBER_KEYID[i]).setOnClickListener(keyPressListener);
		}
	}
	private View.OnClickListener keyPressListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Stays empty for an unknown id, in which case checkDialTelLength may resize the text
			// but appends nothing.
			String tel = "";
			switch (view.getId()) {
			case R.id.number_1:
				tel = "1";
				break;
			case R.id.number_2:
				tel = "2";
				break;
			case R.id.number_3:
				tel = "3";
				break;

			case R.id.number_4:
				tel = "4";
				break;
			case R.id.number_5:
				tel = "5";
				break;
			case R.id.number_6:
				tel = "6";
				break;
			case R.id.number_7:
				tel = "7";
				break;
			case R.id.number_8:
				tel = "8";
				break;
			case R.id.number_9:
				tel = "9";
				break;
			case R.id.number_x:
				tel = "*";
				break;
			case R.id.number_0:
				tel = "0";
				break;
			case R.id.number_y:
				tel = "#";
				break;
			default:
				break;
			}
			// The literal 25 matches DEFAULT_NUM_SIZE; checkDialTelLength checks the same bound
			// again.
			if (numberInput.getText().toString().length() < 25) {
				checkDialTelLength(numberInput.getText().toString(), tel);
			}
		}
	};
	private	ServiceConnection connection = new ServiceConnection() {  
		   public void onServiceConnected(ComponentName name, IBinder binder) {  
			   // Converts the binder into the AIDL proxy stored in the static service field.
			   service = ISipService.Stub.asInterface(binder);
			   // sipStart runs only while hasStart is false; hasStart is set only when the call
			   // doesn't throw, so a RemoteException leaves it false.
			   if(!SantelApplication.hasStart){
					try {
						service.sipStart();
						SantelApplication.hasStart = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
		   }  
		 
		   public void onServiceDisconnected(ComponentName name) {  
		   // placeCallWithOption does nothing until a new connection sets the service again.
		   service = null;  
		   
		   }  
		  }; 	
	/**
	 * Sizes the text from its length before appending: 17 or more gives 15sp, 11 to 16 gives 20sp,
	 * less gives 30sp. For example, with 11 digits shown, pressing 5 sets 20sp and shows 12
	 * digits. prenumber is the same text the caller read, so the result is the old text plus tel.
	 */
	private void checkDialTelLength(String prenumber, String tel) {
		String str = numberInput.getText().toString();
		int len = str.length();
		if (len < DEFAULT_NUM_SIZE) {
			// Shrink the text as the number gets longer
			if (len >= 17) {
				numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, CURRENT_NUMBER_SIZE - 5);
			} else if (len >= 11) {
				numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, CURRENT_NUMBER_SIZE);
			} else {
				numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_NUMBER_SIZE);
			}
			numberInput.setText(prenumber + tel);
		}

	}
	private void sendSMS(){
		// Refreshes SantelApplication.account from the active account row before the null check
		// below.
		getAccount();
		String sms_url=getResources().getString(R.string.sms_url);
		if(SantelApplication.account==null){
			Toast.makeText(this, getResources().getString(R.string.lbl_no_account), Toast.LENGTH_SHORT).show();
		}else{
			// Username, password and display name are each URL-encoded and passed as the query
			// parameters name, password and pin.
			sms_url+="?lang=cn&term=iphone&name="+Uri.encode(SantelApplication.account.username)+"&password="+Uri.encode(SantelApplication.account.getPassword())+"&pin="+Uri.encode(SantelApplication.account.display_name);
			Intent intent = new Intent(SantelActivity.this, SantelWebActivity.class);
			// Keeps the web screen's header visible; no title extra is passed.
			intent.putExtra("hide_header", false);
			intent.putExtra("web_content", sms_url);
			startActivity(intent);
		}
		
				
	}
	/**
	 * Queries accounts whose active field is 1 and stores the profile built from the first row in
	 * SantelApplication.account. If the query returns null or no rows, the previous account is
	 * left in place.
	 */
	public void getAccount(){
	
			Cursor c =getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, SipProfile.FIELD_ACTIVE+"=?",new String[]{"1"}, null);
		
		
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					int count = 0;
					c.moveToFirst();
					do {
						// The profile from the first row is stored and the loop ends there, since
						// a newly built object is not null.
						SipProfile acc = new SipProfile(c);
						if (acc != null) {
							SantelApplication.account=acc;
							break;
						}
						count ++;
					} while (c.moveToNext() && count < 10);
				}
			}catch(Exception e){
				if (c != null){
					c.close();
					c = null;
				}
			}finally {
				if (c != null){
					c.close();
					c = null;
				}
			}
		}		
	}
	private static SipProfile availableAccount;
	/**
	 * Returns the account id kept in SantelApplication, the same value placeCallWithOption dials
	 * with.
	 */
	public static long getCallId() {
		return SantelApplication.accountId;
	}

	private void placeCall() {
		placeCallWithOption(null);
	}

	/**
	 * Does nothing while service is null or the input is empty. Non-negative account ids go
	 * straight to the SIP service, -1 is dropped, and any other negative id is loaded as a call
	 * handler plugin and dialled through placePluginCall.
	 */
	private void placeCallWithOption(Bundle b) {
		if (service != null) {
			Long accountToUse = SantelApplication.accountId;

			String toCall = numberInput.getText().toString();
			
			if (TextUtils.isEmpty(toCall)) {
			
			} else if (accountToUse >= 0) {
				try {
					// The number is stored both in CallingActivity's static field and in the
					// callingNumber preferences file before dialling; commit writes synchronously.
					CallingActivity.callingNumber = toCall;
					SharedPreferences preferences = getSharedPreferences("callingNumber", MODE_PRIVATE);
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("callingNumber", toCall);
					edit.commit();
					// b is null when reached from placeCall, so no call options are passed.
					service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
				} catch (RemoteException e) {
					Log.e("", String.valueOf(e.getMessage()));
				}
			} else if (accountToUse != -1) {
				// Other negative ids belong to call handler plugins
				CallHandlerPlugin ch = new CallHandlerPlugin(this);
				ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
					@Override
					public void onLoad(CallHandlerPlugin ch) {
						placePluginCall(ch);
					}
				});
			}
		}
	}

	/**
	 * Asks the service to ignore the next outgoing call to the plugin's exclude number, when there
	 * is one, then fires the plugin's PendingIntent.
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			String nextExclude = ch.getNextExcludeTelNumber();
			if (service != null && nextExclude != null) {
				try {
					service.ignoreNextOutgoingCallFor(nextExclude);
				} catch (RemoteException e) {
					// The plugin call is still sent
				}
			}
			ch.getIntent().send();
		} catch (PendingIntent.CanceledException e) {
			// Nothing to do if the plugin intent is gone
		}
	}

	private void _placeCallWithOption(Bundle b) {
		if (service != null) {
			Long accountToUse = -1l;
			SipProfile acc =new SipProfile();
			acc.username="qqq";
			if (acc != null) {
				accountToUse = acc.id;
			}

			String toCall = numberInput.getText().toString();
			
			SantelApplication.callingNumber=toCall;
			
			if (TextUtils.isEmpty(toCall)) {
			} else {
				numberInput.setText("");
				try {
					service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
				} catch (RemoteException e) {					
				}
			}
		}
	}
	
/**
 * Holder pairing an account id with the address to call, as built by getValue.
 */
public class ToCall {
	private Integer accountId;
	private String callee;

	public ToCall(Integer acc, String uri) {
		this.accountId = acc;
		this.callee = uri;
	}

	public Integer getAccountId() {
		return this.accountId;
	}

	public String getCallee() {
		return this.callee;
	}
	}
/**
 * Builds the call target from the input with spaces and tabs removed, returning null for empty
 * input. With an account id above -1, a value containing '@' becomes "sip:" plus the value,
 * otherwise the account's default domain is appended; e.g. "12 34" becomes "sip:1234@" plus that
 * domain. Otherwise the stripped value is used unchanged.
 */
public ToCall getValue() {
	
	String userName = numberInput.getText().toString();
	Integer accountToUse = null;
	String toCall = null;
	if (TextUtils.isEmpty(userName)) {
		return null;
	} else {

		userName = userName.replaceAll("[ \t]", "");

		SipProfile acc = getSelectedAccount();
		Log.d("", "acc." + acc);
		if (acc != null) {
			accountToUse = (int) acc.id;

			if (accountToUse > -1) {
				if (Pattern.matches(".*@.*", userName)) {
					toCall = "sip:" + userName;
				} else {
					toCall = "sip:" + userName + "@" + acc.getDefaultDomain();
				}
			} else {

				toCall = userName;
			}
		} else {

			toCall = userName;
		}

	}

	return new ToCall(accountToUse, toCall);
}
/**
 * Returns a new profile with only id set, taken from a call handler: the one with a specific fixed
 * key if present, else whichever key the map iterator yields first, else SipProfile.INVALID_ID.
 */
public SipProfile getSelectedAccount() {		
	SipProfile retAcc = new SipProfile();		
	Map<String, String> callHandlers = CallHandlerPlugin.getAvailableCallHandlers(this);		
	for(String pkg : callHandlers.keySet()) {
		if(pkg.equalsIgnoreCase("com.santel/com.elsarex.plugins.telephony.CallHandler")){
			retAcc.id = CallHandlerPlugin.getAccountIdForCallHandler(this, pkg);
			return retAcc;
		}			
	}		
	Iterator<String> pkgs = callHandlers.keySet().iterator();
	if(pkgs.hasNext()) {	
		String defaultPkg= pkgs.next();
		retAcc.id = CallHandlerPlugin.getAccountIdForCallHandler(this, defaultPkg);
	}else {	
		retAcc.id = SipProfile.INVALID_ID;
	}
	return retAcc;
}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A CHANGE_PREFS result, whatever its resultCode, broadcasts a SIP restart request.
		if (requestCode == CHANGE_PREFS) {						
			sendBroadcast(new Intent("com.elsarex.service.ACTION_SIP_REQUEST_RESTART"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void postStartSipService() {
		if(CustomDistribution.showFirstSettingScreen()) {
			boolean has_already_setup = prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false);
			if(!has_already_setup) {
				Intent it = new Intent("com.elsarex.ui.action.PREFS_FAST");
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
				return;
			}
		}else {
			boolean has_already_setup = prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false);
			prefProviderWrapper.setPreferenceBooleanValue("has_already_setup",true);
			if(!has_already_setup) {
				prefProviderWrapper.resetAllDefaultValues();
			}
		}
		
		int accType = SantelApplication.Preferences.getInt(AccConst.ACCOUNT_TYPE_KEY, AccConst.DEF_ACC_TYPE);
		if(accType==0){
			String detect=SantelApplication.getOneCardIP();
			int index= availableAccount.reg_uri.indexOf("sip-main.example");
			if(index !=-1){
				availableAccount.reg_uri=availableAccount.reg_uri.replace("sip-main.example", detect);
				availableAccount.acc_id=availableAccount.acc_id.replace("sip-main.example", detect);
				Log.d("SipHome", "onecard server has detect.");
			}
		}
		
		
		if (!hasTriedOnceActivateAcc) {
			
			Cursor c = getContentResolver().query(
					SipProfile.ACCOUNT_URI,
					new String[] {
						SipProfile.FIELD_ID
					}, 
					null, null, null);
			
			int accountsNumber = 0;
			if(c != null) {
				accountsNumber = c.getCount();
			}
			c.close();
			if(accountsNumber == 0 ) {
				WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
				Intent newAccountIntent = null;
				if(distribWizard != null) {
					newAccountIntent = new Intent(SantelActivity.this, BasePrefsWizard.class);
					newAccountIntent.putExtra(SipProfile.FIELD_WIZARD, distribWizard.id);
					
				}else {
					newAccountIntent = new Intent(SantelActivity.this, AccountsEditList.class);
				}
				if(newAccountIntent != null) {
					newAccountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newAccountIntent);					
					hasTriedOnceActivateAcc = true;
					return;
				}				
			}
		
			hasTriedOnceActivateAcc = true;
			
		}
		
	}
	public static boolean accountChanged=false;
}
