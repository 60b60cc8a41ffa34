/*
 * HTTP GET helper, plus the stream reader that the POST helper also uses: readContent drains a
 * stream into memory and decodes it as UTF-8.
 */
package com.mellelin.mmap.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	/**
	 * GET 请求，返回 UTF-8 文本；连接失败或非 2xx 应答抛出 IOException
	 */
	public static String readContentFromGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try {
			return readContent(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	public static String readContent(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Reads in 1 KB chunks until read returns -1; the whole body is buffered before decoding,
		// so a multi-byte character split across two chunks still decodes correctly.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		// Closes the stream it was given, so callers must not reuse it.
		inStream.close();
		return outStream.toString("UTF-8");
	}
}
