/*
 * Builds an admin screen that searches users on the server and bans a chosen one after a
 * confirmation dialog, plus a button that opens a fixed admin-only thread room. onCreate loads the
 * server address and login values from the "prefs" store into fields that the search task and the
 * ban request later put into their URLs. A search click starts a fresh download_users task, whose
 * onPostExecute fills main_layout with User views. Tapping one of those views sets selected_user
 * and opens choose_box, and tapping the dialog text runs execute_ban against that same
 * selected_user.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Administration extends Activity {
	
	/**
	 * Base URL for every request here; it falls back to the server_location string resource when
	 * no preference is stored.
	 */
	private String server_address;
	private String userid;
	private String password;
	private AsyncTask<String, Void, String> user_fetcher;
	private LinearLayout main_layout;
	private Dialog choose_box;
	private User selected_user;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_room);
		
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		// "0" is the default for the logged-in id and password when nobody has logged in; both
		// values later go into the ban URL.
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		String userlevel = app_preferences.getString("logged_userlevel", "0");
		
        // Each colour channel is stored as a string and parsed here, so a non-numeric stored value
        // makes parseInt throw NumberFormatException and onCreate stops.
        int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
        int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
        int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.main_forum_wrapper);
		// An alpha of 180 out of 255 leaves the background partly see-through.
		wrapper.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));
		
		Button admin_room = (Button) findViewById(R.id.admins_admin_only);
		admin_room.setOnClickListener(launch_admin_room);
		
		// Only the levels "A" and "D" keep this button enabled; any other value, including the
		// default "0" for a logged-out user, disables it below.
		Button search_button = (Button) findViewById(R.id.search_users_submit);
		search_button.setOnClickListener(submit_query);
		
		//don't let users access the button!
		if (userlevel.contentEquals("A")==false && userlevel.contentEquals("D")==false)
			search_button.setEnabled(false);
		
		// Search results and error messages are both added to this container.
		main_layout = (LinearLayout) findViewById(R.id.admin_main_layout);
	}
	
	//this class searches the users on the server
	// THREADED
	private class download_users extends AsyncTask<String, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute, so the reply stream passes from the
		 * worker thread to the UI thread through this field.
		 */
		private BufferedReader reader;

		@Override
		protected String doInBackground(String... params) {
			EditText the_query = (EditText) findViewById(R.id.admin_search_query);
			// The query is trimmed and each remaining space is replaced by "333" before URL
			// encoding; an empty field still sends a request with an empty id.
			String query_text = the_query.getText().toString().trim().replace(" ", "333");
			// Stays "fail" if building the URL or opening the reply throws; only reaching the end
			// of the try block sets "pass".
			String status = "fail";
			
			try {
				//open a stream from the URL
				String URLtoLoad = server_address + "/new_app_resources/search_users.php?sub=2000&id=" + URLEncoder.encode(query_text, "UTF-8");
				URL url = new URL(URLtoLoad);
				URLConnection connection = url.openConnection();
				reader = ReplyReader.read(connection);
				status = "pass";
			} catch (Exception e) {
			}
			return status;
		}

		//access GUI elements here (UI Thread)
		protected void onPostExecute(String result) {		
			// On failure the error text is appended without clearing, so earlier results stay
			// above it.
			if (result.contentEquals("fail")){
				TextView tvError = new TextView(Administration.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			} else {
	
				// Old results are cleared only after the connection succeeded.
				main_layout.removeAllViews();
				
				try {
					//load the users as a JSON array that we can parse
					while(true){
						// Each reply line is parsed as its own JSON array, so a reply of several
						// lines adds the users of every line in order.
						String line = reader.readLine();
						
						if (line==null)
							break;
						
						JSONArray json_array = new JSONArray(line);
	
						if (json_array.length()==0){
							TextView tvError = new TextView(Administration.this);
							tvError.setText("There were no categories found in this forum :( Try refreshing.");
							main_layout.addView(tvError);
						}
						
						//create User objects and add them to our main_layout
						for (int i=0; i<json_array.length(); i++){
							
							// Each object must carry thumbnail, color, idusers and username; a
							// missing key throws JSONException, which ends the loop and leaves the
							// users added so far followed by the error text.
							JSONObject json_object = (JSONObject) json_array.get(i);
							User user = new User(Administration.this);
							
							user.user_avatar = json_object.getString("thumbnail");
							user.user_color = json_object.getString("color");
							user.user_id = json_object.getString("idusers");
							user.user_name = json_object.getString("username");
							// setup_user runs after all four fields are filled, so the view is
							// built from them.
							user.setup_user();
			    			user.setOnClickListener(launch_banner);
							
			    			main_layout.addView(user);
						}
					}
				} catch (Exception e) {
					TextView tvError = new TextView(Administration.this);
					tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
				    e.printStackTrace();
				}
			}
		}     
	}
	
    //When we click on a user...
    private View.OnClickListener launch_banner = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Kept in a field because the confirm listener, not this one, sends the ban and reads
    		// the user from here.
    		selected_user = (User) v;
    		
    		//ask for confirmation before banning
    		choose_box = new Dialog(Administration.this);
    		choose_box.setTitle("WARNING!");
    		choose_box.show();
    		
    		LinearLayout dialog_layout = new LinearLayout(Administration.this);
    		dialog_layout.setPadding(4, 4, 4, 4);
    		choose_box.setContentView(dialog_layout);
    		dialog_layout.setOrientation(LinearLayout.VERTICAL);
    		
    			TextView outputter = new TextView(Administration.this);
    			outputter.setText("WARNING!  You are about to ban " + selected_user.user_name + 
    					" for a period of 72 hours.  This cannot be undone.  To confirm, " +
    					"tap anywhere on this message.  Otherwise, press 'back' now.");
    			outputter.setTextSize(24);
    			outputter.setTextColor(Color.RED);
    			outputter.setPadding(0, 0, 0, 2);
    			// Only tapping the warning text confirms the ban; pressing back closes the dialog
    			// and sends nothing.
    			outputter.setOnClickListener(execute_ban);
    			dialog_layout.addView(outputter);
    	}
    };
    
    private View.OnClickListener execute_ban = new View.OnClickListener() {
    	public void onClick(View v) {
    		// The dialog is dismissed before the request is created, so it does not stay up while
    		// the ban runs.
    		choose_box.dismiss();
    		//ban the user in the background
    		new ServerRequest() {
    			// Builds the ban URL from the selected user's id and the admin's stored id and
    			// password; only the password is URL-encoded.
    			protected URL address() throws Exception {
    				//the address of the request
    				String URLtoLoad = server_address + "/new_app_resources/ban_user.php?sub=2000&banned=" + 
    					selected_user.user_id + "&id=" + userid + "&pw=" + URLEncoder.encode(password, "UTF-8");
    				return new URL(URLtoLoad);
    			}

    			protected void onPostExecute(String result) {
    				// Any result other than "fail" is reported as a successful ban.
    				if (result.contentEquals("fail")) {
    					Toast toast = Toast.makeText(Administration.this, "Unable to ban user!", Toast.LENGTH_LONG);
    					toast.show();
    					return;
    				}
    				
    				Toast toast = Toast.makeText(Administration.this, "BANNED!", Toast.LENGTH_SHORT);
    				toast.show();
    			}
    		}.execute();
    	}
    };
    
	//launch the admin_only room
    private View.OnClickListener launch_admin_room = new View.OnClickListener() {
    	public void onClick(View v) {
    		//open the admin's only room
    		Intent myIntent = new Intent(Administration.this, Threads_View.class);
    		
    		// Opens Threads_View with fixed category and subforum ids instead of values taken from
    		// a Category view; "threads" and "background" fill the other keys that Categories also
    		// passes.
    		Bundle bundle = new Bundle();
    		bundle.putString("category_name", "Admins Only");
    		bundle.putString("category_id", "960");
    		bundle.putString("subforum_id", "999");
    		bundle.putString("threads", "0");
    		bundle.putString("background", "n/a");
    		
    		myIntent.putExtras(bundle);
            startActivity(myIntent);
    	}
    };
    
    private View.OnClickListener submit_query = new View.OnClickListener() {
    	public void onClick(View v) {   		
    		// An AsyncTask instance can run only once, so each search click creates a new task and
    		// user_fetcher holds the latest one.
    		user_fetcher = new download_users();
        	user_fetcher.execute();
    	}
    };
}
