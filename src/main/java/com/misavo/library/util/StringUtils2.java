package com.misavo.library.util;

import com.misavo.library.dev.Debug;

import java.security.MessageDigest;
import java.util.Set;

/**
 * String helper methods.
 * 
 */
public class StringUtils2 {

	public static String join(Set<String> list, String delim) {
		StringBuilder str = new StringBuilder();
		for (String string : list) {
			str.append(string).append(delim);
		}
		// Drops the trailing delimiter. For {"a","b"} joined with "," this gives "a,b". An
		// empty set gives "".
		return str.length() > 0 ? str.substring(0, str.length() - delim.length()) : "";
	}


	/**
	 * A NumberFormatException safe way to convert strings to floats.
	 * 
	 * @param str   String to be converted.
	 * @return String converted to a float or 0.0 if invalid.
	 */
	public static float toFloat(String str) {
		float result = 0.0f;
		try {
			// An unparseable string leaves the result at 0.0f.
			result = Float.parseFloat(str);
		} catch (NumberFormatException e) {
			;
		}
		return result;
	}

	/**
	 * Convert null values to empty strings.
	 * 
	 * @param str   String to convert.
	 * @return      The original string unless it is null, in which case the
	 *              method returns an empty string.
	 */
	public static String nullToEmpty(String str) {
		return (str == null) ? "" : str;
	}

	/**
	 * A NumberFormatException safe way to convert strings to integers.
	 *
	 * @param str   String to be converted.
	 * @return String converted to an integer or 0 if invalid.
	 */
	public static int toInt(String str) {
		int result = 0;
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException e1) {
			try {
				// Decimal input falls back to a float and is truncated toward zero: "3.7" gives 3
				// and "-2.9" gives -2. Values beyond the int range clamp, so "1e10" gives
				// Integer.MAX_VALUE.
				result = (int) Float.parseFloat(str);
			} catch (NumberFormatException e2) {
				;
			}
		}
		return result;
	}

	public static String sha1Hex(String str) {
		String ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			byte[] bytes = str.getBytes("UTF-8");
			md.update(bytes, 0, bytes.length);
			bytes = md.digest();

			StringBuilder buf = new StringBuilder();
			for (byte b: bytes) {
				// %02X turns each byte, negatives included, into two uppercase hex digits, so 20
				// digest bytes give 40 characters.
				buf.append(String.format("%02X", b));
			}
			ret = buf.toString();
		} catch (Exception e) {
			// Any failure, including a null input, is logged and returns null.
			Debug.w("Failed to convert to SHA-1 string=" + str + "\n" + e);
		}

		return ret;
	}
}
