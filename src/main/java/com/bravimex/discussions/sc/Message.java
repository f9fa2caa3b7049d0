package com.bravimex.discussions.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * This is the class which inflates the message.xml layout file and shows
 * a single message in it, styled according to whether the logged in user
 * sent it or someone else did.
 */
public class Message extends LinearLayout {
	//Link the function of these variables with where you call the class from
	public String message_content = "n/a";
	public String message_time = "00-00-0000";
	public String message_sender = "0";
	
	private String userid;
	
	//This sets all the colors on the page.  The colors are user customizable,
	//so these variables are initialized in the constructor.
	private int AccentRed;
	private int AccentGreen;
	private int AccentBlue;
	
	/**
	 * Callers set message_content, message_time and message_sender before calling setup_post(),
	 * which reads them.
	 */
	public Message(Context context) {
		super(context);
		//Inflates the xml to be used at a later time
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message, this);
        //This gets the users personalization settings for the layout.
        SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        userid = app_preferences.getString("logged_userid", "0");
        // Each accent channel is stored as a string. A non-numeric value makes this constructor
        // throw NumberFormatException.
        AccentRed = Integer.parseInt(app_preferences.getString("AccentRed", getContext().getString(R.string.AccentRed)));
        AccentGreen = Integer.parseInt(app_preferences.getString("AccentGreen", getContext().getString(R.string.AccentGreen)));
        AccentBlue = Integer.parseInt(app_preferences.getString("AccentBlue", getContext().getString(R.string.AccentBlue)));
	}
	/*
	 * The layout has one section for messages of the logged in user and
	 * one for messages from others.  The function determines which layout
	 * to activate based on the userID stored by the login data.  Whenever
	 * this is called, one of the layouts is activated.
	 */
	public void setup_post() {
        LinearLayout llMain;
        TextView tvMessage;
        TextView tvTime;
        ImageView ting;
        
        // With no stored login, userid is "0", the same as the default message_sender, so a
        // message with no sender set is styled as the user's own.
        if (userid.contentEquals(message_sender)) {
        	llMain = (LinearLayout) findViewById(R.id.message_user);
        	LinearLayout llBoosh = (LinearLayout) findViewById(R.id.message_user_boosh);
        	tvMessage = (TextView) findViewById(R.id.message_user_text);
        	tvTime = (TextView) findViewById(R.id.message_user_time);
        	ting = (ImageView) findViewById(R.id.message_user_ting);
        	llBoosh.setBackgroundColor(Color.rgb(AccentRed, AccentGreen, AccentBlue));
        } else {
        	llMain = (LinearLayout) findViewById(R.id.message_sender);
        	LinearLayout llBoosh = (LinearLayout) findViewById(R.id.message_sender_boosh);
        	tvMessage = (TextView) findViewById(R.id.message_sender_text);
        	tvTime = (TextView) findViewById(R.id.message_sender_time);
        	ting = (ImageView) findViewById(R.id.message_sender_ting);
        	// Alpha 130 of 255 makes the accent about half transparent for other senders, while
        	// the user's own messages get it fully opaque.
        	llBoosh.setBackgroundColor(Color.argb(130, AccentRed, AccentGreen, AccentBlue));
        }
        // Only the chosen section is made visible and nothing hides the other one. Calling this
        // again after message_sender changes can leave both sections showing.
        llMain.setVisibility(View.VISIBLE);
    	// The content is parsed as HTML, so any tags in it render as formatting.
    	tvMessage.setText(Html.fromHtml(message_content));
    	tvTime.setText(message_time);
    	ting.setVisibility(View.GONE);
    	tvMessage.setShadowLayer(1, 1, 1, Color.GRAY);
    	tvTime.setShadowLayer(1, 1, 1, Color.GRAY);
	}
}
