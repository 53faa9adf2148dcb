/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex digits; the tests use it to
 * rebuild the names of files in the picture cache.
 */
package com.velrenor.common;

import java.security.MessageDigest;

public class Utils {
	public static String MD5(String str) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			// When MD5 can't be had, the caller gets the empty string instead of a digest and sees
			// no exception.
			return "";
		}
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		// Each char is cut to its low 8 bits before hashing. Characters outside Latin-1 therefore
		// hash like other strings that share those low bytes.
		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// The mask turns the signed byte into 0..255, so -1 gives "ff" and not
			// Integer.toHexString's "ffffffff".
			int val = md5Bytes[i] & 0xff;
			// Pads single-digit bytes so every byte gives two hex digits. For example, 0x0a gives
			// "0a", and the digest is always 32 characters.
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}
}
