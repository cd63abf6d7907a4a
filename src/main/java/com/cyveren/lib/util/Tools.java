/*
 * String helpers: an emptiness test and an MD5 hex digest.
 */
package com.cyveren.lib.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tools {

	/**
	 * True for null or "" (no trimming).
	 */
	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Lower-case hex MD5 (32 chars) of the UTF-8 bytes of s.
	 */
	public static String MD5encode(String s) {
		try {
			// A null s is hashed as the text "null".
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble first; the 0x0F mask drops the sign
				// bits that >> copies in, so byte -91 gives "a" then "5".
				sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
				sb.append(Character.forDigit(b & 0x0F, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 come with every Java platform, so these exceptions are only rethrown
			// unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
