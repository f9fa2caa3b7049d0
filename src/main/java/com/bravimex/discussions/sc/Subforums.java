/*
 * Lists the server's forums under category headings, first drawing a list cached in preferences
 * and then fetching a fresh one in the background. The fetch task keeps its reader in a field, and
 * onPostExecute reads lines from it on the UI thread, caches new JSON arrays and rebuilds
 * main_layout through parse_out_forums. Tapping an entry opens Categories_View with that forum's
 * name and id, and recognized gestures reload, log out or close the screen. Background and accent
 * colors come from preferences, with resource strings as defaults.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subforums extends Activity {
	private GestureLibrary gLib;
	private static final String TAG = "com.hascode.android.gesture";
	private LinearLayout main_layout;
	
	private AsyncTask<String, Void, String> subforum_fetcher;
	
	private int AccentRed, AccentGreen, AccentBlue;
	private String server_address;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
		
		//Pull current settings
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		String use_gestures = app_preferences.getString("gestures", "Y");
		
		// Each color part is stored as a decimal string and parsed here; a non-numeric stored
		// value throws NumberFormatException out of onCreate.
		int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
	 	int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
	 	int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
	 	
	 	AccentRed = Integer.parseInt(app_preferences.getString("AccentRed", getString(R.string.AccentRed)));
		AccentGreen = Integer.parseInt(app_preferences.getString("AccentGreen", getString(R.string.AccentGreen)));
		AccentBlue = Integer.parseInt(app_preferences.getString("AccentBlue", getString(R.string.AccentBlue)));
	 	
	 	
		
		// "n/a" marks that no list has been cached yet.
		String cached_subforums = app_preferences.getString("subforum_list", "n/a");
		
		RelativeLayout wrapper = (RelativeLayout)findViewById(R.id.main_forum_wrapper);
		
		// Alpha 180 of 255 leaves the background about 70% opaque.
		wrapper.setBackgroundColor(Color.argb(180,BGRed, BGGreen, BGBlue));
		
		
		//Grab gesture data
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			
			finish();
		}
		
		main_layout = (LinearLayout) findViewById(R.id.layoutMain);
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		
		// Only the value "N" turns gestures off; any other value, including the default "Y", keeps
		// them on.
		if (use_gestures.contentEquals("N")) {
			gestures.setEnabled(false);
		}
		
		// Drawing the cached list first fills the screen at once; a malformed cache is ignored and
		// the fetch below still runs.
		if(cached_subforums.contentEquals("n/a") == false){
			try {
				JSONArray ja = new JSONArray(cached_subforums);
				parse_out_forums(ja);  
				
			} catch (Exception ex) {}
		}
		
		load_subforums();
		
		
		
	}
	
	private void load_subforums () {
		// Each call starts a new task, and the field keeps only the latest one.
		subforum_fetcher = new download_subforums().execute();     
		
	}
	
	private class download_subforums extends AsyncTask<String, Void, String> {

		

		/**
		 * Read whole in doInBackground, then parsed in onPostExecute, on the UI thread.
		 */
		private BufferedReader in;

		@Override
        protected String doInBackground(String... params) {
            
			// The result is only a flag: "pass" once the connection's reader is obtained, and
			// "fail" if building the URL, connecting or reading throws.
			String success = "fail";
			
			try {
				URL subforum_list = new URL(server_address + "/app_resource.php?rt=1");
			    URLConnection conn = subforum_list.openConnection();
			    conn.setUseCaches(true);
			    in = ReplyReader.read(conn);
			    // "pass" means the whole body was read. It is parsed later.
			    success = "pass";
			} catch (Exception ex) {}
		    
			
			
			return(success);
        }
		
		@Override
	    protected void onPostExecute(String result) {
			
			// On failure the message is appended below whatever is already shown, such as the
			// cached list.
			if (result.contentEquals("fail")) {
				TextView tvError = new TextView(Subforums.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			} else {
			
			    try {
			    	String line;
			    	// Each line is expected to be one JSON array. Reading stops at a line equal to
			    	// the cached list, which is drawn again. It also stops at a line that is not a
			    	// JSON array. Any other line is cached and then drawn.
			    	while ((line = in.readLine()) != null) {
			    		// Preferences are read again on each line, so a line cached in an earlier
			    		// pass is the one compared against. For example, if the server sends the
			    		// same array twice, the first copy is cached and drawn, and the second
			    		// matches the cache, is drawn again and ends the loop.
			    		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
			    		
                           
		                String cached_subforums = app_preferences.getString("subforum_list", "n/a");
		                  
		                    
		                
                           
		                if (cached_subforums.contentEquals(line)) {
		                        // a reload has cleared the screen, so draw it again
		                        parse_out_forums(new JSONArray(line));
				                break;
				         }
                            
		                if (line.startsWith("[")) {
		                          
		                      SharedPreferences.Editor editor = app_preferences.edit();
		                      editor.putString("subforum_list", line);
		                      editor.commit();
				      				      				      
		                } else {
				            break;
				      }

			    		// A line that starts with "[" but fails to parse throws here, after it has
			    		// been cached, and the catch below shows the exception text.
			    		JSONArray ja = new JSONArray(line);
                           
				    	parse_out_forums(ja);
			    	}

			    } catch (Exception ex) {
			    	TextView tvError = new TextView(Subforums.this);
					tvError.setText(ex.toString());
					main_layout.addView(tvError);
			    	ex.printStackTrace();
				}
			    
			}
			 	
	    }

	}
	
	private View.OnClickListener load_category = new View.OnClickListener() {
		public void onClick(View v) {

			// The cast holds because this listener is attached only to Subforum entries in
			// parse_out_forums.
			Subforum sender = (Subforum) v;


			Intent myIntent = new Intent(Subforums.this, Categories_View.class);
			Bundle bundle = new Bundle();
			bundle.putString("subforum_name", sender.subforum_name);
			bundle.putString("subforum_id", sender.subforum_id);
			// parse_out_forums never sets subforum_background, so this carries the field's
			// default.
			bundle.putString("background", sender.subforum_background);
			myIntent.putExtras(bundle);
			startActivity(myIntent);

		}
	};
	
	/**
	 * Rebuilds main_layout from a JSON array of objects with "category", "idsubforums" and "name".
	 * A heading is added whenever the category differs from the previous entry's, so entries
	 * should arrive grouped: categories A, A, B, A give headings A, B, A.
	 */
	private void parse_out_forums(JSONArray ja) {
        // refresh forum list view
		main_layout.removeAllViews();
        	        
        try { 
        	 String current_category = "n/a";
        	// An empty array still clears the list, and a message is shown in its place.
        	if (ja.length() == 0) {
        		TextView tvError = new TextView(Subforums.this);
				tvError.setText("There were no forums found on this server :(");
				main_layout.addView(tvError);
        	}
        	
        	for (int i = 0; i < ja.length(); i++) {
        		JSONObject jo = (JSONObject) ja.get(i);
        		
        		if (current_category.contentEquals(jo.getString("category")) == false ) {
        			current_category = jo.getString("category");
 	 				
        			TextView category_heading = (TextView) View.inflate (Subforums.this, R.layout.subforum_category, null);
        			category_heading.setText(current_category);
        			category_heading.setShadowLayer(1, 1, 1, Color.GRAY);
        			category_heading.setTextColor(Color.rgb(AccentRed, AccentGreen, AccentBlue));
        			main_layout.addView(category_heading);        			
        		}

        		Subforum sf = new Subforum(Subforums.this);
 	 			
        		sf.subforum_category = jo.getString("category");
        		sf.subforum_id = jo.getString("idsubforums");
        		sf.subforum_name = jo.getString("name");
        		// The fields are set before setup_subforum, which reads the name once.
        		sf.setup_subforum();
        		sf.setOnClickListener(load_category);
         		
        		main_layout.addView(sf);
        		
        	}
        
        } catch (JSONException e) {
            // A missing key or a non-object entry stops the loop, and entries added before it stay
            // on screen.
            e.printStackTrace();
        }
	}
	

	

	// When you throw different motions at it
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
		@Override
		public void onGesturePerformed(GestureOverlayView gestureView, Gesture gesture) {
			
			
			
			// Only the top prediction is used, and only when its score exceeds 1.0. Its name is
			// checked for "reload", "logout" and "prev" in turn, so a name containing several of
			// them triggers each matching action.
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				if (prediction.score > 1.0) {
					   if (prediction.name.contains("reload")) {
						   // Because the list is cleared and a loading note is shown first, the
						   // fetch redraws the empty screen even when the server list equals the
						   // cached one.
						   main_layout.removeAllViews();
						   TextView tvError = new TextView(Subforums.this);
						   tvError.setText("Loading, please wait...");
						   main_layout.addView(tvError);
						   load_subforums();
					   }
					   
					   if (prediction.name.contains("logout")) {
						   AlertDialog.Builder builder = new AlertDialog.Builder (Subforums.this);
							
						   builder.setTitle("Logout");
						   builder.setCancelable(true);
								
								builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										
										// Logout resets the stored user id, password, level and
										// mod power to "0", then finishes the parent activity and
										// starts it again with its own intent.
										SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);

										SharedPreferences.Editor editor = app_preferences.edit();
										editor.putString("logged_userid", "0");
										editor.putString("logged_password", "0");
										editor.putString("logged_userlevel", "0");
										editor.putString("logged_modpower", "0");
										editor.commit();
										getParent().finish();
										getParent().startActivity(getParent().getIntent());
									}
								});
								builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										
									}
								});
								builder.setOnCancelListener (new DialogInterface.OnCancelListener() {

									public void onCancel(DialogInterface dialog) {
										
										
									}});
								builder.setMessage("Are you sure you want to log out?");
								AlertDialog dialog = builder.create();
								dialog.show();
					   }
					   
					   
					   if (prediction.name.contains("prev")) {
						   Subforums.this.finish();
					   }
				}
			}
			
			
		}
	};


}
