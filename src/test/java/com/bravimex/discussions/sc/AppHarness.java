package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import forumstub.ForumServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
	private ProxySelector systemProxies;
	/** Server calls the app opened on the UI thread, where Android refuses network access. */
	private final List<String> onUiThread = new ArrayList<>();
	private boolean testCall;

	@Before
	public void startServer() throws Exception {
		server = new ForumServer(0, seed());
		server.start();
		// every connection asks the proxy selector first, on the thread that opens it
		systemProxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (!testCall && Looper.getMainLooper().isCurrentThread()) onUiThread.add(uri.toString());
				return systemProxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				systemProxies.connectFailed(uri, address, e);
			}
		});
		// the two fixed hosts in the code reach the stub as a proxy; 127.0.0.1 itself goes direct
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		prefs().edit().putString("server_address", server.address()).commit();
	}

	/** The seed file the stub starts from. */
	protected String seed() throws Exception {
		return "stubs/seed.txt";
	}

	@After
	public void stopServer() {
		server.stop();
		ProxySelector.setDefault(systemProxies);
		assertEquals("server calls made on the UI thread", List.of(), onUiThread);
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

	/** Waits until every server call the app started so far has been answered and shown. */
	@SuppressWarnings("deprecation")
	protected static void settle() {
		boolean[] done = { false };
		new android.os.AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) { return null; }
			protected void onPostExecute(Void v) { done[0] = true; }
		}.execute();
		idleUntil("the app's server calls", () -> done[0]);
	}

	/** Starts Discussions_Main as the launcher does, accepting the EULA when it shows. */
	protected static Discussions_Main startApp() {
		Discussions_Main main = Robolectric.buildActivity(Discussions_Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		AlertDialog eula = latest instanceof AlertDialog ? (AlertDialog) latest : null;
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

	/** What the app's logout writes, for a test that changes users. */
	protected static void logOut() {
		prefs().edit().putString("logged_userid", "0").putString("logged_password", "0")
				.putString("logged_userlevel", "0").putString("logged_modpower", "0").commit();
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

	/** Builds the activity the app last started, as the system would, and checks its class. */
	protected static <T extends Activity> T follow(Class<T> type) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The first view of a type under root that shows the text. */
	protected static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && String.join("\n", texts(root)).contains(text)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits for a list to show the text, then taps the view of that type showing it. */
	protected static void tap(Activity list, Class<? extends View> type, String text) {
		idleUntil(text, () -> find(list.getWindow().getDecorView(), type, text) != null);
		find(list.getWindow().getDecorView(), type, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The long-press menu the activity builds for the view: null when it builds none. */
	protected static ContextMenuBuilder longPress(View v) {
		ContextMenuBuilder menu = new ContextMenuBuilder(v.getContext());
		v.createContextMenu(menu);
		return menu.size() == 0 ? null : menu;
	}

	/** Chooses an item of the view's long-press menu, as the menu does. */
	protected static void longPress(Activity a, View v, int itemId) {
		MenuItem item = longPress(v).findItem(itemId);
		assertTrue(item.getTitle() + " is hidden", item.isVisible());
		a.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses an item of the activity's options menu (menu key). */
	protected static void menu(Activity a, int itemId) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Submits the post editor and hands its result back to the list that started it. */
	protected static void submit(Activity list, New_Post editor) {
		editor.findViewById(R.id.new_post_submit).performClick();
		idleUntil("the post", editor::isFinishing);
		shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server call the app makes, from the test: a POST form of name, value pairs. */
	protected String call(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.address() + path).openConnection();
		c.setDoOutput(true);
		testCall = true;
		try {
			c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			testCall = false;
		}
	}

	/** A new account made through the server's create_account call: {id, password}. */
	protected String[] account(String name) throws Exception {
		call("/new_app_resources/create_account.php", "u", name, "e", name + "@mail.example", "d", "n/a", "m", "n/a");
		String password = mailedPassword(name);
		return new String[] { login(name, password).split("###")[0], password };
	}

	protected String login(String name, String password) throws Exception {
		return call("/new_app_resources/login.php", "u", name, "p", password, "d", "n/a", "m", "n/a");
	}

	/** The last password the stub mailed to the user. */
	protected String mailedPassword(String name) {
		String found = null;
		for (String line : server.log) if (line.contains("(" + name + ")")) found = line.substring(line.lastIndexOf(' ') + 1);
		return found;
	}

	/** A post by the user: a new thread in a category (parent "0") or a reply to a thread. */
	protected void post(String[] user, String category, String parent, String subject, String body) throws Exception {
		call("/new_app_resources/submit_post.php", "post_type", parent.equals("0") ? "1" : "2", "parent", parent,
				"category", category, "subject", subject, "post", body, "picture", "n/a", "id", user[0], "pw", user[1]);
	}

	/** Draws the named gesture of raw/gestures on the list's overlay, as a finger would. */
	protected static void draw(Activity list, String name) {
		GestureLibrary library = GestureLibraries.fromRawResource(list, R.raw.gestures);
		assertTrue(library.load());
		float[] points = library.getGestures(name).get(0).getStrokes().get(0).points;
		GestureOverlayView overlay = list.findViewById(R.id.gestures);
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, action, 20 + points[i], 20 + points[i + 1], 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** From the start's Forums tab: a subforum, then a category's threads. */
	protected static Threads openCategory(Discussions_Main main, String subforum, String category) {
		tap(currentTab(main), Subforum.class, subforum);
		tap(currentTab(follow(Categories_View.class)), Category.class, category);
		return (Threads) currentTab(follow(Threads_View.class));
	}

	/** Taps a thread of the list and returns the Posts tab of the Post_View it opens. */
	protected static Posts openThread(Threads threads, String subject) {
		tap(threads, ThreadX.class, subject);
		return (Posts) currentTab(follow(Post_View.class));
	}

	/** The text of one field of each entry of a type in a list's layoutMain, in order. */
	protected static List<String> shown(Activity list, Class<? extends View> type, int textId) {
		List<String> out = new ArrayList<>();
		ViewGroup layout = list.findViewById(R.id.layoutMain);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (type.isInstance(layout.getChildAt(i))) out.add(((TextView) layout.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return out;
	}

	/** Taps a label of the Settings tab; returns the dialog it opened, if any. */
	protected static Dialog openSetting(Discussions_Main main, String label) {
		main.getTabHost().setCurrentTabByTag("settings");
		ListView list = ((Settings) currentTab(main)).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(list.getItemAtPosition(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** In the picture dialog the app just opened, picks a small JPEG from the device's gallery. */
	protected static void pickFromGallery(Activity editor) throws Exception {
		File jpeg = File.createTempFile("gallery", ".jpg");
		jpeg.deleteOnExit();
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Gallery.path = jpeg.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "From Gallery").performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	/** Presses a button of the app's latest AlertDialog. */
	protected static void press(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
