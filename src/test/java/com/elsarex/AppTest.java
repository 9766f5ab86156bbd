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

import com.elsarex.host.DeviceContacts;
import com.elsarex.service.SipService;
import com.elsarex.stubs.ConfigServer;
import com.elsarex.stubs.SipServer;
import com.elsarex.stubs.WebService;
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
import java.util.function.BooleanSupplier;

/**
 * The app as Android starts it: the stand-ins of stubs/ run, the application is created from the
 * manifest, SipService is bound as Android would bind it, and TabbarActivity opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static SipServer sip;
	protected static WebService web;
	protected ServiceController<SipService> service;
	protected TabbarActivity tabbar;

	@BeforeClass
	public static void startStubs() throws Exception {
		ConfigServer.start(new File("stubs"));
		sip = SipServer.get();
		web = WebService.start(new File(System.getProperty("stub.keystore")));
	}

	@Before
	public void startApp() {
		// a new process: the app's statics start empty
		SantelApplication.account = null;
		SantelApplication.accountId = 0;
		DeviceContacts.install();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SipService.class).create();
		IBinder binder = service.get().onBind(new Intent("com.elsarex.service.SipService"));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), binder);
		tabbar = Robolectric.buildActivity(TabbarActivity.class).setup().get();
		idle();
	}

	@After
	public void stopApp() {
		service.destroy();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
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
		ActivityGroup stack = (ActivityGroup) tabbar.getLocalActivityManager().getActivity(tag);
		return (T) stack.getLocalActivityManager().getActivity(childId);
	}

	/** The next activity the app asked for, started as Android would start it. */
	protected static <T extends Activity> T next(Class<T> type) {
		Intent intent = nextIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected static Intent nextIntent() {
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
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
