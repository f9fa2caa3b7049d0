package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TabWidget;
import android.widget.TextView;

import forumstub.ForumServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared test base: the stub server on this machine, the app's own start, and looper idling. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ForumServer server;

	@Before
	public void startServer() throws Exception {
		server = new ForumServer(0, "stubs/seed.txt");
		server.start();
		// the two fixed hosts in the code reach the stub as a proxy; 127.0.0.1 itself goes direct
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		prefs().edit().putString("server_address", server.address()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void idleUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts Discussions_Main as the launcher does, accepting the EULA when it shows. */
	protected static Discussions_Main startApp() {
		Discussions_Main main = Robolectric.buildActivity(Discussions_Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog eula = latestDialog();
		if (eula != null && eula.isShowing() && "License Agreement".equals(shadowOf(eula).getTitle().toString())) {
			eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return main;
	}

	/** Follows the app's restart of its tabs (getParent().startActivity(getParent().getIntent())). */
	protected static Discussions_Main restarted() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Discussions_Main.class.getName(), next.getComponent().getClassName());
		Discussions_Main main = Robolectric.buildActivity(Discussions_Main.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Logs in through the Login tab and returns the restarted, logged-in tabs. */
	protected static Discussions_Main logIn(String user, String password) {
		Discussions_Main main = startApp();
		main.getTabHost().setCurrentTabByTag("login");
		Activity login = currentTab(main);
		((TextView) login.findViewById(R.id.login_username)).setText(user);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		((CheckBox) login.findViewById(R.id.login_agreement)).setChecked(true);
		login.findViewById(R.id.login_login).performClick();
		idleUntil("the login", main::isFinishing);
		return restarted();
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static Activity currentTab(TabActivity host) {
		return host.getLocalActivityManager().getCurrentActivity();
	}

	protected static List<String> tabLabels(TabActivity host) {
		TabWidget tabs = host.getTabHost().getTabWidget();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) labels.addAll(texts(tabs.getChildTabViewAt(i)));
		return labels;
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	protected static List<String> texts(Activity a, int id) {
		return texts(a.findViewById(id));
	}
}
