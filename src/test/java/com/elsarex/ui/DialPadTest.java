/*
 * Checks the dial pad's text entry rules, its SMS button, and that the two call panel activities
 * inflate their layouts. Text size checks convert the input's pixel size back to sp, so the
 * thresholds compare the same at any display density. The SMS test checks the exact page URL,
 * including how the account's password is encoded.
 */
package com.elsarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.TypedValue;
import android.widget.TextView;

import com.elsarex.AppTest;
import com.elsarex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The dial pad's entry rules, its SMS button, and the call panels. */
public class DialPadTest extends AppTest {
	/**
	 * Keys in the order that yields "0123456789*#": number_x types '*' and number_y types '#'.
	 */
	private static final int[] KEYS = { R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3,
			R.id.number_4, R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9,
			R.id.number_x, R.id.number_y };

	/**
	 * Divides the pixel size by the pixel size of one sp; if one sp is 2 px, a 60 px text reads as
	 * 30.
	 */
	private static float sp(TextView view) {
		return view.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
				view.getResources().getDisplayMetrics());
	}

	@Test
	public void keysAppendAndDeleteDropsTheLastCharacter() {
		SantelActivity pad = dialPad();
		TextView input = (TextView) pad.findViewById(R.id.input);
		for (int key : KEYS) {
			click(pad, key);
		}
		assertEquals("0123456789*#", input.getText().toString());
		click(pad, R.id.delete);
		assertEquals("0123456789*", input.getText().toString());
		// A long press clears everything, and a delete on empty input leaves it empty.
		pad.findViewById(R.id.delete).performLongClick();
		assertEquals("", input.getText().toString());
		click(pad, R.id.delete);
		assertEquals("", input.getText().toString());
	}

	@Test
	public void entryStopsAt25AndTheTextShrinksAsItGrows() {
		SantelActivity pad = dialPad();
		TextView input = (TextView) pad.findViewById(R.id.input);
		// Lengths up to 11 show at 30 sp, 12 to 16 at 20 sp, and 17 or more at 15 sp.
		for (int i = 0; i < 11; i++) {
			click(pad, R.id.number_1);
		}
		assertEquals(30f, sp(input), 0.1f);
		click(pad, R.id.number_1);
		assertEquals(20f, sp(input), 0.1f);
		for (int i = 0; i < 6; i++) {
			click(pad, R.id.number_1);
		}
		assertEquals(15f, sp(input), 0.1f);
		// 18 characters plus 20 more clicks would make 38, but entry stops at 25.
		for (int i = 0; i < 20; i++) {
			click(pad, R.id.number_2);
		}
		assertEquals(25, input.getText().length());
		// Going down hits the same boundaries: 23 and 17 characters stay at 15 sp, and 16 returns
		// to 20 sp.
		click(pad, R.id.delete);
		click(pad, R.id.delete);
		assertEquals(15f, sp(input), 0.1f);
		for (int i = 0; i < 6; i++) {
			click(pad, R.id.delete);
		}
		assertEquals(15f, sp(input), 0.1f);
		click(pad, R.id.delete);
		assertEquals(20f, sp(input), 0.1f);
	}

	@Test
	public void smsWithoutAccountShowsNoAccount() {
		click(dialPad(), R.id.sms_bt);
		assertEquals(tabbar.getString(R.string.lbl_no_account), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsOpensThePageWithTheAccount() {
		registered("3001", "p w&1");
		click(dialPad(), R.id.sms_bt);
		SantelWebActivity page = next(SantelWebActivity.class);
		// The query carries the language, the terminal, the account name, the password
		// percent-encoded (the space as %20, the ampersand as %26) and the account name again as
		// pin.
		assertEquals(tabbar.getString(R.string.sms_url) + "?lang=cn&term=iphone&name=3001&password=p%20w%261&pin=3001",
				page.web_content);
		assertTrue(shown(page, R.id.header));
		click(page, R.id.bt_back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void callPanelsShowTheirLayouts() {
		Intent main = new Intent(tabbar, CallingPanelMainActivity.class);
		// Each panel is built directly rather than inside a call, to check that it inflates its
		// own view.
		assertNotNull(org.robolectric.Robolectric.buildActivity(CallingPanelMainActivity.class, main).setup().get()
				.findViewById(R.id.panel_main));
		Intent dialer = new Intent(tabbar, CallingPanelDialerActivity.class);
		assertNotNull(org.robolectric.Robolectric.buildActivity(CallingPanelDialerActivity.class, dialer).setup()
				.get().findViewById(R.id.number_5));
	}
}
