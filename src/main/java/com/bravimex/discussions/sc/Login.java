/*
 * Signs a user in. The login and new-account buttons stay disabled until the agreement box is
 * ticked, and a login click runs login_thread. That task sends the trimmed, URL-encoded username
 * and password along with the device id and MAC address read from preferences. A reply line
 * containing "###" counts as success: set_parameters stores the user id, level, mod power and
 * password in the "prefs" preferences and restarts the parent activity. Any other line is shown in
 * a dialog, and connection failures show a toast and re-enable the login button.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Login extends Activity {

	private TextView tvUsername;
	private TextView tvPassword;
	private CheckBox cbAgreement;
	private Button btnLogin;
	private Button btnNewAccount;
	private Button btnForgotPassword;
	private String server_address;
	/**
	 * Read from preferences in onCreate before FetchDeviceInfo.fetch is called; a value not stored
	 * at that point stays "n/a" for this activity.
	 */
	private String mac_address;
	private String device_id;
	private AsyncTask<String, Void, String> loginer;
	private String server_response;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		server_address = app_preferences.getString("server_address",
				getString(R.string.server_location));
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		setContentView(R.layout.login);
		FetchDeviceInfo.fetch(this);
		link_layouts();
	}

	private void link_layouts() {
		tvUsername = (TextView) findViewById(R.id.login_username);
		tvPassword = (TextView) findViewById(R.id.login_password);
		cbAgreement = (CheckBox) findViewById(R.id.login_agreement);
		btnLogin = (Button) findViewById(R.id.login_login);
		btnNewAccount = (Button) findViewById(R.id.login_new_account);
		btnForgotPassword = (Button) findViewById(R.id.login_forgot_password);

		// Both start disabled, and only the agreement checkbox listener enables them; the
		// forgot-password button is not gated.
		btnLogin.setEnabled(false);
		btnNewAccount.setEnabled(false);
		cbAgreement.setOnCheckedChangeListener(AgreementChangedListener);

		btnNewAccount.setOnClickListener(CreateAccount);
		btnForgotPassword.setOnClickListener(ForgotPassword);

		btnLogin.setOnClickListener(LoginListener);
	}

	private OnCheckedChangeListener AgreementChangedListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked == true) {
				btnLogin.setEnabled(true);
				btnNewAccount.setEnabled(true);
			} else {
				btnLogin.setEnabled(false);
				btnNewAccount.setEnabled(false);
			}
		}
	};

	private View.OnClickListener CreateAccount = new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent(Login.this, NewAccount.class);
			startActivity(myIntent);
		}
	};
	
	private View.OnClickListener LoginListener = new View.OnClickListener() {
		public void onClick(View v) {
			loginer = new login_thread();
			loginer.execute();
		}
	};
	
	private View.OnClickListener ForgotPassword = new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent(Login.this, SendPassword.class);
			startActivity(myIntent);
		}
	};
	
	private class login_thread extends AsyncTask<String, Void, String> {
		private BufferedReader in;
		
		/**
		 * Disabled while the request runs so repeated taps can't start parallel logins; each
		 * failure path below turns it back on.
		 */
		protected void onPreExecute(){
			btnLogin.setEnabled(false);
		}

		protected String doInBackground(String... params) {
			
			String username = tvUsername.getText().toString().trim();
			String password = tvPassword.getText().toString().trim();
			String results = "fail";
			try {
				URL url = new URL(server_address + "/new_app_resources/login.php?u="
						+ URLEncoder.encode(username, "UTF-8") + "&p="
						+ URLEncoder.encode(password, "UTF-8")
						+ "&d=" + device_id
						+ "&m=" + mac_address);
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				// "pass" means only that the connection opened; whether the login worked is
				// decided from the reply text in onPostExecute.
				results = "pass";
			} catch (Exception e) { //THROWS UnknownHostException
				
			}

			return results;
		}

		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")){
				Toast toast = Toast.makeText(Login.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
				toast.show();
				btnLogin.setEnabled(true);
			} else {
				// Default message, kept when the reply has no first line.
				server_response = "Your account has been rejected by the server with no reason given.";
				try {
					// Only the first line of the reply is read.
					String line = in.readLine();
					if (line != null) {
						server_response = line;
					}
				} catch (Exception e) {
					Toast toast = Toast.makeText(Login.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
					toast.show();
					btnLogin.setEnabled(true);
					return;
				}
				// Success is recognised only by the "###" separator; any other text, such as a
				// server message, is shown as it is in the dialog.
				if (server_response.contains("###")){
					set_parameters();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
					builder.setTitle("Login");
					builder.setCancelable(false);
					builder.setMessage(server_response);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
									// The dialog can't be cancelled, so the button stays disabled
									// until Ok is pressed.
									btnLogin.setEnabled(true);
								}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	
	private void set_parameters(){
		// Expects at least three fields: "42###2###0" gives user id "42", level "2" and mod power
		// "0". With fewer fields an ArrayIndexOutOfBoundsException is thrown before commit, so
		// nothing is saved.
		String [] userparms = server_response.split("###");
		SharedPreferences preferences = getSharedPreferences("prefs",MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("logged_userid", userparms[0]);
		// The password is taken from the input field, not from the reply.
		editor.putString("logged_password", tvPassword.getText().toString().trim());
		editor.putString("logged_userlevel", userparms[1]);
		editor.putString("logged_modpower", userparms[2]);
		// commit writes synchronously, so the restarted parent below reads the new values.
		editor.commit();
		
		// Finishes the activity that hosts this one and starts it again with its own intent, so it
		// is rebuilt with the stored login.
		getParent().finish();
		getParent().startActivity(getParent().getIntent());
	}

}
