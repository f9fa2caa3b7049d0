/*
 * Shows a change-password form and sends the old and new password, with the stored user id, as a
 * form POST to the server's change_password.php on a background task. load_settings reads the
 * server address and user id once and must run before the submit button works. On success the new
 * password replaces the stored logged_password. In every case a toast reports the result and the
 * dialog closes.
 */
package com.bravimex.discussions.sc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Settings_Password extends Dialog {
	
	private String server_address;
	private String userid;
	/**
	 * Holds the most recent task; each click starts a fresh one, because an AsyncTask instance can
	 * be executed only once.
	 */
	private AsyncTask<String, Void, String> poster;
	
	public Settings_Password (Context context) {
		super(context);
	}
	
	public void load_settings() {
		
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));
		// Falls back to "0" when no user id is stored.
		userid = app_preferences.getString("logged_userid", "0");
		
		
		LinearLayout settings_layout = new LinearLayout(getContext());
		
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.change_password, settings_layout);
		setContentView(settings_layout);
		
		setTitle("Change Password");
		
		Button submitter = (Button) findViewById(R.id.change_password_submit);
		submitter.setOnClickListener(launch_submit);
		show();
	}
	
	private View.OnClickListener launch_submit = new View.OnClickListener() {
		public void onClick(View v) {
			Toast toast = Toast.makeText(getContext(), "Submitting, please wait!", Toast.LENGTH_LONG);
			toast.show();
			poster = new data_poster();
			poster.execute();
		}
	};
	
	private class data_poster extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... args) {
			// The form is read when the task runs, not when the button is pressed. Both entries
			// are trimmed, so leading or trailing spaces are never sent.
			EditText oldpw = (EditText) findViewById(R.id.password_old);
			EditText newpw = (EditText) findViewById(R.id.passsword_new);
			
			String old_pw = oldpw.getText().toString().trim();
			String new_pw = newpw.getText().toString().trim();
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server_address + "/new_app_resources/change_password.php");
			
			// Default result: any path that does not reach the success branch returns this text.
			String s = "There was a problem submitting your post.  Please try again later.  Sorry :/"; 
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("id", userid));
				// Four form fields are sent: id, a fixed sub of 2000, pw holding the old password
				// and new holding the new one.
				nameValuePairs.add(new BasicNameValuePair("sub", "2000"));
				nameValuePairs.add(new BasicNameValuePair("pw", old_pw));
				nameValuePairs.add(new BasicNameValuePair("new", new_pw));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// A non-200 status throws nothing here; it just skips the success branch, so the
				// default error text is returned.
				int status = httpclient.execute(httppost).getStatusLine().getStatusCode();
				
				SharedPreferences preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				// the server takes the change only with the right old password
				if (status == HttpStatus.SC_OK && old_pw.contentEquals(preferences.getString("logged_password", "0"))) {
					SharedPreferences.Editor editor = preferences.edit();
					
					editor.putString("logged_password", new_pw);
					editor.commit();
					
					s = "huzzah";
				}
				
			} catch (Exception e) {
				s = "There was a problem submitting your post.  Please try again later.  Sorry :/";
			}
			return s;
		}
		
		protected void onPostExecute(String result) {
			// "huzzah" marks a successful submission; anything else is the error text
			String message = result.contentEquals("huzzah") ? "Password changed!" : result;
	        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
	        toast.show();
	        // The dialog closes after either outcome, so a failed attempt needs the dialog opened
	        // again.
	        Settings_Password.this.cancel();
		}
	}

}
