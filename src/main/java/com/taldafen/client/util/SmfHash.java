/*
 * Produces a lowercase 40-digit hex SHA-1 digest of the username followed directly by the
 * password, using one shared digest guarded by a lock.
 */
package com.taldafen.client.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SmfHash {

	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
	private static final MessageDigest DIGEST_SHA1;
	
	static {
		try {
			DIGEST_SHA1 = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	public final static String hash(String username, String password) {
		return sha1(username.concat(password));
	}
	
	public static String sha1(String str) {
		byte[] bytes = str.getBytes(CHARSET_UTF8);
		// The single digest is shared by all callers, so it is locked and reset before each use.
		synchronized (DIGEST_SHA1) {
			DIGEST_SHA1.reset();
			bytes = DIGEST_SHA1.digest(bytes);
		}
		// BigInteger drops leading zero digits, so the loop pads back to the full 40 characters.
		String hash = new BigInteger(1, bytes).toString(16).toLowerCase();
		while(hash.length() < 40) {
			hash = "0" + hash;
		}
		return hash;
	}
	
}
