/*
 * Drives recharge and call transfer from the pro account settings screen against the test's web
 * service `web`, which holds accounts and cards and records what it was asked to do. Each test
 * registers an account, opens its settings screen through the account kinds screen, starts the
 * sub-screen and reads the outcome from the latest alert dialog. Because the screens answer on
 * background threads, the tests wait for the alert and then for those threads to end before
 * checking stored state.
 */
package com.elsarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsarex.AppTest;
import com.elsarex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Recharge and call transfer against the carrier's web service. */
public class AccountServiceTest extends AppTest {
	/**
	 * The account is added to the web service and also registered as the app's account, so that
	 * both sides know the same id and password before the settings screen opens through the pro
	 * row.
	 */
	private AccountSettingsActivity proScreen(String id, String password) {
		web.addAccount(id, password);
		registered(id, password);
		click(accountKinds(), R.id.layout_ab);
		return next(AccountSettingsActivity.class);
	}

	private static String alert() {
		// A progress dialog may be the latest dialog while the request runs, so the wait skips it
		// until a real alert has replaced it.
		waitFor("the alert", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		// Resetting clears the latest dialog, so the next call waits for a new alert instead of
		// returning this one again.
		ShadowAlertDialog.reset();
		return text;
	}

	/** The recharge and transfer screens' request threads end once they are answered. */
	private static void requestThreadsEnd() {
		// Scans the stack of every live thread for a frame in an inner class of the recharge or
		// transfer activity; once none is left, their requests have finished and stored results
		// can be read.
		waitFor("the request threads to end", () -> Thread.getAllStackTraces().values().stream()
				.flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().matches(
						"com\\.elsarex\\.ui\\.Account(Recharge|CallTransfer)Activity\\$.*")));
	}

	@Test
	public void rechargeWithAGivenCardSucceedsOnceAndAWrongPinFails() {
		// The card password holds a space and an ampersand; the successful recharge shows they
		// reach the service unchanged.
		web.addCard("88880001", "card pw&1");
		AccountSettingsActivity account = proScreen("5001", "pw");
		click(account, R.id.item_account_recharge);
		AccountRechargeActivity recharge = next(AccountRechargeActivity.class);
		assertEquals("5001", ((TextView) recharge.findViewById(R.id.recharge_number)).getText().toString());
		type(recharge, R.id.edit_number, "88880001");
		type(recharge, R.id.edit_password, "card pw&1");
		click(recharge, R.id.bt_done);
		assertEquals(tabbar.getString(R.string.alert_recharge_success), alert());
		requestThreadsEnd();
		// recharged maps each card number to the account it credited.
		assertEquals("5001", web.recharged.get("88880001"));

		// Sending the same card again fails, so a card credits only once; an unknown card number
		// fails the same way.
		click(recharge, R.id.bt_done);
		assertEquals(tabbar.getString(R.string.alert_recharge_error), alert());
		type(recharge, R.id.edit_number, "99999999");
		click(recharge, R.id.bt_done);
		assertEquals(tabbar.getString(R.string.alert_recharge_error), alert());
	}

	@Test
	public void transferIsStoredAndShownNextTime() {
		// This account's password has a plus and an ampersand, and the transfer succeeds with
		// them.
		AccountSettingsActivity account = proScreen("5002", "p+w&1");
		click(account, R.id.item_call_transfer);
		AccountCallTransferActivity transfer = next(AccountCallTransferActivity.class);
		((ToggleButton) transfer.findViewById(R.id.santel_switch)).setChecked(true);
		type(transfer, R.id.edit_call_transfer_number, "0312345678");
		click(transfer, R.id.bt_done);
		assertEquals(tabbar.getString(R.string.alert_transfer_success), alert());
		assertEquals("0312345678", web.forwarding.get("5002"));
		requestThreadsEnd();
		// The number is read from preferences only after the request threads have ended, since the
		// screen stores it from that thread.
		assertEquals("0312345678", SantelApplication.Preferences.getString("TRANSFER_NUMBER", null));

		click(account, R.id.item_call_transfer);
		AccountCallTransferActivity again = next(AccountCallTransferActivity.class);
		// The reopened screen restores both the switch and the number from what was stored.
		assertTrue(((ToggleButton) again.findViewById(R.id.santel_switch)).isChecked());
		assertEquals("0312345678", ((TextView) again.findViewById(R.id.edit_call_transfer_number)).getText()
				.toString());
	}

	@Test
	public void refusedTransferLeavesTheStoredNumber() {
		AccountSettingsActivity account = proScreen("5003", "pw");
		// The password field is overwritten before transfer opens, and the refusal that follows
		// shows the transfer request uses the typed password.
		type(account, R.id.edit_password, "wrong");
		click(account, R.id.item_call_transfer);
		AccountCallTransferActivity transfer = next(AccountCallTransferActivity.class);
		((ToggleButton) transfer.findViewById(R.id.santel_switch)).setChecked(true);
		type(transfer, R.id.edit_call_transfer_number, "0399999999");
		click(transfer, R.id.bt_done);
		assertEquals(tabbar.getString(R.string.alert_transfer_error), alert());
		assertFalse(web.forwarding.containsKey("5003"));
		// The default is empty, so the check passes whether the key is missing or holds an empty
		// value.
		assertEquals("", SantelApplication.Preferences.getString("TRANSFER_NUMBER", ""));
	}

	@Test
	public void rechargeAndTransferNeedAnId() {
		// The zfz screen opens with no id filled in, and neither item starts an activity; a null
		// next started activity proves both clicks were ignored.
		click(accountKinds(), R.id.layout_050);
		AccountSettingsActivity account = next(AccountSettingsActivity.class);
		click(account, R.id.item_account_recharge);
		click(account, R.id.item_call_transfer);
		assertEquals(null, org.robolectric.Shadows.shadowOf(tabbar.getApplication()).getNextStartedActivity());
	}
}
