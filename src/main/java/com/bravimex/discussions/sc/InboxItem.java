/*
 * One inbox row, inflated from inbox_item. The caller fills its public fields and then calls
 * setup_inbox_item, which copies them into the text views and colours the row from the "theme" and
 * "boxes" preferences. Unread rows are highlighted, and a sender colour containing # overrides the
 * text colour last.
 */
package com.bravimex.discussions.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InboxItem extends LinearLayout {
	
	public String sender_id = "0";
	public String inbox_unread = "X Unread";
	public String inbox_sender = "Sender";
	public String inbox_avatar = "n/a";
	public String inbox_sender_color = "default";
	/**
	 * Kept as a field once setup runs; hidden in the boxed style.
	 */
	public View subforum_seperator;

	public InboxItem(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.inbox_item, this);
	}
	
	/**
	 * Must run after the fields are set, because it reads them only here; later changes to the
	 * fields don't reach the views.
	 */
	public void setup_inbox_item() {

		TextView tvSender = (TextView) findViewById(R.id.inbox_sender);
		TextView tvUnread = (TextView) findViewById(R.id.inbox_unread);
		
		tvSender.setText(inbox_sender);
		tvUnread.setText(inbox_unread + " Unread Messages");
		
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String theme = app_preferences.getString("theme", "1");
		String boxes = app_preferences.getString("boxes", "0");
		
		subforum_seperator = findViewById(R.id.subforum_seperator);
		LinearLayout llWrapper = (LinearLayout) findViewById(R.id.llWrapper);
		
		tvSender.setShadowLayer(1, 1, 1, Color.GRAY);
		tvUnread.setShadowLayer(1, 1, 1, Color.GRAY);
		
		// Boxed style ("boxes" = "1") draws the row on a translucent panel with alpha 140 of 255:
		// dark with white text for theme "0", light with black text otherwise.
		if (boxes.contentEquals("1")){
			subforum_seperator.setVisibility(View.GONE);
			
			//color for A boxed theme
			if (theme.contentEquals("0")){
				tvSender.setTextColor(Color.WHITE);
				tvUnread.setTextColor(Color.WHITE);
				llWrapper.setBackgroundColor(Color.argb(140, 0, 0, 0));
			} else {
				tvSender.setTextColor(Color.BLACK);
				tvUnread.setTextColor(Color.BLACK);
				llWrapper.setBackgroundColor(Color.argb(140, 255, 255, 255));
			}
			
			// Any unread value other than the string "0" turns the panel red with white text,
			// overriding the theme choice above.
			if (inbox_unread.contentEquals("0") == false) {
				try {
					tvSender.setTextColor(Color.WHITE);
					tvUnread.setTextColor(Color.WHITE);
					llWrapper.setBackgroundColor(Color.argb(140, 255, 0, 0)); 
				} catch (Exception e){}
					
			}
			
		} else {
		
			if (theme.contentEquals("0")){
				tvSender.setTextColor(Color.BLACK);
				tvUnread.setTextColor(Color.BLACK);
			} else {
				tvSender.setTextColor(Color.WHITE);
				tvUnread.setTextColor(Color.WHITE);
			}
			
			// Without boxes only the unread line turns red; the sender keeps its theme colour.
			if (inbox_unread.contentEquals("0") == false) {
				try {
					tvUnread.setTextColor(Color.RED); 
				} catch (Exception e){}
			}
			
		}
		
		// Runs last, so a server colour such as "#3366ff" wins over every theme colour; a value
		// Color.parseColor rejects is ignored and the theme colour stays.
		if (inbox_sender_color.contains("#")) {
			try {
				tvSender.setTextColor(Color.parseColor(inbox_sender_color));
			} catch (Exception e){}
		}
	}
}
