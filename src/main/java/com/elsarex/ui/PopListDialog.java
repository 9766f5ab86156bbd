/*
 * Alert dialog that lists number strings and reports the one tapped to a caller-supplied Handler,
 * as a Message whose obj is that string. The ListView and its adapter are built in onCreate and
 * set with setView before super.onCreate, so AlertDialog lays them out. The dialog never dismisses
 * itself; the receiving handler must do that.
 */
package com.elsarex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elsarex.R;

import java.util.ArrayList;

public class PopListDialog extends AlertDialog {

	public static String TAG  = "TAG_SALER";

	/** ListView */
	private ListView mListView = null;

	/** 上下文 */
	private final Context mContext;

	/** 列表数据 */
	public ArrayList<String> mItems;
	private String title;
	private DialogListAdapter myAdapter = null;
	private Handler handler;
	
	public PopListDialog(Context context, String title, ArrayList<String> items,
			Handler handler) {
		super(context);
		this.mContext = context;
		this.mItems = items;
		this.title = title;
		this.handler=handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mListView = new ListView(mContext);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		myAdapter = new DialogListAdapter(
				mContext,
				R.layout.santel_tel_item, mItems);
		mListView.setAdapter(myAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// A new Message is built per tap, so each further tap before dismissal sends
				// another.
				Message message = new Message();
				message.obj=(mItems.get(position));
				// The handler given to the constructor must be non-null, or a tap throws here.
				handler.sendMessage(message);
			}
		});
		this.setView(mListView);
		this.setTitle(SantelApplication.appInstance.getString(R.string.select_call));
		super.onCreate(savedInstanceState);
	}


	/**
	 * Keeps its own reference to the caller's list rather than ArrayAdapter's storage, so getCount
	 * and getView read mItemArray. Changes to that list show up on the next layout.
	 */
	public class DialogListAdapter extends ArrayAdapter<Object> {

		public final class ViewHolder {
			public TextView text;
		}
		private Context mContext;

		/**
		 * Row layout inflated for each new row; it must contain a TextView with id tel_num.
		 */
		int mTextViewResourceID = 0;

		private ArrayList<String> mItemArray = null;

		public DialogListAdapter(Context context, int textViewResourceId,
				ArrayList<String> items) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
			int mCount = items.size();
			if (items != null) {
				mItemArray = items;
			} else {
				mItemArray = new ArrayList<String>();
			}
		}


		@Override
		public int getCount() {
			int mCount = 0;
			if (mItemArray != null) {
				mCount = mItemArray.size();
			}
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						mTextViewResourceID, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.tel_num);
				convertView.setTag(holder);
				convertView.setId(position);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Text is set on every bind, so a recycled row shows the current position's number.
			holder.text.setText(mItemArray.get(position));
	return convertView;
		}
	}
}
