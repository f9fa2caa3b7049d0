/*
 * Shows one thread as a tab host. It reads the theme, background and ad preferences, applies the
 * theme, then forwards the thread's identifiers and flags from its own intent extras to the Posts
 * activity, which fills the first tab. A second tab with the Login activity is added only when the
 * stored "logged_userid" is "0" or absent.
 */
package com.bravimex.discussions.sc;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.mobfox.sdk.MobFoxView;

public class Post_View extends TabActivity {

	private String category_id, subforum_id, thread_id;

	public void onCreate(Bundle savedInstanceState) {

		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		String userid = app_preferences.getString("logged_userid", "0");
		String theme = app_preferences.getString("theme", "1");
		String use_background = app_preferences.getString("use_background", "Y");
		String show_ads = app_preferences.getString("show_ads", "Y");

		// setTheme must come before super.onCreate and setContentView so the theme applies to the
		// inflated views; theme "0" is light and any other value is dark.
		if (theme.contentEquals("0")) {
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		MobFoxView mobFoxView = (MobFoxView) findViewById(R.id.adView);

		// Ads are hidden only for the exact value "N"; the default "Y" keeps them.
		if (show_ads.contentEquals("N")) {
			mobFoxView.setVisibility(View.GONE);
		}

		// The launching intent must carry these extras; "subject" becomes the first tab's label
		// and the rest are passed on to Posts.
		Bundle extras = getIntent().getExtras();
		String post_subject = extras.getString("subject");
		String locked = extras.getString("lock");
		subforum_id = extras.getString("subforum_id");
		category_id = extras.getString("category_id");
		thread_id = extras.getString("thread_id");
		String background = extras.getString("background");
		String replies = extras.getString("posts");

		if (use_background.contentEquals("Y")) {
			ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
			// The bitmap is the static one held by Discussions_Main, drawn here at alpha 100 of
			// 255.
			forum_background.setImageBitmap(Discussions_Main.forum_background);
			forum_background.setAlpha(100);
		}

		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		intent = new Intent().setClass(this, Posts.class);

		Bundle b = new Bundle();
		b.putString("subforum_id", subforum_id);
		b.putString("category_id", category_id);
		b.putString("thread_id", thread_id);
		b.putString("lock", locked);
		b.putString("background", background);
		b.putString("posts", replies);
		intent.putExtras(b);

		spec = tabHost.newTabSpec("discussions").setIndicator(post_subject, res.getDrawable(R.drawable.tab_discussions)).setContent(intent);
		tabHost.addTab(spec);

		if (userid.contentEquals("0")) {

			intent = new Intent().setClass(this, Login.class);
			spec = tabHost.newTabSpec("login").setIndicator("Login", res.getDrawable(R.drawable.tab_login)).setContent(intent);
			tabHost.addTab(spec);

		}

		// The thread tab at index 0 is selected first, even when a Login tab exists.
		tabHost.setCurrentTab(0);

	}

}
