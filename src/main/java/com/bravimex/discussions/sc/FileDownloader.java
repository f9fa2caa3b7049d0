package com.bravimex.discussions.sc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// this class will download an InputStream from a HTTP server
public class FileDownloader {
	// returns InputStream from url to download
	public InputStream downloadFile(String fileUrl) {
		InputStream myFileInputStream = null;
		// create URL object
		URL myFileUrl = null;
		
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			return null;
		}

		try {
			// Create an HTTP connection to the URL
			HttpURLConnection conn = (HttpURLConnection)
					myFileUrl.openConnection();
			// allow to download files
			conn.setDoInput(true);
			// make the connection
			conn.connect();
			// return InputStream
			myFileInputStream = conn.getInputStream();
		} catch (IOException e) {
			// there was a problem here
			return null;
		}
		return myFileInputStream;
	}

}
