package com.bravimex.discussions.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WriteTest extends AppHarness {
	/** The device's gallery: one picture, found by its file path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) { return "image/jpeg"; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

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
		tap(threads, ThreadX.class, "Topic");
		Posts posts = (Posts) currentTab(follow(Post_View.class));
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
		File jpeg = File.createTempFile("gallery", ".jpg");
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Gallery.path = jpeg.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");

		Threads threads = openCategory(logIn("admin", "admin123"), "Gadgets", "Phones");
		menu(threads, R.id.menu_newpost);
		New_Post editor = follow(New_Post.class);
		editor.findViewById(R.id.new_post_picture).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		find(choice.getWindow().getDecorView(), Button.class, "From Gallery").performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		idleUntil("the upload", () -> "Picture attached!".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) editor.findViewById(R.id.new_post_subject)).setText("My phone");
		((EditText) editor.findViewById(R.id.new_post_body)).setText("Look at it");
		submit(threads, editor);

		tap(threads, ThreadX.class, "My phone");
		Posts posts = (Posts) currentTab(follow(Post_View.class));
		idleUntil("the post", () -> find(posts.findViewById(R.id.layoutMain), Post.class, "Look at it") != null);
		Post post = find(posts.findViewById(R.id.layoutMain), Post.class, "Look at it");
		TextView link = post.findViewById(R.id.post_contains_image);
		assertEquals("[image]", link.getText().toString());
		link.performClick();
		idleUntil("the picture", () -> post.findViewById(R.id.post_picture).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, link.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(jpeg.delete());
	}
}
