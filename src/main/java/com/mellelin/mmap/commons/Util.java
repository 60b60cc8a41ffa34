/*
 * File-copy and token helpers. requestGetToken fetches JSON from TOKEN_URL and returns
 * message.token when success is true; any network, parse or missing-key failure is printed and
 * yields null, as does success being false.
 */
package com.mellelin.mmap.commons;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class Util {
	private static final String TOKEN_URL = "http://maps.example/iMap/iMapServer/DefaultRest/services/gettoken?userinfo=YOUR_USERINFO";

	/**
	 * 复制流到文件
	 *
	 * @return 复制的字节数，失败返回 -1
	 */
	public static long CopyFile(InputStream inStream, String path) {
		long total = 0;
		try {
			OutputStream outStream = new FileOutputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int len;
				// Counts bytes as they are written; on any exception the partial count is dropped
				// and -1 is returned, and the finally closes the file and then the input stream.
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
					total += len;
				}
			} finally {
				outStream.close();
				inStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return total;
	}

	/**
	 * 向令牌服务申请访问令牌
	 *
	 * @return 令牌，申请不到返回 null
	 */
	public static String requestGetToken() {
		try {
			JSONObject result = new JSONObject(HttpRequest.readContentFromGet(TOKEN_URL));
			if (result.getBoolean("success")) {
				return result.getJSONObject("message").getString("token");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
