/*
 * Recharges the current account with a card number and its password through a web service, showing
 * a progress dialog while the request runs and an alert with the outcome. onCreate shows the
 * account's display name and builds a handler that hides the dialog and treats message 0 as an
 * error and 1 as success. On success the screen finishes once the user confirms. Pressing done
 * calls doRecharge, which starts a worker thread that installs this handler in NetworkHelper's
 * shared handler field and sends the request, while back simply finishes.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsarex.R;

public class AccountRechargeActivity extends Activity implements View.OnClickListener
{
	private ProgressDialog dialog = null;
	private TextView textNumber;
	private EditText editCard;
	private EditText editPassword;
	
	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_settings_recharge);

		
		
		RelativeLayout btDone = (RelativeLayout)findViewById(R.id.bt_done);
		btDone.setOnClickListener(this);
		RelativeLayout btBack = (RelativeLayout)findViewById(R.id.bt_back);
		btBack.setOnClickListener(this);

		editCard = (EditText)findViewById(R.id.edit_number);
		editPassword = (EditText)findViewById(R.id.edit_password);
		
		textNumber = (TextView)findViewById(R.id.recharge_number);
		// The same display_name shown here is sent as the account name in the recharge request.
		textNumber.setText(SantelApplication.account.display_name);
		

		
		dialog = new ProgressDialog(this);
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Hidden before the alert so both dialogs are never shown together.
				dialog.hide();
				switch (msg.what)
            	{
                case 0: // Error
                	new AlertDialog.Builder(AccountRechargeActivity.this)
                    .setTitle(SantelApplication.appInstance.getString(R.string.alert_remind))
                    .setMessage(SantelApplication.appInstance.getString(R.string.alert_recharge_error))
                    .setPositiveButton(SantelApplication.appInstance.getString(R.string.alert_OK), new DialogInterface.OnClickListener()
                    {
                        // The error alert leaves the screen open with its fields filled, so the
                        // user can retry.
                        public void onClick(DialogInterface dialoginterface, int i) 
                        {
                        }
                    }).show();
                    break;
                case 1:   // Ok
                	new AlertDialog.Builder(AccountRechargeActivity.this)
                    .setTitle(SantelApplication.appInstance.getString(R.string.alert_remind))
                    .setMessage(SantelApplication.appInstance.getString(R.string.alert_recharge_success))
                    .setPositiveButton(SantelApplication.appInstance.getString(R.string.alert_OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialoginterface, int i) 
                        {
                        	AccountRechargeActivity.this.finish();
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
            	doRecharge();
            	break;
            case R.id.bt_back:
            	this.finish();
            	break;
		}
	}
	private void doRecharge()
	{
		dialog.setMessage(SantelApplication.appInstance.getString(R.string.alert_recharge_going));
		dialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until the handler hides it.
		dialog.setCancelable(false);
		new Thread()
		{
			@Override
			public void run()
			{
		        // Set on each call, before the request, so the result reaches this screen's
		        // handler.
		        NetworkHelper.handler = handler;
		    	
		        // The name, card pin and password are each URI-encoded so that characters such as
		        // & or = cannot break the query.
		        String parms = "name=" + Uri.encode(SantelApplication.account.display_name) + 
		        		"&pin=" +  Uri.encode(editCard.getText().toString()) +
		        		"&password=" +Uri.encode(editPassword.getText().toString());
		                      
		        NetworkHelper.GetHttps(NetworkHelper.WebServer + NetworkHelper.RechargeMethod, parms );    	
			}
		}.start();
		dialog.show();
	}
}
