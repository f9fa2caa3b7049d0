/*
 * Builds a tabbed screen for one category's threads. It reads stored preferences to pick a light
 * or dark theme, hide the ad view and show the forum wallpaper. It then copies the category data
 * from the launching intent into a Bundle for the Threads tab. A Login tab is added only when no
 * logged-in user id is stored. setTheme runs before super.onCreate and setContentView so the
 * chosen theme applies to the inflated layout.
 */
package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.mobfox.sdk.MobFoxView;

public class Threads_View extends TabActivity {


  private String subforum_id;
  private String category_id;
  private String background;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    //CATCH GLOBAL VARIABLES
    final SharedPreferences app_preferences = getSharedPreferences("prefs",Activity.MODE_PRIVATE);

    //Check to see if the user is logged in already
    String userid = app_preferences.getString("logged_userid","0");
    
    //Determine which theme to use
    String theme = app_preferences.getString("theme","1");
    String use_background = app_preferences.getString("use_background","Y");
    String show_ads = app_preferences.getString("show_ads","Y");
    // Any theme value other than "0", including the default "1", selects the dark theme.
    if(theme.contentEquals("0")) {
      setTheme(android.R.style.Theme_Light_NoTitleBar);
    }
    else {
      setTheme(android.R.style.Theme_Black_NoTitleBar);
    }
    
    //BUILD NEW FRM
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    //Determine if the user wants ads shown or not
    MobFoxView ad_view = (MobFoxView) findViewById(R.id.adView);
    // Only the exact value "N" hides the ad view; a missing preference defaults to "Y" and keeps
    // it visible.
    if(show_ads.contentEquals("N")) {
      ad_view.setVisibility(View.GONE);
    }

    //Retrieve Data
    Bundle extras = getIntent().getExtras(); 
    String category_name = extras.getString("category_name");
    subforum_id = extras.getString("subforum_id");
    category_id = extras.getString("category_id");
    background = extras.getString("background");
    String threads = extras.getString("threads");
    
    //Set the wallpaper
    if(use_background.contentEquals("Y")) {
      ImageView forum_background = (ImageView) findViewById(R.id.forum_background);
      forum_background.setImageBitmap(Discussions_Main.forum_background);
      // An alpha of 100 out of 255 draws the shared wallpaper bitmap at about 39% opacity.
      forum_background.setAlpha(100);
    }
    
    //BUILD TABS
    Resources res = getResources(); // Resource object to get Drawables
    TabHost tabHost = getTabHost();
    TabHost.TabSpec spec;
    Intent intent;
    
    // The first tab hosts the Threads activity, which receives the subforum, category, background
    // and threads strings taken from this activity's own extras.
    intent = new Intent().setClass(this, Threads.class);
    Bundle passed_data = new Bundle();
    passed_data.putString("subforum_id", subforum_id);
    passed_data.putString("category_id", category_id);
    passed_data.putString("background", background);
    passed_data.putString("threads", threads);
    intent.putExtras(passed_data);
    spec = tabHost.newTabSpec("discussions").setIndicator(category_name, res.getDrawable(R.drawable.tab_discussions)).setContent(intent);
    tabHost.addTab(spec);
    
    // userid falls back to "0" when nothing is stored, so a user who has not logged in gets the
    // extra Login tab.
    if(userid.contentEquals("0")) {
      intent = new Intent().setClass(this, Login.class);
      spec = tabHost.newTabSpec("login").setIndicator("Login", res.getDrawable(R.drawable.tab_login)).setContent(intent);
      tabHost.addTab(spec);
    }
    // Tab 0 is the threads tab because it is added first, whether or not the Login tab follows.
    tabHost.setCurrentTab(0);

  }
  
  
}
