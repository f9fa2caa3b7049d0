/*
 * Builds one forum post as an inflated LinearLayout. Callers fill the public string fields, then
 * call setup_post, which copies them into the layout's text views and styles them from the "theme"
 * and "boxes" preferences and the post colour. When post_picture is anything but "0", a clickable
 * label appears, and tapping it starts a background task. That task fetches the picture from the
 * server address read in the constructor and inserts it into the post. The task and the click
 * listener use the tvImageDownloader field, so setup_post must run before any click.
 */
package com.bravimex.discussions.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

public class Post extends LinearLayout {

	/**
	 * Placeholder defaults shown until the caller overwrites them before setup_post. Level "M"
	 * together with modfor and subforum_id drives the moderator colour rule, and post_picture is
	 * the uploaded image's file name without its extension.
	 */
	public String post_tagline = "tagline", post_author = "Author", post_body = "Post body goes here!", post_avatar = "n/a", post_id = "0", category_id = "0", subforum_id = "0", thread_id = "0", post_author_id = "0", post_timestamp = "00-00-0000", post_color = "default", post_author_level = "0", post_author_modfor = "0", post_picture = "n/a", post_parent = "0";
	private TextView tvPost, tvImageDownloader;

	private String server_address;
	private AsyncTask<String, Void, String> attached_picture_fetcher;

	public View subforum_seperator;

	public Post(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.post, this);

		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// The server address comes from the "server_address" preference, falling back to the
		// server_location string resource; it is read once here and later used to build the
		// picture URL.
		this.server_address = app_preferences.getString("server_address", getContext().getString(R.string.server_location));

	}

	/**
	 * Reads the public fields only once, so they must be set before this call; the body is
	 * rendered as HTML.
	 */
	public void setup_post() {

		TextView tvAuthor = (TextView) findViewById(R.id.post_author);
		TextView tvTagline = (TextView) findViewById(R.id.post_tagline);
		TextView tvUpdate = (TextView) findViewById(R.id.post_timestamp);
		tvPost = (TextView) findViewById(R.id.post_body);
		tvImageDownloader = (TextView) findViewById(R.id.post_contains_image);

		tvAuthor.setText(post_author);
		tvTagline.setText(post_tagline);
		tvUpdate.setText("Posted On: " + post_timestamp);
		tvPost.setText(Html.fromHtml(post_body));

		// A moderator's colour only applies in the subforum they moderate
		if (post_author_level.contentEquals("M") && !post_author_modfor.contentEquals(subforum_id)) {

			post_color = "default";

		}

		SharedPreferences app_preferences = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String theme = app_preferences.getString("theme", "1");
		String boxes = app_preferences.getString("boxes", "0");

		subforum_seperator = findViewById(R.id.subforum_seperator);
		LinearLayout llWrapper = (LinearLayout) findViewById(R.id.llWrapper);

		tvAuthor.setShadowLayer(1, 1, 1, Color.GRAY);
		tvUpdate.setShadowLayer(1, 1, 1, Color.GRAY);
		tvPost.setShadowLayer(1, 1, 1, Color.GRAY);
		tvTagline.setShadowLayer(1, 1, 1, Color.GRAY);

		// With boxes "1" each post sits in a translucent box (alpha 140 of 255) whose shade
		// follows the theme, and the separator is hidden; otherwise only the text colours change.
		if (boxes.contentEquals("1")) {

			subforum_seperator.setVisibility(View.GONE);

			if (theme.contentEquals("0")) {
				tvPost.setTextColor(Color.WHITE);
				tvTagline.setTextColor(Color.WHITE);
				tvUpdate.setTextColor(Color.WHITE);
				tvAuthor.setTextColor(Color.WHITE);
				llWrapper.setBackgroundColor(Color.argb(140, 0, 0, 0));
			} else {
				tvPost.setTextColor(Color.BLACK);
				tvTagline.setTextColor(Color.BLACK);
				tvUpdate.setTextColor(Color.BLACK);
				tvAuthor.setTextColor(Color.BLACK);
				llWrapper.setBackgroundColor(Color.argb(140, 255, 255, 255));
			}

			// For post_color "#ff0000" the string built is "#8cff0000", since
			// Integer.toHexString(140) is "8c". A value that does not parse throws before the
			// background is set, so the theme colours stay.
			if (post_color.contains("#")) {
				try {
					// Post colour as a translucent box background (alpha 140); the text turns white
					// only when the colour parses
					llWrapper.setBackgroundColor(Color.parseColor("#" + Integer.toHexString(140) + post_color.replace("#", "")));
					tvPost.setTextColor(Color.WHITE);
					tvTagline.setTextColor(Color.WHITE);
					tvUpdate.setTextColor(Color.WHITE);
					tvAuthor.setTextColor(Color.WHITE);
				} catch (Exception e) {
				}
			}

		} else {

			if (theme.contentEquals("0")) {
				tvPost.setTextColor(Color.BLACK);
				tvTagline.setTextColor(Color.BLACK);
				tvUpdate.setTextColor(Color.BLACK);
				tvAuthor.setTextColor(Color.BLACK);
			} else {
				tvPost.setTextColor(Color.WHITE);
				tvTagline.setTextColor(Color.WHITE);
				tvUpdate.setTextColor(Color.WHITE);
				tvAuthor.setTextColor(Color.WHITE);
			}

			// Without boxes the post colour replaces the text colour of all four views. Every call
			// parses the same string, so a bad value fails on the first call and leaves every view
			// in its theme colour.
			if (post_color.contains("#")) {
				try {
					tvPost.setTextColor(Color.parseColor(post_color));
					tvAuthor.setTextColor(Color.parseColor(post_color));
					tvTagline.setTextColor(Color.parseColor(post_color));
					tvUpdate.setTextColor(Color.parseColor(post_color));

				} catch (Exception e) {
				}
			}

		}

		// Only the value "0" keeps the label hidden; the picture itself is fetched on demand, not
		// with the post.
		if (!post_picture.contentEquals("0")) {

			tvImageDownloader.setVisibility(View.VISIBLE);
			tvImageDownloader.setTextColor(Color.RED);
			tvImageDownloader.setOnClickListener(begin_image_download);

		}

	}

	private OnClickListener begin_image_download = new OnClickListener() {
		public void onClick(android.view.View v) {
			// A new task is created on each click, because an AsyncTask instance can be executed
			// only once.
			attached_picture_fetcher = new attached_picture_downloader();
			attached_picture_fetcher.execute();
		}
	};

	/**
	 * Downloads and decodes the picture off the UI thread and returns "web" or "error"; the
	 * decoded bitmap stays in bmImg for onPostExecute.
	 */
	private class attached_picture_downloader extends AsyncTask<String, Void, String> {

		private Bitmap bmImg;
		private InputStream is;

		@Override
		protected void onPreExecute() {
			tvImageDownloader.setText("[LOADING IMAGE...]");
		}

		@Override
		protected String doInBackground(String... arg0) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 4 decodes at a quarter of the width and height, so a 2000x1600 JPEG
			// becomes 500x400 and uses one sixteenth of the pixel memory.
			options.inSampleSize = 4;
			options.inPurgeable = true;

			// Starts as "error" so that any exception, or a reply that does not decode, reports
			// failure.
			String is_cached = "error";

			try {

				FileDownloader filedownloader = new FileDownloader();
				is = filedownloader.downloadFile(server_address + "/uploads/discussions/" + post_picture + ".jpg");
				bmImg = BitmapFactory.decodeStream(is, null, options);
				is.close();

				// a reply that is not an image is an error too
				if (bmImg != null) {
					is_cached = "web";
				}

			}

			catch (Exception ex) {
				is_cached = "error";
			}

			return is_cached;
		}

		@Override
		protected void onPostExecute(String is_cached) {

			// Runs on the UI thread. On failure the label stays visible with the error text and
			// keeps its click listener, so tapping it again retries.
			if (is_cached.contentEquals("error")) {

				tvImageDownloader.setText("[Error fetching image =(]");

			}

			else {

				LinearLayout postlayout = (LinearLayout) findViewById(R.id.post_layout);
				ImageView the_image = (ImageView) findViewById(R.id.post_picture);

				the_image.setVisibility(View.VISIBLE);
				tvImageDownloader.setVisibility(View.GONE);

				// Any exception while showing or placing the image is ignored; the label has
				// already been hidden.
				try {
					the_image.setImageBitmap(bmImg);
					postlayout.addView(the_image, 3);
				} catch (Exception ex) {
				}

				try {
					// Only a hint to the runtime to collect garbage after the bitmap is set.
					System.gc();
				} catch (Exception ex) {
				}

			}

		}
	}

}
