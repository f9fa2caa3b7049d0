package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WriteTest extends AppHarness {
	private static String body(New_Post editor) {
		return ((EditText) editor.findViewById(R.id.new_post_body)).getText().toString();
	}

	@Test
	public void aNewThreadComesFirstInItsCategory() throws Exception {
		post(account("ann"), "10", "0", "Older", "Was here first");
		Threads threads = openCategory(logIn("admin", "admin123"), "General Discussion", "Off Topic");
		idleUntil("the threads", () -> shown(threads, ThreadX.class, R.id.thread_subject).equals(List.of("Older")));
		menu(threads, R.id.menu_newpost);
		New_Post editor = follow(New_Post.class);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.new_post_subject).getVisibility());
		((EditText) editor.findViewById(R.id.new_post_subject)).setText("Brand new");
		((EditText) editor.findViewById(R.id.new_post_body)).setText("Fresh words");
		submit(threads, editor);
		idleUntil("the new thread", () -> shown(threads, ThreadX.class, R.id.thread_subject).equals(List.of("Brand new", "Older")));
	}

	@Test
	public void repliesEditsAndQuotesGoThroughTheEditor() throws Exception {
		post(account("bob"), "11", "0", "Topic", "Bob's opening");
		Threads threads = openCategory(logIn("admin", "admin123"), "General Discussion", "News");
		Posts posts = openThread(threads, "Topic");
		idleUntil("the posts", () -> shown(posts, Post.class, R.id.post_body).equals(List.of("Bob's opening")));

		menu(posts, R.id.menu_newpost);
		New_Post reply = follow(New_Post.class);
		assertEquals(View.GONE, reply.findViewById(R.id.new_post_subject).getVisibility());
		((EditText) reply.findViewById(R.id.new_post_body)).setText("My reply");
		submit(posts, reply);
		idleUntil("the reply", () -> shown(posts, Post.class, R.id.post_body).equals(List.of("Bob's opening", "My reply")));
		menu(threads, R.id.menu_refresh);
		idleUntil("one reply", () -> texts(threads, R.id.layoutMain).contains("1 Replies"));

		longPress(posts, find(posts.findViewById(R.id.layoutMain), Post.class, "My reply"), R.id.posts_edit);
		New_Post edit = follow(New_Post.class);
		assertEquals("My reply", body(edit));
		((EditText) edit.findViewById(R.id.new_post_body)).setText("My edited reply");
		submit(posts, edit);
		idleUntil("the edit", () -> shown(posts, Post.class, R.id.post_body).contains("My edited reply"));

		longPress(posts, find(posts.findViewById(R.id.layoutMain), Post.class, "Bob's opening"), R.id.posts_quote);
		New_Post quote = follow(New_Post.class);
		assertEquals("<blockquote><b>bob said:</b><br />Bob's opening</blockquote><br /><br />", body(quote));
	}

	@Test
	public void boldItalicAndUnderlineWrapTheSelection() throws Exception {
		Threads threads = openCategory(logIn("admin", "admin123"), "General Discussion", "Off Topic");
		menu(threads, R.id.menu_newpost);
		New_Post editor = follow(New_Post.class);
		EditText text = editor.findViewById(R.id.new_post_body);
		text.setText("one two three");
		text.setSelection(4, 7);
		editor.findViewById(R.id.new_post_bold).performClick();
		assertEquals("one <b>two</b> three", body(editor));
		text.setSelection(0, 3);
		editor.findViewById(R.id.new_post_italic).performClick();
		text.setSelection(text.length() - 5, text.length());
		editor.findViewById(R.id.new_post_underline).performClick();
		assertEquals("<i>one</i> <b>two</b> <u>three</u>", body(editor));
	}

	@Test
	public void aPictureFromTheGalleryIsUploadedAndShowsInTheThread() throws Exception {
		postAPicture(logIn("admin", "admin123"), "My phone");
		// the password goes in the upload's address, so an "&" in it must not split it
		String[] rose = account("rose");
		call("/new_app_resources/change_password.php", "id", rose[0], "sub", "2000", "pw", rose[1], "new", "R0se&thorn");
		logOut();
		postAPicture(logIn("rose", "R0se&thorn"), "Rose's phone");
	}

	private static void postAPicture(Discussions_Main main, String subject) throws Exception {
		ShadowToast.reset();
		Threads threads = openCategory(main, "Gadgets", "Phones");
		menu(threads, R.id.menu_newpost);
		New_Post editor = follow(New_Post.class);
		editor.findViewById(R.id.new_post_picture).performClick();
		pickFromGallery(editor);
		idleUntil("the upload", () -> "Picture attached!".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) editor.findViewById(R.id.new_post_subject)).setText(subject);
		((EditText) editor.findViewById(R.id.new_post_body)).setText("Look at it");
		submit(threads, editor);

		Posts posts = openThread(threads, subject);
		idleUntil("the post", () -> find(posts.findViewById(R.id.layoutMain), Post.class, "Look at it") != null);
		Post post = find(posts.findViewById(R.id.layoutMain), Post.class, "Look at it");
		TextView link = post.findViewById(R.id.post_contains_image);
		assertEquals("[image]", link.getText().toString());
		link.performClick();
		idleUntil("the picture", () -> post.findViewById(R.id.post_picture).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, link.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
