/*
 * Lets the user turn call forwarding on or off and choose its target number, sends that choice to
 * a web service, and saves it locally only after the service reports success. onCreate reads the
 * account type, user id and password from the launching intent and prefills the toggle and number
 * field from the stored TRANSFER_NUMBER preference. Pressing done calls setTransfer, which shows a
 * progress dialog and starts a worker thread that points NetworkHelper's shared handler at this
 * activity's handler before it makes the request. The handler hides the dialog, and on message 1
 * it saves the preference and closes the screen once the user confirms.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.elsarex.R;

public class AccountCallTransferActivity extends Activity implements View.OnClickListener
{
	private ProgressDialog dialog = null;
	private ToggleButton switchTransfer;
	private EditText edit_call_transfer_number;
	/**
	 * user_id and password come from the intent extras and are sent URI-encoded with every
	 * forwarding request.
	 */
	private String user_id;
	private String password;
	/**
	 * Holds "1" or "0", set by setTransfer just before the worker thread reads it into the
	 * request.
	 */
	private String enable;	
	
	/**
	 * Built in onCreate; message 0 means error, 1 means success, and any other value is ignored.
	 */
	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_settings_transfer);
		
		switchTransfer = (ToggleButton)findViewById(R.id.santel_switch);
        edit_call_transfer_number = (EditText)findViewById(R.id.edit_call_transfer_number);

        String account_type = this.getIntent().getStringExtra("ACCOUNT_TYPE");
        user_id =  this.getIntent().getStringExtra("USER_ID");
        password = this.getIntent().getStringExtra("PASSWORD");
 
        // The default is an empty string, so a non-empty stored number means forwarding was last
        // left on.
        String transfer_number = SantelApplication.Preferences.getString("TRANSFER_NUMBER", "");

        // Stored settings are trusted only when the stored ACCOUNT_TYPE matches this account type,
        // and each default counts a missing value as a match. For example, a "pro" user with no
        // stored ACCOUNT_TYPE and TRANSFER_NUMBER "123" sees the toggle on and "123" in the field.
        if(account_type.equals("pro"))
        {
	        String  account_type_old = SantelApplication.Preferences.getString("ACCOUNT_TYPE", "SANTEL_GENERAL");
	        if(account_type_old.equals("SANTEL_GENERAL"))
	        { 	//这里进行呼叫转移设置  	
	        	if(transfer_number != null && transfer_number.length() >= 1)
	    		{
	            	switchTransfer.setChecked(true);
	            	edit_call_transfer_number.setText(transfer_number);
	    		}
	    		else
	    		{
	    			switchTransfer.setChecked(false);
	    			edit_call_transfer_number.setText("");
	    		}
	        }
	        else
	        {
	        	// The stored account type differs, so the stored number is ignored and the screen
	        	// starts switched off.
	        	switchTransfer.setChecked(false);
    			edit_call_transfer_number.setText("");
	        }
        }
        else
        {
        	String  account_type_old = SantelApplication.Preferences.getString("ACCOUNT_TYPE", "SANTEL_ZFZ");
	        if(account_type_old.equals("SANTEL_ZFZ"))
	        { 	//这里进行呼叫转移设置  	
	        	if(transfer_number != null && transfer_number.length() >= 1)
	    		{
	            	switchTransfer.setChecked(true);
	            	edit_call_transfer_number.setText(transfer_number);
	    		}
	    		else
	    		{
	    			switchTransfer.setChecked(false);
	    			edit_call_transfer_number.setText("");
	    		}
	        }
	        else
	        {
	        	switchTransfer.setChecked(false);
    			edit_call_transfer_number.setText("");
	        }
        }
        
        RelativeLayout btDone = (RelativeLayout)findViewById(R.id.bt_done);
		btDone.setOnClickListener(this);
		RelativeLayout btBack = (RelativeLayout)findViewById(R.id.bt_back);
		btBack.setOnClickListener(this);
	
		// Created once and reused; setTransfer sets its message and flags before each request.
		dialog = new ProgressDialog(this);
		
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Hidden first so the progress dialog never stays over the result alert.
				dialog.hide();
				switch (msg.what)
            	{
                case 0: // Error
                	new AlertDialog.Builder(AccountCallTransferActivity.this)
                    .setTitle(SantelApplication.appInstance.getString(R.string.alert_remind))
                    .setMessage(SantelApplication.appInstance.getString(R.string.alert_transfer_error))
                    .setPositiveButton(SantelApplication.appInstance.getString(R.string.alert_OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialoginterface, int i) 
                        {
                        }
                    }).show();
                    break;
                case 1:   // Ok
                	
            		// Saving only after success means a failed request leaves the old value in
            		// place. A switched-off state is saved as an empty string, which the next
            		// onCreate reads as off.
            		SharedPreferences.Editor accountPreference = SantelApplication.Preferences.edit();        		 
            		if(switchTransfer.isChecked())
            		{
            			accountPreference.putString("TRANSFER_NUMBER", edit_call_transfer_number.getText().toString());
            		}
            		else
            		{
            			accountPreference.putString("TRANSFER_NUMBER", "");
            		}       		 
            		accountPreference.commit();
            		

                	new AlertDialog.Builder(AccountCallTransferActivity.this)
                    .setTitle(SantelApplication.appInstance.getString(R.string.alert_remind))
                    .setMessage(SantelApplication.appInstance.getString(R.string.alert_transfer_success))
                    .setPositiveButton(SantelApplication.appInstance.getString(R.string.alert_OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialoginterface, int i) 
                        {
                        	// The screen closes only after the user taps OK on the success alert.
                        	AccountCallTransferActivity.this.finish();
                        }
                    }).show();
                    break;
                default:
                        break;
            	}							
			}	 	
		}; 
 
	}	
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{		
            case R.id.bt_done:
            	setTransfer();
            	break;
            case R.id.bt_back:
            	this.finish();
            	break;
		}
	}
	private void setTransfer()
	{
        // The default is "1" (enable), and it switches to "0" with the closing message when the
        // toggle is unchecked.
        enable = "1";//打开设置
 
		dialog.setMessage(SantelApplication.appInstance.getString(R.string.alert_transfer_setting));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);	

		if(switchTransfer.isChecked() == false) 
		{    			
			dialog.setMessage(SantelApplication.appInstance.getString(R.string.alert_transfer_closing));
			enable = "0";//关闭设置
		}
		
		new Thread()
		{
			@Override
			public void run()
			{
				// NetworkHelper.handler is a static field, so it is pointed at this screen's
				// handler before every request.
				NetworkHelper.handler = handler;
	    	
				// Only no-reply forwarding (enableCfnr) follows the toggle; unconditional and busy
				// forwarding are always sent disabled. The typed number is sent even when enable
				// is "0". Each value is URI-encoded so an & or = inside it cannot split the query.
				String parms = "e164=" + Uri.encode(user_id) + "&password=" + Uri.encode(password) + "&enableCfu=0&allforwardingUnconditional=&enableCfnr=" + enable + "&callforwardingNoreply=" + Uri.encode(edit_call_transfer_number.getText().toString())  +"&enableCfb=0&callforwardingOnbusy=0"; 

				NetworkHelper.GetHttps(NetworkHelper.WebServer + NetworkHelper.TransferMethod, parms ); 	    	
			}
		}.start();
		// Not cancelable, so the dialog stays until the handler hides it.
		dialog.show();
	}
}
