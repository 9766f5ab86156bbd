/*
 * Lists the device contacts by name and, when a row is tapped, opens a dialog of that contact's
 * numbers, then places a call to the number picked. _contactList is loaded once in onCreate, and
 * both ContactAdapter and the row click listener read it by index. The dialog reports its choice
 * back through handler. The handler records the number, asks SantelActivity.service to call it and
 * dismisses telListDialog, so showTels must run before any message arrives.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elsarex.R;
import com.elsarex.ui.common.ContactUtils;
import com.elsarex.ui.entity.Contact;

import java.util.ArrayList;

public class ContactsActivity extends Activity {
	private ArrayList<Contact> _contactList;
	private ContactAdapter _contactAdapter;
	private ListView listView;
	PopListDialog telListDialog;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.santel_contact);
		listView = (ListView)findViewById(R.id.contact_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ArrayList<String> list = new ArrayList<String>();
				// each row view carries its list position as its id
				int pos = view.getId();
				Contact contact = _contactList.get(pos);
				list = contact.get_list();
				Activity parentAct = ContactsActivity.this;
				 // Walks up getParent() to the outermost activity, so the dialog is built on the
				 // activity that owns the window rather than on this embedded child.
				 while(parentAct.getParent() != null){
					 parentAct = parentAct.getParent();
				 }
				showTels(parentAct,list);
						}
			
		});
		 // Loaded before the adapter is attached, so the first layout already sees every contact.
		 _contactList = ContactUtils.getContacts(ContactsActivity.this);
		 _contactAdapter = new ContactAdapter(ContactsActivity.this);
		listView.setAdapter(_contactAdapter);
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// msg.obj is the number string sent by PopListDialog. It goes to
					// CallingActivity's static field and to the private "callingNumber"
					// preferences, which are committed before the call starts.
					CallingActivity.callingNumber = msg.obj.toString();
					SharedPreferences preferences = getSharedPreferences("callingNumber", SantelApplication.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("callingNumber", msg.obj.toString());
					editor.commit();
					// The long accountId is narrowed to int for the call. A RemoteException is
					// only printed, and the dialog is still dismissed.
					SantelActivity.service.makeCallWithOptions(
							msg.obj.toString(), Long.valueOf(SantelApplication.accountId).intValue(), null);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
				telListDialog.dismiss();
			}
			
		};
	}
	public void showTels(Context context,ArrayList<String> items){
		 telListDialog = new PopListDialog(context, "", items, handler);
		telListDialog.show();
	}
	
   @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the activity and still passes the event on to the default handling.
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}

   @Override
	protected void onResume() {
		super.onResume();
	}

   @Override
	protected void onDestroy() {
		super.onDestroy();
	}


	
	 
	 class ContactAdapter extends BaseAdapter {

		    @Override
			public int getCount() {
		        return _contactList.size();
		    }

		    @Override
			public Object getItem(int i) {

		        return i;
		    }

		    @Override
			public long getItemId(int i) {
		        return i;
		    }
		    private LayoutInflater mInflater = null;
		    public ContactAdapter(Context context) {
		        mInflater = LayoutInflater.from(context);
		    }

		    @Override
			public View getView(int i, View view, ViewGroup viewgroup) {
		        if (view == null) {
		            view = mInflater.inflate(R.layout.santel_contact_item, null);
		           
		        }
		        Contact _contact = _contactList.get(i);
		        // Rewritten on every bind, so a recycled row's id always equals its current index,
		        // which the click listener relies on.
		        view.setId(i);
		        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
		        contactName.setText(_contact.getName());
		        return view;
		    }
		}
		private Handler handler;

}
