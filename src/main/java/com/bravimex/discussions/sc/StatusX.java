/*
 * Fills an inflated status layout with the author, timestamp and HTML body held in its public
 * fields, then colors it from the stored theme and boxes preferences. Callers set the fields first
 * and then call setup_post, because the constructor only inflates the layout and setup_post reads
 * the fields once.
 */
package com.bravimex.discussions.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Status update view
public class StatusX extends LinearLayout {

	public String status_author = "Author";
	public String status_body = "Post body goes here!";
	public String status_avatar = "n/a";
	public String status_author_id = "0";
	public String status_timestamp = "00-00-0000";
	/**
	 * Only a value containing "#" is used as a color; "default" or any other value leaves the
	 * theme colors in place.
	 */
	public String status_color = "default";

	public View subforum_seperator; 

	private TextView tvPost;

	public StatusX(Context context) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.status, this);
	}

	public void setup_post () {
		
		TextView tvAuthor = (TextView) findViewById(R.id.status_author);
		TextView tvUpdate = (TextView) findViewById(R.id.status_timestamp);
		tvPost = (TextView) findViewById(R.id.status_body);

		tvAuthor.setText(status_author);
		tvUpdate.setText("@ "+status_timestamp);
		// The body is read as HTML, so markup in it is rendered rather than shown as text.
		tvPost.setText(Html.fromHtml(status_body));
		
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String theme = app_preferences.getString("theme", "1");
		String boxes = app_preferences.getString("boxes", "0");
		
		subforum_seperator = findViewById(R.id.subforum_seperator);
		
		LinearLayout llWrapper = (LinearLayout) findViewById (R.id.llWrapper);
		
		tvAuthor.setShadowLayer(1, 1, 1, Color.GRAY);
		tvUpdate.setShadowLayer(1, 1, 1, Color.GRAY);
		tvPost.setShadowLayer(1, 1, 1, Color.GRAY);
		

		
		// Boxes mode "1" hides the separator and puts the text on a translucent box: theme "0"
		// gives white text on black, and any other theme gives black on white. Without boxes the
		// pairing flips, so theme "0" gives black text.
		if (boxes.contentEquals("1")) {
			subforum_seperator.setVisibility(View.GONE);
			if (theme.contentEquals("0")) {
				tvPost.setTextColor(Color.WHITE);
				tvUpdate.setTextColor(Color.WHITE);
				tvAuthor.setTextColor(Color.WHITE);
				llWrapper.setBackgroundColor(Color.argb(140,0,0,0));
			} else {
				tvPost.setTextColor(Color.BLACK);
				tvUpdate.setTextColor(Color.BLACK);
				tvAuthor.setTextColor(Color.BLACK);
				llWrapper.setBackgroundColor(Color.argb(140,255,255,255));
			}
			// Custom status color as a translucent box background
			if (status_color.contains("#")) {
				try {
					tvPost.setTextColor(Color.WHITE);
					tvUpdate.setTextColor(Color.WHITE);
					tvAuthor.setTextColor(Color.WHITE);
					// Alpha 140 becomes hex "8c", so "#3366FF" turns into "#8c3366FF", which is
					// the status color at about 55% opacity. If parsing throws, the white text set
					// above stays over the theme box.
					llWrapper.setBackgroundColor(Color.parseColor("#" + Integer.toHexString(140) + status_color.replace("#", "")));
				} catch (Exception ex) {

				}
			}
		} else {
			if (theme.contentEquals("0")) {
				tvPost.setTextColor(Color.BLACK);
				tvUpdate.setTextColor(Color.BLACK);
				tvAuthor.setTextColor(Color.BLACK);
			} else {
				tvPost.setTextColor(Color.WHITE);
				tvUpdate.setTextColor(Color.WHITE);
				tvAuthor.setTextColor(Color.WHITE);
			}	

			if (status_color.contains("#")) {
				try {
					tvAuthor.setTextColor(Color.parseColor(status_color));
					tvPost.setTextColor(Color.parseColor(status_color));
					tvUpdate.setTextColor(Color.parseColor(status_color));

				} catch (Exception ex) {

				}
			}
		}
	}

}
