package com.bravimex.discussions.sc;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the entries of settings_array and runs the action that matches the label tapped.
 */
public class Settings extends ListActivity {
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] entries = getResources().getStringArray(R.array.settings_array);
	  	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.settings_item, entries);
	      setListAdapter(adapter);

    ListView lv = getListView();
    // Typing while the list has focus filters the entries by their text.
    lv.setTextFilterEnabled(true);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        // When clicked, act on the TextView text
         String the_result = (String) ((TextView) view).getText();
         
         // Actions are chosen by comparing the visible row text. Each label in settings_array must
         // match one of these strings exactly, or tapping it does nothing. The row view is cast to
         // TextView, so the settings_item root must be one. The checks are separate ifs, but the
         // labels differ, so at most one fires.
         if (the_result.contentEquals("Server Settings")) server_settings();
         
         if (the_result.contentEquals("Edit My Profile")) {
          Intent myIntent = new Intent(Settings.this, Edit_Profile.class);
          startActivity(myIntent);
         }
         
         if (the_result.contentEquals("Look and Feel")) theme_changer();
         
         if (the_result.contentEquals("Change Password")) password_changer();
        
        	if (the_result.contentEquals("License Agreement")) Eula.showDisclaimer(Settings.this);
	        
	        if (the_result.contentEquals("30-Day Ad Removal")) {
	        				// "0" means no user is signed in. Only a signed-in user's id is sent
	        				// in the query string, together with type=1.
	        				String userid = getSharedPreferences("prefs",MODE_PRIVATE).getString("logged_userid", "0"); 
	        				if (userid.contentEquals("0")) {
	        					Toast toast = Toast.makeText(Settings.this, "You must be signed in to remove ads!",Toast.LENGTH_LONG);
         	toast.show();
	        					return;
	        				}
	        				
	        				String url = "http://www.forum-site.example/submit_google_checkout_request.php?id=" + userid + "&type=1";
 											Intent i = new Intent(Intent.ACTION_VIEW);
 											i.setData(Uri.parse(url));
 											startActivity(i);
	        }
	        
	        //fire off an intent to the browser that points to the donate site
	        if (the_result.contentEquals("Donate")) {
	    				String url = "http://www.app-maker.example/donatem.html";
	    				Intent i = new Intent(Intent.ACTION_VIEW);
	    				i.setData(Uri.parse(url));
	    				startActivity(i);
	    			}
	    			
	        //fire off an intent to the browser that points to the site's homepage
	        if (the_result.contentEquals("Discussions Online")) {
	    				String url = "http://www.forum-site.example";
	    				Intent i = new Intent(Intent.ACTION_VIEW);
	    				i.setData(Uri.parse(url));
	    				startActivity(i);
	    			}
	    			
	    			//fire off an intent to the browser that points to the blog's homepage
	        if (the_result.contentEquals("Ape Apps Blog")) {
	    				String url = "http://www.app-maker.example";
	    				Intent i = new Intent(Intent.ACTION_VIEW);
	    				i.setData(Uri.parse(url));
	    				startActivity(i);
	    			}
	    			
	        //fire off an intent to the browser that points to the market site
	        if (the_result.contentEquals("Ape Market")) {
										String url = "http://market.app-maker.example";
	    				Intent i = new Intent(Intent.ACTION_VIEW);
	    				i.setData(Uri.parse(url));
	    				startActivity(i);
	    			}
        
      }
    });
  }
  
  private void server_settings() {
   //first create the server settings box
   Settings_Server settings_box = new Settings_Server(this);
   //then tell the settings box itself what to load and it goes from there
   settings_box.load_settings();
  }
  
  private void password_changer() {
   //first create the password changer box
   Settings_Password settings_box = new Settings_Password(this);
   //then tell the settings box itself what to load and it goes from there
   settings_box.load_settings();
  }
  
  private void theme_changer() {
   //first create the look and feel box
   Settings_Look settings_box = new Settings_Look(this);
   //then tell the settings box itself what to load and it goes from there
   settings_box.load_settings();
  }
}
