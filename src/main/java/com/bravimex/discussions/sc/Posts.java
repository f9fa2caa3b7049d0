/*
 * Displays one page of posts from a forum thread and lets the user page through them, reply,
 * quote, edit, delete, follow authors and message them. onCreate reads the thread's ids, lock flag
 * and post count from the launching intent, then calls load_posts. load_posts renders any cached
 * JSON for the current page at once and starts download_posts, which caches the server's reply and
 * renders it through parse_out_posts. Navigation can come from gestures or the options menu, and
 * all of it goes through the shared page_number field. Per-post actions open through a context
 * menu that stores the long-pressed post in selected_post before any action reads it.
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
import android.view.Menu;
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

public class Posts extends Activity {
	private GestureLibrary gLib;
	private LinearLayout main_layout;
	private static final String TAG = "com.hascode.android.gesture";
	/**
	 * Request code for the New_Post editor; onActivityResult matches on it to reload the thread.
	 */
	static final int POST_RESPONSE = 1; 
	private String server_address;
	private String subforum_id;
	private String category_id; //This is only a forum id for the check to enable deleting.
	private String thread_id;
	/**
	 * The 1-based page shown now; every loader reads it, so change it before calling load_posts.
	 */
	private Integer page_number;
	/**
	 * Estimated once in onCreate from the post count at 20 posts per page, and never recomputed.
	 */
	private Integer total_pages; 
	private String post_count;
	private String userid; 
	private String lock;
	private AsyncTask<String, Void, String> post_fetcher;
	/**
	 * Set in onCreateContextMenu; edit, quote, delete, follow and message all read it, so those
	 * actions assume a context menu has already opened.
	 */
	private Post selected_post;
	
	/**
	 * Maps a recognised gesture to the same actions the options menu offers.
	 */
	private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {
        @Override
        public void onGesturePerformed(final GestureOverlayView view, final Gesture gesture) {
                
                final ArrayList<Prediction> predictions = gLib
                                .recognize(gesture);
                
                // Only the first prediction is used, and only when its score is above 1.0; weaker
                // matches do nothing.
                if (predictions.size() > 0) {
                        final Prediction prediction = predictions.get(0);
                        
                        if (prediction.score > 1.0) {
                        	// Names are matched with contains and the checks are independent ifs,
                        	// so one gesture name holding several keywords would run several
                        	// actions.
                        	if(prediction.name.contains("reload")){
                        		refresh();
                        	}
                        	if(prediction.name.contains("new")){
                        		
                        		start_post();
                        	}
                        	if(prediction.name.contains("logout")){
                        		// Logout asks for confirmation first; choosing No or cancelling
                        		// leaves the stored login unchanged.
                        		AlertDialog.Builder builder = new AlertDialog.Builder(Posts.this);
                        		builder.setTitle("Logout");
                        		builder.setCancelable(true);
                        		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {			
                        			public void onClick(DialogInterface dialog, int which) {
                        				//Wipe Out Logged In Values
                        				SharedPreferences app_preferences = Posts.this.getSharedPreferences("prefs",MODE_PRIVATE);
                        				SharedPreferences.Editor editor = app_preferences.edit();
                        				// Writing "0" is the logged-out state that start_post,
                        				// edit_post and quote_post test for.
                        				editor.putString("logged_userid","0");
                        				editor.putString("logged_password","0");
                        				editor.putString("logged_userlevel","0");
                        				editor.putString("logged_modpower","0");
                        				editor.commit();
                        				
                        				// Finishes the parent activity and restarts it with its
                        				// own intent, so this activity must be embedded in a
                        				// parent for getParent to return one.
                        				Posts.this.getParent().finish();
                                        Posts.this.getParent().startActivity(Posts.this.getParent().getIntent());
                        				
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
                        		AlertDialog alert = builder.create();
                        		alert.show();
                        	}
                        	if(prediction.name.contains("next")){
                        		next_page();
                        	}
                        	if(prediction.name.contains("prev")){
                        		prev_page();
                        	}
                        }
                }
                
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);		
		
		SharedPreferences app_preferences = getSharedPreferences("prefs",MODE_PRIVATE);
		// The saved server address wins, and the string resource is only the fallback.
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid","0");
		String use_gestures = app_preferences.getString("gestures", "Y");
		int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
		int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
		int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
		
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.main_forum_wrapper);
        // Colour parts are stored as strings and parsed, so a non-numeric stored value makes
        // Integer.parseInt throw; alpha is fixed at 180 of 255.
        wrapper.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));
        
		/*****  Read in the subforum the user selected ********/
		Bundle bundle = this.getIntent().getExtras();
		subforum_id = bundle.getString("subforum_id");
		category_id = bundle.getString("category_id");
		thread_id = bundle.getString("thread_id");
		lock = bundle.getString("lock");
		post_count = bundle.getString("posts");
		
		// The intent must carry "lock" and "posts" extras, because they are dereferenced and
		// parsed here without null checks.
		if(lock.contentEquals("1")){
			Toast toast = Toast.makeText(this, "Thread is locked!", Toast.LENGTH_LONG);
			toast.show();
		}
		
		//Set page number to 1
		page_number = 1;
		// Integer division plus one, e.g. 45 posts gives 45 / 20 = 2, so 3 pages.
		total_pages = (Integer.parseInt(post_count) / 20) + 1;	
		
		// Set up the gestures
		this.gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// Without the gesture library the activity finishes, but onCreate still runs on to the
		// end.
		if (!gLib.load()) {
			Log.w(TAG, "could not load gesture library");
			finish();
        }

		// Create the layout for appending items
		main_layout = (LinearLayout) findViewById(R.id.layoutMain);		

		final GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		// The listener stays attached; turning gestures off only disables the overlay view.
		if(use_gestures.contentEquals("N")){
			gestures.setEnabled(false);
		}
		
		//Kick off the download and page setup
		load_posts();
		
		//Load the pagecount for this thread
		load_pagecount();
	}
	
	private void load_posts(){
		SharedPreferences app_preferences = getSharedPreferences("prefs",MODE_PRIVATE);
		// Use a local cached version to begin with if it exists
		String cached_posts = app_preferences.getString("t"+thread_id+"p"+page_number.toString(),"n/a"); 
		if(!cached_posts.contentEquals("n/a")){
			try{
				// Cached text that is not a JSON array is skipped silently, and the download below
				// still runs.
				JSONArray ja = new JSONArray(cached_posts);
				parse_out_posts(ja);
			}catch(Exception e){ // Not a JSON array, don't do anything
				
			}
		}
		//And then kick off the downloader
		post_fetcher = new download_posts().execute();
		
	}
	
	private void load_pagecount(){
		//Show the current page if the thread has more than one
		if(total_pages > 1){
			// Nothing is shown for a single-page thread.
			Toast toast = Toast.makeText(this, "Page "+Integer.toString(page_number)+ " of "+ Integer.toString(total_pages), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	
	/**
	 * The page field is initialised from page_number when the task is created, so a download stays
	 * bound to the page that started it even if the user moves on.
	 */
	private class download_posts extends AsyncTask<String, Void, String> {

		private BufferedReader in;
		// the page this download is for
		private Integer page = page_number;

		@Override
		protected String doInBackground(String... params) {
			String status = "fail";
			try {
				// Request type 8 asks for thread t and page p; any exception while connecting
				// leaves the status "fail".
				URL url = new URL(server_address
						+ "/app_resource.php?rt=8&t="+thread_id+"&p=" + page);
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				
				status = "pass";
			} catch (Exception e) {				
			}

			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// The reply is read here, on the UI thread, from the reader that doInBackground
			// opened.
			if (result.contentEquals("fail")) {
				TextView tvError = new TextView(Posts.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			} else {

				// Read out the response
				try {
					String line;
					// Each line is handled as a whole JSON array, and reading stops at the first
					// line that adds nothing new.
					while ((line = in.readLine()) != null) {
						SharedPreferences app_preferences = getSharedPreferences("prefs",MODE_PRIVATE);
						// The cache is read again for each line, so after one line is saved, the
						// next line is compared with that saved line.
						String cached_posts = app_preferences.getString("t"+thread_id+"p"+page.toString(),"n/a");
						//This does a couple of different checks here
						// If this is an error page that's not a JSON array, need to make sure that doesn't get passed on
						// If this is equal to the cached one, then a new one didn't get returned
						if(!cached_posts.contentEquals(line) && line.startsWith("[")){
							// Save this off for next time
							SharedPreferences.Editor editor = app_preferences.edit();
							// Error pages are kept out of the cache by the "[" test above, and an
							// unchanged reply is not rewritten.
							editor.putString("t"+thread_id+"p"+page.toString(),line);
							editor.commit();
									
							// Show it unless another page is showing now
							JSONArray ja = new JSONArray(line);
							// The reply is still cached when the user has moved to another page;
							// it is only drawn if its page is still the current one.
							if(page.equals(page_number)) parse_out_posts(ja);
						}else{
							// Stopping on a line that matches the cache avoids redrawing what
							// load_posts already drew from that cache.
							break;
						}
					} // End While
				} catch (Exception e) {					
					TextView tvError = new TextView(Posts.this);
					tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Replaces everything in main_layout with one Post view per array element, including any
	 * loading or error text.
	 */
	private void parse_out_posts(JSONArray ja) {
			// Clear out the old ones before we put in the new ones
			main_layout.removeAllViews();
		
			try {
				// An empty array leaves only this message; the loop below then adds nothing.
				if(ja.length() == 0){
					TextView tvError = new TextView(this);
					tvError.setText("There were no forums found on this server :(");
					main_layout.addView(tvError);
				}
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = (JSONObject) ja.get(i);
					Post po = new Post(this);
					po.post_author = jo.getString("username");
					// Each Post carries the thread context so its own setup and the actions built
					// from it know where the post lives.
					po.category_id = category_id;
					po.subforum_id = subforum_id;
					po.thread_id = thread_id;					
					po.post_author_id = jo.getString("submitter");
					po.post_body = jo.getString("post");
					po.post_color = jo.getString("color");
					po.post_id = jo.getString("idposts");
					po.post_tagline = jo.getString("tagline");
					po.post_timestamp = jo.getString("timestamp");
					po.post_picture = jo.getString("picture");
					po.post_author_level = jo.getString("account_type");
					po.post_author_modfor = jo.getString("moderator_for");
					po.setup_post();
					// Tapping a post opens its author's wall, and long-pressing it opens the
					// context menu.
					po.setOnClickListener(load_profile);
					registerForContextMenu(po);
					main_layout.addView(po);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		
	}// end parse_out_posts
	/*********** This is where the actual work gets done *********/
	private void refresh(){
		// Clear out the old ones before we put in the new ones
		main_layout.removeAllViews();
		
		//Add a please wait while loading item
		TextView tvError = new TextView(this);
		// The placeholder stays until a cached or downloaded page replaces it through
		// parse_out_posts.
		tvError.setText("Loading, please wait...");
		main_layout.addView(tvError);
		
		load_posts();
	}
	private void next_page(){
		// Does nothing on the last page.
		if(page_number < total_pages){
			// Clear out the old ones before we put in the new ones
			main_layout.removeAllViews();
			
			//Add a please wait while loading item
			TextView tvError = new TextView(this);
			tvError.setText("Loading, please wait...");
			main_layout.addView(tvError);
			
			page_number++;
			load_posts();
		}
	}
	private void prev_page(){
		// On page 1, going back leaves the thread by finishing this activity.
		if(page_number > 1){
			// Clear out the old ones before we put in the new ones
			main_layout.removeAllViews();
			
			//Add a please wait while loading item
			TextView tvError = new TextView(this);
			tvError.setText("Loading, please wait...");
			main_layout.addView(tvError);
			
			page_number--;
			load_posts();
		}else{
			this.finish();
		}
	}
	private void first_page(){			
			// Unlike next_page and prev_page, this jumps without clearing the layout first, so the
			// old posts stay until new ones arrive.
			page_number = 1;
			load_posts();
	}
	private void last_page(){			
		// Uses the estimated total_pages from onCreate.
		page_number= total_pages;
		load_posts();
	}
	/**
	 * Opens the editor for a new reply to the thread; post_type 2 is the same code quote_post
	 * uses.
	 */
	private void start_post(){
		//Check for Lock
		if(lock.contentEquals("1")){
			Toast toast = Toast.makeText(this, "Thread is locked!", Toast.LENGTH_LONG);
			toast.show();
		}else{
			SharedPreferences app_preferences = this.getSharedPreferences("prefs",MODE_PRIVATE);
			String the_userid = app_preferences.getString("logged_userid","0");
			
			// A stored user id of "0" means logged out, which matches the values the logout
			// gesture writes.
			if(the_userid.contentEquals("0")){
				Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
				toast.show();
			}else{
				Intent myIntent = new Intent(this, New_Post.class);				
				Bundle bundle = new Bundle();
				bundle.putString("parent", thread_id);
				bundle.putString("category", category_id);
				bundle.putString("subforum_id", subforum_id);
				bundle.putString("original_text", "");
				bundle.putString("picture", "n/a");
				// The launch goes through startActivityForResult so that onActivityResult can jump
				// to the last page after posting.
				bundle.putInt("post_type", 2);
				
				myIntent.putExtras(bundle);
				
				startActivityForResult(myIntent,POST_RESPONSE);
			}
		}
	}
	
	/**
	 * Opens the editor on the selected post with its body and picture filled in, using post_type
	 * 3.
	 */
	private void edit_post(){
		//Check for Lock
		if(lock.contentEquals("1")){
			Toast toast = Toast.makeText(this, "Thread is locked!", Toast.LENGTH_LONG);
			toast.show();
		}else{
			SharedPreferences app_preferences = this.getSharedPreferences("prefs",MODE_PRIVATE);
			String the_userid = app_preferences.getString("logged_userid","0");
			
			if(the_userid.contentEquals("0")){
				Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
				toast.show();
			}else{
				Intent myIntent = new Intent(this, New_Post.class);				
				Bundle bundle = new Bundle();
				// For an edit, "parent" carries the post's own id rather than the thread id.
				bundle.putString("parent", selected_post.post_id);
				bundle.putString("category", category_id);
				bundle.putString("subforum_id", subforum_id);
				bundle.putString("original_text", selected_post.post_body);
				bundle.putString("picture", selected_post.post_picture);
				// The editor result comes back to onActivityResult like a new post, so editing
				// also jumps to the last page.
				bundle.putInt("post_type", 3);
				
				myIntent.putExtras(bundle);
				
				startActivityForResult(myIntent,POST_RESPONSE);
			}
		}
	}
	
	

	/**
	 * Starts a new reply, post_type 2, with the selected author's name and body wrapped in an HTML
	 * blockquote.
	 */
	private void quote_post(){
		//Check for Lock
		if(lock.contentEquals("1")){
			Toast toast = Toast.makeText(this, "Thread is locked!", Toast.LENGTH_LONG);
			toast.show();
		}else{
			SharedPreferences app_preferences = this.getSharedPreferences("prefs",MODE_PRIVATE);
			String the_userid = app_preferences.getString("logged_userid","0");
			
			if(the_userid.contentEquals("0")){
				Toast toast = Toast.makeText(this, "You must be logged in to post!", Toast.LENGTH_LONG);
				toast.show();
			}else{
				Intent myIntent = new Intent(this, New_Post.class);				
				Bundle bundle = new Bundle();
				bundle.putString("parent", thread_id);
				bundle.putString("category", category_id);
				bundle.putString("subforum_id", subforum_id);
				// For example, author Sam with body Hi gives "<blockquote><b>Sam said:</b><br
				// />Hi</blockquote><br /><br />".
				bundle.putString("original_text", "<blockquote><b>"+selected_post.post_author+" said:</b><br />"+selected_post.post_body+"</blockquote><br /><br />");
				bundle.putString("picture", "n/a");
				bundle.putInt("post_type", 2);
				
				myIntent.putExtras(bundle);
				
				startActivityForResult(myIntent,POST_RESPONSE);
			}
		}
	}

	/**
	 * Sends a delete request through ServerRequest with the stored login and device values, then
	 * reloads the current page.
	 */
	private void delete_post(){
		SharedPreferences app_preferences = this.getSharedPreferences("prefs",MODE_PRIVATE);
		String the_userid = app_preferences.getString("logged_userid","0");
		String the_password = app_preferences.getString("logged_password", "0");
		String the_deviceid = app_preferences.getString("android_id", "n/a");
		String the_macaddress = app_preferences.getString("mac_address", "n/a");

		// Copied into a final local so the request keeps this post's id even if selected_post
		// changes before it runs.
		final String post_id = selected_post.post_id;

		//Hit the server to delete this post, in the background
		new ServerRequest() {
			// Only the password is URL-encoded; the other values go into the query string as
			// stored.
			protected URL address() throws Exception {
				return new URL(server_address
						+ "/new_app_resources/delete_post.php?sub="
						+ subforum_id + "&d=" + the_deviceid + "&m="
						+ the_macaddress + "&id=" + the_userid + "&pw="
						+ URLEncoder.encode(the_password, "UTF-8") + "&po=" + post_id);
			}

			protected void onPostExecute(String result) {
				if (result.contentEquals("fail")) {
					Toast.makeText(Posts.this, "Unable to delete post!", Toast.LENGTH_LONG).show();
				}
				// Reloads whether the delete passed or failed.
				load_posts();
			}
		}.execute();
	    
	}
	
	
		//Jump to the last page and reload after returning from the post editor
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Ignores resultCode, so cancelling the editor also jumps to the last page and
		    // reloads.
		    switch (requestCode){
		    	case POST_RESPONSE: 
		    		page_number = total_pages;
		    		load_posts();
		    		break;
		    }
		    	
		}
				
		/**
		 * Opens the tapped post's author's wall in Threads_View, with the author id passed as the
		 * category id.
		 */
		private View.OnClickListener load_profile = new View.OnClickListener(){
			public void onClick(View v){
				Post sender = (Post) v;				
				
				Intent myIntent = new Intent(Posts.this, Threads_View.class);				
				Bundle bundle = new Bundle();
				bundle.putString("category_name", sender.post_author+"'s Wall");
				bundle.putString("category_id", sender.post_author_id);
				// Subforum "1000" is the wall value that onCreateContextMenu also checks when
				// deciding on delete rights.
				bundle.putString("subforum_id", "1000");
				bundle.putString("threads", "0");
				bundle.putString("background", "n/a");
				myIntent.putExtras(bundle);
				
				startActivity(myIntent);
			}
		};
//****************Context Menu Code*****************
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
			// The menu items are only ever made visible in this method; it never hides delete,
			// edit or quote.
			super.onCreateContextMenu(menu, v, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.posts_context, menu); 
			
			SharedPreferences app_preferences = this
			.getSharedPreferences("prefs", MODE_PRIVATE);

			String the_userid = app_preferences.getString("logged_userid","0");
			String the_userlevel = app_preferences.getString("logged_userlevel","0");
			String the_modfor = app_preferences.getString("logged_modpower","0");

			// The long-pressed view is always a Post, because registerForContextMenu is only
			// called on Post views.
			selected_post = (Post) v;
			
			//Only these account levels can quote, follow and message
			if(the_userlevel.contentEquals("A") ||
			   the_userlevel.contentEquals("M") ||
			   the_userlevel.contentEquals("D") ||
			   the_userlevel.contentEquals("N")){
				
				//These are the values for logged in or delete enabled users
				menu.findItem(R.id.posts_quote).setVisible(true);
				// Follow and message become visible for these levels, then are hidden again below
				// when the post is the user's own.
				menu.findItem(R.id.posts_follow).setVisible(true);
				menu.findItem(R.id.posts_message).setVisible(true);
			}
			
			// The post author can edit but cannot follow or message themselves.
			if(the_userid.contentEquals(selected_post.post_author_id)){
				menu.findItem(R.id.posts_edit).setVisible(true);
				menu.findItem(R.id.posts_follow).setVisible(false);
				menu.findItem(R.id.posts_message).setVisible(false);
			}
				
			// the_userlevel is reused as a delete flag from here on, and each later check can
			// override the earlier ones, so their order matters.
			if(the_userlevel.contentEquals("D")){
				the_userlevel = "A";
			}
		
			// Check to see if you are mod for this forum
			if(the_modfor.contentEquals(subforum_id)){
				the_userlevel = "A";
			}			
			
			//On walls, rank alone doesn't allow deleting
			if(subforum_id.contentEquals("1000")){
				// On a wall, level D or moderator rights are overridden here, e.g. D becomes A and
				// then N, so no delete.
				the_userlevel = "N";
			}
			// If the category is your own, you should be able to delete
			if(the_userid.contentEquals(category_id)){
				// The wall owner, whose id equals category_id, gets delete rights back after the
				// wall override.
				the_userlevel = "A";
			}
			// If you own the post, delete away!
			if(the_userid.contentEquals(selected_post.post_author_id)){
				the_userlevel = "A";
			}
			
			// Delete shows only when the checks above end on "A".
			if(the_userlevel.contentEquals("A")){
				menu.findItem(R.id.posts_delete).setVisible(true);
			}
				
		}
		
	    @Override
		public boolean onContextItemSelected(MenuItem item) {
			
			// Each handled item returns true, and anything else goes to the superclass.
			switch (item.getItemId()) {
				case R.id.posts_delete:
					delete_post();
					return true;
				case R.id.posts_edit:
					edit_post();
					return true;
				case R.id.posts_quote:
					quote_post();
					return true;
				case R.id.posts_follow:
					// The post is captured so the confirmation toast names the author who was
					// actually followed.
					final Post followed = selected_post;
					// follow in the background, then tell the user on the UI thread
					new ServerRequest() {
						protected URL address() throws Exception {
							// Uses the userid field read in onCreate, not a fresh read of the
							// stored preferences.
							return new URL(server_address
									+ "/new_app_resources/add_friend.php?sub=2000&friend="
									+ followed.post_author_id + "&id=" + userid);
						}

						protected void onPostExecute(String result) {
							if (result.contentEquals("fail")) {
								Toast toast = Toast.makeText(Posts.this, "Error adding friend!", Toast.LENGTH_LONG);
								toast.show();	    
								// Returns early so the success toast is not shown as well.
								return;
							}
							Toast toast = Toast.makeText(Posts.this, "Now following "+ followed.post_author, Toast.LENGTH_LONG);
							toast.show();	    
						}
					}.execute();
					return true;
				case R.id.posts_message:
					send_message();
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		
//****************Options Menu Code*****************			
		@Override 
		public boolean onCreateOptionsMenu(Menu our_menu) { 
			// Page navigation, new post and refresh items come from the post_n_page menu resource.
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.post_n_page, our_menu); 
			return true; 
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			// Each option goes to the same helper its matching gesture calls, with first and last
			// page only reachable from here.
			switch (item.getItemId()) {
				case R.id.menu_prevpage:
					prev_page();
					return true;
				case R.id.menu_newpost:
					start_post();
					return true;
				case R.id.menu_nextpage:
					next_page();
					return true;
				case R.id.menu_firstpage:
					this.first_page();
					return true;
				case R.id.menu_lastpage:
					last_page();
					return true;
				case R.id.menu_refresh:
					refresh();
					return true;
				default:
					return super.onOptionsItemSelected(item);
			}
		}
		
		/**
		 * Opens a Conversation with the selected post's author, passing the author's id and name.
		 */
		private void send_message(){
			Intent myIntent = new Intent(this, Conversation.class);				
			Bundle bundle = new Bundle();
			bundle.putString("id", selected_post.post_author_id);
			bundle.putString("name", selected_post.post_author);
			
			myIntent.putExtras(bundle);
			
			startActivity(myIntent);
			
		}
}
