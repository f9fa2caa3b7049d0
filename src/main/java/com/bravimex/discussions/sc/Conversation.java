package com.bravimex.discussions.sc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Conversation extends Activity {

	private AsyncTask<String, Void, String> message_loader;
	private LinearLayout main_layout;
	
	private String
		server_address,
		userid,
		password,
		partner,
		partner_name,
		mac_address,
		device_id;
	
	private int
		AccentRed,
		AccentGreen,
		AccentBlue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");
        password = app_preferences.getString("logged_password", "0");
        mac_address = app_preferences.getString("mac_address", "n/a");
        device_id = app_preferences.getString("android_id", "n/a");
        
        String theme = app_preferences.getString("theme", "1");
        int BGRed = Integer.parseInt(app_preferences.getString("BGRed", getString(R.string.BackgroundRed)));
        int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen", getString(R.string.BackgroundGreen)));
        int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue", getString(R.string.BackgroundBlue)));
        AccentRed = Integer.parseInt(app_preferences.getString("AccentRed", getString(R.string.AccentRed)));
        AccentGreen = Integer.parseInt(app_preferences.getString("AccentGreen", getString(R.string.AccentGreen)));
        AccentBlue = Integer.parseInt(app_preferences.getString("AccentBlue", getString(R.string.AccentBlue)));
		
		
		//Pick the theme based on user's preferences
		if(theme.contentEquals("0")){
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);
		
		//Set background for entire activity
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.main_forum_wrapper);
		//Reduce overall transparency with an overlay alpha of 180
		wrapper.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));
		
		Bundle bundle = getIntent().getExtras();
		partner = bundle.getString("id");
		partner_name = bundle.getString("name");
		
		TextView other_guy = (TextView)findViewById(R.id.conversation_username);
		
		other_guy.setText(partner_name);
		other_guy.setTextColor(Color.rgb(AccentRed, AccentGreen, AccentBlue));
		
		Button submitter = (Button)findViewById(R.id.conversation_submit);
		submitter.setOnClickListener(submit_message);
		
		main_layout = (LinearLayout)findViewById(R.id.conversation_layout);
		
		message_loader = new load_messages();
		message_loader.execute();
		
	}

	private View.OnClickListener submit_message = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final TextView the_message = (TextView)findViewById(R.id.conversation_message);
			String comment = the_message.getText().toString().trim();
			if(comment.length() != 0){
				// send in the background, then clear the box and reload on the UI thread;
				// the button waits for it
				v.setEnabled(false);
				new FormPost(server_address+"/new_app_resources/send_message.php") {
					protected void onPostExecute(Exception e) {
						v.setEnabled(true);
						if (e == null) {
						    the_message.setText("");
					    
						    message_loader = new load_messages();
						        message_loader.execute();
					    
						} else {
							TextView tvError = new TextView(Conversation.this);
						    tvError.setText(e.toString());
						    main_layout.addView(tvError);
						}
					}
				}.field("comment", comment).field("sub", "2000").field("id", userid).field("partner", partner)
						.field("pw", password).field("d", device_id).field("m", mac_address).execute();
			}
		}
	};
	
	//This AysncTask loads the conversation messages into the Activity
	//Loading data from remote sources requires this type of class, otherwise
	//The UI locks and the user can't due anything until loading is complete
	private class load_messages extends AsyncTask<String, Void, String> {
		//Reads in the data coming from the server
        private BufferedReader in;
        
        @Override
        protected void onPreExecute() {
        	//Clear the activity for reloading
        	//This prevents duplicates from accumulating on top of each other
        	main_layout.removeAllViews();
        }

        @Override
        protected String doInBackground(String... args) {
        	String page_status = "fail";
            try {
                URL url = new URL(server_address+"/new_app_resources/fetch_conversation.php?sub=2000&id="+userid+"&pw="+URLEncoder.encode(password, "UTF-8")+"&from="+partner);
                URLConnection conn = url.openConnection();
                in = ReplyReader.read(conn);
                page_status = "pass";
            } catch (Exception e) {

            }

            //Pass the load status back to onPostExecute
            return(page_status);
        }

        @Override
        protected void onPostExecute(String page_status) {
        	if(page_status.contentEquals("fail")){
        		TextView tvError = new TextView(Conversation.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
        	} else {
        		
        		//Clear the activity for reloading
        		//It has to be done both here and in the Pre section
        		main_layout.removeAllViews();
        		
        		try {
        			String data;
    				//Each line from the server holds a JSON array of messages
    				while ((data = in.readLine()) != null) {
    					
    					JSONArray ja = new JSONArray(data);
    					
    					if(ja.length() == 0){
    			        	TextView tvError = new TextView(Conversation.this);
    						tvError.setText("There were no posts found in this thread :( Try refreshing.");
    						main_layout.addView(tvError);
    			        }	
    					
    					for (int i = 0; i < ja.length(); i++) {
    						//We are going through the list one by one
	    					JSONObject jo = (JSONObject) ja.get(i);
	    					
	    					//Create a new message View
	    					Message me = new Message(Conversation.this);
	    					
	        				me.message_content = jo.getString("message");
	        				me.message_sender = jo.getString("mail_from");
	        				me.message_time = jo.getString("timestamp");
	        				
	        				
	        				//Sets up the message contents
	        				me.setup_post();
	        				
	        				//Add the new Message to the top of the Activity layout
	        				main_layout.addView(me, 0);
    					}
    				}
    	        } catch (Exception e) {
    	        	TextView tvError = new TextView(Conversation.this);
    				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
    				main_layout.addView(tvError);
    	            e.printStackTrace();
    	        }
        		
        		//Scroll to bottom
    			final ScrollView scroller = (ScrollView) findViewById(R.id.conversation_scroller);
    	        scroller.post(new Runnable(){
    	            public void run() {
    	                scroller.fullScroll(ScrollView.FOCUS_DOWN);
    	            }
    	        });
        	}

        }

    }
    
    
}
