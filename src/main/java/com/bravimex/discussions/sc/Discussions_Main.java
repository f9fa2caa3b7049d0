package com.bravimex.discussions.sc;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.mobfox.sdk.MobFoxView;

/**
 * This is the main activity that organizes forum tabs.
 */
public class Discussions_Main extends TabActivity {
	
	public static Bitmap forum_background;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//Retrieve the options chosen by a user
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        String userid = app_preferences.getString("logged_userid", "0");
        String userlevel = app_preferences.getString("logged_userlevel", "0");
        String theme = app_preferences.getString("theme", "1");
        String server_address = app_preferences.getString("server_address", getString(R.string.server_location));
        String show_ads = app_preferences.getString("show_ads", "Y");
        final String current_subforum = getString(R.string.subforum);
        
        
		//Pick the theme based on user's preferences
		if(theme.contentEquals("0")){
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		//Show the end user license agreement
		Eula.showEula(this);
		
		// Launch our new ApeMarketUpdater
        ApeMarketUpdater updater = new ApeMarketUpdater();

        updater.app_activity = this;
        updater.game_id =  getString(R.string.ape_market_id);
        updater.game_version = getString(R.string.app_version);

        // Next execute check if there is any updates available.
        updater.check_for_updates();
		
        SubscriptionChecker checker = new SubscriptionChecker();
        checker.app_preferences = app_preferences;
        checker.server_address = server_address;
        checker.check_for_noads();
		
		//Hide the ad view if ads are turned off
		MobFoxView ad_view = (MobFoxView)findViewById(R.id.adView);
        if(show_ads.contentEquals("N")){
        	ad_view.setVisibility(View.GONE);
        }
		
		Resources res = getResources();
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;
		Intent intent;
		
		//This string is pulled from strings.xml
		//This activity is either used to host a subforum or the global forums
		if(current_subforum.contentEquals("0")){ //This forum has global discussion
			
			//*** ACCESSIBLE TO ALL ***
			
			//Forums Tab
			intent = new Intent().setClass(this, Subforums.class);
			spec = tabHost.newTabSpec("forums").setIndicator("Forums",res.getDrawable(R.drawable.tab_discussions)).setContent(intent);
			tabHost.addTab(spec);
			
			//Only shows if user is logged in
			if(!userid.contentEquals("0")){
				//Favorites Tab
				intent = new Intent().setClass(this, Favorites.class);
				spec = tabHost.newTabSpec("favorites").setIndicator("Favorites",res.getDrawable(R.drawable.tab_favorites)).setContent(intent);
				tabHost.addTab(spec);
			}
			
		} else { //Individually hosted forum
			
			//Forums Tab
			intent = new Intent().setClass(this, Categories.class);
			Bundle bundle = new Bundle();
			bundle.putString("subforum_id", current_subforum);
			bundle.putString("background", "n/a");
			intent.putExtras(bundle);
			spec = tabHost.newTabSpec("forums").setIndicator("Forums",res.getDrawable(R.drawable.tab_discussions)).setContent(intent);
			tabHost.addTab(spec);
			
			//Search Tab
			intent = new Intent().setClass(this, Search.class);
			Bundle search_bundle = new Bundle();
			search_bundle.putString("subforum_id", current_subforum);
			intent.putExtras(search_bundle);
			spec = tabHost.newTabSpec("search").setIndicator("Search",res.getDrawable(R.drawable.tab_search)).setContent(intent);
			tabHost.addTab(spec);
		}
		
		//*** ACCESSIBLE TO ALL ***
		
		if(userid.contentEquals("0")){
			//Login Tab
			intent = new Intent().setClass(this, Login.class);
			spec = tabHost.newTabSpec("login").setIndicator("Login",res.getDrawable(R.drawable.tab_login)).setContent(intent);
			tabHost.addTab(spec);
		}


		//Only for logged in users
		if(!userid.contentEquals("0")){
			
			//All logged users have Social and Mail
			
			//Social Tab
			intent = new Intent().setClass(this, Social.class);
			spec = tabHost.newTabSpec("social").setIndicator("Social",res.getDrawable(R.drawable.tab_social)).setContent(intent);
			tabHost.addTab(spec);
			
			//Mail Tab
			intent = new Intent().setClass(this, Mail.class);
			spec = tabHost.newTabSpec("mail").setIndicator("Mail",res.getDrawable(R.drawable.tab_mail)).setContent(intent);
			tabHost.addTab(spec);
		}
			
		//Administation Tab Administrative accounts
		if(userlevel.contentEquals("A") || userlevel.contentEquals("D") || userlevel.contentEquals("M")){
			intent = new Intent().setClass(this, Administration.class);
			spec = tabHost.newTabSpec("administration").setIndicator("Administration",res.getDrawable(R.drawable.tab_administration)).setContent(intent);
			tabHost.addTab(spec);
		}
		
		if(!userid.contentEquals("0")){
			//Settings Tab
			intent = new Intent().setClass(this, Settings.class);
			spec = tabHost.newTabSpec("settings").setIndicator("Settings",res.getDrawable(R.drawable.tab_settings)).setContent(intent);
			tabHost.addTab(spec);
		}
		
		//Open to the Discussions Tab
		tabHost.setCurrentTab(0);
    }
}
