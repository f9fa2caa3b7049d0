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
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Threads extends Activity {
	private LinearLayout main_layout;
	private String subforum_id, userlevel, category_id, modcode;
	private ThreadX selected_thread;
	private Integer page_number, total_pages;
	private AsyncTask<String, Void, String> profile_loader, thread_fetcher, avatar_loader;
	private String wall_user = "";
	private String about_user = "";
	private String post_avatar;
	// gestures library
	private GestureLibrary gLib;
	// debugging
	private static final String TAG = "example.android.gesture";
	// user/server information
	private String server_address;
	private String background;
	static final int POST_RESPONSE = 1;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the current layout
		setContentView(R.layout.forums);
		// get preferences
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		String use_gestures = app_preferences.getString("gestures", "Y");
		userlevel = app_preferences.getString("logged_userlevel", "0");
		modcode = app_preferences.getString("logged_modpower", "0");
		int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
		int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
		int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
		// set background color
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.main_forum_wrapper);
		wrapper.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));
		// get extras
		Bundle bundle = this.getIntent().getExtras();
		subforum_id = bundle.getString("subforum_id");
		category_id = bundle.getString("category_id");
		background = bundle.getString("background");
		String threadcount = bundle.getString("threads");
		total_pages = ((Integer.parseInt(threadcount)-1)/20)+1;
		// check for admin rights
		if (modcode.contentEquals(subforum_id)) { userlevel = "A"; }
		if (userlevel.contentEquals("D")) { userlevel = "A"; }
		// Start from page one
		page_number = 1;
		// Load the gesture library
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gLib.load()) { Log.w(TAG, "could not load gesture library"); finish(); }
		// Setup the thread list and the gesture overlay
		main_layout = (LinearLayout) findViewById(R.id.layoutMain);
		GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
        if (use_gestures.contentEquals("N")) { gestures.setEnabled(false); }
        // Display the category profile
        try {
	        int cat_number = Integer.parseInt(category_id);
	        if (cat_number > 5000) {
	        	// Fetch the wall profile
	    		profile_loader = new download_profile();
	    		profile_loader.execute();
	        }
        } catch (Exception e) { }
		// Download the threads
        load_threads();
        // Load the page count
        load_pagecount();
    }
    // Load the threads from the cache and the server
 	private void load_threads() {
 		// check for a local cached version
		SharedPreferences app_preferences = this.getSharedPreferences("prefs", MODE_PRIVATE);
		String cached_threads = app_preferences.getString("c"+category_id+"p"+page_number.toString(), "n/a");
		if (! cached_threads.contentEquals("n/a")) {
			try {
				JSONArray ja = new JSONArray(cached_threads);
	    		parse_out_threads(ja);
			} catch (Exception e) {
				
			}
		}
 		// load the new threads from the server
		thread_fetcher = new download_threads();
		thread_fetcher.execute();
	}
 	// Display the page count
 	private void load_pagecount() {
 		if (total_pages > 1) {
			Toast toast = Toast.makeText(this, "Page "+Integer.toString(page_number)+" of "+Integer.toString(total_pages), Toast.LENGTH_SHORT);
			toast.show();
		} 		
 	}
 	// Parse out the threads
 	private void parse_out_threads(JSONArray ja) {
 		// clear the threads currently displayed
 		main_layout.removeAllViews();
 		try {
 			// check if no forum
 			if (ja.length() == 0) { TextView tvError = new TextView(this); tvError.setText("There were no forums found on this server :("); main_layout.addView(tvError); }
 			// parse out the threads
 			for (int i=0; i<ja.length(); i++) {
 				JSONObject jo = (JSONObject) ja.get(i);
 				// create a thread object
 				ThreadX th = new ThreadX(this);
 				th.thread_subject = jo.getString("subject");
 				th.category_id = category_id;
 				th.subforum_id = subforum_id;
 				th.thread_lastupdate = jo.getString("updated");
 				th.thread_author = jo.getString("username");
 				th.thread_author_id = jo.getString("submitter");
 				th.author_color = jo.getString("color");
 				th.thread_id = jo.getString("idthreads");
 				th.thread_locked = jo.getString("locked");
 				th.thread_sticky = jo.getString("sticky");
 				th.thread_replies = jo.getString("replies");
 				// setup the thread for display
 				th.setup_thread();
 				// setup click listener
 				th.setOnClickListener(load_thread);
 				// register for context menu
 				registerForContextMenu(th);
 				// add thread to display
 				main_layout.addView(th);
 			}
 		} catch (JSONException e) { e.printStackTrace(); }
 	}
 	// Open the new comment screen
 	private void start_post() {
 		// check if user is authorized to post
 		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
 		String userid = app_preferences.getString("logged_userid", "0");
 		if (userid.contentEquals("0")) { 
 			Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
 			toast.show();
 		} else {
 			Intent myIntent = new Intent(this, New_Post.class);
	 		Bundle bundle = new Bundle();
	 		bundle.putString("parent", "0");
	 		bundle.putString("category", category_id);
	 		bundle.putString("subforum_id", subforum_id);
	 		bundle.putString("original_text", "");
	 		bundle.putString("picture", "n/a");
	 		bundle.putInt("post_type", 1);
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, POST_RESPONSE);
 		}
 	}
 	// what to do when returning from other activities
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		switch (requestCode) {
 		case POST_RESPONSE:
 			// reload threads after posting new one
 			page_number = 1;
 			load_threads();
 		}
 	}
 	// What to do when a thread is clicked
    private View.OnClickListener load_thread = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ThreadX sender = (ThreadX) v;
			// open the new activity
			Intent myIntent = new Intent(Threads.this, Post_View.class);
			// send along values
			Bundle bundle = new Bundle();
			bundle.putString("subject", sender.thread_subject);
			bundle.putString("category_id", sender.category_id);
			bundle.putString("subforum_id", sender.subforum_id);
			bundle.putString("thread_id", sender.thread_id);
			bundle.putString("lock", sender.thread_locked);
			bundle.putString("background", background);
			bundle.putString("posts", sender.thread_replies);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
		}
	};
	// what to do when clicking profile
 	private View.OnClickListener show_about = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// show the about text of the wall owner
			AlertDialog.Builder builder = new AlertDialog.Builder(Threads.this);
			builder.setTitle("About "+wall_user);
			builder.setMessage(about_user);
			builder.create().show();
		}
	};
    // delete the thread from the server
    private void delete_thread() {
		moderate_thread("delete_thread.php", "th");
	}
    // sticky the selected thread
    private void sticky_thread() {
		moderate_thread("sticky_thread.php", "po");
	}
    // lock the selected thread
    private void lock_thread() {
		moderate_thread("lock_thread.php", "po");
	}
    // send the selected thread's id to the server script as thread_param
    private void moderate_thread(final String script, final String thread_param) {
		// setup the connection to the server
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		String the_userid = app_preferences.getString("logged_userid", "0");
		String the_password = app_preferences.getString("logged_password", "0");
		String the_deviceid = app_preferences.getString("android_id", "n/a");
		String the_macaddress = app_preferences.getString("mac_address", "n/a");
		final String thread_id = selected_thread.thread_id;
		// send in the background, then reload on the UI thread
		new ServerRequest() {
			protected URL address() throws Exception {
				return new URL(server_address+"/new_app_resources/"+script+"?sub="+subforum_id+"&d="+the_deviceid+"&m="+the_macaddress+"&id="+the_userid+"&pw="+URLEncoder.encode(the_password, "UTF-8")+"&"+thread_param+"="+thread_id);
			}

			protected void onPostExecute(String result) {
				if (result.contentEquals("fail")) {
					Toast.makeText(Threads.this, "Unable to connect to server!  Check the server address in Settings.", Toast.LENGTH_LONG).show();
				}
				// reload the threads list
				load_threads();
			}
		}.execute();
	}
    // open the move thread screen
 	private void move_thread() {
 		// show the move pane, sending it the subforum and thread ids
 		Move_Thread settings_box = new Move_Thread(this);
 		settings_box.subforum_id = subforum_id;
 		settings_box.thread_id = selected_thread.thread_id;
 		settings_box.load_settings();
 	}
    // What to do when longtap is used
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	selected_thread = (ThreadX)v;
    	SharedPreferences app_preferences = this.getSharedPreferences("prefs", MODE_PRIVATE);
		String the_userid = app_preferences.getString("logged_userid", "0");
		String the_userlevel = app_preferences.getString("logged_userlevel", "0");
		String the_modfor = app_preferences.getString("logged_modpower", "0");
		if (the_modfor.contentEquals(subforum_id)) { the_userlevel = "A"; }
		if (the_userlevel.contentEquals("D")) { the_userlevel = "A"; }
		if (subforum_id.contentEquals("1000")) { the_userlevel = "N"; }
		if (the_userid.contentEquals(category_id)) { the_userlevel = "A"; }
		if (the_userlevel.contentEquals("A")) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.threads_context, menu);
			if (the_userid.contentEquals(category_id)) {
				MenuItem move_item = menu.findItem(R.id.threads_move);
				move_item.setVisible(false);
			}
		}
    }
    // what to do when context menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.threads_sticky:
	            sticky_thread();
	            return true;
	        case R.id.threads_lock:
	        	lock_thread();
	        	return true;
	        case R.id.threads_delete_yes:
	        	delete_thread();
	        	return true;
	        case R.id.threads_move:
	        	move_thread();
	        	return true;
	        default:
	            return super.onContextItemSelected(item);
        }
    }
    // gesture listener
    private OnGesturePerformedListener handleGestureListener = new OnGesturePerformedListener() {
		// what to do when gesture performed
		public void onGesturePerformed(GestureOverlayView gestureView, Gesture gesture) {
			ArrayList<Prediction> predictions = gLib.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// only perform handling if over 1.0 confidence
				if (prediction.score > 1.0) {
					if (prediction.name.contains("reload")) { refresh(); }
					if (prediction.name.contains("new")) { start_post(); }
					// check if we are logging out
					if (prediction.name.contains("logout")) {
						// ask if they want to log out
						AlertDialog.Builder builder = new AlertDialog.Builder(Threads.this);
						builder.setTitle("Logout");
						builder.setCancelable(true);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                   // set the preferences values
				                   SharedPreferences app_settings = getSharedPreferences("prefs", MODE_PRIVATE);
								   SharedPreferences.Editor editor = app_settings.edit();
								   editor.putString("logged_userid", "0");
								   editor.putString("logged_password", "0");
								   editor.putString("logged_userlevel", "0");
								   editor.putString("logged_modpower", "0");
								   editor.commit();
								   // restart activity group
								   getParent().finish(); getParent().startActivity(getParent().getIntent());
				               }
				           });
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				               public void onCancel(DialogInterface dialog) {
				               }
				           });
						builder.setMessage("Are you sure you want to log out?");
						// create the dialog
						builder.create().show();
					}
					if (prediction.name.contains("next")) { next_page(); }
					if (prediction.name.contains("prev")) { prev_page(); }
				}
			}
		}
    };
 	// Create the options menu
 	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.post_n_page, menu);
        return true;
    }
 	// Handle clicking of options menu
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		    // go to the previous page
		    case R.id.menu_prevpage:
		    	prev_page();
		        return true;
		    // open the new post screen
		    case R.id.menu_newpost:
				start_post();
		        return true;
		    case R.id.menu_nextpage:
		    	next_page();
		        return true;
		    case R.id.menu_firstpage:
		    	first_page();
		        return true;
		    case R.id.menu_refresh:
		    	// refresh the current page
				refresh();
		        return true;
		    case R.id.menu_lastpage:
		    	last_page();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
		    }
 	} 
 	// time to refresh the current page
 	private void refresh() {
 		// Clear the main post container
		main_layout.removeAllViews();
		TextView tvError = new TextView(this);
		tvError.setText("Loading, please wait...");
		main_layout.addView(tvError);
		// start loading the threads
 		load_threads();
 	}
 	// time to go to the next page
 	private void next_page() {
 		// make sure we are not on last page already
 		if (page_number < total_pages) {
	 		// Clear the main post container
			main_layout.removeAllViews();
			TextView tvError = new TextView(this);
			tvError.setText("Loading, please wait...");
			main_layout.addView(tvError);
			// increase page number
			page_number++;
			// start loading the threads
	 		load_threads();
 		}
 	}
 	// time to go to the prev page
 	private void prev_page() {
 		// make sure we are not on first page already
 		if (page_number > 1) {
	 		// Clear the main post container
			main_layout.removeAllViews();
			TextView tvError = new TextView(this);
			tvError.setText("Loading, please wait...");
			main_layout.addView(tvError);
			// decrease page number
			page_number--;
			// start loading the threads
	 		load_threads();
 		} else {
 			finish();
 		}
 	}
 	// go to the first page
 	private void first_page() {
 		page_number = 1;
 		// start loading the threads
 		load_threads();
 	}
 	// go to the last page
 	private void last_page() {
 		page_number = total_pages;
 		// start loading the threads
 		load_threads();
 	}
 	// Profile Loader Task
 	private class download_profile extends AsyncTask<String, Void, String> {
 		// set the input stream
 		private BufferedReader in;
 		private BufferedReader in2;

 		// download the string data from the server asynchronously
 		protected String doInBackground(String... urls) {
 			String response = "fail";
 			try {
 				URL url = new URL(server_address+"/new_app_resources/fetch_profile.php?sub=2000&id="+category_id);
 				URLConnection conn = url.openConnection();
 				in = ReplyReader.read(conn);
 				response = "pass";
 				URL followercount = new URL(server_address+"/new_app_resources/followers_count.php?sub=2000&id="+category_id);
 				URLConnection conn2 = followercount.openConnection();
 				in2 = ReplyReader.read(conn2);
 			} catch (Exception e) {
 				// unable to connect to server
 				response = "fail";
 			}
 			return response;
 		}
 		// decode the string data and add the views
 		protected void onPostExecute(String result) {
 			// make the profile area visible
 			LinearLayout profile_card = (LinearLayout) findViewById(R.id.wall_profile_area);
 			profile_card.setVisibility(View.VISIBLE);
 			profile_card.setOnClickListener(show_about);
 			// check if we actually have data
 			if (! result.contentEquals("fail")) {
 				// parse out the json and add the views
 				try {
 					while (true) {
 						String line = in.readLine();
 						if (line == null) { break; }
 						JSONArray ja = new JSONArray(line);
 						// check if invalid data
 						if (ja.length() == 0) { finish(); }
 						// get the textviews
 						TextView wall_username = (TextView) findViewById(R.id.wall_user);
 						TextView wall_birthday = (TextView) findViewById(R.id.wall_birthday);
 						TextView wall_gender = (TextView) findViewById(R.id.wall_gender);
 						TextView wall_postcount = (TextView) findViewById(R.id.wall_postcount);
 						// parse out the json array
 						for (int i=0; i<ja.length(); i++) {
 							JSONObject jo = (JSONObject) ja.get(i);
 							// update the textviews with the data
 							wall_username.setText(jo.getString("username"));
 							wall_user = jo.getString("username");
 							wall_birthday.setText("Birthday: "+jo.getString("birthday"));
 							wall_gender.setText("Gender: "+jo.getString("gender"));
 							wall_postcount.setText("Post Count: "+jo.getString("post_count"));
 							post_avatar = jo.getString("thumbnail");
 							about_user = jo.getString("about");
 							// load the user avatar
 							avatar_loader = new fetch_avatar();
 				    		avatar_loader.execute();
 				    	}
 					}
 					// update followers count
 					TextView wall_followers = (TextView) findViewById(R.id.wall_followers);
 					wall_followers.setText("Followers: "+in2.readLine());
 				} catch (Exception e) {
 					// could not parse profile, so hide it
 					profile_card.setVisibility(View.GONE);
 				}
 			}
 		}
 	}
 	// Thread Loader Task
 	private class download_threads extends AsyncTask<String, Void, String> {
 		// set the input stream
 		private BufferedReader in;
 		// the page this download is for
 		private Integer page = page_number;

 		// download the string data from the server asynchronously
 		protected String doInBackground(String... urls) {
 			String response = "fail";
 			try {
 				URL url = new URL(server_address+"/app_resource.php?rt=6&c="+category_id+"&p="+page);
 				URLConnection conn = url.openConnection();
 				conn.setUseCaches(true);
 				in = ReplyReader.read(conn);
 				response = "pass";
 			} catch (Exception e) {
 				// unable to connect to server
 				response = "fail";
 			}
 			return response;
 		}
 		// decode the string data and add the views
 		protected void onPostExecute(String result) {
 			// check if we actually have data
 			if (result.contentEquals("fail")) { TextView tvError = new TextView(Threads.this); tvError.setText("Unable to connect to server!  Check the server address in Settings."); main_layout.addView(tvError); } else {
 				// parse out the json and add the views
 				try {
 					while (true) {
 						String line = in.readLine();
 						if (line == null) { break; }
 						SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
 						String cached_threads = app_preferences.getString("c"+category_id+"p"+page.toString(), "n/a");
 						if (cached_threads.contentEquals(line)) { break; }
 						if (line.startsWith("[")) {
 							SharedPreferences.Editor editor = app_preferences.edit();
 							editor.putString("c"+category_id+"p"+page.toString(), line);
 							editor.commit();
 						} else {
 							break;
 						}
 						// parse out json array, unless another page is showing now
 						JSONArray ja = new JSONArray(line);
 						if (page.equals(page_number)) { parse_out_threads(ja); }
 					}
 				} catch (Exception e) {
 					// unable to read the server response
 					TextView tvError = new TextView(Threads.this); 
 					tvError.setText("Unable to connect to server!  Check the server address in Settings.");
 					main_layout.addView(tvError);
 					e.printStackTrace();
 				}
 			}
 		}
 	}
 	// Avatar Loader Task
 	private class fetch_avatar extends AsyncTask<String, Void, String> {
 		// the avatar bitmap
 		private Bitmap bmImg;
 		// the avatar filestream
 		private InputStream is;
 		// download the image in the background
 		protected String doInBackground(String... search_results) {
 			FileDownloader filedownloader = new FileDownloader();
 			is = filedownloader.downloadFile(post_avatar.replace("old-forum-host", "new-forum-host"));
 			bmImg = BitmapFactory.decodeStream(is);
 			try { is.close(); } catch (Exception e) { }
 			return null;
 		}
 		// post the image once loaded in the bitmap
 		protected void onPostExecute(String result) {
 			// post the image to the imageview
 			ImageView ivAvatar =  (ImageView)findViewById(R.id.wall_avatar);
 			ivAvatar.setImageBitmap(bmImg);
 		}
 	}
}
