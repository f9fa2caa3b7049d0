/*
 * Asks a server for the latest version of an app and, if the reply differs from the running
 * version, shows a dialog that offers to open the download page. Callers set app_activity, game_id
 * and game_version before calling check_for_updates. That call starts a background
 * download_version task, whose onPostExecute runs on the UI thread and uses app_activity to build
 * the dialog.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class ApeMarketUpdater {
	
	public Activity app_activity;
	public String game_id;
	public String game_version;
	private AsyncTask<String, Void, String> version_fetcher;
	
	/**
	 * A new task is created on each call because an AsyncTask can execute only once.
	 */
	public void check_for_updates(){
    	version_fetcher = new download_version();
    	version_fetcher.execute();
	}
	
	//this class downloads the latest version number from the server
	// THREADED
	private class download_version extends AsyncTask<String, Void, String> {
		private BufferedReader reader;
		@Override
		protected String doInBackground(String... params) {
			String version;
			
			try {
				//open a stream from the URL
				String URLtoLoad = "http://store.example/app_resources/check_for_updates.php?app=" + game_id;
				URL url = new URL(URLtoLoad);
				URLConnection connection = url.openConnection();
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Only the first line of the reply is read as the version.
				version = reader.readLine();
				reader.close();
				//an empty response counts as no update
				if (version == null)
					version = game_version;
			} catch (Exception e) {
				// Any network or read error returns the current version, which onPostExecute then
				// treats as up to date.
				version = game_version;
			}
			return version;
		}

		//access GUI elements here (UI Thread)
		protected void onPostExecute(String result) {	
			// Any mismatch, not only a higher version, shows the dialog; only the reply is
			// trimmed. For example, with game_version "1.2" a reply of " 1.2 " trims to an equal
			// value and shows nothing, while "1.1" shows the dialog.
			if (game_version.contentEquals(result.trim()))
				return;
			
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(app_activity);
	        builder.setTitle("Update Available");
	        builder.setCancelable(true);
	        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {

	        		Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
	        				Uri.parse("http://store.example/download.php?app=" + game_id));
	        		app_activity.startActivity(goToMarket);
	            }
	        });

	        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
	        builder.setMessage("There is an update available for this app!  Download?");
	        AlertDialog update_alert = builder.create();
	    	update_alert.show();
	    	
		}
	}

}
