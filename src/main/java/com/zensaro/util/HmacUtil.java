/*
 * Makes a new Mac on each call, so no state is shared between calls or threads.
 */
package com.zensaro.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs web API payloads.
 */
public class HmacUtil {

	/**
	 * HMAC-SHA256 of the UTF-8 data under the UTF-8 key, Base64 encoded (standard alphabet,
	 * padded). Callers compare it with the payloadHash header exactly, case included.
	 */
	public static String computeHmacSha256(String key, String data) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA256");
		// A null key or null data fails with NullPointerException from getBytes.
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// The 32-byte MAC encodes to 44 characters ending in one '='.
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
