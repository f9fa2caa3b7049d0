/*
 * Hosts one subforum as tabs: a categories list, a search screen and, only when nobody is logged
 * in, a login screen. It reads the theme, ad and login values from the "prefs" store and takes
 * subforum_name, subforum_id and background from its own intent. Each tab's activity gets the id,
 * and the categories tab also gets the background, through new extras. The categories tab is
 * selected first.
 */
package com.bravimex.discussions.sc;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.mobfox.sdk.MobFoxView;

//this class is a format for displaying one subforum
//it includes categories, search and login
public class Categories_View extends TabActivity {
	
	private String subforum_id;
	private String background;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		String userid = app_preferences.getString("logged_userid", "0");
		String theme = app_preferences.getString("theme", "1");
		String show_ads = app_preferences.getString("show_ads", "Y");
		
		// The theme is set before super.onCreate and setContentView so the views are created with
		// it; any value other than "0" gives the dark theme.
		if (theme.contentEquals("0"))
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		else
			setTheme(android.R.style.Theme_Black_NoTitleBar);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//Create an Intent to launch an Activity for the subforum
		Intent intent;
		TabHost.TabSpec spec;
		
		//ads
		MobFoxView ad_view = (MobFoxView) findViewById(R.id.adView);
		// Ads show unless show_ads is exactly "N"; GONE also frees the space the ad view takes.
		if (show_ads.contentEquals("N"))
			ad_view.setVisibility(View.GONE);
		
		Bundle bundle = getIntent().getExtras();
		String subforum_name = bundle.getString("subforum_name");
		background = bundle.getString("background");
		subforum_id = bundle.getString("subforum_id");
		
		// Resources to retrieve the icons
		Resources res = getResources();
		TabHost tabHost = getTabHost();
		
		//Add categories
		intent = new Intent().setClass(this, Categories.class);
		// Each tab gets a new Bundle, so its extras stay separate from the incoming ones.
		bundle = new Bundle();
		bundle.putString("subforum_id", subforum_id);
		bundle.putString("background", background);
		intent.putExtras(bundle);
		spec = tabHost.newTabSpec("discussions").setIndicator(subforum_name, res.getDrawable(R.drawable.tab_discussions)).setContent(intent);
		tabHost.addTab(spec);
		
		//Add search
		intent = new Intent().setClass(this, Search.class);
		bundle = new Bundle();
		bundle.putString("subforum_id", subforum_id);
		intent.putExtras(bundle);
		spec = tabHost.newTabSpec("search").setIndicator("Search", res.getDrawable(R.drawable.tab_search)).setContent(intent);
		tabHost.addTab(spec);
		
		//Add login
		if (userid.contentEquals("0")){
			// The logged-out state is userid "0", the same value the Categories logout gesture
			// writes before restarting this activity, so the tab then appears.
			intent = new Intent().setClass(this, Login.class);
			spec = tabHost.newTabSpec("login").setIndicator("Login", res.getDrawable(R.drawable.tab_login)).setContent(intent);
			tabHost.addTab(spec);
		}

		tabHost.setCurrentTab(0);
	}
}
