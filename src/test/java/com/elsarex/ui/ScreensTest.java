/*
 * Exercises the contacts, customer service and settings tabs and the pages they open. Contact
 * tests pick a contact and one of its numbers from the popup list and then check the call screen.
 * Service and settings tests click rows and check the started activity, the intent handed to a
 * chooser, or the URL a web page loads. Chooser intents are unwrapped with chosen, and pages
 * hosted inside a tab are reached through its local activity manager rather than as newly started
 * activities.
 */
package com.elsarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.elsarex.AppTest;
import com.elsarex.R;
import com.elsarex.host.DeviceContacts;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The contacts, customer service and settings tabs and their pages. */
public class ScreensTest extends AppTest {
	@Override
	protected List<String[]> contacts() {
		// Alice has two numbers and Nobody has none; the list holds only Alice, so contacts
		// without a number are left out.
		return Arrays.asList(new String[] { "Alice", "1001", "+86-10-1234" }, new String[] { "Nobody" });
	}

	/**
	 * Checks that the intent is a chooser and returns the intent it wraps, for the checks specific
	 * to that action.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private CallingActivity callContact(int numberIndex) {
		ContactsActivity contacts = tab(R.id.tab_contacts, "tabContacts", "ContactsActivity");
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_name);
		assertEquals("Alice", row.getText().toString());
		// Clicking the contact opens a PopListDialog of its numbers, whose list is read by
		// reflection from its mListView field.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		PopListDialog numbers = (PopListDialog) ShadowDialog.getLatestDialog();
		ListView choices = ReflectionHelpers.getField(numbers, "mListView");
		assertEquals(2, choices.getAdapter().getCount());
		// Index 0 dials 1001, which the peer answers; index 1 dials Alice's second number, which
		// ends without connecting.
		choices.performItemClick(null, numberIndex, numberIndex);
		idle();
		return callScreen();
	}

	@Test
	public void contactNumberIsCalled() {
		registered("4001", "pw");
		CallingActivity screen = callContact(0);
		assertEquals("1001", ((TextView) screen.findViewById(R.id.call_number)).getText().toString());
		waitFor("the call to connect", () -> shown(screen, R.id.call_time));
		assertTrue("the contacts' cursors are closed", DeviceContacts.OPENED.stream().allMatch(Cursor::isClosed));
	}

	@Test
	public void refusedCallEnds() {
		registered("4002", "pw");
		CallingActivity screen = callContact(1);
		waitFor("call_end", () -> ((TextView) screen.findViewById(R.id.call_status)).getText().toString()
				.equals(screen.getString(R.string.call_end)));
		// call_time never appears for a call that did not connect.
		assertFalse(shown(screen, R.id.call_time));
	}

	@Test
	public void customerServiceContactPage() {
		CustomServiceActivity service = tab(R.id.tab_customservice, "tabCustomService", "CustomServiceActivity");
		// ContactUsActivity runs inside the service tab, where it is registered under its class
		// name.
		Activity contact = service.getLocalActivityManager().getActivity(ContactUsActivity.class.getName());
		click(contact, R.id.chinese_tel);
		// The phone row starts an ACTION_CALL to the cn_tel number, and the mail row hands an
		// email intent to a chooser.
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + tabbar.getString(R.string.cn_tel), dial.getDataString());
		click(contact, R.id.mail_query_layout);
		assertEquals("support@company.example", chosen(nextIntent()).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void freeQueryRowsPlaceSipCalls() {
		registered("4003", "pw");
		CustomServiceActivity service = tab(R.id.tab_customservice, "tabCustomService", "CustomServiceActivity");
		Activity contact = service.getLocalActivityManager().getActivity(ContactUsActivity.class.getName());
		// The free query rows place SIP calls through the app, each to its own fixed number.
		click(contact, R.id.cn_free_query);
		assertEquals("000000001", ((TextView) callScreen().findViewById(R.id.call_number)).getText().toString());
		click(contact, R.id.jp_free_query);
		assertEquals("000000002", ((TextView) callScreen().findViewById(R.id.call_number)).getText().toString());
	}

	@Test
	public void questionPageShowsTheQaUrlWithoutHeader() {
		CustomServiceActivity service = tab(R.id.tab_customservice, "tabCustomService", "CustomServiceActivity");
		// The question page starts inside the tab rather than as a new activity; it hides its
		// header and its WebView loads the qa_url.
		click(service, R.id.question);
		SantelWebActivity page = (SantelWebActivity) service.getLocalActivityManager().getActivity(
				SantelWebActivity.class.getName());
		assertEquals(tabbar.getString(R.string.qa_url), page.web_content);
		assertFalse(shown(page, R.id.header));
		assertEquals(page.web_content, shadowOf((android.webkit.WebView) page.findViewById(R.id.web_content))
				.getLastLoadedUrl());
	}

	@Test
	public void settingsRowsOpenTheirPages() {
		SettingsActivity settings = tab(R.id.tab_settings, "tabSettings", "SettingsActivity");
		click(settings, R.id.item_version_info);
		AboutActivity about = next(AboutActivity.class);
		// The version label ends with the version name.
		assertTrue(((TextView) about.findViewById(R.id.lbl_version_info)).getText().toString().endsWith("1.0"));
		click(about, R.id.bt_back);
		assertTrue(about.isFinishing());

		click(settings, R.id.item_santel_introduction);
		SantelWebActivity intro = next(SantelWebActivity.class);
		assertEquals(tabbar.getString(R.string.santel_introduction),
				((TextView) intro.findViewById(R.id.lbl_header)).getText().toString());
		assertEquals(tabbar.getString(R.string.about_url), intro.web_content);
		click(settings, R.id.item_latest_notification);
		assertEquals(tabbar.getString(R.string.latest_info_url), next(SantelWebActivity.class).web_content);

		click(settings, R.id.item_recommend);
		// The recommend row hands a chooser whose wrapped intent has recommend_title as its
		// subject.
		assertEquals(tabbar.getString(R.string.recommend_title), chosen(nextIntent()).getStringExtra(
				Intent.EXTRA_SUBJECT));
	}

	@Test
	public void voiceTestStoresTheTestAccountAndCalls() {
		// The voice test uses a fixed test account: it stores ACCOUNT_TYPE "NONE", registers that
		// account and calls a fixed number.
		sip.addAccount("09600000000", "000000");
		click(tab(R.id.tab_settings, "tabSettings", "SettingsActivity"), R.id.item_voice_test);
		CallingActivity screen = callScreen();
		assertEquals("096008888", ((TextView) screen.findViewById(R.id.call_number)).getText().toString());
		waitFor("the call to connect", () -> shown(screen, R.id.call_time));
		assertEquals("NONE", SantelApplication.Preferences.getString("ACCOUNT_TYPE", ""));
		String success = tabbar.getString(R.string.register_success);
		waitFor("registration of the test account", () -> status().equals(success));
	}

	@Test
	public void cardPicturesOpenTheirDetailPages() {
		click(accountKinds(), R.id.layout_stc);
		OnecardSettingsActivity onecard = next(OnecardSettingsActivity.class);
		// The multi card detail shows a mail apply row whose chooser subject is mail_apply_title;
		// the net card detail hides that row and loads the charge_image03 URL in its WebView.
		click(onecard, R.id.muti_card);
		OnecardDetailActivity multi = next(OnecardDetailActivity.class);
		assertEquals(tabbar.getString(R.string.multiCard),
				((TextView) multi.findViewById(R.id.lbl_header)).getText().toString());
		assertTrue(shown(multi, R.id.item_mail_apply));
		click(multi, R.id.item_price_detail);
		assertEquals(tabbar.getString(R.string.fee_url_01), next(SantelWebActivity.class).web_content);
		click(multi, R.id.item_mail_apply);
		assertEquals(tabbar.getString(R.string.mail_apply_title), chosen(nextIntent()).getStringExtra(
				Intent.EXTRA_SUBJECT));

		click(onecard, R.id.net_card);
		OnecardDetailActivity net = next(OnecardDetailActivity.class);
		assertFalse(shown(net, R.id.item_mail_apply));
		assertEquals(tabbar.getString(R.string.charge_image03), shadowOf((android.webkit.WebView) net
				.findViewById(R.id.detail)).getLastLoadedUrl());
	}
}
