/*
 * Shows one thread in a topic list: the caller fills the public fields, then setup_thread writes
 * them into the inflated layout and colors it from the theme, boxes and accent preferences. Later
 * steps override earlier ones, so the author color wins over the theme and sticky colors, and the
 * locked style wins over the sticky subject color.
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

// Thread / Topic list entry view
public class ThreadX extends LinearLayout {

	public String thread_subject = "Thread Subject";
	public String thread_author = "Author";
	public String category_id = "0";
	public String subforum_id = "0";
	public String thread_id = "0";
	public String thread_lastupdate = "00-00-0000";

	public String thread_author_id = "Author ID";
	public String thread_replies = "0";
	public String thread_sticky = "0";
	public String thread_locked = "0";
	public String author_color = "default";

	public View subforum_seperator; 




	public ThreadX(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.thread, this);


	}

	public void setup_thread () {

		TextView tvThreadSubject = (TextView) findViewById(R.id.thread_subject);
		TextView tvThreadAuthor = (TextView) findViewById(R.id.thread_author);
		TextView tvThreadLastUpdate = (TextView) findViewById(R.id.thread_last_post);
		TextView tvThreadReplies = (TextView) findViewById(R.id.thread_replies);

		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String theme = app_preferences.getString("theme", "1");
		String boxes = app_preferences.getString("boxes", "0");
		// The accent parts are stored as decimal strings; a non-numeric value makes parseInt throw
		// out of setup_thread.
		int AccentRed = Integer.parseInt(app_preferences.getString("AccentRed", getContext().getString(R.string.AccentRed)));
		int AccentGreen = Integer.parseInt(app_preferences.getString("AccentGreen", getContext().getString(R.string.AccentGreen)));
		int AccentBlue = Integer.parseInt(app_preferences.getString("AccentBlue", getContext().getString(R.string.AccentBlue)));

		subforum_seperator = findViewById(R.id.subforum_seperator);

		LinearLayout llWrapper = (LinearLayout) findViewById (R.id.llWrapper);

		tvThreadSubject.setShadowLayer(1, 1, 1, Color.GRAY);
		tvThreadAuthor.setShadowLayer(1, 1, 1, Color.GRAY);
		tvThreadLastUpdate.setShadowLayer(1, 1, 1, Color.GRAY);
		tvThreadReplies.setShadowLayer(1, 1, 1, Color.GRAY);

		// The subject keeps the accent color unless sticky or locked styling below replaces it.
		tvThreadSubject.setTextColor(Color.rgb(AccentRed, AccentGreen, AccentBlue));


		// Boxes mode "1" hides the separator and draws a translucent box (alpha 140) with white
		// text for theme "0" or black text otherwise. Without boxes the theme pairing flips.
		if (boxes.contentEquals("1")) {
			subforum_seperator.setVisibility(View.GONE);
			if (theme.contentEquals("0")) {
				tvThreadAuthor.setTextColor(Color.WHITE);
				tvThreadLastUpdate.setTextColor(Color.WHITE);
				tvThreadReplies.setTextColor(Color.WHITE);
				llWrapper.setBackgroundColor(Color.argb(140,0,0,0));
			} else {
				tvThreadAuthor.setTextColor(Color.BLACK);
				tvThreadLastUpdate.setTextColor(Color.BLACK);
				tvThreadReplies.setTextColor(Color.BLACK);
				llWrapper.setBackgroundColor(Color.argb(140,255,255,255));
			}
			//Thread colors 			 		
			if (thread_sticky.contentEquals("1")) {
				try {
					tvThreadSubject.setTextColor(Color.WHITE);
					tvThreadAuthor.setTextColor(Color.WHITE);
					tvThreadLastUpdate.setTextColor(Color.WHITE);
					tvThreadReplies.setTextColor(Color.WHITE);
					llWrapper.setBackgroundColor(Color.argb(140,255,0,0));
				} catch (Exception ex) {

				}
			}
		} else {
			if (theme.contentEquals("0")) {
				tvThreadAuthor.setTextColor(Color.BLACK);
				tvThreadLastUpdate.setTextColor(Color.BLACK);
				tvThreadReplies.setTextColor(Color.BLACK);
			} else {
				tvThreadAuthor.setTextColor(Color.WHITE);
				tvThreadLastUpdate.setTextColor(Color.WHITE);
				tvThreadReplies.setTextColor(Color.WHITE);
			}	

			if (thread_sticky.contentEquals("1")) {
				try {
					tvThreadSubject.setTextColor(Color.RED);

				} catch (Exception ex) {

				}
			}
		}

		// The field itself is shortened, so "abcdefghijklmnop" becomes "abcdefghijkl" and stays
		// that way if setup runs again.
		if (thread_author.length() > 12) {
			thread_author = thread_author.substring(0, 12);
		}

		tvThreadSubject.setText(Html.fromHtml(thread_subject));
		tvThreadAuthor.setText(thread_author);

		tvThreadLastUpdate.setText(thread_lastupdate);

		tvThreadReplies.setText(thread_replies + " Replies");

		// A locked subject is set again as plain text with the prefix, so HTML in it is not
		// rendered.
		if (thread_locked.contentEquals("1")) {
			tvThreadSubject.setTextColor(Color.GRAY);
			tvThreadSubject.setText("LOCKED: " + thread_subject);
		}

		// Only a value containing "#" is parsed; parseColor throws on anything it cannot read,
		// which leaves the color chosen above.
		if (author_color.contains("#")) {
			try {
				tvThreadAuthor.setTextColor(Color.parseColor(author_color));
			} catch (Exception ex) {

			}
		}
	}

}
