/*
 * Shows the category list of one subforum, drawing a cached copy from preferences first and then
 * refreshing it from the server. onCreate reads the subforum id from the launching intent and
 * renders any cached JSON stored under "s" plus that id through parse_out_categories. It then
 * starts download_categories, whose result both replaces the screen and rewrites that cache. Each
 * Category view opens Threads_View on tap and, for logged-in users, offers a context menu whose
 * favorite item sends an add_favorite request for the long-pressed category. Gestures from a raw
 * gesture library can reload the list, log out or close the screen.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categories extends Activity {
	private String server_address;
	private String background;
	private String subforum_id;
	private String userid;
	private AsyncTask<String, Void, String> category_fetcher;
	private String password;
	private String mac_address;
	private String device_id;
	private LinearLayout main_layout;
	private Category clicked_category;
	private GestureOverlayView gestures;
	private GestureLibrary gLib;
	/**
	 * Log tag for the warning written when the gesture library fails to load.
	 */
	private static final String TAG = "com.example.android.gesture";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);

		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		// Gestures stay on unless the stored value is exactly "N".
		String use_gestures = app_preferences.getString("gestures", "Y");
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		
        int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
        int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
        int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
		
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.main_forum_wrapper);
		wrapper.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));
		
		//grab the subforum_id and background
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras; Categories_View supplies subforum_id and
		// background.
		subforum_id = bundle.getString("subforum_id");
		background = bundle.getString("background");
		
		//check the phone disk to see if we have a cached version
		String cached_categories = app_preferences.getString("s" + subforum_id, "n/a");
		
		// Gestures
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// If the library fails to load, finish() only requests that the activity close, and the
		// rest of onCreate still runs.
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
		}    	

		main_layout = (LinearLayout) findViewById(R.id.layoutMain);
		
		gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		
		if (use_gestures.contentEquals("N"))
			gestures.setEnabled(false);
		
		// Cached JSON is shown at once; a parse error is ignored and the screen stays empty until
		// the download finishes.
		if (cached_categories.contentEquals("n/a")==false){
			try {				
		 		JSONArray ja = new JSONArray(cached_categories);			
		 		parse_out_categories(ja);
		 	} catch (Exception e) {
			}
		}
		
		// The download always runs, even when a cached list was shown.
		load_categories();
	}
	
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
		public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			// Only the top prediction counts, and only when its score is above 1.0.
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				if (prediction.score > 1.0) {
					// The three name checks are separate ifs, so a name containing more than one
					// keyword triggers each matching action.
					if (prediction.name.contains("reload")){
				    	// Clearing the screen before the fetch is why download_categories
				    	// re-renders a reply that equals the cache.
				    	main_layout.removeAllViews();
				    	TextView tvError = new TextView(Categories.this);
	    				tvError.setText("Loading, please wait...");
	    				main_layout.addView(tvError);
	    				load_categories();
					}
					if (prediction.name.contains("logout")) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(Categories.this);
				        builder.setTitle("Logout");
				        builder.setCancelable(true);
				        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
							// Logging out resets all four login keys to "0", the value that
							// onCreateContextMenu and Categories_View read as logged out.
							SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("logged_userid", "0");
							editor.putString("logged_password", "0");
							editor.putString("logged_userlevel", "0");
							editor.putString("logged_modpower", "0");
							editor.commit();
	
							// getParent() is the hosting tab activity. Finishing it and starting
							// its own intent rebuilds the tabs, which now include Login because
							// userid is "0".
							getParent().finish();
							getParent().startActivity(getParent().getIntent());
				            }
				        });

				        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            }
				        });
				        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						});
				        builder.setMessage("Are you sure you want to log out?");
				    	AlertDialog update_alert = builder.create();
				    	update_alert.show();
					}
					if (prediction.name.contains("prev")){
						finish();
					}
				}
			}
		}
	};
	
	//This function will be our click listener and send us to the category we want to browse
    private View.OnClickListener load_category = new View.OnClickListener() {
    	public void onClick(View v) {
			// Only Category views from parse_out_categories get this listener, so the cast holds.
			Category sender = (Category) v;
    		Intent myIntent = new Intent(Categories.this, Threads_View.class);
    		Bundle bundle = new Bundle();
    		bundle.putString("category_name", sender.category_name);
    		bundle.putString("category_id", sender.category_id);
    		bundle.putString("subforum_id", sender.subforum_id);
    		bundle.putString("threads", sender.thread_count);
    		// The background comes from this activity's intent, not from the category.
    		bundle.putString("background", background);
    		
    		myIntent.putExtras(bundle);
            startActivity(myIntent);
    	}
    };
	
    private void load_categories(){
    	category_fetcher = new download_categories();
    	category_fetcher.execute();
    }
    
    private void parse_out_categories(JSONArray ja){
    	// The layout is cleared first so the cached and downloaded lists never stack.
    	main_layout.removeAllViews();
    	
    	try {				
	 		// An empty array shows the message and adds no views.
	 		if (ja.length()==0){
 				TextView tvError = new TextView(Categories.this);
 				tvError.setText("There were no forums found on this server :(");
 				main_layout.addView(tvError);
 			}
	 		
	 		for(int i=0; i<ja.length();i++){
    			JSONObject jo = (JSONObject) ja.get(i);
    			
    			Category ca = new Category(Categories.this);
    			// A missing key throws JSONException, which is caught below and stops parsing;
    			// categories already added stay on screen.
    			ca.category_name = jo.getString("category_name");
    			ca.subforum_id = subforum_id;
    			ca.category_id = jo.getString("idcategories");
    			ca.category_lastupdate = jo.getString("last_update");
    			ca.category_lastthread = jo.getString("subject");
    			ca.thread_count = jo.getString("threads");
    			ca.setup_category();
    			ca.setOnClickListener(load_category);
    			// Registering each view lets a long press reach onCreateContextMenu.
    			registerForContextMenu(ca);
    			
    			main_layout.addView(ca);
	 		}
	 	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		String userid = app_preferences.getString("logged_userid", "0");
		// Without a login no items are inflated, so a long press shows no menu; clicked_category
		// is set only in this branch.
		if (userid.contentEquals("0")==false){
		    clicked_category = (Category) v;
		    super.onCreateContextMenu(menu, v, menuInfo);
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.categories_context, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.categories_favorite:
	            add_favorite();
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}

	//this class downloads the categories from the server
	// THREADED
	private class download_categories extends AsyncTask<String, Void, String> {
		/**
		 * Passes the reply stream from doInBackground to onPostExecute.
		 */
		private BufferedReader reader;
		@Override
		protected String doInBackground(String... params) {
			String status = "fail";
			
			try {
				//open a stream from the URL
				String URLtoLoad = server_address + "/app_resource.php?rt=5&s=" + subforum_id;
				URL url = new URL(URLtoLoad);
				URLConnection connection = url.openConnection();
				reader = ReplyReader.read(connection);
				// "pass" is reached only if opening the reply did not throw.
				status = "pass";
			} catch (Exception e) {
			}
			return status;
		}

		//access GUI elements here (UI Thread)
		protected void onPostExecute(String result) {		
			// On failure the error is appended below whatever cached list is shown.
			if (result.contentEquals("fail")){	
				TextView tvError = new TextView(Categories.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			} else {
			
				try {
					//load the categories as a JSON array that we can parse
					while(true){
						// Each line is handled in turn until the stream ends, a line matches the
						// cache, or a line does not start with "[".
						String line = reader.readLine();
						
						if (line == null)
							break;
						
						JSONArray ja;
						
						//check the preferences to see if we have the same version
						//if we do, show the cached categories and stop
						SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
						// The cache is read again for every line, so a line saved from an earlier
						// line of the same reply is also compared.
						String cached_categories = app_preferences.getString("s" + subforum_id, "n/a");
						//(a reload has cleared the screen)
						if (cached_categories.contentEquals(line)) {
							// The matching line is rendered again rather than skipped, because a
							// reload gesture may have cleared the screen.
							parse_out_categories(new JSONArray(line));
							break;
						}
						
						//make sure we're parsing a forum list
						if (line.startsWith("[")==false)
							break;
						
						//re-save them into the application preferences
						SharedPreferences.Editor editor = app_preferences.edit();
						// The cache is written before parsing, so a line that starts with "[" but
						// fails to parse is still saved, and the catch block shows the error.
						editor.putString("s" + subforum_id, line);
						editor.commit();
						
				 		ja = new JSONArray(line);
	
						parse_out_categories(ja);
					}
				} catch (Exception e) {
					TextView tvError = new TextView(Categories.this);
					tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
				    e.printStackTrace();
				}
			}
		}     
	}
	
	private void add_favorite(){
		// Copied to a final local so the request uses the category long-pressed now, even if
		// clicked_category changes before the address is built.
		final Category added = clicked_category;
		//add in the background, then tell the user on the UI thread
		new ServerRequest() {
			// The URL carries the category's subforum and category ids, the stored user id, the
			// device id and the MAC address; only the password is URL-encoded.
			protected URL address() throws Exception {
				//the address of the request
				String URLtoLoad = server_address + "/new_app_resources/add_favorite.php?sub=" + added.subforum_id + 
					"&id=" + userid + "&cat=" + added.category_id + "&d=" + device_id + "&m=" + mac_address + "&pw=" + URLEncoder.encode(password, "UTF-8");
				return new URL(URLtoLoad);
			}

			protected void onPostExecute(String result) {
				// Any result other than "fail" counts as success.
				if (result.contentEquals("fail")) {
					Toast.makeText(Categories.this, "Unable to add favorite!", Toast.LENGTH_LONG).show();
					return;
				}
		    	Toast toast = Toast.makeText(Categories.this, "Added to favorites!", Toast.LENGTH_SHORT);
		    	toast.show();
			}
		}.execute();
	}
  
}
