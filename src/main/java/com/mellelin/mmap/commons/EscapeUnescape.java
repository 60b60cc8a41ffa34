/*
 * URL-encodes a string with the named charset, returning the input unchanged if the charset is
 * unsupported.
 */
package com.mellelin.mmap.commons;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EscapeUnescape {
	/**
	 * 按指定字符集对 URL 参数编码，中文关键字经服务端解码后保持原样
	 */
	public static String encode1(String s, String enc) {
		try {
			return URLEncoder.encode(s, enc);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
