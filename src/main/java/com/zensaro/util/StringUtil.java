/*
 * Collects a whole stream's text in memory and returns the builder for callers to extend.
 */
package com.zensaro.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Reads the whole stream as UTF-8 text. The stream is left open.
	 */
	public static StringBuilder inputStreamToString(InputStream is) throws IOException {
		StringBuilder total = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		char[] buf = new char[4096];
		int n;
		// Reads up to 4096 chars at a time until -1; an empty stream gives an empty builder, and
		// malformed UTF-8 becomes U+FFFD.
		while ((n = reader.read(buf)) != -1) {
			total.append(buf, 0, n);
		}
		return total;
	}
}
