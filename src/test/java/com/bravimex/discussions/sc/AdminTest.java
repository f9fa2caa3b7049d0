/*
 * Robolectric tests for the moderator and admin features, run against a seed that adds a developer
 * and a moderator account. The tests cover the admin tab's search and ban, the admins-only room,
 * the long-press moderation menus on threads and posts, the actions behind every Settings label,
 * the Look and Feel choices saved to prefs and applied after a restart, and a hosted build whose
 * subforum string is overridden. Server state is set up by direct post and call helpers and
 * checked again through the UI or through direct calls.
 */
package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AdminTest extends AppHarness {
	/** The seed, plus a developer (5002) and a moderator of Android Apps (5003), which no app call makes. */
	@Override
	protected String seed() throws Exception {
		// The file is deleted when the JVM exits. Its path is returned for the harness to seed the
		// server.
		File seed = File.createTempFile("seed", ".txt");
		seed.deleteOnExit();
		// Copies the shared seed and then appends the extra accounts as pipe-separated fields; the
		// moderator's line has one more trailing field than the developer's.
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/seed.txt")));
		lines.add("user|D|dev|devpass|dev@board-host.example");
		lines.add("user|M|mod|modpass|mod@board-host.example|3");
		Files.write(seed.toPath(), lines);
		return seed.getPath();
	}

	private static Administration adminTab(Discussions_Main main) {
		main.getTabHost().setCurrentTabByTag("administration");
		return (Administration) currentTab(main);
	}

	@Test
	public void theAdminsOnlyRoomAndUserSearchAndBanning() throws Exception {
		// Posts directly with the admin's id and password to make the thread the room must show.
		post(new String[] { "5001", "admin123" }, "960", "0", "Staff notes", "For admins");
		String[] ann = account("ann");
		Administration mod = adminTab(logIn("mod", "modpass"));
		// The moderator gets the tab, but its user search stays disabled; the developer's is
		// enabled.
		assertFalse(mod.findViewById(R.id.search_users_submit).isEnabled());
		logOut();
		Administration admin = adminTab(logIn("dev", "devpass"));
		assertTrue(admin.findViewById(R.id.search_users_submit).isEnabled());

		admin.findViewById(R.id.admins_admin_only).performClick();
		Threads_View room = follow(Threads_View.class);
		assertEquals(List.of("Admins Only"), tabLabels(room));
		idleUntil("the room", () -> shown(currentTab(room), ThreadX.class, R.id.thread_subject).equals(List.of("Staff notes")));

		((EditText) admin.findViewById(R.id.admin_search_query)).setText("an");
		admin.findViewById(R.id.search_users_submit).performClick();
		tap(admin, User.class, "ann");
		Dialog warning = ShadowDialog.getLatestDialog();
		// Clicking the ban warning text itself performs the ban.
		TextView text = find(warning.getWindow().getDecorView(), TextView.class, "You are about to ban ann for a period of 72 hours");
		text.performClick();
		settle();
		assertEquals("BANNED!", ShadowToast.getTextOfLatestToast());
		// The ban shows up in the server's login reply.
		assertTrue(login("ann", ann[1]).startsWith("You have been banned until "));
	}

	@Test
	public void moderatorsStickyLockMoveAndDeleteThreadsWherePlainUsersGetNoMenu() throws Exception {
		String[] ann = account("ann");
		// Four threads go to the moderated category, and one goes to another category for the
		// negative check.
		for (String s : List.of("One", "Two", "Three", "Four")) post(ann, "30", "0", s, s + " body");
		post(ann, "10", "0", "Elsewhere", "Not moderated by mod");
		Threads asAnn = openCategory(logIn("ann", ann[1]), "Android Apps", "App Reviews");
		idleUntil("the threads", () -> shown(asAnn, ThreadX.class, R.id.thread_subject).size() == 4);
		// A plain user's long press yields no menu (null).
		assertNull(longPress(find(asAnn.findViewById(R.id.layoutMain), ThreadX.class, "One")));

		logOut();
		Discussions_Main main = logIn("mod", "modpass");
		// The moderator also gets no menu in a category that they do not moderate.
		assertNull(longPressIn(openCategory(main, "General Discussion", "Off Topic"), "Elsewhere"));
		Threads threads = openCategory(main, "Android Apps", "App Reviews");
		idleUntil("the threads", () -> shown(threads, ThreadX.class, R.id.thread_subject).size() == 4);
		// settle lets pending loads finish so that the long press acts on the current list.
		settle();
		longPress(threads, find(threads.findViewById(R.id.layoutMain), ThreadX.class, "One"), R.id.threads_sticky);
		idleUntil("sticky first", () -> shown(threads, ThreadX.class, R.id.thread_subject).get(0).equals("One"));
		longPress(threads, find(threads.findViewById(R.id.layoutMain), ThreadX.class, "Two"), R.id.threads_lock);
		idleUntil("locked", () -> shown(threads, ThreadX.class, R.id.thread_subject).contains("LOCKED: Two"));
		// Once the thread is locked, the server refuses a reply to it.
		assertEquals("Thread is locked!", submitReply(ann, "2"));
		longPress(threads, find(threads.findViewById(R.id.layoutMain), ThreadX.class, "Three"), R.id.threads_delete_yes);
		idleUntil("deleted", () -> !shown(threads, ThreadX.class, R.id.thread_subject).contains("Three"));

		longPress(threads, find(threads.findViewById(R.id.layoutMain), ThreadX.class, "Four"), R.id.threads_move);
		Dialog mover = ShadowDialog.getLatestDialog();
		idleUntil("the categories", () -> find(mover.findViewById(R.id.main_mover), TextView.class, "Help and Support") != null);
		// The mover lists only the categories offered here: the current one and Help and Support.
		assertEquals(List.of("App Reviews", "Help and Support"), texts(mover.findViewById(R.id.main_mover)));
		find(mover.findViewById(R.id.main_mover), TextView.class, "Help and Support").performClick();
		settle();
		assertFalse(mover.isShowing());
		// Confirms the move through a direct server call.
		assertTrue(call("/app_resource.php", "rt", "6", "c", "31").contains("\"Four\""));
	}

	private String submitReply(String[] user, String thread) throws Exception {
		return call("/new_app_resources/submit_post.php", "post_type", "2", "parent", thread, "post", "late", "id", user[0], "pw", user[1]);
	}

	private static ContextMenuBuilder longPressIn(Threads threads, String subject) {
		// Waits for the thread to be listed before long-pressing it.
		idleUntil(subject, () -> find(threads.findViewById(R.id.layoutMain), ThreadX.class, subject) != null);
		return longPress(find(threads.findViewById(R.id.layoutMain), ThreadX.class, subject));
	}

	@Test
	public void postsAreDeletedByTheirAuthorOrAnAdmin() throws Exception {
		String[] ann = account("ann"), bob = account("bob");
		post(ann, "11", "0", "Thread", "Ann's first");
		post(bob, "11", "1", "", "Bob's reply");
		post(ann, "11", "1", "", "Ann's reply");
		Discussions_Main main = logIn("ann", ann[1]);
		Posts posts = openThread(openCategory(main, "General Discussion", "News"), "Thread");
		idleUntil("the posts", () -> shown(posts, Post.class, R.id.post_body).size() == 3);
		// On another user's post, the delete item is present but hidden.
		assertFalse(longPress(find(posts.findViewById(R.id.layoutMain), Post.class, "Bob's reply")).findItem(R.id.posts_delete).isVisible());
		longPress(posts, find(posts.findViewById(R.id.layoutMain), Post.class, "Ann's reply"), R.id.posts_delete);
		idleUntil("her reply gone", () -> shown(posts, Post.class, R.id.post_body).equals(List.of("Ann's first", "Bob's reply")));

		logOut();
		Posts asAdmin = openThread(openCategory(logIn("admin", "admin123"), "General Discussion", "News"), "Thread");
		idleUntil("the posts", () -> shown(asAdmin, Post.class, R.id.post_body).size() == 2);
		settle();
		longPress(asAdmin, find(asAdmin.findViewById(R.id.layoutMain), Post.class, "Bob's reply"), R.id.posts_delete);
		idleUntil("bob's reply gone", () -> shown(asAdmin, Post.class, R.id.post_body).equals(List.of("Ann's first")));

		// With the server stopped, a delete shows the failure toast.
		server.stop();
		longPress(asAdmin, find(asAdmin.findViewById(R.id.layoutMain), Post.class, "Ann's first"), R.id.posts_delete);
		settle();
		assertEquals("Unable to delete post!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everySettingsLabelActs() throws Exception {
		Discussions_Main main = logIn("admin", "admin123");
		assertEquals("Server Settings", shadowOf(openSetting(main, "Server Settings")).getTitle());
		assertEquals("Look and Feel", shadowOf(openSetting(main, "Look and Feel")).getTitle());
		assertEquals("Change Password", shadowOf(openSetting(main, "Change Password")).getTitle());
		assertEquals("License Agreement", shadowOf(openSetting(main, "License Agreement")).getTitle());
		openSetting(main, "Edit My Profile");
		follow(Edit_Profile.class);
		// Each pair is a Settings label and the URL its ACTION_VIEW intent must carry; the ad
		// removal link includes the admin's id.
		String[][] links = { { "30-Day Ad Removal", "http://www.forum-site.example/submit_google_checkout_request.php?id=5001&type=1" },
				{ "Donate", "http://www.app-maker.example/donatem.html" }, { "Discussions Online", "http://www.forum-site.example" },
				{ "Ape Apps Blog", "http://www.app-maker.example" }, { "Ape Market", "http://market.app-maker.example" } };
		for (String[] link : links) {
			openSetting(main, link[0]);
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link[1], view.getDataString());
		}

		main.getTabHost().setCurrentTabByTag("forums");
		draw(currentTab(main), "logout");
		press(AlertDialog.BUTTON_POSITIVE);
		restarted();
		// Logged out, ad removal shows a toast and starts no activity.
		openSetting(main, "30-Day Ad Removal");
		assertEquals("You must be signed in to remove ads!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void lookAndFeelShowsAndSavesTheChoicesThatListsUseAfterARestart() {
		Discussions_Main main = logIn("admin", "admin123");
		Dialog look = openSetting(main, "Look and Feel");
		// These are the defaults: Dark theme, boxes off and accent red at 255.
		assertTrue(((RadioButton) look.findViewById(R.id.rbnDark)).isChecked());
		assertTrue(((RadioButton) look.findViewById(R.id.rbnBoxesOff)).isChecked());
		assertEquals(255, ((SeekBar) look.findViewById(R.id.sbAccentRed)).getProgress());
		((RadioButton) look.findViewById(R.id.rbnLight)).setChecked(true);
		((RadioButton) look.findViewById(R.id.rbnBoxesOn)).setChecked(true);
		((SeekBar) look.findViewById(R.id.sbAccentRed)).setProgress(10);
		((SeekBar) look.findViewById(R.id.sbAccentGreen)).setProgress(200);
		((SeekBar) look.findViewById(R.id.sbAccentBlue)).setProgress(30);
		((SeekBar) look.findViewById(R.id.sbBGRed)).setProgress(240);
		look.findViewById(R.id.btnSaveLook).performClick();
		assertFalse(look.isShowing());
		// Light is saved as theme "0" and boxes on as "1", while the seek bars are saved as
		// strings.
		assertEquals(List.of("0", "Y", "1", "10", "200", "30", "240"), List.of(prefs().getString("theme", ""), prefs().getString("gestures", ""),
				prefs().getString("boxes", ""), prefs().getString("AccentRed", ""), prefs().getString("AccentGreen", ""),
				prefs().getString("AccentBlue", ""), prefs().getString("BGRed", "")));

		Dialog again = openSetting(main, "Look and Feel");
		assertTrue(((RadioButton) again.findViewById(R.id.rbnLight)).isChecked());
		assertEquals(240, ((SeekBar) again.findViewById(R.id.sbBGRed)).getProgress());

		Subforums forums = (Subforums) currentTab(startApp());
		idleUntil("the forums", () -> find(forums.findViewById(R.id.layoutMain), Subforum.class, "Gadgets") != null);
		settle();
		TextView heading = find(forums.findViewById(R.id.layoutMain), TextView.class, "Technology");
		// Headings use the saved accent colour.
		assertEquals(Color.rgb(10, 200, 30), heading.getCurrentTextColor());
		View box = find(forums.findViewById(R.id.layoutMain), Subforum.class, "Gadgets").findViewById(R.id.llWrapper);
		// With boxes on, each subforum gets a translucent black background with alpha 140.
		assertEquals(Color.argb(140, 0, 0, 0), ((ColorDrawable) box.getBackground()).getColor());
		// The background uses alpha 180 and the saved red 240; green and blue, left untouched,
		// stay at 30 and 60.
		assertEquals(Color.argb(180, 240, 30, 60), ((ColorDrawable) forums.findViewById(R.id.main_forum_wrapper).getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) box.findViewById(R.id.subforum_name)).getCurrentTextColor());
	}

	/** The individually hosted build: the same code with R.string.subforum naming one subforum. */
	public static class HostedMain extends Discussions_Main {
		@Override
		public Resources getResources() {
			// Answers "3" for R.string.subforum and defers every other id to the normal lookup.
			Resources hosted = new Resources(getClassLoader()) {
				@Override
				public String getString(int id) {
					return id == R.string.subforum ? "3" : super.getString(id);
				}
			};
			// Shares the real implementation so that all other resources still resolve.
			hosted.setImpl(super.getResources().getImpl());
			return hosted;
		}
	}

	@Test
	public void theIndividuallyHostedBuildShowsThatSubforumsCategoriesAndSearch() {
		HostedMain main = Robolectric.buildActivity(HostedMain.class).setup().get();
		// Accepts the first-start license dialog.
		press(AlertDialog.BUTTON_POSITIVE);
		// The hosted build adds a Search tab and opens on its subforum's categories.
		assertEquals(List.of("Forums", "Search", "Login"), tabLabels(main));
		Categories categories = (Categories) currentTab(main);
		idleUntil("its categories", () -> shown(categories, Category.class, R.id.category_name).equals(List.of("App Reviews", "Help and Support")));
		main.getTabHost().setCurrentTabByTag("search");
		assertTrue(currentTab(main) instanceof Search);
	}
}
