/*
 * Checks what starting the app sets up: the five-tab bar opens on the dial pad tab, the dial pad
 * binds SipService, and the card config arrives with two entries. The second test repeats the dial
 * pad start with the app's target SDK at 35, where implicit service intents are refused, and
 * checks that the bind still succeeds.
 */
package com.elsarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.elsarex.AppTest;
import com.elsarex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void startOpensTheDialPadTabAndFetchesTheCardConfig() {
		RadioGroup tabs = (RadioGroup) tabbar.findViewById(R.id.main_radio);
		assertEquals(5, tabs.getChildCount());
		assertEquals(R.id.tab_panel, tabs.getCheckedRadioButtonId());
		assertEquals("tabPanel", TabbarActivity.tabHost.getCurrentTabTag());
		SantelActivity dialPad = tab(R.id.tab_panel, "tabPanel", "SantelActivity");
		assertNotNull(dialPad);
		assertNotNull("the dial pad binds SipService", SantelActivity.service);
		assertTrue(SantelApplication.hasStart);
		waitFor("the card config", () -> SantelApplication.cardconfigs != null);
		assertEquals(2, SantelApplication.cardconfigs.size());
	}

	@Test
	public void dialPadBindsTheServiceWhereImplicitServiceIntentsAreRefused() {
		// Clearing hasStart and service makes the newly built SantelActivity redo the start and
		// the binding instead of reusing the state left by the test base.
		tabbar.getApplicationInfo().targetSdkVersion = 35;
		SantelApplication.hasStart = false;
		SantelActivity.service = null;
		Robolectric.buildActivity(SantelActivity.class).setup();
		idle();
		assertNotNull(SantelActivity.service);
		assertTrue(SantelApplication.hasStart);
	}
}
