/*
 * Shows the users the logged-in user follows, fetched from the server, and lets the user open a
 * followed user's wall, message them or stop following them. onCreate reads the server address and
 * user id from the "prefs" preferences, wires a reload gesture, then starts download_followers.
 * That task's onPostExecute turns each JSON object in the reply into a User view in main_layout.
 * Each User view is registered for a context menu; onCreateContextMenu stores the pressed view in
 * selected_item, which send_message and delete_user then read. delete_user sends its request
 * through a ServerRequest and reloads the list in its onPostExecute on either result.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Following extends Activity {

	private GestureLibrary gLib;
	private LinearLayout main_layout;
	private static final String TAG = "com.hascode.android.gesture";
	/**
	 * Read once in onCreate; both the fetch URL and the delete URL are built from it.
	 */
	private String server_address;
	private AsyncTask<String, Void, String> follower_fetcher;
	private String userid;
	/**
	 * The User last long-pressed, set by onCreateContextMenu before a menu item can be chosen, so
	 * the item handlers below know their target.
	 */
	private User selected_item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);

		// Get server address and logged in userid from application preferences
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address",
				getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");

		// Load the gestures library
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// If the raw gesture resource can't be loaded the activity is asked to finish, but the
		// rest of this method still runs in this call.
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
		}

		// Link the gestures listener
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);

		// Link the main linear layout where followed users will be listed
		main_layout = (LinearLayout) findViewById(R.id.layoutMain);

		// Fetch followed users from the server
		load_followers();
	}

	/**
	 * Builds a new task on each call because an AsyncTask instance can be executed only once; the
	 * field just holds the latest one.
	 */
	private void load_followers() {
		follower_fetcher = new download_followers();
		follower_fetcher.execute();
	}

	private OnGesturePerformedListener handleGestureListener = new OnGesturePerformedListener() {
		public void onGesturePerformed(GestureOverlayView vg, Gesture g) {
			ArrayList<Prediction> predictions = gLib.recognize(g);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// Only the best prediction is considered, and only when its score is above 1.0; a
				// gesture whose name contains "reload" refreshes the list, and any other gesture
				// is ignored.
				if (prediction.score > 1.0) {
					if (prediction.name.contains("reload")) {
						load_followers();
					}
				}
			}
		}
	};

	// -----------------------------------------------------------
	// --------------Connects to the server to download followed users----
	// -----------------------------------------------------------
	private class download_followers extends AsyncTask<String, Void, String> {
		private BufferedReader in;

		/**
		 * Opens the connection off the UI thread and hands the reader to onPostExecute through the
		 * field in; any exception leaves the result as "fail".
		 */
		protected String doInBackground(String... params) {
			String results = "fail";
			try {
				URL url = new URL(server_address
						+ "/new_app_resources/fetch_following.php?sub=2000&id=" + userid);
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				results = "pass";
			} catch (Exception e) {
			}

			return results;
		}

		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				TextView tvError = new TextView(Following.this);
				tvError
						.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			} else {
				// Cleared only after a successful connection, so a failed reload keeps the
				// previous rows and appends an error line below them.
				main_layout.removeAllViews();
				try {
					// Each reply line is parsed as its own JSON array, so a reply of several lines
					// adds the users from all of them, in order.
					while (true) {
						String inputLine = in.readLine();
						if (inputLine == null)
							break;
						JSONArray ja = new JSONArray(inputLine);
						// An empty array adds this notice, and the loop below then runs zero
						// times.
						if (ja.length() == 0) {
							TextView tvError = new TextView(Following.this);
							tvError
									.setText("There were no categories found in this forum :( Try refreshing.");
							main_layout.addView(tvError);
						}
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = (JSONObject) ja.get(i);
							// Each object must have thumbnail, color, idusers and username; a
							// missing key throws JSONException, which ends the loop in the catch
							// below while keeping the users already added.
							User us = new User(Following.this);
							us.user_avatar = jo.getString("thumbnail");
							us.user_color = jo.getString("color");
							us.user_id = jo.getString("idusers");
							us.user_name = jo.getString("username");
							us.setup_user();
							us.setOnClickListener(load_profile);
							registerForContextMenu(us);
							main_layout.addView(us);
						}
					}
				} catch (Exception e) {
					// Any read or parse error keeps the rows added so far and appends the
					// connection error text.
					TextView tvError = new TextView(Following.this);
					tvError
							.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens Threads_View as the clicked user's wall, passing the user id as category_id along with
	 * fixed subforum, thread and background values.
	 */
	private View.OnClickListener load_profile = new View.OnClickListener() {
		public void onClick(View v) {
			User sender = (User) v;
			Intent myIntent = new Intent(Following.this, Threads_View.class);
			Bundle bundle = new Bundle();
			bundle.putString("category_name", sender.user_name + "'s Wall");
			bundle.putString("category_id", sender.user_id);
			bundle.putString("subforum_id", "1000");
			bundle.putString("threads", "0");
			bundle.putString("background", "n/a");
			myIntent.putExtras(bundle);
			startActivity(myIntent);
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only User views are registered for this menu, so the cast holds; the view is remembered
		// for the item handlers.
		selected_item = (User) v;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.follow_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// True tells Android the item was handled; any other id falls through to the default
		// handling.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.follow_message:
			send_message();
			break;
		case R.id.follow_delete:
			delete_user();
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	private void send_message() {

		Intent myIntent = new Intent(this, Conversation.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", selected_item.user_id);
		bundle.putString("name", selected_item.user_name);
		myIntent.putExtras(bundle);
		startActivity(myIntent);

	}

	/**
	 * Re-reads the logged user id from preferences rather than using the field, then asks the
	 * server to remove followed_id from that user's follows.
	 */
	private void delete_user() {
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		String the_userid = app_preferences
				.getString("logged_userid", "0");

		// Copied into a local before the request starts, so a later long press can't change which
		// user is dropped.
		final String followed_id = selected_item.user_id;
		// delete in the background, then reload on the UI thread
		new ServerRequest() {
			protected URL address() throws Exception {
				return new URL(server_address
						+ "/new_app_resources/delete_follower.php?sub=2000&id="
						+ the_userid + "&fo=" + followed_id);
			}

			protected void onPostExecute(String result) {
				if (result.contentEquals("fail")) {
					Toast.makeText(Following.this, "Unable to stop following this user!", Toast.LENGTH_LONG).show();
				}
				// Reloads on success and on failure, so the list shows what the server holds
				// afterwards.
				load_followers();
			}
		}.execute();
	}
}
