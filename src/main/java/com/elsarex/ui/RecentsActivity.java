/*
 * Lists the call log rows of the app's own provider, newest date first with the higher id first on
 * equal dates. A CursorAdapter inflates one item layout per row and fills in the number, the
 * contact name looked up on every bind, and a status text.
 */
package com.elsarex.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elsarex.R;
import com.elsarex.db.DBProvider;
import com.elsarex.ui.common.ContactUtils;
import com.elsarex.ui.constant.CallStatus;

/**
 * The app's calls, newest first: number, the contact's name and the outcome.
 */
public class RecentsActivity extends Activity {
	/**
	 * Indexed by status minus CALL_STATUS_IN_SUCCESS, so the four statuses must be consecutive
	 * values in this order; any other status throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] STATUS_TEXT = { R.string.call_in_success, R.string.call_out_success,
			R.string.call_in_miss, R.string.call_out_faild };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.santel_recents);
		// CursorAdapter needs the row id as _id
		Cursor c = getContentResolver().query(DBProvider.CALLLOG_URI, new String[] { "id AS _id",
				DBProvider.FIELD_NUMBER, DBProvider.FIELD_STATUS }, null, null,
				DBProvider.FIELD_DATE + " DESC, id DESC");
		((ListView) findViewById(R.id.recents_list)).setAdapter(new CursorAdapter(this, c, true) {
			@Override
			public View newView(android.content.Context context, Cursor cursor, ViewGroup parent) {
				// Views are recycled, so newView only inflates and bindView sets every field each
				// time.
				return getLayoutInflater().inflate(R.layout.santel_recents_item, parent, false);
			}

			@Override
			public void bindView(View view, android.content.Context context, Cursor cursor) {
				String number = cursor.getString(cursor.getColumnIndexOrThrow(DBProvider.FIELD_NUMBER));
				int status = cursor.getInt(cursor.getColumnIndexOrThrow(DBProvider.FIELD_STATUS));
				((TextView) view.findViewById(R.id.recent_number)).setText(number);
				((TextView) view.findViewById(R.id.recent_name)).setText(ContactUtils.getContactName(number,
						RecentsActivity.this));
				((TextView) view.findViewById(R.id.recent_status)).setText(STATUS_TEXT[status
						- CallStatus.CALL_STATUS_IN_SUCCESS]);
			}
		});
	}
}
