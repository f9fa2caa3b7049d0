/*
 * Robolectric tests that drive the app's browsing screens against the stub forum server that
 * AppHarness sets up. Each test seeds accounts, threads and posts through direct server calls,
 * then starts the app. It walks from subforum to category to thread by tapping, and checks the
 * rows the lists show, the toasts they raise and the activities they start. Paging is driven both
 * through the options menu and by drawing named gestures on a list's overlay. Some tests stop the
 * server midway to check cached lists and failure toasts. settle() sits between steps so that
 * earlier loads finish before server data changes.
 */
package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppHarness {
	/**
	 * The error line the forums list adds when its server call fails; the test matches it whole
	 * against the list's texts.
	 */
	private static final String NO_SERVER = "Unable to connect to server!  Check the server address in Settings.";

	@Test
	public void categoriesShowTheirLastThreadAndListsAreCachedForTheNextStart() throws Exception {
		// Category 10 is the one the list names Off Topic, so its card's second line ends in this
		// thread's subject, while News has no thread yet and reads Never.
		post(account("ann"), "10", "0", "Hello there", "First!");
		Discussions_Main main = startApp();
		tap(currentTab(main), Subforum.class, "General Discussion");
		Categories categories = (Categories) currentTab(follow(Categories_View.class));
		idleUntil("the categories", () -> find(categories.findViewById(R.id.layoutMain), Category.class, "News") != null);
		assertTrue(texts(find(categories.findViewById(R.id.layoutMain), Category.class, "Off Topic")).get(1).endsWith(" : Hello there"));
		assertEquals("Last Update: Never", texts(find(categories.findViewById(R.id.layoutMain), Category.class, "News")).get(1));

		// With the server stopped, the second start must fill its lists from what the first start
		// stored: Gadgets is already listed before the failing call adds the error line.
		server.stop();
		Discussions_Main again = startApp();
		Subforums forums = (Subforums) currentTab(again);
		assertTrue(texts(forums, R.id.layoutMain).contains("Gadgets"));
		idleUntil("the error line", () -> texts(forums, R.id.layoutMain).contains(NO_SERVER));
		tap(forums, Subforum.class, "General Discussion");
		Categories cached = (Categories) currentTab(follow(Categories_View.class));
		assertEquals(List.of("Off Topic", "News"), shown(cached, Category.class, R.id.category_name));
	}

	@Test
	public void threadsComeStickyFirstTwentyAPageWithLockedMarked() throws Exception {
		String[] ann = account("ann");
		// Twenty-one threads at twenty a page gives two pages. The sticky call puts Review 1 first
		// and the rest follow newest first, so page 1 holds Review 1, then Review 21 down to
		// Review 3, and page 2 only Review 2.
		for (int i = 1; i <= 21; i++) post(ann, "30", "0", "Review " + i, "Body " + i);
		String[] admin = { "5001", "admin123" };
		call("/new_app_resources/sticky_thread.php", "id", admin[0], "pw", admin[1], "po", "1");
		call("/new_app_resources/lock_thread.php", "id", admin[0], "pw", admin[1], "po", "20");

		Threads threads = openCategory(startApp(), "Android Apps", "App Reviews");
		// The page-count toast is already up when openCategory returns, before the rows themselves
		// are waited for.
		assertEquals("Page 1 of 2", ShadowToast.getTextOfLatestToast());
		idleUntil("page 1", () -> shown(threads, ThreadX.class, R.id.thread_subject).size() == 20);
		List<String> page1 = shown(threads, ThreadX.class, R.id.thread_subject);
		assertEquals("Review 1", page1.get(0));
		assertEquals("Review 21", page1.get(1));
		assertEquals("LOCKED: Review 20", page1.get(2));

		menu(threads, R.id.menu_nextpage);
		idleUntil("page 2", () -> shown(threads, ThreadX.class, R.id.thread_subject).equals(List.of("Review 2")));
		menu(threads, R.id.menu_prevpage);
		idleUntil("page 1 again", () -> shown(threads, ThreadX.class, R.id.thread_subject).size() == 20);
		// settle() lets every load already started finish before the next menu choice, so each
		// wait below sees only the page it asked for.
		settle();
		menu(threads, R.id.menu_lastpage);
		idleUntil("the last page", () -> shown(threads, ThreadX.class, R.id.thread_subject).equals(List.of("Review 2")));
		settle();
		menu(threads, R.id.menu_firstpage);
		idleUntil("the first page", () -> shown(threads, ThreadX.class, R.id.thread_subject).size() == 20);
		settle();
		// Fresh is now the newest thread that is not sticky, so after the refresh it sits second,
		// just under sticky Review 1.
		post(ann, "30", "0", "Fresh", "New since");
		menu(threads, R.id.menu_refresh);
		idleUntil("the refreshed page", () -> shown(threads, ThreadX.class, R.id.thread_subject).get(1).equals("Fresh"));
	}

	@Test
	public void postsComeInOrderPagedAndATapOpensTheAuthorsWall() throws Exception {
		String[] ann = account("ann"), bob = account("bob");
		post(ann, "40", "0", "Best phone?", "Which one?");
		// All replies go to parent 1, the thread just made; even-numbered ones are ann's, so Reply
		// 20, alone on page 2, is hers.
		for (int i = 1; i <= 20; i++) post(i % 2 == 0 ? ann : bob, "40", "1", "", "Reply " + i);

		Posts posts = openThread(openCategory(startApp(), "Gadgets", "Phones"), "Best phone?");
		assertEquals("Page 1 of 2", ShadowToast.getTextOfLatestToast());
		// Page 1 holds the opening post and Reply 1 to Reply 19, twenty in all, oldest first.
		idleUntil("page 1", () -> shown(posts, Post.class, R.id.post_body).size() == 20);
		assertEquals("Which one?", shown(posts, Post.class, R.id.post_body).get(0));
		assertEquals("Reply 19", shown(posts, Post.class, R.id.post_body).get(19));
		menu(posts, R.id.menu_nextpage);
		idleUntil("page 2", () -> shown(posts, Post.class, R.id.post_body).equals(List.of("Reply 20")));

		// Tapping a post opens its author's wall as a Threads_View whose two tabs are the wall and
		// Login.
		tap(posts, Post.class, "Reply 20");
		Threads_View wall = follow(Threads_View.class);
		assertEquals(List.of("ann's Wall", "Login"), tabLabels(wall));
		Threads wallThreads = (Threads) currentTab(wall);
		idleUntil("the profile card", () -> texts(wallThreads, R.id.wall_profile_area).contains("ann"));
	}

	@Test
	public void aLockedThreadToastsAndRefusesANewPost() throws Exception {
		post(account("ann"), "11", "0", "Closed topic", "No more");
		// The lock is made before the app starts, so the thread is already listed with the LOCKED
		// prefix.
		call("/new_app_resources/lock_thread.php", "id", "5001", "pw", "admin123", "po", "1");
		Discussions_Main main = logIn("admin", "admin123");
		Threads threads = openCategory(main, "General Discussion", "News");
		Posts posts = openThread(threads, "LOCKED: Closed topic");
		assertEquals("Thread is locked!", ShadowToast.getTextOfLatestToast());
		// Clearing the toast raised when the thread opened proves the menu choice raises its own.
		ShadowToast.reset();
		menu(posts, R.id.menu_newpost);
		assertEquals("Thread is locked!", ShadowToast.getTextOfLatestToast());
		// Neither the locked thread nor the menu may start the post editor.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void loggedOutTheNewPostMenuAsksForALogin() throws Exception {
		Threads threads = openCategory(startApp(), "General Discussion", "News");
		menu(threads, R.id.menu_newpost);
		assertEquals("You must be logged in to post!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void gesturesPageAndReloadAndStartAPostWhereTheCodeListens() throws Exception {
		String[] ann = account("ann");
		// Category 31 has no sticky thread, so page 1 runs Help 21 down to Help 2 and the next
		// gesture shows Help 1 alone.
		for (int i = 1; i <= 21; i++) post(ann, "31", "0", "Help " + i, "Body " + i);
		Threads threads = openCategory(logIn("admin", "admin123"), "Android Apps", "Help and Support");
		idleUntil("page 1", () -> shown(threads, ThreadX.class, R.id.thread_subject).size() == 20);
		draw(threads, "next");
		idleUntil("page 2", () -> shown(threads, ThreadX.class, R.id.thread_subject).equals(List.of("Help 1")));
		draw(threads, "prev");
		idleUntil("page 1", () -> shown(threads, ThreadX.class, R.id.thread_subject).size() == 20);
		// Waiting here keeps the page-1 load from overlapping the new post, so only the reload
		// gesture can bring Help 22 to the top.
		settle();
		post(ann, "31", "0", "Help 22", "Body");
		draw(threads, "reload");
		idleUntil("the reloaded page", () -> shown(threads, ThreadX.class, R.id.thread_subject).get(0).equals("Help 22"));
		// Drawn while logged in as admin, the new gesture starts the post editor; follow fails if
		// another activity was started instead.
		draw(threads, "new");
		follow(New_Post.class);
	}

	@Test
	public void favoritesAreAddedListedOpenedAndRemoved() throws Exception {
		Discussions_Main main = logIn("admin", "admin123");
		tap(currentTab(main), Subforum.class, "Android Apps");
		Categories categories = (Categories) currentTab(follow(Categories_View.class));
		idleUntil("the categories", () -> find(categories.findViewById(R.id.layoutMain), Category.class, "App Reviews") != null);
		// The reload gesture rebuilds the category rows, which is why each row is looked up again
		// before its long press.
		draw(categories, "reload");
		idleUntil("the reloaded categories", () -> find(categories.findViewById(R.id.layoutMain), Category.class, "App Reviews") != null);
		for (String name : List.of("App Reviews", "Help and Support")) {
			longPress(categories, find(categories.findViewById(R.id.layoutMain), Category.class, name), R.id.categories_favorite);
			// settle waits for the favorite call's answer, which is what raises the toast read
			// next.
			settle();
			assertEquals("Added to favorites!", ShadowToast.getTextOfLatestToast());
		}

		main.getTabHost().setCurrentTabByTag("favorites");
		Favorites favorites = (Favorites) currentTab(main);
		tap(favorites, Category.class, "App Reviews");
		assertEquals(List.of("App Reviews"), tabLabels(follow(Threads_View.class)));
		// Removal updates the list, and the reload gesture must then show the same single entry.
		longPress(favorites, find(favorites.findViewById(R.id.layoutMain), Category.class, "App Reviews"), R.id.favorites_remove);
		idleUntil("the list without it", () -> shown(favorites, Category.class, R.id.category_name).equals(List.of("Help and Support")));
		draw(favorites, "reload");
		idleUntil("the reloaded list", () -> shown(favorites, Category.class, R.id.category_name).equals(List.of("Help and Support")));
		longPress(favorites, find(favorites.findViewById(R.id.layoutMain), Category.class, "Help and Support"), R.id.favorites_remove);
		// With both favorites removed, the list holds only its empty message.
		idleUntil("the empty list", () -> texts(favorites, R.id.layoutMain).equals(List.of("There were no items found on your favorites list :(")));

		// The categories activity is still alive, so a long press there now reaches a stopped
		// server and must toast the failure.
		server.stop();
		longPress(categories, find(categories.findViewById(R.id.layoutMain), Category.class, "App Reviews"), R.id.categories_favorite);
		settle();
		assertEquals("Unable to add favorite!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFindsASubforumsPostsAndOpensTheirThread() throws Exception {
		String[] ann = account("ann");
		// The two posts share words but sit in categories under different subforums; searching
		// from Android Apps, with the words in reverse order, must find only the first.
		post(ann, "30", "0", "Birds", "A blue bird sings");
		post(ann, "40", "0", "Other forum", "A blue bird elsewhere");
		Discussions_Main main = startApp();
		tap(currentTab(main), Subforum.class, "Android Apps");
		Categories_View view = follow(Categories_View.class);
		view.getTabHost().setCurrentTabByTag("search");
		Search search = (Search) currentTab(view);
		((TextView) search.findViewById(R.id.search_query)).setText("bird blue");
		search.findViewById(R.id.search_submit).performClick();
		idleUntil("the results", () -> find(search.findViewById(R.id.search_layout), Post.class, "A blue bird") != null);
		assertEquals(List.of("A blue bird sings"), shownIn(search));
		tap(search, Post.class, "A blue bird sings");
		Posts posts = (Posts) currentTab(follow(Post_View.class));
		idleUntil("the thread", () -> find(posts.findViewById(R.id.layoutMain), Post.class, "A blue bird sings") != null);

		((TextView) search.findViewById(R.id.search_query)).setText("penguin");
		// A query matching nothing leaves the results layout holding only the no-posts line.
		search.findViewById(R.id.search_submit).performClick();
		idleUntil("no posts", () -> texts(search, R.id.search_layout).equals(List.of("There were no posts found in this thread :( Try refreshing.")));
	}

	/**
	 * Unlike shown(), this reads post_body from every child of search_layout with no type check,
	 * so each result row must carry that field.
	 */
	private static List<String> shownIn(Search search) {
		List<String> out = new java.util.ArrayList<>();
		android.view.ViewGroup layout = search.findViewById(R.id.search_layout);
		for (int i = 0; i < layout.getChildCount(); i++) out.add(((TextView) layout.getChildAt(i).findViewById(R.id.post_body)).getText().toString());
		return out;
	}

	@Test
	public void withGesturesTurnedOffInLookAndFeelTheOverlayIsDisabled() {
		Discussions_Main main = logIn("admin", "admin123");
		android.app.Dialog look = openSetting(main, "Look and Feel");
		((android.widget.RadioButton) look.findViewById(R.id.rbnTGOff)).setChecked(true);
		// Saving the dialog with the gestures-off radio checked disables the overlay on lists
		// opened afterwards.
		look.findViewById(R.id.btnSaveLook).performClick();

		main.getTabHost().setCurrentTabByTag("forums");
		tap(currentTab(main), Subforum.class, "Gadgets");
		Categories categories = (Categories) currentTab(follow(Categories_View.class));
		assertFalse(categories.findViewById(R.id.gestures).isEnabled());
		// Drawing prev on the disabled overlay must have no effect, so the categories screen stays
		// open.
		draw(categories, "prev");
		assertFalse(categories.isFinishing());
	}
}
