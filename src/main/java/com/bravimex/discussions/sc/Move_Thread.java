/*
 * Lets the user move a thread to another category through a dialog. load_settings reads the server
 * address, shows the move_thread layout and starts download_categories. That task fetches the
 * category list for subforum_id and adds one tappable TextView per category, using the category
 * number as the view id. Tapping a row sends a move request for thread_id to that category, and
 * the dialog closes once the request returns.
 */
package com.bravimex.discussions.sc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Move_Thread extends Dialog {
	/**
	 * The caller must set both ids before load_settings, because they go straight into the request
	 * URLs; if not set, the "0" defaults are sent.
	 */
	public String subforum_id = "0";
	public String thread_id = "0";
	private String server_address;
	
	private TextView outputter;
	
	private AsyncTask<String, Void, String> category_fetcher;
	
	public Move_Thread(Context context) {
		super (context);
	}
	/**
	 * The caller must make this call to show the dialog. It sets server_address before
	 * load_categories needs it, and it inflates move_thread so main_mover exists when the
	 * categories arrive.
	 */
	public void load_settings() {
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
        LinearLayout settings_layout = new LinearLayout(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.move_thread, settings_layout);
        setContentView(settings_layout);
        setTitle("Move Thread");
        show();
        load_categories();
	}
	
	private void load_categories() {
		category_fetcher = new download_categories();
		category_fetcher.execute();
	}
	
	//The id of the clicked view is the id of the category to move the thread to
	private View.OnClickListener thread_mover = new View.OnClickListener() {
		public void onClick (final View v) {
			// The request is sent in the background.
			new ServerRequest() {
				protected URL address() throws Exception {
					// The category travels as the view id set in download_categories, so a row
					// built from category "7" sends &cat=7.
					return new URL(server_address + "/new_app_resources/move_thread.php?sub=" + subforum_id + "&id=" + thread_id + "&cat=" + Integer.toString(v.getId()));
				}

				protected void onPostExecute(String result) {
					// Closes the dialog whatever result comes back.
					Move_Thread.this.cancel();
				}
			}.execute();
		}
	};
	
	private class download_categories extends AsyncTask<String, Void, String> {
		private BufferedReader in;
		
		/**
		 * Only opens the connection. "pass" just means nothing threw, and the stored reader is
		 * consumed later in onPostExecute.
		 */
		protected String doInBackground(String... params) {
			String status = "fail";
	        try {
				URL url = new URL(server_address + "/new_app_resources/fetch_categories.php?sub=" + subforum_id);
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				status = "pass";
	        } catch (Exception e) {}
			return status;
		}
		
		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				Move_Thread.this.cancel();
			} else {
				LinearLayout main_mover = (LinearLayout) findViewById(R.id.main_mover);
				try {
					String inputLine;
					// Each reply line is parsed as its own JSON array. An empty array closes the
					// dialog because there is nowhere to move the thread.
					while ((inputLine = in.readLine()) != null) {
						JSONArray ja = new JSONArray(inputLine);
						if (ja.length() == 0) {
							Move_Thread.this.cancel();
							break;
						}
						for (int i = 0; i < ja.length(); i++) {
							outputter = new TextView(getContext());
							JSONObject jo = (JSONObject) ja.get(i);
							outputter.setText(jo.getString("category_name"));
							// The category field must parse as an int. A non-numeric value throws,
							// and the catch below closes the dialog.
							outputter.setId(Integer.parseInt(jo.getString("category")));
							outputter.setTextSize(26);
							outputter.setOnClickListener(thread_mover);
							main_mover.addView(outputter);
						}
					}
				} catch (Exception e) {
					Move_Thread.this.cancel();
				}
			}
		}
	}
}
