package com.elsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsarex.api.SipCallSession;
import com.elsarex.host.DeviceContacts;
import com.elsarex.service.SipService;
import com.elsarex.stubs.ConfigServer;
import com.elsarex.stubs.SipServer;
import com.elsarex.stubs.WebService;
import com.elsarex.ui.AccountSelectActivity;
import com.elsarex.ui.AccountSettingsActivity;
import com.elsarex.ui.CallingActivity;
import com.elsarex.ui.SantelActivity;
import com.elsarex.ui.SantelApplication;
import com.elsarex.ui.TabbarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as Android starts it: the stand-ins of stubs/ run, the application is created from the
 * manifest, SipService is bound as Android would bind it, and TabbarActivity opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static SipServer sip;
	protected static WebService web;
	/**
	 * Kept so stopApp can destroy the service created for this test.
	 */
	protected ServiceController<SipService> service;
	protected TabbarActivity tabbar;

	@BeforeClass
	public static void startStubs() throws Exception {
		ConfigServer.start(new File("stubs"));
		sip = SipServer.get();
		// The keystore path comes from the stub.keystore system property; without it new
		// File(null) throws NullPointerException.
		web = WebService.start(new File(System.getProperty("stub.keystore")));
	}

	@Before
	public void startApp() {
		// a new process: the app's statics start empty
		SantelApplication.account = null;
		SantelApplication.accountId = 0;
		// The list is static and outlives each test, so it is cleared before being refilled.
		DeviceContacts.CONTACTS.clear();
		DeviceContacts.CONTACTS.addAll(contacts());
		// install also empties OPENED, so cursors are counted from this point on.
		DeviceContacts.install();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SipService.class).create();
		IBinder binder = service.get().onBind(new Intent("com.elsarex.service.SipService"));
		// Hands the binder to the shadow, so the app's bindService for this component receives it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), binder);
		// setup runs create, start, postCreate, resume and visible, so the tabs exist before idle.
		tabbar = Robolectric.buildActivity(TabbarActivity.class).setup().get();
		idle();
	}

	/** The device's contacts when the app starts: each a name, then its numbers. */
	protected List<String[]> contacts() {
		// Subclasses override this to supply contacts; the default is none.
		return Collections.emptyList();
	}

	@After
	public void stopApp() {
		service.destroy();
	}

	protected SantelActivity dialPad() {
		return tab(R.id.tab_panel, "tabPanel", "SantelActivity");
	}

	protected String status() {
		// Reads the dial pad's balance label, which also carries the registration text that
		// registered waits for.
		return ((TextView) dialPad().findViewById(R.id.balance)).getText().toString();
	}

	/** Settings, account settings: the account kinds screen. */
	protected AccountSelectActivity accountKinds() {
		// The settings tab needs the card config loaded, so this waits up to 20 seconds for it.
		waitFor("the card config", () -> SantelApplication.cardconfigs != null);
		click(tab(R.id.tab_settings, "tabSettings", "SettingsActivity"), R.id.item_account_settings);
		// The tap only records a start request, which next then opens.
		return next(AccountSelectActivity.class);
	}

	/** Stores a pro account through its screen, as a user would. */
	protected AccountSettingsActivity saveProAccount(String id, String password) {
		click(accountKinds(), R.id.layout_ab);
		AccountSettingsActivity screen = next(AccountSettingsActivity.class);
		type(screen, R.id.edit_number, id);
		type(screen, R.id.edit_password, password);
		click(screen, R.id.bt_done);
		return screen;
	}

	protected void registered(String id, String password) {
		// The SIP stub must know the account before the app registers with it.
		sip.addAccount(id, password);
		saveProAccount(id, password);
		String success = tabbar.getString(R.string.register_success);
		waitFor("registration", () -> status().equals(success));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		// The limit is 20 seconds of wall time; fail throws AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check lets callbacks posted from other threads update state
			// first.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Short sleeps give the stub and service threads time to respond.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Taps a tab button and returns the tab's first child activity. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(int buttonId, String tag, String childId) {
		tabbar.findViewById(buttonId).performClick();
		idle();
		// Each tab is an ActivityGroup held in the tabbar's LocalActivityManager under tag, and
		// the child is looked up by its id in the group's own manager.
		ActivityGroup stack = (ActivityGroup) tabbar.getLocalActivityManager().getActivity(tag);
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
		return (T) stack.getLocalActivityManager().getActivity(childId);
	}

	/** The next activity the app asked for, started as Android would start it. */
	protected static <T extends Activity> T next(Class<T> type) {
		Intent intent = nextIntent();
		// Checking the target class first makes a wrong screen fail with a clear message.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Waits for the service to open the call screen, and opens it as Android would. */
	protected static CallingActivity callScreen() {
		// peek leaves the intent queued, so next can still consume it.
		waitFor("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(CallingActivity.class);
	}

	protected static SipCallSession call() throws Exception {
		SipCallSession[] calls = SantelActivity.service.getCalls();
		// The last session returned counts as the current call; with no calls this gives null.
		return calls.length == 0 ? null : calls[calls.length - 1];
	}

	protected static void waitForState(int state) {
		waitFor("call state " + state, () -> {
			try {
				return call() != null && call().getCallState() == state;
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so they are rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
	}

	protected static Intent nextIntent() {
		// The intent is removed from the queue, so each started activity is consumed once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		return intent;
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
