/*
 * Drives the app's social screens against the stub server: each test makes accounts, follows,
 * statuses, posts and messages through direct server calls on the test thread, then logs in
 * through the UI, waits with idleUntil or settle for replies that arrive on background threads,
 * and checks what the views show or what the server answers afterwards. Private helpers read a
 * menu's visible titles, a conversation's rows and the status authors in display order.
 */
package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SocialTest extends AppHarness {
	/**
	 * Titles of the visible items only, in menu order; hidden items are left out.
	 */
	private static List<String> visibleItems(Menu menu) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) out.add(menu.getItem(i).getTitle().toString());
		return out;
	}

	/**
	 * Only the follower's id goes with this call; whom is the followed user's id.
	 */
	private void follows(String[] who, String whom) throws Exception {
		call("/new_app_resources/add_friend.php", "sub", "2000", "friend", whom, "id", who[0]);
	}

	private void status(String[] who, String text) throws Exception {
		call("/new_app_resources/update_status.php", "comment", text, "id", who[0], "pw", who[1]);
	}

	/** Each Message row of a conversation: who styled it ("me" or "them") and its text. */
	private static List<String> messages(Conversation c) {
		List<String> out = new ArrayList<>();
		ViewGroup layout = c.findViewById(R.id.conversation_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View m = layout.getChildAt(i);
			// A row counts as the reader's own when its message_user view is visible; the text is
			// then read from the matching side's text view.
			boolean mine = m.findViewById(R.id.message_user).getVisibility() == View.VISIBLE;
			out.add((mine ? "me: " : "them: ")
					+ ((TextView) m.findViewById(mine ? R.id.message_user_text : R.id.message_sender_text)).getText());
		}
		return out;
	}

	@Test
	public void aPostsMenuFollowsItsAuthorAndFitsTheReader() throws Exception {
		String[] ann = account("ann"), bob = account("bob");
		post(bob, "10", "0", "Bob's topic", "Bob writes");
		// Parent "1" is the id the test expects Bob's new thread to get, since Ann's answer must
		// appear under it.
		post(ann, "10", "1", "", "Ann answers");
		Posts posts = openThread(openCategory(startApp(), "General Discussion", "Off Topic"), "Bob's topic");
		idleUntil("the posts", () -> find(posts.findViewById(R.id.layoutMain), Post.class, "Ann answers") != null);
		// Logged out, the menu is still built, since longPress gives visibleItems a non-null menu,
		// but every item in it is hidden.
		assertEquals(List.of(), visibleItems(longPress(find(posts.findViewById(R.id.layoutMain), Post.class, "Bob writes"))));

		Posts mine = openThread(openCategory(logIn("ann", ann[1]), "General Discussion", "Off Topic"), "Bob's topic");
		idleUntil("the posts", () -> find(mine.findViewById(R.id.layoutMain), Post.class, "Ann answers") != null);
		// Lets every server call the app has started finish before the menu is read, so the check
		// does not race them.
		settle();
		assertEquals(List.of("Quote", "Edit", "Delete"), visibleItems(longPress(find(mine.findViewById(R.id.layoutMain), Post.class, "Ann answers"))));
		Post bobs = find(mine.findViewById(R.id.layoutMain), Post.class, "Bob writes");
		// On another user's post the reader gets Follow and Message instead of Edit and Delete.
		assertEquals(List.of("Quote", "Follow", "Message"), visibleItems(longPress(bobs)));
		longPress(mine, bobs, R.id.posts_follow);
		settle();
		assertEquals("Now following bob", ShadowToast.getTextOfLatestToast());
		// Checks the follow on the server too, from the reply's JSON text.
		assertTrue(call("/new_app_resources/fetch_following.php", "id", ann[0]).contains("\"username\":\"bob\""));
	}

	@Test
	public void theSocialTabShowsFollowedStatusesPostsOneAndOpensWalls() throws Exception {
		String[] ann = account("ann"), bob = account("bob"), carl = account("carl");
		follows(ann, bob[0]);
		follows(ann, carl[0]);
		status(bob, "Bob is busy");
		status(carl, "Carl is cooking");
		Discussions_Main main = logIn("ann", ann[1]);
		main.getTabHost().setCurrentTabByTag("social");
		Social social = (Social) currentTab(main);
		idleUntil("the statuses", () -> texts(social, R.id.main_status_layout).contains("Bob is busy"));
		// Newest first: Carl's status was set after Bob's.
		assertEquals(List.of("carl", "bob"), authors(social));
		assertEquals("Following 2 Users", ((Button) social.findViewById(R.id.social_view_following)).getText().toString());

		EditText text = social.findViewById(R.id.social_status);
		text.setText("   ");
		social.findViewById(R.id.social_submit_status).performClick();
		// A whitespace-only status must not reach the server, so Ann has no status there.
		assertFalse(call("/new_app_resources/fetch_statuses.php", "id", ann[0], "pw", ann[1]).contains("\"ann\""));
		text.setText("Ann is happy");
		social.findViewById(R.id.social_submit_status).performClick();
		// After a real status the list reloads with Ann's own status on top.
		idleUntil("her status", () -> authors(social).equals(List.of("ann", "carl", "bob")));

		social.findViewById(R.id.social_my_wall).performClick();
		assertEquals(List.of("My Wall"), tabLabels(follow(Threads_View.class)));
		// Tapping a status opens its author's wall, titled with the user name.
		tap(social, StatusX.class, "Bob is busy");
		assertEquals(List.of("bob's Wall"), tabLabels(follow(Threads_View.class)));
		social.findViewById(R.id.social_view_following).performClick();
		follow(Following.class);
	}

	private static List<String> authors(Social social) {
		List<String> out = new ArrayList<>();
		ViewGroup layout = social.findViewById(R.id.main_status_layout);
		for (int i = 0; i < layout.getChildCount(); i++) out.add(((TextView) layout.getChildAt(i).findViewById(R.id.status_author)).getText().toString());
		return out;
	}

	@Test
	public void followingListsUsersOpensWallsMessagesAndUnfollows() throws Exception {
		String[] ann = account("ann"), bob = account("bob"), carl = account("carl");
		follows(ann, bob[0]);
		follows(ann, carl[0]);
		Discussions_Main main = logIn("ann", ann[1]);
		main.getTabHost().setCurrentTabByTag("social");
		Social social = (Social) currentTab(main);
		// The count is filled in from a server reply, so the test waits for it before pressing the
		// button.
		idleUntil("the button", () -> ((Button) social.findViewById(R.id.social_view_following)).getText().toString().equals("Following 2 Users"));
		social.findViewById(R.id.social_view_following).performClick();
		Following following = follow(Following.class);
		tap(following, User.class, "carl");
		assertEquals(List.of("carl's Wall"), tabLabels(follow(Threads_View.class)));

		// Message opens a Conversation addressed to the pressed user.
		longPress(following, find(following.findViewById(R.id.layoutMain), User.class, "bob"), R.id.follow_message);
		Conversation conversation = follow(Conversation.class);
		assertEquals("bob", ((TextView) conversation.findViewById(R.id.conversation_username)).getText().toString());
		// Delete unfollows, and the list reloads with only carl left.
		longPress(following, find(following.findViewById(R.id.layoutMain), User.class, "bob"), R.id.follow_delete);
		idleUntil("bob gone", () -> texts(following, R.id.layoutMain).equals(List.of("carl")));
	}

	@Test
	public void aWallShowsTheProfileCardTakesPostsAndItsOwnerMayDelete() throws Exception {
		String[] ann = account("ann"), bob = account("bob");
		// The card below shows this birthday as 1991-02-03, so month and day come back padded to
		// two digits.
		call("/new_app_resources/edit_profile.php", "id", ann[0], "pw", ann[1], "about", "I like birds", "gender", "F", "birthday", "1991-2-3");
		// Bob follows Ann, giving the card its single follower.
		follows(bob, ann[0]);
		Discussions_Main main = logIn("bob", bob[1]);
		post(ann, "20", "0", "Hi", "I am ann");
		Posts thread = openThread(openCategory(main, "Introductions", "Say Hello"), "Hi");
		// Tapping a post opens its author's wall as a Threads_View.
		tap(thread, Post.class, "I am ann");
		Threads wall = (Threads) currentTab(follow(Threads_View.class));
		idleUntil("the card", () -> texts(wall, R.id.wall_profile_area).contains("Followers: 1"));
		assertEquals(List.of("ann", "Birthday: 1991-02-03", "Gender: F", "Post Count: 1", "Followers: 1"), texts(wall, R.id.wall_profile_area));
		wall.findViewById(R.id.wall_profile_area).performClick();
		// Tapping the card shows the profile's about text in a dialog.
		assertEquals("I like birds", shadowOf(latestDialog()).getMessage().toString());

		menu(wall, R.id.menu_newpost);
		New_Post editor = follow(New_Post.class);
		((EditText) editor.findViewById(R.id.new_post_subject)).setText("Hello ann");
		((EditText) editor.findViewById(R.id.new_post_body)).setText("Nice wall");
		// Submitting hands the editor's result back to the wall, which then lists the new post.
		submit(wall, editor);
		idleUntil("the wall post", () -> shown(wall, ThreadX.class, R.id.thread_subject).equals(List.of("Hello ann")));
		// A wall post is a thread whose category is the wall owner's id.
		post(bob, ann[0], "0", "Second note", "Still here");
		// Bob wrote this post, yet on Ann's wall he gets no long-press menu at all.
		assertNull(longPress(find(wall.findViewById(R.id.layoutMain), ThreadX.class, "Hello ann")));

		logOut();
		Discussions_Main owner = logIn("ann", ann[1]);
		owner.getTabHost().setCurrentTabByTag("social");
		currentTab(owner).findViewById(R.id.social_my_wall).performClick();
		Threads mine = (Threads) currentTab(follow(Threads_View.class));
		idleUntil("the wall", () -> find(mine.findViewById(R.id.layoutMain), ThreadX.class, "Hello ann") != null);
		settle();
		ThreadX post = find(mine.findViewById(R.id.layoutMain), ThreadX.class, "Hello ann");
		// The owner may delete a wall post, but Move is hidden.
		assertFalse(longPress(post).findItem(R.id.threads_move).isVisible());
		longPress(mine, post, R.id.threads_delete_yes);
		// Only Bob's second note is left on the wall.
		idleUntil("the wall without it", () -> shown(mine, ThreadX.class, R.id.thread_subject).equals(List.of("Second note")));
	}

	@Test
	public void mailListsConversationsUnreadFirstOpensMarksReadAndDeletes() throws Exception {
		String[] ann = account("ann"), bob = account("bob"), carl = account("carl");
		Discussions_Main main = logIn("bob", bob[1]);
		main.getTabHost().setCurrentTabByTag("mail");
		Mail mail = (Mail) currentTab(main);
		settle();
		// A new user's mailbox starts empty.
		assertEquals(List.of(), texts(mail, R.id.layoutMain));

		call("/new_app_resources/send_message.php", "comment", "Hi bob", "id", carl[0], "pw", carl[1], "partner", bob[0]);
		// Bob reads Carl's message through the server, so Carl's conversation shows no unread
		// messages below.
		call("/new_app_resources/fetch_conversation.php", "id", bob[0], "pw", bob[1], "from", carl[0]);
		call("/new_app_resources/send_message.php", "comment", "Hello from ann", "id", ann[0], "pw", ann[1], "partner", bob[0]);
		call("/new_app_resources/send_message.php", "comment", "Again", "id", ann[0], "pw", ann[1], "partner", bob[0]);
		// The reload gesture on the overlay makes the list fetch again.
		draw(mail, "reload");
		idleUntil("the mailbox", () -> texts(mail, R.id.layoutMain).size() == 4);
		// Each conversation shows its partner and unread count; Ann's, with unread messages, comes
		// first.
		assertEquals(List.of("ann", "2 Unread Messages", "carl", "0 Unread Messages"), texts(mail, R.id.layoutMain));

		tap(mail, InboxItem.class, "ann");
		Conversation conversation = follow(Conversation.class);
		idleUntil("the messages", () -> messages(conversation).size() == 2);
		draw(mail, "reload");
		// Opening Ann's conversation marks it read, so after a reload the unread count is gone.
		idleUntil("read", () -> texts(mail, R.id.layoutMain).contains("carl") && !texts(mail, R.id.layoutMain).contains("2 Unread Messages"));
		longPress(mail, find(mail.findViewById(R.id.layoutMain), InboxItem.class, "carl"), R.id.mail_delete);
		idleUntil("carl gone", () -> texts(mail, R.id.layoutMain).equals(List.of("ann", "0 Unread Messages")));
	}

	@Test
	public void aConversationShowsBothSidesInOrderAndSends() throws Exception {
		String[] ann = account("ann"), bob = account("bob");
		call("/new_app_resources/send_message.php", "comment", "Hi ann", "id", bob[0], "pw", bob[1], "partner", ann[0]);
		Discussions_Main main = logIn("ann", ann[1]);
		main.getTabHost().setCurrentTabByTag("mail");
		Mail mail = (Mail) currentTab(main);
		tap(mail, InboxItem.class, "bob");
		Conversation conversation = follow(Conversation.class);
		idleUntil("the message", () -> messages(conversation).equals(List.of("them: Hi ann")));

		TextView text = conversation.findViewById(R.id.conversation_message);
		// A blank message is not sent: only one "me" row appears below.
		text.setText("  ");
		conversation.findViewById(R.id.conversation_submit).performClick();
		text.setText("Hi bob");
		conversation.findViewById(R.id.conversation_submit).performClick();
		idleUntil("my message", () -> messages(conversation).equals(List.of("them: Hi ann", "me: Hi bob")));
		// Sending clears the field and starts no other activity.
		assertEquals("", text.getText().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
