/*
 * Shows a user row made of an inflated layout with the user's name, an optional name color and an
 * avatar image. Callers set the public fields, then call setup_user, which applies the name and
 * color. When an avatar address is given, setup_user starts a background task that downloads and
 * decodes the image, then sets it on the avatar view on the UI thread.
 */
package com.bravimex.discussions.sc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

public class User extends LinearLayout {
  
  private InputStream is;
  private Bitmap bmImg;
  private ImageView ivAvatar;
  private AsyncTask<String, Void, String> icon_fetcher;
  public String user_name = "Sender";
  public String user_color = "default";
  public String user_avatar = "n/a";
  public String user_id = "0";
  
  
  public User(Context context) {
    super(context);
    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.user, this);  
  }
  
  public void setup_user() {

    TextView tvUsername = (TextView) findViewById(R.id.user_name);
    tvUsername.setText(user_name);
    ivAvatar = (ImageView) findViewById(R.id.user_avatar);
    // Only strings containing "#" are parsed, so the "default" value keeps the layout's text
    // color.
    if(user_color.contains("#")) {
      try {
        tvUsername.setTextColor(Color.parseColor(user_color));
      }
      catch(Exception e) {
        // Invalid color strings keep the default text color
      }
    }
    // With the "n/a" default, no download task is started and the avatar view is left unchanged.
    if(!user_avatar.contentEquals("n/a")) {
      icon_fetcher = new fetch_avatar();
      icon_fetcher.execute();
    }
    
  }
  
  private class fetch_avatar extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... arg0) {

      FileDownloader filedownloader = new FileDownloader();
      is = filedownloader.downloadFile(user_avatar.replace("legacy-host", "current-host"));
      // The bitmap is kept in a field so onPostExecute can read it, because doInBackground must
      // not touch views.
      bmImg = BitmapFactory.decodeStream(is);
      try {
        is.close();
      } catch (Exception e) {
      }

      return null;

    }

    @Override
    protected void onPostExecute(String return_message) {

      // onPostExecute runs on the UI thread after doInBackground has decoded the image.
      ivAvatar.setImageBitmap(bmImg);
      
    }
  }
  
}
