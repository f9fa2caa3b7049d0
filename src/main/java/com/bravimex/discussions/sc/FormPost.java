package com.bravimex.discussions.sc;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// this class posts one form to the server in the background; onPostExecute gets null when
// the post went through and the exception when it did not
public abstract class FormPost extends AsyncTask<String, Void, Exception> {
	private final HttpPost httppost;
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	public FormPost(String address) {
		httppost = new HttpPost(address);
	}

	// adds one form field, in order
	public FormPost field(String name, String value) {
		nameValuePairs.add(new BasicNameValuePair(name, value));
		return this;
	}

	@Override
	protected Exception doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);
			return null;
		} catch (Exception e) {
			return e;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
