package com.bravimex.discussions.sc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLConnection;

// this class reads a whole server reply on the calling (background) thread
public class ReplyReader {
	// returns the reply held in memory; the connection's stream is closed
	public static BufferedReader read(URLConnection conn) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		StringBuilder reply = new StringBuilder();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				reply.append(line).append('\n');
			}
		} finally {
			in.close();
		}
		return new BufferedReader(new StringReader(reply.toString()));
	}
}
