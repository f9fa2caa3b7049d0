package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Sends the username and email to the server's password-recovery script and shows its reply in a
 * dialog.
 */
public class SendPassword extends Activity {
 private String server_address, server_response, device_id, mac_address;
 private TextView tvUsername, tvEmail;
 private AsyncTask<String, Void, String> password_sender;
	private Button btnSend;

 //first override the onCreate method
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  //import our shared preferences
  SharedPreferences app_preferences = getSharedPreferences("prefs",MODE_PRIVATE);
  //set the defaults first in case the settings menu has never been opened
  server_address = app_preferences.getString("server_address",getString(R.string.server_location));
  // When these were never stored, the literal "n/a" is sent instead.
  mac_address = app_preferences.getString("mac_address", "n/a");
  device_id = app_preferences.getString("android_id", "n/a");
  //inflate the main layout
  setContentView(R.layout.forgot_password);
  //link all the form widgets together
  link_layouts();
 }
 
 private void link_layouts() {
  //link the textviews for the username and email, then link the send button
  tvUsername = (TextView) findViewById(R.id.sendpass_username);
  tvEmail = (TextView) findViewById(R.id.sendpass_email);
  btnSend = (Button) findViewById(R.id.sendpass_send);
  btnSend.setOnClickListener(send_password);
 }
 
 private View.OnClickListener send_password = new View.OnClickListener() {
  public void onClick(View v) {
   password_sender = new send_password_thread();
   //execute the thread that actually connects to the server and does the password reset
   password_sender.execute();
  }
 };
 
 private class send_password_thread extends AsyncTask<String, Void, String> {
     BufferedReader in;
     //disable the send button so it doesnt interfere with the running request
     protected void onPreExecute() {
    	 // Disabled so only one request runs at a time. It is re-enabled on each failure path and
    	 // when Ok is pressed.
    	 btnSend.setEnabled(false);
     }
    //send the request to the server
    protected String doInBackground (String... params) {
				 				String username = tvUsername.getText().toString().trim();
					String emailaddress = tvEmail.getText().toString().trim();
 				String status = "fail";
 				try {
 					// Username and email are URL-encoded. The device id and MAC address are
 					// appended exactly as stored.
 					URL url = new URL(server_address +"/new_app_resources/forgot_password.php?u=" + URLEncoder.encode(username, "UTF-8") + "&e=" + URLEncoder.encode(emailaddress, "UTF-8") + "&d=" + device_id + "&m=" + mac_address);
    					URLConnection conn = url.openConnection();
    		  in = ReplyReader.read(conn);
    		  // "pass" means the reply was read. It is shown in onPostExecute.
    		  status = "pass";
 				} catch (Exception e) {
   }
      //return whether or not the thread executed successfully to onpost
      return status;
    }
    
    protected void onPostExecute(final String result) {
    if (result.contentEquals("fail")) {
     //show an error toast when the connection failed
     Toast toast = Toast.makeText(SendPassword.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
					    toast.show();
					    //enable the send button again
					    btnSend.setEnabled(true);
    } else {
     server_response = "Your account has been rejected by the server with no reason given.";          
     try {
				      // Only the first line of the reply is shown to the user.
				      String line = in.readLine();
				      if (line != null) {
				       server_response = line;
				      }
				     } catch (Exception e) {
				      //show an error toast when the response could not be read
				      Toast toast = Toast.makeText(SendPassword.this, "There was an error connecting to the server.  Please try again later.", Toast.LENGTH_LONG);
				      toast.show();
				      //enable the send button again
				      btnSend.setEnabled(true);
				      // Returning here skips the dialog and leaves the activity open, so the user
				      // can try again.
				      return;
				     }
				     //and skip to here if it is successfull, display the server's response message and close the layout
				     AlertDialog.Builder builder = new AlertDialog.Builder(SendPassword.this);
				     builder.setTitle("Password Recovery");
				     // Not cancelable, so pressing Ok is the only way to dismiss it, and Ok also
				     // closes this activity.
				     builder.setCancelable(false);
				     builder.setMessage(server_response);
				     builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog,
				       int which) {
				       //after the user presses ok the task is complete and we can eliminate
				       //the dialog
				       btnSend.setEnabled(true);
				       evaluate_response();
				      }
				     });
				     AlertDialog alert = builder.create();
				     alert.show();
    }
    }
  };
  
  private void evaluate_response() {
   //close this activity and remove it from the stack
   finish();
  }
}
