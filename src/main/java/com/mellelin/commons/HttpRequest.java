/*
 * Sends a byte array as the body of an HTTP POST and returns the response body as UTF-8 text, read
 * through readContent of the GET helper in the mmap commons package; the connection is
 * disconnected whether the exchange succeeds or throws.
 */
package com.mellelin.commons;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	/**
	 * POST 数据到 url，返回应答文本（UTF-8）
	 */
	public static String readContentFromPost(String url, byte[] data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		// Fixed-length mode declares data.length as the body size and streams the body without
		// buffering it, so data must not be null.
		connection.setFixedLengthStreamingMode(data.length);
		try {
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			return com.mellelin.mmap.commons.HttpRequest.readContent(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}
}
