/*
 * Lists the user's conversations from the server and lets the user open or delete one. onCreate
 * reads the server address, user id and password from the "prefs" preferences, tints the
 * background from stored colour values and sets up an optional reload gesture. It then starts
 * download_mail, and onResume starts it again. download_mail splits the reply into conversations
 * and fields, builds an InboxItem for each and places unread ones at the top. A long press stores
 * the item in selected_item for delete_conversation, which sends the delete through a
 * ServerRequest and then reloads.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Mail extends Activity {

	private GestureLibrary gLib;
	private LinearLayout main_layout;
	private static final String TAG = "com.hascode.android.gesture";
	private String server_address;
	private AsyncTask<String, Void, String> mail_fetcher;
	private String userid;
	private InboxItem selected_item;
	/**
	 * Sent URL-encoded with each fetch; "0" when none is stored.
	 */
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);

		// Get server address and logged in userid from application preferences
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address",
				getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");
		String use_gestures = app_preferences.getString("gestures", "Y");
		password = app_preferences.getString("logged_password", "0");
		
		// Load the gestures library
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
		}

		// Link the gestures listener
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);

		// Link the main linear layout where conversations will be listed
		main_layout = (LinearLayout) findViewById(R.id.layoutMain);
		
		// Each channel is stored as a string, falls back to the resource default, and is parsed to
		// an int; the background then uses alpha 180 of 255.
		int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
		int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
		int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
		
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.main_forum_wrapper);
		int alpha = 180;
		wrapper.setBackgroundColor(Color.argb(alpha, BGRed, BGGreen, BGBlue));
		
		// Only the exact value "N" turns gestures off; anything else, including the default "Y",
		// keeps them on.
		if (use_gestures.contentEquals("N")){
			gestures.setEnabled(false);
		}

		// Fetch mail from the server
		load_mail();
	}

	/**
	 * Also runs right after onCreate, so at start two fetches are in flight; each result clears
	 * the layout before filling it, so the list shows whichever finishes last.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		load_mail();
	}

	/**
	 * Builds a new task on each call because an AsyncTask can be executed only once.
	 */
	private void load_mail() {
		mail_fetcher = new download_mail();
		mail_fetcher.execute();
	}

	private OnGesturePerformedListener handleGestureListener = new OnGesturePerformedListener() {
		public void onGesturePerformed(GestureOverlayView vg, Gesture g) {
			ArrayList<Prediction> predictions = gLib.recognize(g);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// Only the top prediction counts, and only when its score is above 1.0 and its
				// name contains "reload".
				if (prediction.score > 1.0) {
					if (prediction.name.contains("reload")) {
						load_mail();
					}
				}
			}
		}
	};

	// -----------------------------------------------------------
	// --------------Connects to the server to download mail----
	// -----------------------------------------------------------
	private class download_mail extends AsyncTask<String, Void, String> {
		private BufferedReader in;

		/**
		 * The password is URL-encoded but the id is appended as stored; any exception, such as
		 * UnknownHostException, yields "fail" and leaves in unset.
		 */
		protected String doInBackground(String... params) {
			String results = "fail";
			try {
				URL url = new URL(server_address
						+ "/new_app_resources/fetch_mail.php?sub=2000&id="
						+ userid + "&pw=" + URLEncoder.encode(password, "UTF-8"));
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				results = "pass";
			} catch (Exception e) { //THROWS UnknownHostException
			}

			return results;
		}

		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				TextView tvError = new TextView(Mail.this);
				tvError
						.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			} else {
				// Cleared only after a successful connection, so a failed refresh keeps the old
				// rows and adds an error line.
				main_layout.removeAllViews();
				try {
					while (true) {
						String inputLine = in.readLine();
						if (inputLine == null)
							break;
						// Conversations are separated by "@@@" and their fields by "###", in the
						// order unread count, sender id, sender name, avatar, sender colour. For
						// example "2###17###name###n/a####00aa00" gives 2 unread from sender 17,
						// with the name shown in green.
						String[] conversations = inputLine.split("@@@");
						for (String conversation : conversations) {
							// A conversation with fewer than five fields throws
							// ArrayIndexOutOfBoundsException, which the catch below handles after
							// earlier rows were added; an empty line splits into one empty
							// conversation and ends here too.
							String[] fields = conversation.split("###");
							InboxItem ii = new InboxItem(Mail.this);
							ii.inbox_unread = fields[0];
							ii.inbox_avatar = fields[3];
							ii.inbox_sender = fields[2];
							ii.inbox_sender_color = fields[4];
							ii.sender_id = fields[1];
							ii.setOnClickListener(load_conversation);
							// Called after every field is set, because setup_inbox_item reads them
							// only once.
							ii.setup_inbox_item();
							registerForContextMenu(ii);
							// Read conversations are appended in reply order, while unread ones go
							// to index 0 and so sit above all read ones, the last unread first.
							// Unread A followed by unread B shows B, then A, then the read rows.
							if (ii.inbox_unread.contentEquals("0") == true) {
								main_layout.addView(ii);
							} else {
								main_layout.addView(ii, 0);
							}
						}
					}
				} catch (Exception e) {
					TextView tvError = new TextView(Mail.this);
					tvError
							.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens Conversation with the sender's id and name as extras.
	 */
	private View.OnClickListener load_conversation = new View.OnClickListener() {
		public void onClick(View v) {
			InboxItem sender = (InboxItem) v;
			Intent myIntent = new Intent(Mail.this, Conversation.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", sender.sender_id);
			bundle.putString("name", sender.inbox_sender);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only InboxItem views are registered for this menu, so the cast holds; the item is kept
		// for delete_conversation.
		selected_item = (InboxItem) v;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_mail, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.mail_delete:
			delete_conversation();
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Identifies the user to the server by id, URL-encoded password, device id and MAC address,
	 * all re-read from preferences, plus the sender whose conversation is removed.
	 */
	private void delete_conversation() {
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		String the_userid = app_preferences
				.getString("logged_userid", "0");
		String the_password = app_preferences.getString(
				"logged_password", "0");
		String the_deviceid = app_preferences
				.getString("android_id", "n/a");
		String the_macaddress = app_preferences.getString(
				"mac_address", "n/a");

		// Copied before the request starts, so a later long press can't change which conversation
		// is deleted.
		final String sender_id = selected_item.sender_id;
		// delete in the background, then reload on the UI thread
		new ServerRequest() {
			protected URL address() throws Exception {
				return new URL(server_address
						+ "/new_app_resources/delete_conversation.php?sub=2000&d=" + the_deviceid
						+ "&m=" + the_macaddress
						+ "&id=" + the_userid
						+ "&pw=" + URLEncoder.encode(the_password, "UTF-8")
						+ "&from=" + sender_id);
			}

			protected void onPostExecute(String result) {
				if (result.contentEquals("fail")) {
					Toast.makeText(Mail.this, "Unable to delete this conversation!", Toast.LENGTH_LONG).show();
				}
				// Reloads whether or not the delete worked, so the list matches the server.
				load_mail();
			}
		}.execute();
	}
	
}
