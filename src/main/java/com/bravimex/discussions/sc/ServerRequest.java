package com.bravimex.discussions.sc;

import android.os.AsyncTask;

import java.net.URL;

// this class sends one request to the server in the background; onPostExecute gets "pass"
// when the server answered and "fail" when it could not be reached
public abstract class ServerRequest extends AsyncTask<String, Void, String> {
	// the request's address, built in the background
	protected abstract URL address() throws Exception;

	@Override
	protected String doInBackground(String... params) {
		try {
			ReplyReader.read(address().openConnection());
		} catch (Exception e) {
			return "fail";
		}
		return "pass";
	}
}
