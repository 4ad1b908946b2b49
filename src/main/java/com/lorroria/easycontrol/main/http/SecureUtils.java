/*
 * Adds an MD5 signature of a URL's query string to the URL, and gives the hex MD5 that ImageCache
 * also uses for keys.
 */
package com.lorroria.easycontrol.main.http;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecureUtils {

	/**
	 * Signs a request URL: appends sign, the MD5 in hex of its query (the part after '?').
	 */
	public static String getSignature(String url) {
		int q = url.indexOf('?');
		String query = q < 0 ? "" : url.substring(q + 1);
		// With no '?', one is added; with a bare trailing '?', sign follows it directly; otherwise
		// '&' joins it, so "a?b=1" becomes "a?b=1&sign=" plus the MD5 of "b=1".
		String separator = q < 0 ? "?" : (query.length() == 0 ? "" : "&");
		return url + separator + "sign=" + md5(query);
	}

	/** The MD5 of text in hex. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger drops leading zeros, so %032x pads the digest back to 32 lowercase hex
			// digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so both catches turn a case that
			// cannot occur into an unchecked exception.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
