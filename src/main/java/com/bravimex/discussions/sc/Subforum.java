/*
 * Shows one forum list entry: the constructor inflates the layout, and setup_subforum writes
 * subforum_name into it and colors it from the stored theme and boxes preferences. Only the name
 * is displayed; the click handler in Subforums reads the id and background fields.
 */
package com.bravimex.discussions.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Subforum/Forum list entry view
public class Subforum extends LinearLayout {

	public String subforum_name = "Subforum Name";
	public String subforum_description = "Subforum Description";

	public String subforum_category = "Default";
	public String subforum_icon = "n/a";
	public String subforum_id = "0";
	public String subforum_background = "n/a";
   
	public View subforum_seperator; 

	
	
	public Subforum(Context context) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.subforum, this);
	}

	public void setup_subforum () {
		
		TextView tvSubforumName = (TextView) findViewById(R.id.subforum_name);
		
		subforum_seperator = findViewById(R.id.subforum_seperator);
		
		tvSubforumName.setText(subforum_name);
		
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String theme = app_preferences.getString("theme", "1");
		String boxes = app_preferences.getString("boxes", "0");
		
		
		LinearLayout llWrapper = (LinearLayout) findViewById (R.id.llWrapper);
		
		tvSubforumName.setShadowLayer(1, 1, 1, Color.GRAY);

		
		// With boxes "1" the separator is hidden and the name sits on a translucent box (alpha 140
		// of 255), white on black for theme "0" and black on white otherwise. Without boxes, theme
		// "0" gives black text and any other theme gives white.
		if (boxes.contentEquals("1")) {
			subforum_seperator.setVisibility(View.GONE);
			if (theme.contentEquals("0")) {
				tvSubforumName.setTextColor(Color.WHITE);
				
				llWrapper.setBackgroundColor(Color.argb(140,0,0,0));
			} else {
				tvSubforumName.setTextColor(Color.BLACK);
				llWrapper.setBackgroundColor(Color.argb(140,255,255,255));
			}
			
		} else {
			if (theme.contentEquals("0")) {
				tvSubforumName.setTextColor(Color.BLACK);
			} else {
				tvSubforumName.setTextColor(Color.WHITE);
			}
		}
		
	 		
	}

}
