/*
 * Registers a new account from a username and email, and only after the user ticks an age check.
 * onCreate loads the server address and the stored device and MAC ids, then link_layouts wires the
 * form. Pressing create runs create_account_thread, which sends all four values to the server. It
 * then shows the first line of the reply in a dialog. After Ok, evaluate_response decides from
 * that text whether to close the screen or leave the form for another try.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class NewAccount extends Activity {
	private String server_address;
	private String device_id;
	private String mac_address;
	private String server_response;
	
	private TextView tvUsername;
	private TextView tvEmail;
	private CheckBox cbAgeCheck;
	private Button btnCreate;
	
	private AsyncTask<String, Void, String> account_creator;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        server_address = app_preferences.getString("server_address", getString(R.string.server_location));
        // Both ids fall back to "n/a" and are later sent unencoded as the d and m parameters.
        mac_address = app_preferences.getString("mac_address", "n/a");
        device_id = app_preferences.getString("android_id", "n/a");
        
        setContentView(R.layout.new_account);
        link_layouts();
    }
	private void link_layouts() {
		tvUsername = (TextView) findViewById(R.id.newact_username);
		tvEmail = (TextView) findViewById(R.id.newact_email);
		cbAgeCheck = (CheckBox) findViewById(R.id.newact_age);
		btnCreate = (Button) findViewById(R.id.newact_create);
		// The button starts disabled and only AgeChangedListener turns it on, so no request can be
		// sent until the age box is ticked.
		btnCreate.setEnabled(false);
		btnCreate.setOnClickListener(create_account);
		cbAgeCheck.setOnCheckedChangeListener(AgeChangedListener);
	}
	/**
	 * Matches the server's wording. Success or a ban closes the activity; any other message keeps
	 * the form open so the user can edit and resend.
	 */
	private void evaluate_response() {
		if (server_response.contains("Your account has been created!") || server_response.contains("you have been banned")) {
			finish();
		}
	}
	//The account can only be created once the age check is ticked
	private CompoundButton.OnCheckedChangeListener AgeChangedListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				btnCreate.setEnabled(true);
			} else {
				btnCreate.setEnabled(false);
			}
		}
	};
	
	private View.OnClickListener create_account = new View.OnClickListener() {
		public void onClick(View v) {
			account_creator = new create_account_thread();
			account_creator.execute();
		}
	};
	
	private class create_account_thread extends AsyncTask<String, Void, String> {
		private BufferedReader in;
		
		/**
		 * Disabling the button stops a second tap from starting another request while this one
		 * runs. Each path in onPostExecute enables it again; on the dialog path that happens when
		 * Ok is pressed.
		 */
		protected void onPreExecute() {
			btnCreate.setEnabled(false);
		}
		
		protected String doInBackground(String... params) {
			String username = tvUsername.getText().toString().trim();
			String emailaddress = tvEmail.getText().toString().trim();
			String status = "fail";
			try {
				// Username and email are URL-encoded as UTF-8, so a space becomes "+". The device
				// and MAC ids are appended as stored.
				URL url = new URL(server_address + "/new_app_resources/create_account.php?u=" + URLEncoder.encode(username, "UTF-8") + "&e=" + URLEncoder.encode(emailaddress, "UTF-8") + "&d=" + device_id + "&m=" + mac_address);
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				// "pass" only means the connection opened without an exception; the reply itself
				// is read in onPostExecute.
				status = "pass";
			} catch (Exception e) {}
			return status;
		}
		
		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				Toast toast = Toast.makeText(NewAccount.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
	            toast.show();
	            btnCreate.setEnabled(true);
			} else {
				// This text is shown if the reply has no first line. Only that first line is ever
				// used as the server's message.
				server_response = "Your account has been rejected by the server with no reason given.";
				try {
					String line = in.readLine();
					if (line != null) {
						server_response = line;
					}
				} catch (Exception e) {
					Toast toast = Toast.makeText(NewAccount.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
		            toast.show();
		            btnCreate.setEnabled(true);
		            return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(NewAccount.this);

				builder.setTitle("New Account Creation");
				// The dialog can't be dismissed by other means, so closing it always goes through
				// Ok, which re-enables the button and runs evaluate_response.
				builder.setCancelable(false);
				builder.setMessage(server_response);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
				    public void onClick(DialogInterface dialog, int which) {
				    	btnCreate.setEnabled(true);
						evaluate_response();
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		}
	}
}
