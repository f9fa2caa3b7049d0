/*
 * Shows a social feed of user statuses, with a box for posting a new status and buttons for walls
 * and the following list. onCreate reads credentials and the background colour from "prefs", draws
 * the cached feed from social_list at once, then starts a background fetch that also gets the
 * follower count. A changed feed line replaces both the cache and the view; an unchanged one
 * leaves the cached view in place. Posting goes through FormPost and reloads the feed on success.
 * Tapping a status or My Wall opens Threads_View for that user.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Social extends Activity {
	
	private String server_address;
	private String userid;
	private AsyncTask<String, Void, String> status_fetcher;
	private String password;
	private LinearLayout main_layout;
	private EditText new_status;
	private String device_id;
	private String mac_address;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social);
		
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		
		int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
		int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
		int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
		
		// The last feed reply is cached so the screen shows something before the network answers.
		// "n/a" means nothing is cached, and a cache that fails to parse is ignored.
		String cached_social = app_preferences.getString("social_list", "n/a");
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.main_forum_wrapper);
		wrapper.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));
		
		main_layout = (LinearLayout) findViewById(R.id.main_status_layout);
		
		Button update_status_button = (Button) findViewById(R.id.social_submit_status);
		Button mywall = (Button) findViewById(R.id.social_my_wall);
		
		new_status = (EditText) findViewById(R.id.social_status);
		
		mywall.setOnClickListener(load_wall);
		update_status_button.setOnClickListener(update_status);
		
		if (cached_social.contentEquals("n/a") == false) {
			try { 
				JSONArray ja = new JSONArray(cached_social);
	    		parse_out_statuses(ja);
			}
			catch (Exception e) { 
				;
			}
		}
		
		load_statuses();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		load_statuses();
	}
	
	private void load_statuses() {
		status_fetcher = new download_statuses();
		status_fetcher.execute();
		
		// Clearing the input here also empties it after a successful post, because that path ends
		// in load_statuses.
		new_status.setText("");
	}
	
	private void parse_out_statuses(JSONArray ja) {
		
		// The list is rebuilt from scratch on each call, so drawing the cache and then fresh data
		// never duplicates entries.
		main_layout.removeAllViews();
		JSONObject jo;
		
		try {
			if (ja.length() == 0) {
				TextView tvError = new TextView(this);
				tvError.setText("There were no posts found in this thread :( Try refreshing.");
				main_layout.addView(tvError);
			}
			
			// Each entry must have all six keys. A missing key throws, and the catch below appends
			// an error line after the statuses already added.
			for (int i = 0; i < ja.length(); i++) {
				jo = (JSONObject) ja.get(i);
				StatusX st = new StatusX(this);
				st.status_author = jo.getString("username");
				st.status_author_id = jo.getString("idusers");
				st.status_avatar = jo.getString("thumbnail");
				st.status_body = jo.getString("status");
				st.status_color = jo.getString("color");
				st.status_timestamp = jo.getString("last_mnt_date_time");
				st.setup_post();
				// The profile listener casts its view to StatusX, which holds because it is
				// attached only to these entries.
				st.setOnClickListener(load_profile);
				
				main_layout.addView(st);
			}
		}
		catch (Exception e) {
			TextView tvError = new TextView(this);
			tvError.setText("Unable to connect to server!  Check the server address in Settings.");
			main_layout.addView(tvError);
			e.printStackTrace();
		}
	}
	
	private class download_statuses extends AsyncTask<String, Void, String> {
		
		private BufferedReader in;
		private BufferedReader in2;
		
		@Override
		protected String doInBackground(String... params) {
			String status = "fail";
			try {
				// Only the password is URL-encoded; the user id goes into the query as stored. The
				// result is "pass" only when both requests have returned their readers.
				URL url = new URL(server_address + "/new_app_resources/fetch_statuses.php?sub=2000&id=" + userid + "&pw=" + URLEncoder.encode(password, "UTF-8"));
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				
				URL followercount = new URL(server_address + "/new_app_resources/follower_count.php?sub=2000&id=" + userid);
				URLConnection conn2 = followercount.openConnection();
				in2 = ReplyReader.read(conn2);
				
				status = "pass";
			}
			catch (Exception e) {
				;
			}
			return status;
		}
		
		protected void onPostExecute(String result) {
			// On failure an error line is appended below whatever is already shown, so a cached
			// feed stays visible.
			if (result.contentEquals("fail")) {
				TextView tvError = new TextView(Social.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			}
			else {
				try {
					Button follower_button = (Button) findViewById(R.id.social_view_following);
					follower_button.setOnClickListener(load_following);
					// The first line of the follower reply is used as the count. If it is missing
					// or unreadable, the button keeps its layout label, though its click listener
					// is already set.
					follower_button.setText("Following " + in2.readLine().trim() + " Users");
				}
				catch (Exception e) {
					;
				}
				
				String inputLine;
				JSONArray ja;
				try {
					while ((inputLine = in.readLine()) != null) {	
						SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
						String cached_social = app_preferences.getString("social_list", "n/a");
						// A line is used only if it starts with "[" and differs from the cache.
						// For example, a reply identical to the cached feed hits break, and the
						// view drawn from the cache in onCreate is left as it is.
						if (cached_social.contentEquals(inputLine) == false && inputLine.startsWith("[")) {
							SharedPreferences.Editor editor = app_preferences.edit();
							editor.putString("social_list", inputLine);
							editor.commit();
					    	
							ja = new JSONArray(inputLine);
				    		parse_out_statuses(ja);
						}
						else {
							break;
						}
					}
				}
				catch (Exception e) {
					TextView tvError = new TextView(Social.this);
					tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
					e.printStackTrace();
				}
			}
		}
	}
	
	private View.OnClickListener update_status = new View.OnClickListener() {
		public void onClick(final View v) {
			String comment = new_status.getText().toString().trim();
		
			// Text that is empty after trimming sends nothing.
			if (comment.length() != 0) {
				// post in the background, then reload on the UI thread; the button waits for it
				v.setEnabled(false);
				new FormPost(server_address + "/new_app_resources/update_status.php") {
					protected void onPostExecute(Exception e) {
						v.setEnabled(true);
						if (e == null) {
							load_statuses();
						} else {
							TextView tvError = new TextView(Social.this);
							tvError.setText(e.toString());
							main_layout.addView(tvError);
						}
					}
				}.field("comment", comment).field("sub", "2000").field("id", userid)
						.field("pw", password).field("d", device_id).field("m", mac_address).execute();
			}
		}
	};
	
	private View.OnClickListener load_wall = new View.OnClickListener() {
		public void onClick(View v) {
			// My Wall opens Threads_View with the logged-in user's id as the category and subforum
			// 1000, the same extras load_profile sends for another user.
			Intent myIntent = new Intent(Social.this, Threads_View.class);
			Bundle bundle = new Bundle();
			
			bundle.putString("category_name", "My Wall");
			bundle.putString("category_id", userid);
			bundle.putString("subforum_id", "1000");
			bundle.putString("background", "n/a");
			bundle.putString("threads", "0");
			
			myIntent.putExtras(bundle);
			Social.this.startActivity(myIntent);
		}
	};
	
	private View.OnClickListener load_following = new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent(Social.this, Following.class);
			Social.this.startActivity(myIntent);
		}
	};
	
	private View.OnClickListener load_profile = new View.OnClickListener() {
		public void onClick(View v) {
			StatusX sender = (StatusX) v;
			Intent myIntent = new Intent(Social.this, Threads_View.class);
			Bundle bundle = new Bundle();
			
			// The wall title is built from the author's name: an author named x gives "x's Wall".
			bundle.putString("category_name", sender.status_author + "'s Wall");
			bundle.putString("category_id", sender.status_author_id);
			bundle.putString("subforum_id", "1000");
			bundle.putString("threads", "0");
			bundle.putString("background", "n/a");
			
			myIntent.putExtras(bundle);
			Social.this.startActivity(myIntent);
		}
	};

}
