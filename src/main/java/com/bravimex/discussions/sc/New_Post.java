/*
 * Post editor activity. onCreate loads the server address and stored credentials from "prefs" and
 * the target post from the intent extras, then wires formatting buttons, a picture chooser and a
 * submit button. A chosen picture is recompressed into temp.jpg and uploaded in the background,
 * and the name the upload returns replaces the picture field. post_sender then sends the text, the
 * picture name and the credentials to submit_post.php. Any reply it can read ends the activity
 * with RESULT_OK. Only an unreachable server keeps the editor open.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The post editor: post_type 1 starts a thread, 2 replies to thread "parent", 3 edits post "parent".
 * Threads and Posts start it for a result and reload when it finishes.
 */
public class New_Post extends Activity {
	/**
	 * Any request code other than CAMERA_PIC_REQUEST is handled as a gallery pick in
	 * onActivityResult.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int GALLERY_PIC_REQUEST = 1338;
	/**
	 * When nothing is stored, user_id and password fall back to "0" and the device values to
	 * "n/a".
	 */
	private String server_address, user_id, password, device_id, mac_address;
	/**
	 * picture starts from the intent extra and is replaced by the name of each successful upload.
	 */
	private String parent, category, subforum_id, picture;
	private int post_type;
	private EditText subject, body;
	private Dialog caption_box;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_post);
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		user_id = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		device_id = app_preferences.getString("android_id", "n/a");
		mac_address = app_preferences.getString("mac_address", "n/a");
		// The starting intent must carry extras; getExtras() would otherwise return null and the
		// next line throws.
		Bundle extras = getIntent().getExtras();
		parent = extras.getString("parent");
		category = extras.getString("category");
		subforum_id = extras.getString("subforum_id");
		picture = extras.getString("picture");
		// A missing post_type reads as 0, which is not 1, so the subject field is hidden.
		post_type = extras.getInt("post_type");
		subject = (EditText) findViewById(R.id.new_post_subject);
		body = (EditText) findViewById(R.id.new_post_body);
		body.setText(extras.getString("original_text"));
		// only a new thread has a subject
		if (post_type != 1) {
			subject.setVisibility(View.GONE);
			findViewById(R.id.new_post_subject_heading).setVisibility(View.GONE);
		}
		findViewById(R.id.new_post_bold).setOnClickListener(new Wrapper("b"));
		findViewById(R.id.new_post_italic).setOnClickListener(new Wrapper("i"));
		findViewById(R.id.new_post_underline).setOnClickListener(new Wrapper("u"));
		findViewById(R.id.new_post_picture).setOnClickListener(picture_options);
		findViewById(R.id.new_post_submit).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A new task is made for every click because an AsyncTask instance can run only
				// once.
				new post_sender().execute();
			}
		});
	}

	// wraps the selected body text in an html tag; posts render through Html.fromHtml
	private class Wrapper implements OnClickListener {
		private final String tag;

		Wrapper(String tag) {
			this.tag = tag;
		}

		public void onClick(View v) {
			// A selection made backwards has start greater than end, so min and max put them in
			// order.
			int start = Math.min(body.getSelectionStart(), body.getSelectionEnd());
			int end = Math.max(body.getSelectionStart(), body.getSelectionEnd());
			// A negative value means there is no cursor, so both tags go at the end of the text.
			// For example, a 5-character body becomes "hello<b></b>".
			if (start < 0) {
				start = end = body.length();
			}
			// The closing tag goes in first so that start stays valid. Inserting "<b>" first would
			// shift end by 3 characters.
			body.getText().insert(end, "</" + tag + ">");
			body.getText().insert(start, "<" + tag + ">");
		}
	}

	// the camera or the gallery, as in Edit_Profile
	private OnClickListener picture_options = new OnClickListener() {
		public void onClick(View v) {
			// A new dialog is made on each click and kept in the field so onActivityResult can
			// dismiss it.
			caption_box = new Dialog(New_Post.this);
			caption_box.setTitle("Submit Picture");
			Button camera = new Button(New_Post.this);
			camera.setText("From Camera");
			camera.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_PIC_REQUEST);
				}
			});
			Button gallery = new Button(New_Post.this);
			gallery.setText("From Gallery");
			gallery.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_PIC_REQUEST);
				}
			});
			LinearLayout box_layout = new LinearLayout(New_Post.this);
			box_layout.setOrientation(LinearLayout.VERTICAL);
			box_layout.addView(camera);
			box_layout.addView(gallery);
			caption_box.setContentView(box_layout);
			caption_box.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chooser is dismissed whatever the result, including a cancelled pick.
		if (caption_box != null) {
			caption_box.dismiss();
		}
		// A cancelled pick arrives with null data. The resulting exception is caught below and
		// shows the error toast, so no upload starts.
		try {
			Bitmap thumbnail;
			if (requestCode == CAMERA_PIC_REQUEST) {
				// Without an output URI, the camera returns only a small bitmap in the "data"
				// extra.
				thumbnail = (Bitmap) data.getExtras().get("data");
			} else {
				Uri currImageURI = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(currImageURI, proj, null, null, null);
				cursor.moveToFirst();
				// The DATA column gives the file path, and the full image is decoded from that
				// file.
				thumbnail = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
				cursor.close();
			}
			FileOutputStream out = openFileOutput("temp.jpg", MODE_PRIVATE);
			// JPEG quality 40 keeps the uploaded file small.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 40, out);
			out.close();
		} catch (Exception e) {
			Toast.makeText(this, "Error loading image!", Toast.LENGTH_LONG).show();
			return;
		}
		// This runs only when temp.jpg was written without an exception.
		new picture_uploader().execute();
	}

	// uploads temp.jpg; the post then names it, and it is served at /uploads/discussions/NAME.jpg
	private class picture_uploader extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			// The name is the user id and the current millis, for example "42_123456". The server
			// sees it with ".jpg" added, and onPostExecute stores it without the extension.
			String name = user_id + "_" + System.currentTimeMillis();
			try {
				// Only the password is URL-encoded in this query string; the subforum and user id
				// are appended as they are.
				HttpFileUploader htfu = new HttpFileUploader(server_address + "/new_app_resources/upload_picture.php?sub="
						+ subforum_id + "&id=" + user_id + "&pw=" + URLEncoder.encode(password, "UTF-8"), "noparamshere", "temp.jpg");
				htfu.doStart(openFileInput("temp.jpg"), name + ".jpg");
			} catch (Exception e) {
				// null tells onPostExecute that the upload failed, and picture then keeps its
				// earlier value.
				return null;
			}
			return name;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(New_Post.this, "Unable to submit image to the server!", Toast.LENGTH_LONG).show();
			} else {
				picture = result;
				Toast.makeText(New_Post.this, "Picture attached!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// posts the text with the credentials the other calls send, then hands the result back
	private class post_sender extends AsyncTask<String, Void, String> {
		private String the_subject, the_body;

		@Override
		protected void onPreExecute() {
			// The fields are read here, on the UI thread, because doInBackground runs off it and
			// must not touch the views.
			the_subject = subject.getText().toString();
			the_body = body.getText().toString();
		}

		@Override
		protected String doInBackground(String... args) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server_address + "/new_app_resources/submit_post.php");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("post_type", Integer.toString(post_type)));
				nameValuePairs.add(new BasicNameValuePair("parent", parent));
				nameValuePairs.add(new BasicNameValuePair("category", category));
				nameValuePairs.add(new BasicNameValuePair("sub", subforum_id));
				nameValuePairs.add(new BasicNameValuePair("subject", the_subject));
				nameValuePairs.add(new BasicNameValuePair("post", the_body));
				nameValuePairs.add(new BasicNameValuePair("picture", picture));
				nameValuePairs.add(new BasicNameValuePair("id", user_id));
				nameValuePairs.add(new BasicNameValuePair("pw", password));
				nameValuePairs.add(new BasicNameValuePair("d", device_id));
				nameValuePairs.add(new BasicNameValuePair("m", mac_address));
				// UTF-8 form encoding keeps non-ASCII text in the subject and body intact.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				// The trimmed reply body is returned, so an empty reply means success with no
				// message to show.
				return EntityUtils.toString(response.getEntity()).trim();
			} catch (Exception e) {
				// null is kept apart from an empty reply: it means the request itself failed.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(New_Post.this, "There was a problem submitting your post.  Please try again later.", Toast.LENGTH_LONG).show();
				return;
			}
			// A non-empty reply is shown as a toast, but it still counts as success below.
			if (result.length() > 0) {
				Toast.makeText(New_Post.this, result, Toast.LENGTH_LONG).show();
			}
			// RESULT_OK is set for every reply that could be read, whatever its text.
			setResult(RESULT_OK);
			finish();
		}
	}
}
