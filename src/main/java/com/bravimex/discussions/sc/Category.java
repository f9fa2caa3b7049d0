package com.bravimex.discussions.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Category extends LinearLayout {

	//Stores category info
	//We need subforum_id for loading the threads list later on
	public String
		category_description = "Category Description",
		category_name = "Category Name",
		category_id = "0",
		subforum_id = "0",
		category_lastupdate = "00-00-0000",
		category_lastthread = "Thread Name",
		thread_count = "0";

	public View subforum_seperator;

	public Category(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.category, this);
	}

	//Initialize Category
	public void setup_category(){
		
		//We take the conflicatingly named parameters and put them where they belong
		TextView tvCategoryName = (TextView)findViewById(R.id.category_name);
		TextView tvCategoryLastThread = (TextView)findViewById(R.id.category_last_thread);

		tvCategoryName.setText(category_name);

		if(category_lastthread.contentEquals("n/a")){
			tvCategoryLastThread.setText("Last Update: " + category_lastupdate);
		} else {
			tvCategoryLastThread.setText(category_lastupdate+" : "+Html.fromHtml(category_lastthread));
		}
		
		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String theme = app_preferences.getString("theme", "1");
        String boxes = app_preferences.getString("boxes", "0");
        int AccentRed = Integer.parseInt(app_preferences.getString("AccentRed", getContext().getString(R.string.AccentRed)));
        int AccentGreen = Integer.parseInt(app_preferences.getString("AccentGreen", getContext().getString(R.string.AccentGreen)));
        int AccentBlue = Integer.parseInt(app_preferences.getString("AccentBlue", getContext().getString(R.string.AccentBlue)));
		subforum_seperator = findViewById(R.id.subforum_seperator);
		LinearLayout llWrapper = (LinearLayout) findViewById(R.id.llWrapper);
		
		//Format the text shadow
		tvCategoryLastThread.setShadowLayer(1F, 1F, 1F, Color.GRAY);
		tvCategoryName.setShadowLayer(1F, 1F, 1F, Color.GRAY);
        
        tvCategoryName.setTextColor(Color.rgb(AccentRed, AccentGreen, AccentBlue));
        
        if(boxes.contentEquals("1")){
        	
        	//Hide white line seperators
        	subforum_seperator.setVisibility(View.GONE);
        	
	        //Fill the surrounding layout if we are wrapping content
        	if(theme.contentEquals("0")){
        		//Change text color in wrapping content
	        	tvCategoryLastThread.setTextColor(Color.WHITE);	        	
	        	//Set wrapper background for contrast
	        	llWrapper.setBackgroundColor(Color.argb(140, 0, 0, 0));
	        } else {
	        	//Change text color in wrapping content
	        	tvCategoryLastThread.setTextColor(Color.BLACK);	        	
	        	//Set wrapper background for contrast
	        	llWrapper.setBackgroundColor(Color.argb(140, 255, 255, 255));
	        }
        } else {
        	if(theme.contentEquals("0")){
            	//Change text color in regular layout
            	tvCategoryLastThread.setTextColor(Color.BLACK);
	        } else {
	        	//Change text color in regular layout
	        	tvCategoryLastThread.setTextColor(Color.WHITE);
	        }
        }

	}

}
