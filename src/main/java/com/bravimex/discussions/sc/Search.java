package com.bravimex.discussions.sc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * Searches one subforum for posts matching the typed query and lists them. Tapping a result opens
 * its thread in Post_View.
 */
public class Search extends Activity {
	private LinearLayout main_layout;
				private String server_address;
				private String subforum_id;
				private AsyncTask<String, Void, String> post_fetcher;
				
				/**
				 * The starting intent must carry a "subforum_id" extra. getExtras() returns null
				 * when the intent has no extras, and onCreate then throws.
				 */
				@Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search);
    //figure out our current server address
    SharedPreferences app_preferences = getSharedPreferences("prefs",MODE_PRIVATE);
    server_address = app_preferences.getString("server_address",getString(R.string.server_location));
  //get the subforum the is currently active from the intent
				subforum_id = this.getIntent().getExtras().getString("subforum_id");
				
				//link the linearlayout from the xml file
				main_layout = (LinearLayout) findViewById(R.id.search_layout);
				//get the reference to the button
				Button search_button = (Button) findViewById(R.id.search_submit);
				//make the button respond
				search_button.setOnClickListener(submit_query);
  }
  
  private View.OnClickListener submit_query = new View.OnClickListener() {
				public void onClick(View v) {
							//start a new download to build the list
      post_fetcher = new download_posts();
      post_fetcher.execute();
				}};
				
				private class download_posts extends AsyncTask<String,Void,String> {
							//thread object for connecting to the server and downloading
 				String response;
    /**
     * The background task reads the whole response into this reader; onPostExecute parses it.
     */
    BufferedReader in;
    
   //read the query and open the connection to the search script
   protected String doInBackground (String... params) {
	    						EditText the_query = (EditText) findViewById(R.id.search_query);
	    						// Spaces in the query are replaced with "333" before URL-encoding.
	    						// The server therefore never receives a space or "+" that came
	    						// from a typed space.
	    						String query_text = the_query.getText().toString().trim().replace(" ", "333");
    					//create connection
							String status = "fail";
	    				try {
	    					// Only the query is URL-encoded. subforum_id is inserted as it stands.
	    					// "dir=desc" requests descending order.
	    					URL url = new URL(server_address + "/new_app_resources/search_posts.php?sub=" + subforum_id + "&query="  + URLEncoder.encode(query_text, "UTF-8") + "&dir=desc");
	    					URLConnection conn = url.openConnection();
	    		  in = ReplyReader.read(conn);
	    		  // Reached only if the reply was read. A malformed URL, an unreachable host or an
	    		  // HTTP error all leave "fail".
	    		  status = "pass";
	    				} catch (Exception e) {
	    					
		      }
	      return status;
   }

	   //build the list of results from the server's response
	   protected void onPostExecute(final String result) {
	    	// On failure the existing views are kept and the error is appended below them.
	    	if (result.contentEquals("fail")) {
	    		TextView tvError = new TextView(Search.this);
	      tvError.setText("Unable to connect to server!  Check the server address in Settings.");
	      main_layout.addView(tvError);
	    	} else {      
		     //first clear the main layout
		     main_layout.removeAllViews();
					      try
					     {
					      // Each line of the body is parsed as a separate JSON array. A line that
					      // is not an array jumps to the catch block, and the posts already added
					      // stay visible.
					      while ((response = in.readLine()) != null) {
					       JSONArray ja = new JSONArray(response);
					       // The check runs once per line, so several empty lines each add this
					       // message.
					       if (ja.length()==0) {
					        //display error when there are no posts returned
					        TextView tvError = new TextView(Search.this);
					        tvError.setText("There were no posts found in this thread :( Try refreshing.");
					        main_layout.addView(tvError);
					       }
					       //create a new post view and populate then display them all
					       for (int i = 0; i < ja.length(); i++) {
					        JSONObject jo = (JSONObject) ja.get(i);
					        Post po = new Post(Search.this);
					        po.post_author = jo.getString("username");
					        po.category_id = jo.getString("category");
					        // The subforum id comes from this activity, not from the JSON. The
					        // thread id is taken from "parent_post".
					        po.subforum_id = subforum_id;
					        po.thread_id = jo.getString("parent_post");
					        po.post_author_id = jo.getString("submitter_id");
					        po.post_avatar = jo.getString("thumbnail");
					        po.post_body = jo.getString("post");
					        po.post_color = jo.getString("color");
					        po.post_id = jo.getString("idposts");
					        po.post_tagline = jo.getString("tagline");
					        po.post_timestamp = jo.getString("submit_time");
					        po.post_picture = jo.getString("picture");
					        po.setup_post();
					        //declare the onclick listener that opens the thread
					        po.setOnClickListener(load_thread);
					        //register it for contextmenu
					        registerForContextMenu(po);
					        //add it to the layout
					        main_layout.addView(po);
					       }
					      }
					     } catch (Exception e) {
					      TextView tvError = new TextView(Search.this);
					      tvError.setText("Unable to connect to server!  Check the server address in Settings.");
					      main_layout.addView(tvError);      
					      e.printStackTrace();
					     }
	    	}
	   }
		}
				
				/**
				 * Registered only on Post views, so the cast in onClick depends on that.
				 */
				private View.OnClickListener load_thread = new View.OnClickListener() {
							public void onClick(View v) {
							 Post sender  = (Post) v;
           //now call up the thread
           Intent myIntent = new Intent(Search.this, Post_View.class);
           Bundle bundle = new Bundle();
           //pass data to post view the subject and the ids of the post
           bundle.putString("subject", "Search Result");
           //get the category, subforum and thread ids to fetch the correct post and pass along
           bundle.putString("category_id", sender.category_id);
           bundle.putString("subforum_id", sender.subforum_id);
           bundle.putString("thread_id", sender.thread_id);
           //the thread is always passed as unlocked
           bundle.putString("lock", "0");
           bundle.putString("posts", "999");
           //no subforum background is passed
           bundle.putString("background", "n/a");
           myIntent.putExtras(bundle);
           startActivity(myIntent);
							}
  };
}
