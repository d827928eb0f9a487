package com.ralnoro.risk.scenariorepo.api;

import java.nio.charset.Charset;

/**
 * Helpers for cutting strings to a UTF-8 byte length without splitting a multi-byte character.
 */
public class Utf8Util
{
	public static Charset UTF8 = Charset.forName("UTF-8");

	/** Default number of bytes to retain */
	public static int DEFAULT_BYTE_LIMIT = 32;

	/**
	 * Truncate a string down to the default max byte length.
	 * 
	 * @param s
	 *            String (null is returned as is)
	 * @return string within specified bound
	 */
	public static String truncate(String s)
	{
		return truncate(s, DEFAULT_BYTE_LIMIT);
	}

	/**
	 * Truncate a string down to a specified number of bytes.
	 * 
	 * @param s
	 *            String (null is returned as is)
	 * @param byteLimit
	 *            int bytes
	 * @return truncate string
	 */
	public static String truncate(String s, int byteLimit)
	{
		if (s == null)
		{
			return s;
		}
		byte[] bytes = s.getBytes(UTF8);
		if (bytes.length <= byteLimit)
		{
			return s;
		}
		// find out if the byte limit position is the start of a character
		int pos = byteLimit;
		// bytes[byteLimit] is always a valid index because length is greater than byteLimit here.
		// The loop moves back to a lead byte so the cut falls on a character boundary. For
		// example, with "aé" ("a" C3 A9) and limit 2, byte 2 (A9) is a continuation byte, so pos
		// becomes 1 and the result is "a".
		for (; pos > 0; pos--)
		{
			byte b = bytes[pos];
			if (!isContinuation(b))
			{
				break;
			}
		}

		// Byte limit 0 always gives "". A negative limit makes bytes[pos] throw.
		return new String(bytes, 0, pos, UTF8);
	}

	/**
	 * Tests whether a byte is a UTF-8 continuation byte (10xxxxxx).
	 * 
	 * @param b
	 *            byte value
	 * @return true if continuation byte
	 */
	private static boolean isContinuation(int b)
	{
		return (b & 0xc0) == 0x80;
	}
}
