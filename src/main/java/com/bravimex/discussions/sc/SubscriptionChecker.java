/*
 * Asks the server whether the logged-in user has the no-ads option and stores the answer as the
 * "show_ads" preference. Callers must set server_address and app_preferences before calling
 * check_for_noads, which reads the user id at once and starts the background fetch.
 */
package com.bravimex.discussions.sc;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class SubscriptionChecker {
	
	private AsyncTask<String, Void, String> info_fetcher;
	
	public String server_address;
	private String userid;
	
	public SharedPreferences app_preferences;
	
	
	public void check_for_noads() {
		
		// With no stored id, the request is sent with id "0".
		userid = app_preferences.getString("logged_userid", "0");
		
		info_fetcher = new download_info().execute();     
		
	}
	
	private class download_info extends AsyncTask<String, Void, String> {

		

		private BufferedReader in;

		@Override
        protected String doInBackground(String... params) {
            
			// "fail" also stays when building the URL, connecting or reading throws, so nothing is
			// written afterwards.
			String success = "fail";
			
			try {
				URL subforum_list = new URL(server_address + "/new_app_resources/check_noads.php?id=" + userid);
			    URLConnection conn = subforum_list.openConnection();
			   
			    in = new BufferedReader(
			            new InputStreamReader(
			            conn.getInputStream()));
			    success = in.readLine();
			    
			} catch (Exception ex) {} 
		    
			
			
			return(success);
        }
		
		@Override
	    protected void onPostExecute(String result) {
			
			// An empty response leaves no line to read
			if (result != null && result.trim().contentEquals("fail") == false) {
			    	
				SharedPreferences.Editor editor = app_preferences.edit();
			    			
				// Only exactly "1" after trimming hides ads; any other answer, such as "0", shows
				// them. A failed fetch leaves the previous setting unchanged.
				if (result.trim().contentEquals("1")) {
					editor.putString("show_ads", "N");
				} else {
					editor.putString("show_ads", "Y");
				}

				editor.commit();
	    			
			}
			 	
	    }

	}

}
