package com.bravimex.discussions.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Favorites extends Activity {
	// hybrid list variables
	private LinearLayout main_layout; // holds categories

	// user variables
	private String userid;
	private String password;
	private String device_id;
	private String mac_address;

	// other variables
	private String server_address;
	private Category clicked_favorite;
	private GestureLibrary gLib;
	private GestureOverlayView gestures;
	// variable to hold download instance of my async download task
	private AsyncTask<String, Void, String> favorite_fetcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// do the creation work
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
		// pull in preferences
		SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		// read out application settings
		server_address = app_preferences.getString("server_address",
				getString(R.string.server_location));
		userid = app_preferences.getString("logged_userid", "0");
		password = app_preferences.getString("logged_password", "0");
		// grab the current gesture setting
		String use_gestures = app_preferences.getString("gestures", "Y");
		mac_address = app_preferences.getString("mac_address", "n/a");
		device_id = app_preferences.getString("android_id", "n/a");
		String cached_favorites = app_preferences.getString("favorites_list",
				"n/a");
		// grab the background settings
		int BGRed = Integer.parseInt(app_preferences.getString("BGRed",
				getString(R.string.BackgroundRed)));
		int BGGreen = Integer.parseInt(app_preferences.getString("BGGreen",
				getString(R.string.BackgroundGreen)));
		int BGBlue = Integer.parseInt(app_preferences.getString("BGBlue",
				getString(R.string.BackgroundBlue)));

		// find the forum wrappper layout
		RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.main_forum_wrapper);
		wrapper.setBackgroundColor(Color.argb(180, BGRed, BGGreen, BGBlue));

		// setup gesture dispatcher
		gLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gLib.load()) {
			Log.w("com.hascode.android.gesture", "could not load gesture library");
			finish();
		}

		// get the main layout
		main_layout = (LinearLayout) findViewById(R.id.layoutMain);

		// check to see if gestures are enabled
		gestures = (GestureOverlayView) findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(handleGestureListener);
		if (use_gestures.contentEquals("N")) {
			gestures.setEnabled(false);
		}
		// read from the hard drive if data exists
		if (cached_favorites.contentEquals("n/a") == false) {
			try {
				JSONArray ja = new JSONArray(cached_favorites);
				this.parse_out_favorites(ja);
			} catch (Exception e) {

			}
		}

		// loads new favorites list
		load_favorites();
	}

	// loads the favorites from the server
	private void load_favorites() {
		// download in background and return
		favorite_fetcher = new download_favorites();
		favorite_fetcher.execute();
	}

	// handle gesture dispatch
	private OnGesturePerformedListener handleGestureListener = new
			OnGesturePerformedListener() {

				public void onGesturePerformed(GestureOverlayView gestureView,
						Gesture gesture) {
					ArrayList<Prediction> predictions = gLib
							.recognize(gesture);
					if (predictions.size() > 0) {
						Prediction prediction = predictions.get(0);
						if (prediction.score > 1.0) {
							// check for refresh gesture
							if (prediction.name.contains("reload")) {
								// reload the favorites
								main_layout.removeAllViews();
								TextView tvError = new TextView(Favorites.this);
								tvError.setText("Loading, please wait...");
								main_layout.addView(tvError);
								load_favorites();
							}
							// check for logout gesture
							if (prediction.name.contains("logout")) {
								// ask for confirmation first!
								AlertDialog.Builder builder = new AlertDialog.Builder(
										Favorites.this);
								builder.setTitle("Logout");
								builder.setCancelable(true);
								builder.setPositiveButton("Yes", new
										DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												// clear out variables in preferences
												SharedPreferences preferences = getSharedPreferences(
														"prefs", MODE_PRIVATE);
												Editor editor = preferences.edit();
												editor.putString("logged_userid", "0");
												editor.putString("logged_password", "0");
												editor.putString("logged_userlevel", "0");
												editor.putString("logged_modpower", "0");
												editor.commit();
												getParent().finish();
												getParent().startActivity(
														getParent().getIntent());
											}
										});
								builder.setNegativeButton("No", new
										DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
											}
										});
								builder.setOnCancelListener(new OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
									}
								});
								builder
										.setMessage("Are you sure you want to log out?");
								AlertDialog alert = builder.create();
								alert.show();
							}

							// check for previous page gesture
							if (prediction.name.contains("prev")) {
								finish();
							}
						}
					}
				}
			};

	// parses out a JSON object and fills in the subforum layout
	private void parse_out_favorites(JSONArray ja) {
		// remove previous entries if they exist
		main_layout.removeAllViews();
		try {
			if (ja.length() == 0) {
				TextView tvError = new TextView(Favorites.this);
				tvError.setText("There were no items found on your favorites list :(");
				main_layout.addView(tvError);

			} else {
				for (int i = 0; i < ja.length(); i++) {

					JSONObject jo = (JSONObject) ja.get(i);
					// create simple text for categories
					Category ca = new Category(Favorites.this); // create a
																												// new category
					ca.category_name = jo.getString("category_name");
					ca.subforum_id = "1000";
					ca.category_id = jo.getString("idcategories");
					ca.category_lastupdate = jo.getString("last_update");
					ca.category_lastthread = jo.getString("subject");
					ca.thread_count = jo.getString("threads");
					ca.setup_category();
					ca.setOnClickListener(load_category);
					registerForContextMenu(ca);
					main_layout.addView(ca);
				}
			}
		} catch (Exception e) {
			TextView tvError = new TextView(Favorites.this);
			tvError
					.setText("Unable to connect to server!  Check the server address in Settings.");
			main_layout.addView(tvError);
		}
	}

	// loads selected thread view
	private OnClickListener load_category = new OnClickListener() {
		public void onClick(View v) {
			// get category clicked
			Category sender = (Category) v;
			// load the thread view
			Intent myIntent = new Intent(Favorites.this,
					Threads_View.class);
			// pass category variables to thread view
			Bundle bundle = new Bundle();
			bundle.putString("category_name", sender.category_name);
			bundle.putString("category_id", sender.category_id);
			bundle.putString("subforum_id", sender.subforum_id);
			bundle.putString("threads", sender.thread_count);
			myIntent.putExtras(bundle);
			// clear tabhost background
			Discussions_Main.forum_background = null;
			// load thread view
			startActivity(myIntent);
		}

	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// react to user-requested context menus (activates when long press)
		clicked_favorite = (Category) v;
		super.onCreateContextMenu(menu, v, menuInfo);
		// enable menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorites_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// handles the call and delegation of context menu items
		// find out which was called and issue
		switch (item.getItemId()) {
			case R.id.favorites_remove:
				remove_favorite();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	// will remove the selected category from the favorites
	private void remove_favorite() {
		final Category removed = clicked_favorite;
		// remove in the background, then refresh on the UI thread
		new ServerRequest() {
			protected URL address() throws Exception {
				// the address of the removal
				return new URL(server_address
						+ "/new_app_resources/remove_favorite.php?sub="
						+ removed.subforum_id + "&id=" + userid + "&cat="
						+ removed.category_id + "&d=" + device_id + "&m="
						+ mac_address + "&pw=" + URLEncoder.encode(password, "UTF-8"));
			}

			protected void onPostExecute(String result) {
				if (result.contentEquals("fail")) {
					Toast.makeText(Favorites.this, "Unable to remove favorite!", Toast.LENGTH_LONG).show();
				}
				// remove previous entries if they exist
				main_layout.removeAllViews();
				// display the loading notice
				TextView tvError = new TextView(Favorites.this);
				tvError.setText("Loading, please wait...");
				main_layout.addView(tvError);
				// and refresh
				load_favorites();
			}
		}.execute();
	}

	// declare what happens while we download a PHP template from a URL
	private class download_favorites extends AsyncTask<String, Void, String> {
		private BufferedReader in;

		@Override
		protected String doInBackground(String... params) {
			// try to download the page
			String s = "fail";
			try {
				// get list from server
				URL url = new URL(server_address
						+ "/app_resource.php?rt=9&u=" + userid);
				URLConnection conn = url.openConnection();
				in = ReplyReader.read(conn);
				s = "pass";
			} catch (Exception e) {

			}
			// return fail or pass
			return s;
		}

		// update the UI
		@Override
		protected void onPostExecute(String result) {
			if (result.contentEquals("fail")) {
				TextView tvError = new TextView(Favorites.this);
				tvError.setText("Unable to connect to server!  Check the server address in Settings.");
				main_layout.addView(tvError);
			} else {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						// pull in preferences
						SharedPreferences app_preferences = getSharedPreferences(
								"prefs", MODE_PRIVATE);
						// any favorites list, even an unchanged or empty one, is cached and shown,
						// since a reload or a removal has cleared the screen
						if (line.startsWith("[")) {
							SharedPreferences.Editor editor = app_preferences
									.edit();
							editor.putString("favorites_list", line);
							editor.commit();
							// copy json string back into array
							JSONArray ja = new JSONArray(line);
							parse_out_favorites(ja);
						} else {
							break;
						}
					} // while loop
				} catch (Exception e) {
					TextView tvError = new TextView(Favorites.this);
					tvError
							.setText("Unable to connect to server!  Check the server address in Settings.");
					main_layout.addView(tvError);
					e.printStackTrace();
				}
			}
		}
	}
}
