/*
 * Lets a logged-in user edit their profile text and upload a profile picture. onCreate reads the
 * login and device values from the "prefs" preferences and closes at once when no user is stored.
 * Otherwise it binds the widgets and starts a background fetch that fills the form and then
 * enables the submit button. Submitting posts the form with the stored credentials and closes the
 * activity. The picture path runs from a camera/gallery dialog to onActivityResult, which writes a
 * private temp.jpg named in upload_pic for upload_image to send.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Edit_Profile extends Activity {
	private String user_id;
	private String device_id;
	private String mac_address;
	private String password;
	private TextView title;
	private EditText tagline;
	private EditText location;
	private DatePicker birthdate;
	private EditText about;
	private RadioButton male;
	private RadioButton female;
	private String server_address;
	private Button clicker;
	private AsyncTask<String, Void, String> poster;
	private Dialog caption_box;
	private AsyncTask<String, Void, String> pic_sender;
	/**
	 * Holds the name of a file in the app's private storage for openFileInput; in the gallery
	 * branch it briefly holds the picked file's path first.
	 */
	private String upload_pic;
	private Button profile_pic;

	/**
	 * The two request codes tell onActivityResult which picker answered, so they must differ.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int GALLERY_PIC_REQUEST = 1338;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// do the creation work
		super.onCreate(savedInstanceState);
		// get user info
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address",
				getString(R.string.server_location));
		// The default "0" marks "no logged-in user" and is what the check below looks for.
		user_id = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		// user logged in?  if not, kick them out
		if (user_id.contentEquals("0")) {
			// The return stops onCreate after finish(), so no layout is inflated and no fetch is
			// started.
			finish();
			return;
		}
		// display the option form
		setContentView(R.layout.update_profile);
		// setup references to other elements
		setup_references();
		// populate the changable options
		populate_fields();
	}

	/**
	 * Must run after setContentView, since findViewById searches the inflated layout;
	 * populate_fields and both tasks use these fields.
	 */
	public void setup_references() {
		tagline = (EditText) findViewById(R.id.edit_profile_tagline);
		location = (EditText) findViewById(R.id.edit_profile_location);
		about = (EditText) findViewById(R.id.edit_profile_about);
		clicker = (Button) findViewById(R.id.edit_profile_submit);
		clicker.setOnClickListener(submit_this);
		profile_pic = (Button) findViewById(R.id.set_avatar);
		profile_pic.setOnClickListener(submission_options);
		title = (TextView) findViewById(R.id.edit_profile_username);
		birthdate = (DatePicker) findViewById(R.id.edit_profile_birthday);
		male = (RadioButton) findViewById(R.id.edit_profile_male);
		female = (RadioButton) findViewById(R.id.edit_profile_female);
	}

	// display the submit picture menu
	private OnClickListener submission_options = new OnClickListener() {

		public void onClick(View v) {
			// Stored in a field so onActivityResult can dismiss it once a picker returns.
			caption_box = new Dialog(Edit_Profile.this);
			caption_box.setTitle("Submit Picture");
			caption_box.show();

			Button camera = new Button(Edit_Profile.this);
			camera.setText("From Camera");
			camera.setOnClickListener(load_submission);
			Button gallery = new Button(Edit_Profile.this);
			gallery.setText("From Gallery");
			gallery.setOnClickListener(load_gallery);
			LinearLayout box_layout = new LinearLayout(Edit_Profile.this);
			box_layout.setOrientation(LinearLayout.VERTICAL);

			box_layout.addView(camera);
			box_layout.addView(gallery);
			caption_box.setContentView(box_layout);
		}
	};

	// open up the image capture tool
	private OnClickListener load_submission = new OnClickListener() {
		public void onClick(View arg0) {

			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The photo comes back through onActivityResult under CAMERA_PIC_REQUEST.
			startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
		}
	};

	// load a picture from the gallery
	private OnClickListener load_gallery = new OnClickListener() {
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					GALLERY_PIC_REQUEST);
		}
	};

	// finalize the picture selection
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// dismiss the dialog box that called this
		try {
			// Any exception from the dismiss is swallowed so that the result is still handled.
			caption_box.dismiss();
		} catch (Exception e) {
		}

		// camera picture
		if (requestCode == CAMERA_PIC_REQUEST) {
			try {
				// save to temporary storage space;
				Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
				FileOutputStream out = openFileOutput("temp.jpg", MODE_PRIVATE);
				thumbnail.compress(Bitmap.CompressFormat.JPEG,
						100, out);
				out.close();
				// Set only after the file is written and closed, so the upload reads a complete
				// file.
				upload_pic = "temp.jpg";
			} catch (Exception e) {
				Toast toast = Toast.makeText(Edit_Profile.this,
						"Error loading image!", Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		} else if (requestCode == GALLERY_PIC_REQUEST) { // gallery pic
			try {
				// save to temporary storage space;
				Uri currImageURI = data.getData();

				// Asks the media provider for the DATA column, which gives a file path that
				// BitmapFactory.decodeFile can read.
				String[] proj = { MediaStore.Images.Media.DATA };

				@SuppressWarnings("deprecation")
				Cursor cursor = managedQuery(currImageURI, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();

				upload_pic = cursor.getString(column_index);

				Bitmap thumbnail = BitmapFactory
						.decodeFile(upload_pic);

				FileOutputStream out = openFileOutput("temp.jpg", MODE_PRIVATE);
				// Re-encoded at quality 40 into the same temp.jpg name used by the camera branch,
				// so the upload always reads one file.
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 40,
						out);
				out.close();
				upload_pic = "temp.jpg";
			} catch (Exception e) {
				Toast toast = Toast.makeText(Edit_Profile.this,
						"Error loading image!", Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		// Reached only when neither branch returned early after a failure.
		submitpic();
	}

	// upload the picture to the server
	private void submitpic() {
		// A new task is made for each upload because an AsyncTask instance can be executed only
		// once.
		pic_sender = new upload_image();
		pic_sender.execute();
	}

	// populate the fields with data from the server
	public void populate_fields() {
		// connect in the background, then fill in the fields on the UI thread;
		// submit waits for them
		clicker.setEnabled(false);
		// doInBackground returns the reader, or null on any failure; a null reader throws in
		// onPostExecute, and that exception closes the activity.
		new AsyncTask<String, Void, BufferedReader>() {
			protected BufferedReader doInBackground(String... params) {
				try {
					// get data
					URL url = new URL(
							server_address + "/new_app_resources/fetch_profile.php?sub=2000&id="
									+ user_id);
					URLConnection conn = url.openConnection();
					return ReplyReader.read(conn);
				} catch (Exception e) {
					return null;
				}
			}

			protected void onPostExecute(BufferedReader in) {
				try {
					String line;
					// Each line is parsed as a JSON array; if several objects arrive, the last
					// one's values stay in the fields.
					while ((line = in.readLine()) != null) {
						// set text on UI
						JSONArray ja = new JSONArray(line);
						// nothing returned, leave
						if (ja.length() == 0) {
							// finish() only schedules the close, so the code below still runs;
							// with an empty array the loop does nothing.
							finish();
						}
						// loop through and add elements to the page
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = (JSONObject) ja.get(i);
							tagline.setText(jo.getString("tagline"));
							title.setText(jo.getString("username"));
							about.setText(jo.getString("about"));
							location.setText(jo.getString("location"));
							// "0000-00-00" counts as unset and shows 1 January 1990, since
							// DatePicker months start at 0.
							if (jo.getString("birthday").contentEquals("0000-00-00")) {
								birthdate.updateDate(1990, 0, 1);
							} else {
								// For example, "1985-07-23" splits into 1985, 07 and 23 and
								// becomes updateDate(1985, 6, 23).
								String[] DOB = jo.getString("birthday").split("-");
								birthdate.updateDate(Integer.parseInt(DOB[0]),
										Integer.parseInt(DOB[1]) - 1,
										Integer.parseInt(DOB[2]));
							}
							// male or female?
							if (jo.getString("gender").contentEquals("M")) {
								male.setChecked(true);
							} else {
								female.setChecked(true);
							}
						}
					}
					// Submit is enabled only after the fill loop ends without an exception; an
					// exception closes the activity instead.
					clicker.setEnabled(true);
				} catch (Exception e) {
					finish();
				}
			}
		}.execute();
	}

	// upload text data to server
	private OnClickListener submit_this = new OnClickListener() {

		public void onClick(View v) {
			// tell user data is being submitted
			Toast toast = Toast.makeText(Edit_Profile.this,
					"Submitting...",
					Toast.LENGTH_SHORT);
			toast.show();

			// submit data
			poster = new data_poster();
			poster.execute();
		}
	};

	// submit data asyncronously
	private class data_poster extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			// resources to read back data from server
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server_address
					+ "/new_app_resources/edit_profile.php");
			String s = "There was a problem updating your profile.  Please try again later.  Sorry :/";
			try {
				// setup post data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("tagline",
						tagline.getText().toString().replace("'", "")));
				nameValuePairs.add(new BasicNameValuePair("location",
						location.getText().toString().replace("'", "")));
				nameValuePairs.add(new BasicNameValuePair("about",
						about.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("id", user_id));
				nameValuePairs.add(new BasicNameValuePair("sub",
						"2000"));
				if (male.isChecked()) {
					nameValuePairs.add(new BasicNameValuePair("gender", "M"));
				} else {
					nameValuePairs.add(new BasicNameValuePair("gender", "F"));
				}
				// Not zero-padded: for example, 3 July 1985 gives getMonth() 6 and is sent as
				// "1985-7-3".
				nameValuePairs.add(new BasicNameValuePair("birthday",
						Integer.toString(birthdate.getYear())
								+ "-"
								+ Integer.toString(birthdate.getMonth() + 1)
								+ "-"
								+ Integer.toString(birthdate.getDayOfMonth())));
				nameValuePairs.add(new BasicNameValuePair("d", device_id));
				nameValuePairs.add(new BasicNameValuePair("m", mac_address));
				nameValuePairs.add(new BasicNameValuePair("pw", password));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// submit post data; only an OK answer counts as updated
				if (httpclient.execute(httppost).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					s = "Profile updated!";
				}
			} catch (Exception e) {
			}
			return s;
		}

		// tell user the result and end activity
		@Override
		protected void onPostExecute(String result) {
			Toast toast = Toast.makeText(Edit_Profile.this, result,
					Toast.LENGTH_LONG);
			toast.show();

			// The activity closes whatever the outcome, after the toast is shown.
			finish();
		}
	}

	// submit image asyncronously
	private class upload_image extends AsyncTask<String, Void, String> {
		private Dialog error_box;
		@Override
		protected void onPreExecute() {
			// tell user the photo is being uploaded
			error_box = new Dialog(Edit_Profile.this);
			error_box.setTitle("Uploading...");
			error_box.show();

			TextView error_message = new TextView(Edit_Profile.this);
			error_message.setText("Uploading photo, please wait...");
			error_box.setContentView(error_message);
		}

		@Override
		protected String doInBackground(String... args) {
			// Returns the "success" literal, or the text of any exception thrown during the
			// upload.
			String s = "success";
			try {
				FileInputStream fis = openFileInput(upload_pic);

				HttpFileUploader htfu = new HttpFileUploader(
						"http://www.board-host.example/uploads/profile_upload.php?id="
								+ user_id, "noparamshere", upload_pic);
				// The file is sent under the name user id plus ".jpg", for example "42.jpg".
				htfu.doStart(fis, user_id + ".jpg");
				
			} catch (Exception e) {
				s = e.toString();
			}
			return s;
		}

		// close the progress dialog and show any error
		@Override
		protected void onPostExecute(String result) {
			try {
				error_box.dismiss();
			} catch (Exception e) {
				
			}

			// doInBackground returns this same "success" literal when nothing fails, so only an
			// exception text opens the error dialog.
			if (result != "success") {
				error_box = new Dialog(Edit_Profile.this);
				error_box.setTitle("Error");
				error_box.show();

				TextView error_message = new TextView(Edit_Profile.this);
				error_message.setText("Unable to submit image to the server:"
						+ result);
				error_box.setContentView(error_message);
			}
		}
	}
}
