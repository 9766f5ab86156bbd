/*
 * Covers SIP registration for each account kind, outgoing and incoming calls, and the calling
 * screen's controls, all against the test's SIP peer `sip`. Calls are placed from the dial pad or
 * with sip.call. The test then waits on the calling screen's views or on call states while `sip`
 * records the requests, DTMF digits and response codes it saw. Two tests build CallingActivity
 * directly with a session the service does not hold, to check controls that run before a call
 * exists and the proximity sensor handling. Account tests check the stored profile row, the
 * registration URI and the status text.
 */
package com.elsarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.elsarex.AppTest;
import com.elsarex.R;
import com.elsarex.api.SipCallSession;
import com.elsarex.api.SipProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** Registration, calls out and in, and the in-call controls. */
public class CallTest extends AppTest {
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A call screen opened for a session the service does not hold. */
	private static ActivityController<CallingActivity> screenFor(boolean incoming, String remoteContact) {
		// Only the direction and the remote contact are set; every other field keeps its default.
		SipCallSession session = new SipCallSession();
		session.incoming = incoming;
		session.remoteContact = remoteContact;
		return Robolectric.buildActivity(CallingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CallingActivity.class).putExtra("call_info", session));
	}

	@Test
	public void dialPadCallConnectsSendsDtmfAndHangsUp() throws Exception {
		registered("2001", "secret");
		SantelActivity pad = dialPad();
		// Dials 1001 one key at a time, the same way a user would.
		for (int key : new int[] { R.id.number_1, R.id.number_0, R.id.number_0, R.id.number_1 }) {
			click(pad, key);
		}
		click(pad, R.id.santel_call);
		CallingActivity screen = callScreen();
		assertEquals("1001", text(screen, R.id.call_number));
		// call_time is shown only once the call is connected, so its visibility is the connect
		// signal.
		waitFor("the call to connect", () -> shown(screen, R.id.call_time));

		click(screen, R.id.keybroad);
		assertTrue(shown(screen, R.id.panel_dailer));
		click(screen, R.id.number_5);
		click(screen, R.id.number_y);
		// Keys pressed during the call are appended to the shown number as well as being sent.
		assertEquals("1001" + "5#", text(screen, R.id.call_number));
		// Only the last two digits are compared, because the list can already hold digits from
		// earlier calls.
		waitFor("the digits at the far end", () -> sip.dtmf.size() >= 2);
		assertEquals("5#", String.join("", sip.dtmf.subList(sip.dtmf.size() - 2, sip.dtmf.size())));
		click(screen, R.id.btReturn);
		assertTrue(shown(screen, R.id.panel_main));

		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		click(screen, R.id.speaker);
		click(screen, R.id.silence);
		// Both toggles reach AudioManager asynchronously, so the test polls until both are on.
		waitFor("speaker and mute", () -> audio.isSpeakerphoneOn() && audio.isMicrophoneMute());

		// The index of the last BYE is taken before the click, so only a BYE that arrives after
		// the hang-up satisfies the wait.
		int byes = sip.received.lastIndexOf("BYE");
		click(screen, R.id.btEndCall);
		waitFor("BYE at the far end", () -> sip.received.lastIndexOf("BYE") > byes);
		waitFor("call_end", () -> text(screen, R.id.call_status).equals(screen.getString(R.string.call_end)));
		// Ending the call also clears the dial pad's input.
		waitFor("the dial pad to clear", () -> text(pad, R.id.input).isEmpty());
	}

	@Test
	public void hangingUpBeforeTheAnswerCancels() throws Exception {
		registered("2002", "secret");
		// The peer stops answering so the call stays unanswered; the finally block restores it so
		// later tests are not affected.
		sip.answerCalls = false;
		try {
			SantelActivity pad = dialPad();
			click(pad, R.id.number_7);
			click(pad, R.id.santel_call);
			CallingActivity screen = callScreen();
			// Hangs up only after the call has reached state 3, with the last CANCEL index taken
			// just before the click.
			waitForState(3);
			int cancels = sip.received.lastIndexOf("CANCEL");
			click(screen, R.id.btEndCall);
			waitFor("CANCEL at the far end", () -> sip.received.lastIndexOf("CANCEL") > cancels);
			// After the CANCEL the call ends in state 6, the same state the other tests wait for
			// after a hang-up.
			assertEquals(6, call().getCallState());
		} finally {
			sip.answerCalls = true;
		}
	}

	@Test
	public void emptyNumberPlacesNoCall() throws Exception {
		registered("2003", "secret");
		click(dialPad(), R.id.santel_call);
		// With no call expected there is nothing to poll, so the test sleeps briefly and drains
		// the main looper before checking that no call exists.
		Thread.sleep(300);
		idle();
		assertEquals(null, call());
	}

	@Test
	public void incomingCallIsAnswered() throws Exception {
		registered("2004", "secret");
		// The peer calls account 2004 as 1001, which is why 1001 appears as the number on the
		// ringing screen.
		assertTrue(sip.call("2004", "1001"));
		CallingActivity screen = callScreen();
		// The ringing screen holds a wake lock, which must be released once the call is answered.
		PowerManager.WakeLock ringing = ShadowPowerManager.getLatestWakeLock();
		assertTrue(ringing.isHeld());
		assertTrue(shown(screen, R.id.receive_layout));
		assertFalse(shown(screen, R.id.btEndCall));
		assertEquals("1001", text(screen, R.id.call_number));
		click(screen, R.id.btReceive);
		waitFor("the call to connect", () -> shown(screen, R.id.call_time));
		// outgoingResult is the final response code the calling side received: 200 when answered
		// here, 603 when declined in the reject test.
		assertEquals(200, sip.outgoingResult);
		assertFalse("the screen is let go once answered", ringing.isHeld());
		// The calling side hangs up, and the call ends in state 6.
		sip.hangupOutgoing();
		waitForState(6);
	}

	@Test
	public void incomingCallIsRejected() throws Exception {
		registered("2005", "secret");
		assertTrue(sip.call("2005", "1001"));
		click(callScreen(), R.id.btReject);
		waitFor("the decline at the caller", () -> sip.outgoingResult == 603);
	}

	@Test
	public void wrongPasswordGivesRegisterError() {
		sip.addAccount("2006", "right");
		// The peer knows the password "right" but the app stores "wrong", so registration fails
		// and the status shows register_error.
		saveProAccount("2006", "wrong");
		String error = tabbar.getString(R.string.register_error);
		waitFor("register_error", () -> status().equals(error));
	}

	@Test
	public void oneCardAccountRegistersAndIsShownAgain() {
		sip.addAccount("123456", "789");
		click(accountKinds(), R.id.layout_stc);
		OnecardSettingsActivity screen = next(OnecardSettingsActivity.class);
		// The one card field holds the id and the password together: "123456789" registers as
		// account 123456 with password 789, the pair the peer was given above.
		type(screen, R.id.id_input, "123456789");
		click(screen, R.id.bt_done);
		String success = tabbar.getString(R.string.register_success);
		waitFor("registration", () -> status().equals(success));
		// A one card account registers with the main server.
		assertEquals("sip:sip-main.example:3060", SantelApplication.account.reg_uri);

		click(accountKinds(), R.id.layout_stc);
		OnecardSettingsActivity again = next(OnecardSettingsActivity.class);
		assertEquals("123456789", text(again, R.id.id_input));
		long stored = SantelApplication.accountId;
		// Pressing done on the unchanged, already stored id keeps the same account row id.
		click(again, R.id.bt_done);
		assertEquals("done on the shown account keeps it", stored, SantelApplication.accountId);

		click(accountKinds(), R.id.layout_stc);
		OnecardSettingsActivity shortId = next(OnecardSettingsActivity.class);
		// A five-digit entry is rejected: the stored id stays, and the profile table still holds
		// exactly one row.
		type(shortId, R.id.id_input, "12345");
		click(shortId, R.id.bt_done);
		assertEquals(stored, SantelApplication.accountId);
		Cursor c = tabbar.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void zfzAccountWithTheServerSwitchRegistersWithTheVoipServer() {
		sip.addAccount("2009", "secret");
		click(accountKinds(), R.id.layout_050);
		AccountSettingsActivity screen = next(AccountSettingsActivity.class);
		((android.widget.ToggleButton) screen.findViewById(R.id.santel_switch)).setChecked(true);
		type(screen, R.id.edit_number, "2009");
		type(screen, R.id.edit_password, "secret");
		click(screen, R.id.bt_done);
		String success = tabbar.getString(R.string.register_success);
		waitFor("registration", () -> status().equals(success));
		assertEquals("sip:sip.voip.example:6060", SantelApplication.account.reg_uri);
		assertEquals("SANTEL_ZFZ", SantelApplication.Preferences.getString("ACCOUNT_TYPE", ""));
	}

	@Test
	public void changedPasswordOfTheSameIdIsStored() {
		registered("2010", "old");
		sip.addAccount("2010", "new");
		click(accountKinds(), R.id.layout_ab);
		AccountSettingsActivity screen = next(AccountSettingsActivity.class);
		assertEquals("2010", text(screen, R.id.edit_number));
		type(screen, R.id.edit_password, "new");
		click(screen, R.id.bt_done);
		// The new password is stored as soon as done is pressed, before registration completes.
		assertEquals("new", SantelApplication.account.getPassword());
		String success = tabbar.getString(R.string.register_success);
		waitFor("registration", () -> status().equals(success));
	}

	@Test
	public void callScreenControlsWaitForTheServiceAndACall() {
		// The screen is only created, so it has no service, yet the number is still taken from a
		// display-name contact: "Bob" <sip:1001@…> shows as 1001. The speaker, mute and end
		// buttons must not fail, and the end button finishes the screen.
		CallingActivity early = screenFor(true, "\"Bob\" <sip:1001@sip-alt.example>").create().get();
		assertEquals("1001", text(early, R.id.call_number));
		early.findViewById(R.id.speaker).performClick();
		early.findViewById(R.id.silence).performClick();
		early.findViewById(R.id.btEndCall).performClick();
		assertTrue(early.isFinishing());

		// setup runs the full lifecycle; after idle, the dial keys append to the number parsed
		// from a bare URI contact, so 1001 plus 5 gives 10015.
		CallingActivity late = screenFor(false, "<sip:1001@sip-alt.example>").setup().get();
		idle();
		click(late, R.id.number_5);
		assertEquals("10015", text(late, R.id.call_number));
	}

	@Test
	public void proximityFarReleasesWhatNearTook() {
		SensorManager sensors = (SensorManager) tabbar.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The proximity sensor is added before the screen is set up, so that it already exists
		// when the screen starts.
		shadowOf(sensors).addSensor(proximity);
		CallingActivity screen = screenFor(false, "").setup().get();
		// A reading of 0 counts as near: a wake lock is taken and the calling view is hidden. The
		// reading of 5 below counts as far: the view comes back and that same lock is released.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
				.setValues(new float[] { 0f }).build());
		PowerManager.WakeLock near = ShadowPowerManager.getLatestWakeLock();
		assertTrue(near.isHeld());
		assertFalse(shown(screen, R.id.santel_calling));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
				.setValues(new float[] { 5f }).build());
		assertTrue(shown(screen, R.id.santel_calling));
		assertFalse(near.isHeld());
	}

	@Test
	public void savingAnotherAccountLeavesOneRow() {
		// Registering a second account replaces the first, leaving one profile row that holds the
		// newer username.
		registered("2007", "secret");
		registered("2008", "secret");
		Cursor c = tabbar.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals("2008", SantelApplication.account.username);
	}

	@Test
	public void proAccountScreenNeedsAnId() {
		click(accountKinds(), R.id.layout_ab);
		AccountSettingsActivity screen = next(AccountSettingsActivity.class);
		// Done with an empty id keeps the screen open and shows the lbl_userid_error toast.
		click(screen, R.id.bt_done);
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.lbl_userid_error),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
