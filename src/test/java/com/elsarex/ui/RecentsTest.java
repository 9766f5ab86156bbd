/*
 * Places an answered outgoing call and then receives an incoming call that the caller hangs up
 * before it is answered; afterwards it reads the recents list through its adapter. The contact
 * given by contacts() names the incoming number, so the rows show a name for a known number and an
 * empty name for an unknown one. It also checks that every contacts cursor opened along the way
 * was closed.
 */
package com.elsarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elsarex.AppTest;
import com.elsarex.R;
import com.elsarex.host.DeviceContacts;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The recents tab lists the calls placed and received, newest first. */
public class RecentsTest extends AppTest {
	@Override
	protected List<String[]> contacts() {
		// One device contact, whose number matches the incoming caller below.
		return Arrays.asList(new String[][] { { "Bob", "0311112222" } });
	}

	private static String row(ListView list, int position, int id) {
		// Builds the row straight from the adapter, so its text can be read without any layout
		// pass.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void answeredOutgoingAndMissedIncomingCallsAreListed() throws Exception {
		registered("6001", "pw");
		SantelActivity pad = dialPad();
		click(pad, R.id.number_1);
		click(pad, R.id.number_0);
		click(pad, R.id.santel_call);
		CallingActivity out = callScreen();
		waitFor("the call to connect", () -> shown(out, R.id.call_time));
		click(out, R.id.btEndCall);
		waitForState(6);

		sip.call("6001", "0311112222");
		callScreen();
		// The incoming call is left ringing until state 2 and then hung up by the caller, so it is
		// logged as missed.
		waitForState(2);
		sip.hangupOutgoing();
		waitForState(6);

		RecentsActivity recents = tab(R.id.tab_recents, "tabRecents", "RecentsActivity");
		ListView list = (ListView) recents.findViewById(R.id.recents_list);
		waitFor("both calls", () -> list.getAdapter().getCount() == 2);
		// Newest first: the missed incoming call is row 0, and the earlier outgoing call to 10 is
		// row 1.
		assertEquals("0311112222", row(list, 0, R.id.recent_number));
		assertEquals("Bob", row(list, 0, R.id.recent_name));
		assertEquals(tabbar.getString(R.string.call_in_miss), row(list, 0, R.id.recent_status));
		assertEquals("10", row(list, 1, R.id.recent_number));
		assertEquals("", row(list, 1, R.id.recent_name));
		assertEquals(tabbar.getString(R.string.call_out_success), row(list, 1, R.id.recent_status));
		// Every cursor opened on the device contacts must be closed once the list has been built.
		assertTrue("the contacts' cursors are closed", DeviceContacts.OPENED.stream().allMatch(Cursor::isClosed));
	}
}
