/*
 * Uploads one file as a single-part multipart/form-data POST over HttpURLConnection. The
 * constructor keeps the target URL and a local name that is used only in the error message.
 * doStart writes the part header, copies the caller's stream, writes the closing delimiter and
 * then checks the response status, turning anything but 200 into an IOException.
 */
package com.bravimex.discussions.sc;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file to a URL as a multipart/form-data POST.
 */
public class HttpFileUploader {
	/**
	 * Used in the Content-Type header, the opening delimiter and the closing delimiter, so all
	 * three stay consistent.
	 */
	private static final String BOUNDARY = "*****discussions*****";
	private URL connect_url;
	private String file_name;

	public HttpFileUploader(String url, String params, String fileName) throws IOException {
		this.connect_url = new URL(url);
		this.file_name = fileName;
	}

	// Sends the stream's bytes as the form field "uploadedfile", named remoteFileName on the server
	public void doStart(FileInputStream stream, String remoteFileName) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) connect_url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		out.writeBytes("--" + BOUNDARY + "\r\n");
		// remoteFileName goes into the filename parameter unchanged, so the server receives it as
		// given.
		out.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + remoteFileName + "\"\r\n");
		out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
		byte[] buffer = new byte[4096];
		int read;
		while ((read = stream.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// The caller's stream is closed here, so the caller must not reuse it after doStart.
		stream.close();
		// The closing delimiter is the boundary with "--" on both sides; without it the multipart
		// body is incomplete.
		out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
		out.flush();
		out.close();
		// Reading the response code waits for the server's answer, which is why the body is
		// flushed and closed first.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("Upload of " + file_name + " failed: HTTP " + code);
		}
	}
}
