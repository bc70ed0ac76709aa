/*
 * Gives the MD5 hex strings that AudioPlayer uses to name cached downloads.
 */
package com.dorrobex.audioplayer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** The 32-character lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String Md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the value positive, and %032x restores leading zeros, so the result
			// always has 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
