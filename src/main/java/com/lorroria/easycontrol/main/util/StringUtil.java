/*
 * String helpers: an empty check, and a pair that turns any Serializable into Base64 text and
 * back, so an object can be kept in a string preference.
 */
package com.lorroria.easycontrol.main.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StringUtil {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Serializes an object into a string that a preference can hold; fromString reads it back.
	 */
	public static String toString(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the object stream into bytes before they are read.
		out.close();
		// NO_WRAP yields one line without line breaks; fromString decodes with the same flag.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object fromString(String s) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
				Base64.decode(s, Base64.NO_WRAP)));
		try {
			// The caller casts the result, and the stored class must be present in this build, or
			// ClassNotFoundException is thrown.
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
